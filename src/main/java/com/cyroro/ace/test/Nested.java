/*
 * A test container whose setters fill lists of FSet and Copy entries plus single Test and War
 * references, and whose toString renders them all as CRLF-separated text. The list setters append
 * rather than replace, so repeated calls accumulate entries in call order. The getters build a new
 * array from the list on each call. Copy and War each hold their own FSet lists, and their text is
 * embedded in this object's output.
 */
package com.cyroro.ace.test;

import java.util.ArrayList;

/***********************************************************************
* Test object.
*/

public class Nested
  {
  /**
   * Raw list of FSet entries in insertion order; getPathSet relies on every element being an FSet
   * when it casts the toArray result.
   */
  ArrayList oPath = new ArrayList();
  ArrayList oCopy = new ArrayList();
  War oWar;
  Test oTest;

  /**
   * Appends rather than replaces: two calls give two path entries, and duplicates or nulls are
   * kept as given.
   */
  public void setPathSet (FSet oFS ) { oPath.add(oFS); }
  /**
   * toArray fills the exactly sized array, so callers get a fresh array each call and changing it
   * leaves the list untouched.
   */
  public FSet[] getPathSet ( ) { FSet[] oXs = new FSet[oPath.size()]; oXs = (FSet[])oPath.toArray(oXs); return(oXs); }

  public void setCopySet (Copy oCS ) { oCopy.add(oCS); }
  public Copy[] getCopySet ( ) { Copy[] oXs = new Copy[oCopy.size()]; oXs = (Copy[])oCopy.toArray(oXs); return(oXs); }

  public void setTest ( Test oTest ) { this.oTest = oTest; }
  public Test getTest ( ) { return( oTest ); }

  public void setWar ( War oWar ) { this.oWar = oWar; }
  public War getWar ( ) { return( oWar ); }

  /**
   * Output order is a header, a Test line only when set, one Path line per FSet, one Copy block
   * per Copy, then the War text. For example, an FSet with dir "a" and includes "*.x" gives
   * "Path:FSet:a I=*.x".
   */
  public String toString ()
    {
    StringBuffer oSB = new StringBuffer();
    oSB.append("NestedObject\r\n");

    if ( oTest != null ) { oSB.append("Test:"+oTest+"\r\n"); }

    int iMax = oPath.size();
    for ( int i=0; i<iMax; i++ )
      {
      FSet oFS = (FSet)oPath.get(i);
      oSB.append("Path:"+oFS+"\r\n");
      }

    iMax = oCopy.size();
    for ( int i=0; i<iMax; i++ )
      {
      Copy oCS = (Copy)oCopy.get(i);
      oSB.append("Copy:"+oCS+"\r\n");
      }

    // No prefix or separator is added because War's own text already ends each line with CRLF; a
    // War with empty lists adds nothing.
    if ( oWar != null ) { oSB.append(""+oWar); }

    return( ""+oSB );
    }


  /**
   * Public fields sit beside package fields that are set only through setters, and toString prints
   * all four.
   */
  public static class Test
    {
    public boolean bFldBool = false;
    boolean bBool = false;
    public void setBool ( boolean bBool ) { this.bBool=bBool; }
    public int nFldInt = 0;
    int nInt = 0;
    public void setInt ( int nInt ) { this.nInt=nInt; }

    public String toString ()
      {
      return( "Test[bFldBool="+bFldBool+" bBool="+bBool+" nFldInt="+nFldInt+" nInt="+nInt+"]" );
      }
    }

  public static class FSet
    {
    String sDir;
    String sIncs;
    String sExcs;
    String sPref;

    public void setDir ( String sDir ) { this.sDir=sDir; }
    public void setIncs ( String sIncs ) { this.sIncs=sIncs; }
    public void setExcs ( String sExcs ) { this.sExcs=sExcs; }
    public void setPref ( String sPref ) { this.sPref=sPref; }

    public String getDir () { return( sDir ); }
    public String getIncs () { return( sIncs ); }
    public String getExcs () { return( sExcs ); }
    public String getPref () { return( sPref ); }

    public String toString ()
      {
      // Dir and includes are always printed, as "null" when unset, while excludes and prefix are
      // left out when null. For example, dir "src", includes "*.java", no excludes and prefix "p"
      // give "FSet:src I=*.java P=p".
      return( "FSet:"+sDir+" I="+sIncs+(sExcs==null?"":" E="+sExcs)+(sPref==null?"":" P="+sPref) );
      }
    }

  /**
   * Pairs a target string with a list of FSet entries, and setFileSet appends to that list.
   */
  public static class Copy
    {
    ArrayList oSet = new ArrayList();
    String sTarg;

    public void setTarg ( String sTarg ) { this.sTarg=sTarg; }
    public String getTarg () { return( sTarg ); }
    public void setFileSet ( FSet oFS ) { oSet.add(oFS); }
    public FSet[] getFileSet ( ) { FSet[] oXs = new FSet[oSet.size()]; oXs = (FSet[])oSet.toArray(oXs); return(oXs); }

    public String toString ()
      {
      StringBuffer oSB = new StringBuffer();
      oSB.append("Targ="+sTarg+"\r\n");
      int iMax = oSet.size();
      // Each FSet gets its own line after the Targ line, so Nested's "Copy:" prefix lands only on
      // the Targ line. Nested's extra CRLF leaves a blank line after each Copy.
      for ( int i=0; i<iMax; i++ ) { FSet oFS = (FSet)oSet.get(i); oSB.append(oFS+"\r\n"); }
      return( ""+oSB );
      }
    }

  /**
   * Keeps two separate FSet lists and prints every Lib line before any Zip line.
   */
  public static class War
    {
    ArrayList oLib = new ArrayList();
    ArrayList oZip = new ArrayList();

    public void setLibSet ( FSet oFS ) { oLib.add(oFS); }
    public FSet[] getLibSet ( ) { FSet[] oXs = new FSet[oLib.size()]; oXs = (FSet[])oLib.toArray(oXs); return(oXs); }

    public void setZipSet ( FSet oFS ) { oZip.add(oFS); }
    public FSet[] getZipSet ( ) { FSet[] oXs = new FSet[oZip.size()]; oXs = (FSet[])oZip.toArray(oXs); return(oXs); }

    public String toString ()
      {
      StringBuffer oSB = new StringBuffer();

      int iMax = oLib.size();
      for ( int i=0; i<iMax; i++ )
        {
        FSet oFS = (FSet)oLib.get(i);
        oSB.append("Lib:"+oFS+"\r\n");
        }

      iMax = oZip.size();
      for ( int i=0; i<iMax; i++ )
        {
        FSet oFS = (FSet)oZip.get(i);
        oSB.append("Zip:"+oFS+"\r\n");
        }

      return( ""+oSB );
      }
    }
  }
