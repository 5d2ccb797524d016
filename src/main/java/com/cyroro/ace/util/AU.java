package com.cyroro.ace.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.StringTokenizer;

public final class AU {
  static public Exception e(String sMsg) {
    return new Exception(sMsg);
  }

  //Convert a String to integer, handling null values
  static public int atoi(String sValue){
    try {
      if(sValue == null) return -1;
      return Integer.valueOf(sValue);
    } catch(Exception oE) {
      return -1;
    }
  }

  //Get an array of integers (token values) from a delimited String. Note that
  //in this tokenizer, the delimiters may be any char, not just ','.
  static public int[] makeIntArray(String sToks, String sDelims) {
    StringTokenizer oTok = new StringTokenizer(sToks, sDelims);
    int nCount = 0;
    while(oTok.hasMoreTokens()) {
      ++nCount;
      oTok.nextToken();
    }
    int [] nAns = new int[nCount];
    oTok = new StringTokenizer(sToks, sDelims);
    nCount = 0;
    while(oTok.hasMoreTokens()) {
      String sVal = oTok.nextToken();
      // Throws NumberFormatException on a non-numeric token. Empty tokens never reach here,
      // because runs of delimiters are skipped.
      nAns[nCount++] = Integer.valueOf(sVal);
    }
    return nAns;
  }

  //Get an array of integers from a delimited String.
  static public int[] makeIntArray(String sToks, char cDelim) {
    String[] sVals = makeTokenArray(sToks, cDelim);
    int[]    nRets = new int[sVals.length];

    // Empty or non-numeric tokens become -1 through atoi rather than throwing.
    for(int i = 0, iMax = sVals.length; i < iMax; i++) nRets[i] = AU.atoi(sVals[i]);
    return nRets;
  }

  /**
   * Unlike the StringTokenizer versions, empty tokens are kept, so "a,,b" gives ["a", "", "b"] and
   * "a," gives ["a", ""]. An empty input gives a zero-length array, not [""].
   */
  public static String[] makeTokenArray(String sToks, char cDelim) {
    //Known special case
    if (sToks.length() == 0) return new String[0];
    int  iAt;
    int  iPos;
    int  nRows;
    //Count them
    iAt  = 0;
    // nRows ends as the delimiter count plus one. For "a,b" it is 2.
    for (nRows = 1; iAt < sToks.length(); ++nRows) {
      iPos = sToks.indexOf(cDelim, iAt);
      if (iPos < 0)
        break;
      iAt = iPos + 1;
    }
    //We could count, now just transfer data
    String[] sR = new String[nRows];
    iPos        = 0;
    for (iAt = 0; iAt < sToks.length(); ) {
      int iOld = iAt;
      int iFnd = sToks.indexOf(cDelim, iAt);
      if (iFnd < 0)
        break;
      iAt            = iFnd + 1;
      sR[iPos++] = sToks.substring(iOld, iFnd);
    }
    //Last token, after the final delimiter (empty if none)


    sR[iPos] = "";
    if (iAt < sToks.length())
      sR[iPos] = sToks.substring(iAt);
    return sR;
  }




  //Get an array of strings (token values) from a delimited String. Note that
  //in this tokenizer, the delimiters may be any char, not just ','.
  static public String[] makeTokenArray(String sToks, String sDelims) {
    StringTokenizer oTok = new StringTokenizer(sToks, sDelims);
    int nCount = 0;
    while(oTok.hasMoreTokens()) {
      ++nCount;
      oTok.nextToken();
    }
    String[] sAns = new String[nCount];
    oTok = new StringTokenizer(sToks, sDelims);
    nCount = 0;
    while(oTok.hasMoreTokens()) sAns[nCount++] = oTok.nextToken();
    return sAns;
  }

  //Get an array of Strings from a delimited String.
  static public String[] makeTokenArray(String sToks) {
    return makeTokenArray(sToks, ',');
  }

  static public String getStackAsString(Exception oExc) {
    StringWriter oOut = new StringWriter();
    PrintWriter  oPrt = new PrintWriter(oOut);
    oExc.printStackTrace(oPrt);
    return oOut.toString();
  }

  static public String[] getStackAsStrings(Exception oExc) {
    String sCRLF = System.getProperty("line.separator");
    // Each char of the separator acts as its own delimiter, so with "\r\n" no empty lines appear
    // in the result.
    return makeTokenArray(getStackAsString(oExc), sCRLF);
  }

