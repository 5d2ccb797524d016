/*
 * Holds two strings through getters and setters, and toString joins them with a dashed separator
 * and an EOF marker, printing "null" for unset values.
 */
package com.cyroro.ace.test;

/***********************************************************************
* Test object.
*/

public class Simple
  {
  String sStr;
  String sLargeStr;


  public String getStr () { return( sStr ); }
  public void setStr ( String sStr ) { this.sStr=sStr; }
  public String getLargeStr () { return( sLargeStr ); }
  public void setLargeStr ( String sLargeStr ) { this.sLargeStr=sLargeStr; }

  public String toString ()
    {
    return( "[Simple]"+sStr+"\r\n-------\r\n"+sLargeStr+"\r\n<EOF>" );
    }
  }
