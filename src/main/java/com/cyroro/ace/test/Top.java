/*
 * A test object holding a title, a public field, a sorted parameter map, a Root and many Sub
 * references in single, array and list forms, mostly filled through setters or direct field
 * access. toString prints each present part in a fixed order. Empty or null Sub groups are
 * skipped, and the arrays and lists are passed to display, whose list overload converts the list
 * to an array first.
 */
package com.cyroro.ace.test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/***********************************************************************
* Test object.
*/

public class Top
  {
  String sTitle;
  public String sFld;
  TreeMap oParms = new TreeMap();
  Root oRoot;

  Sub oSub;
  Sub[] oSubs;
  Sub[] oSubArr1;
  public Sub[] oSubArr2;
  ArrayList oSubLst1 = new ArrayList();
  ArrayList oSubLst2 = new ArrayList();

  Sub oAnon;
  Sub[] oAnons;
  Sub[] oAnonArr1;
  public Sub[] oAnonArr2;
  ArrayList oAnonLst1 = new ArrayList();
  ArrayList oAnonLst2 = new ArrayList();


  public void setTitle ( String sTitle ) { this.sTitle=sTitle; }

  /**
   * setParms and setObjs write into the same map, so reusing a key from either setter overwrites
   * the earlier value. Keys must be Strings because toString casts each key.
   */
  public void setParms ( String sKey, String sVal ) { oParms.put(sKey,sVal); }
  public void setObjs ( String sKey, Sub oObj ) { oParms.put(sKey,oObj); }


  public void setSub ( Sub oSub ) { this.oSub=oSub; }
  public void setRoot ( Root oRoot ) { this.oRoot=oRoot; }
  public void setSubs ( Sub[] oSubs ) { this.oSubs=oSubs; }
  public void setSubLst1 ( Sub oSub ) { oSubLst1.add(oSub); }
  /**
   * Replaces the list with the caller's own list reference, unlike setSubLst1, which appends;
   * later changes the caller makes to that list show up in toString.
   */
  public void setSubLst2 ( ArrayList oLst ) { oSubLst2=oLst; }
  public void setSubArr1 ( Sub[] oSubArr1 ) { this.oSubArr1=oSubArr1; }

  public void setAnon ( Sub oAnon ) { this.oAnon=oAnon; }
  public void setAnons ( Sub[] oAnons ) { this.oAnons=oAnons; }

  public String toString ()
    {
    StringBuffer oSB = new StringBuffer();
    String sCRLF = "\r\n";

    oSB.append("Class="+getClass().getName()+sCRLF);
    oSB.append("Title="+sTitle+sCRLF);
    oSB.append("sFld="+sFld+sCRLF);
    oSB.append("oRoot="+oRoot+sCRLF);

    // The block is printed only when the map is non-empty, and TreeMap yields keys in ascending
    // order, so keys "b" then "a" print as a, then b.
    if ( oParms.size() > 0 )
      {
      oSB.append("=== Parms.len="+oParms.size()+" ==="+sCRLF);
      Iterator oI = oParms.keySet().iterator();
      while ( oI.hasNext() )
        {
        String sKey = (String)oI.next();
        Object oVal = oParms.get(sKey);
        oSB.append("  "+sKey+"="+oVal+sCRLF);
        }
      }

    // Each group is checked for null and emptiness before display, because display reads the
    // length directly.
    if ( oSub != null ) { oSB.append("--- oSub ---"+sCRLF+oSub+sCRLF); }
    if ( oSubs != null && oSubs.length > 0 ) { display(oSB,"oSubs",oSubs); }
    if ( oSubLst1 != null && oSubLst1.size() > 0 ) { display(oSB,"oSubLst1",oSubLst1); }
    if ( oSubLst2 != null && oSubLst2.size() > 0 ) { display(oSB,"oSubLst2",oSubLst2); }
    if ( oSubArr1 != null && oSubArr1.length > 0 ) { display(oSB,"oSubArr1",oSubArr1); }
    if ( oSubArr2 != null && oSubArr2.length > 0 ) { display(oSB,"oSubArr2",oSubArr2); }

    if ( oAnon != null ) { oSB.append("--- oAnon ---"+sCRLF+oAnon+sCRLF); }
    if ( oAnons != null && oAnons.length > 0 ) { display(oSB,"oAnons",oAnons); }
    if ( oAnonLst1 != null && oAnonLst1.size() > 0 ) { display(oSB,"oAnonLst1",oAnonLst1); }
    if ( oAnonLst2 != null && oAnonLst2.size() > 0 ) { display(oSB,"oAnonLst2",oAnonLst2); }
    if ( oAnonArr1 != null && oAnonArr1.length > 0 ) { display(oSB,"oAnonArr1",oAnonArr1); }
    if ( oAnonArr2 != null && oAnonArr2.length > 0 ) { display(oSB,"oAnonArr2",oAnonArr2); }

    return( ""+oSB );
    }

  /**
   * The typed toArray requires every list element to be a Sub or null.
   */
  void display(StringBuffer oSB, String sName, ArrayList oLst)
    {
    Sub[] oXs = new Sub[oLst.size()];
    oXs = (Sub[])oLst.toArray(oXs);
    display(oSB,sName,oXs);
    }

  /**
   * Prints a header with the count, then one block per index, marking null elements instead of
   * skipping them so positions stay visible. For example, name "x" with {s, null} gives "===
   * x.len=2 ===", "--- x[0] ---" with s, then "--- x[1] ---" with "  IS NULL???".
   */
  void display(StringBuffer oSB, String sName, Sub[] oSubs)
    {
    String sCRLF = "\r\n";
    oSB.append("=== "+sName+".len="+oSubs.length+" ==="+sCRLF);

    int iMax = oSubs.length;
    for ( int i=0; i<iMax; i++ )
      {
      Sub oS = oSubs[i];
      if ( oS != null ) { oSB.append("--- "+sName+"["+i+"] ---"+sCRLF+"  "+oS+sCRLF); }
      if ( oS == null ) { oSB.append("--- "+sName+"["+i+"] ---"+sCRLF+"  IS NULL???"+sCRLF); }
      }
    }


  /**
   * A nested class separate from the top-level Simple; it only prints its title.
   */
  public static class Simple
    {
    String sTitle;

    public void setTitle ( String sTitle ) { this.sTitle=sTitle; }

    public String toString () { return( "Simple.Title="+sTitle ); }
    }

  public static class Sub
    {
    String sTitle;
    TreeMap oParms = new TreeMap();

    public void setTitle ( String sTitle ) { this.sTitle=sTitle; }
    public void setObjs ( String sKey, Object oObj ) { oParms.put(sKey,oObj); }

    /**
     * Parameters appear only when the map is non-empty. For example, title "t" with {k=v} gives
     * "Sub.Title=t/Parms.len=1[k:v;", and an empty map gives "Sub.Title=t/".
     */
    public String toString ()
      {
      StringBuffer oSB = new StringBuffer();
      if ( oParms.size() > 0 )
        {
        oSB.append("Parms.len="+oParms.size()+"[");
        Iterator oI = oParms.keySet().iterator();
        while ( oI.hasNext() )
          {
          String sKey = (String)oI.next();
          Object oVal = oParms.get(sKey);
          oSB.append(sKey+":"+oVal+";");
          }
        }
      return( "Sub.Title="+sTitle+"/"+oSB );
      }
    }

  /**
   * Always prints the fixed text "Root.Object".
   */
  public static class Root
    {
    public String toString () {return("Root.Object");}
    }
  }