  static public HashMap makeKeyMap(Class oCls, String sPref) {
    try {
      // Any reflection failure yields an empty map instead of an exception. makeValueMap passes
      // the exception on.
      return makeMap(oCls, sPref, true);
    } catch(Exception oE) {
      return new HashMap();
    }
  }

  static public HashMap makeValueMap(Class oCls, String sPref) throws Exception {
    return makeMap(oCls, sPref, false);
  }

  static public HashMap makeMap(String[] oVals, String sDelim) {
    HashMap oMap = new HashMap();
    for(int i = 0, iMax = oVals.length; i < iMax; i++) {
      String[] oData = makeTokenArray(oVals[i], sDelim);
      // Lines that don't split into exactly two tokens are dropped. A later duplicate key
      // overwrites an earlier one.
      if(oData.length != 2) continue;
      oMap.put(oData[0], oData[1]);
    }
    return oMap;
  }

  static public int getValue(HashMap oMap, String sKey) throws Exception {  //Throws if key not found
    return getValue(oMap, sKey, true);
  }

  static public int getValue(HashMap oMap, String sKey, boolean bThrowErr) throws Exception {  //False just returns -1
    // Values must be Integer, as makeKeyMap gives for int fields. Any other value type throws
    // ClassCastException.
    Integer oInt = (Integer) oMap.get(sKey);
    if(oInt == null) {
      if(bThrowErr) throw AU.e("No key <" + sKey + ">"); else return -1;
    }
    return oInt.intValue();
  }

  //Make and return the mapping for the (final static) fields with the given prefix:
  //name (without prefix) to value, or, when bKey is false, value (as a String) to name.
  static HashMap makeMap(Class oCls, String sPref, boolean bKey) throws Exception {
    HashMap oMap = new HashMap();
    String  sKey;
    String  sVal;
    // Only public fields are seen, inherited ones included.
    Field[] oFlds = oCls.getFields();
    for(int i = 0, iMax = oFlds.length; i < iMax; i++) {
      Field oFld = oFlds[i];
      int   nMod = oFld.getModifiers();
      if(!Modifier.isStatic(nMod) || !Modifier.isFinal(nMod)) continue;
      String sName = oFld.getName();
      if(!sName.startsWith(sPref)) continue;
      sKey  = sName.substring(sPref.length()); //Strip the prefix
      if(bKey) {
        Object oVal = oFld.get(null);
        oMap.put(sKey, oVal);
      } else {
        if(oFld.getType() == String.class) {
          sVal = (String) oFld.get(null);
          // With equal values the field visited last wins, and getFields promises no order.
          oMap.put(sVal, sKey);
        } else {  //Assume int
          // Keys are decimal strings, so look up 5 as "5". getInt throws for a field that is not
          // int-convertible, such as long or Object.
          sVal = "" + oFld.getInt(null);
          oMap.put(sVal, sKey);
        }
      }
    }
    return oMap;
  }

  //Make and return the mapping for the (final static) fields with the given prefix:
  //name (without prefix) to value object, or value object to name.
  static public HashMap makeObjectKeyMap(Class oCls, String sPref) throws Exception {
    return makeObjectMap(oCls, sPref, true);
  }

  static public HashMap makeObjectValueMap(Class oCls, String sPref) throws Exception {
    return makeObjectMap(oCls, sPref, false);
  }

  static HashMap makeObjectMap(Class oCls, String sPref, boolean bKey) throws Exception {
    HashMap oMap = new HashMap();
    String  sKey;
    Field[] oFlds = oCls.getFields();
    for(int i = 0, iMax = oFlds.length; i < iMax; i++) {
      Field oFld = oFlds[i];
      int   nMod = oFld.getModifiers();
      if(!Modifier.isStatic(nMod) || !Modifier.isFinal(nMod)) continue;
      String sName = oFld.getName();
      if(!sName.startsWith(sPref)) continue;
      sKey  = sName.substring(sPref.length()); //Strip the prefix
      Object oVal = oFld.get(null);
      if(bKey) {
        oMap.put(sKey, oVal);
      } else {
        // Keys are the boxed field values, so lookups rely on equals, e.g. Integer.valueOf(5).
        oMap.put(oVal, sKey);
      }
    }
    return oMap;
  }

public static String ksRawStart  = "!.!.!.RawStart,Lines=";
public static String ksRawEnd    = "!.!.!.RawEnd,Lines=";

}
