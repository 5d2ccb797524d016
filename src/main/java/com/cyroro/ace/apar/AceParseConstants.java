package com.cyroro.ace.apar;

/**
 * RegularExpression Interface. This interface contains constants for EOF and
 * various kinds of regular expressions. The regular kinds re identified using
 * int constants. In addition, the interface contains lexical state constants.
 */
public interface AceParseConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 7;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 8;
  /** RegularExpression Id. */
  int tObjectDefn = 10;
  /** RegularExpression Id. */
  int tConfigDefn = 11;
  /** RegularExpression Id. */
  int tRawEnd = 12;
  /** RegularExpression Id. */
  int tRAW_STRING = 13;
  /** RegularExpression Id. */
  int tLIT = 14;
  /** RegularExpression Id. */
  int tSTAR = 15;
  /** RegularExpression Id. */
  int tNUM = 16;
  /** RegularExpression Id. */
  int tEQS = 17;
  /** RegularExpression Id. */
  int tPLUS = 18;
  /** RegularExpression Id. */
  int tDOT = 19;
  /** RegularExpression Id. */
  int tEQ = 20;
  /** RegularExpression Id. */
  int tNE = 21;
  /** RegularExpression Id. */
  int teQ = 22;
  /** RegularExpression Id. */
  int tnE = 23;
  /** RegularExpression Id. */
  int tIF = 24;
  /** RegularExpression Id. */
  int tENDIF = 25;
  /** RegularExpression Id. */
  int tELSE = 26;
  /** RegularExpression Id. */
  int tSET = 27;
  /** RegularExpression Id. */
  int tLOG = 28;
  /** RegularExpression Id. */
  int tMAP = 29;
  /** RegularExpression Id. */
  int tTRUE = 30;
  /** RegularExpression Id. */
  int tFALSE = 31;
  /** RegularExpression Id. */
  int tNULL = 32;
  /** RegularExpression Id. */
  int tFACADE = 33;
  /** RegularExpression Id. */
  int tRawStart = 34;
  /** RegularExpression Id. */
  int tNAME = 35;
  /** RegularExpression Id. */
  int tELIT = 36;
  /** RegularExpression Id. */
  int tOBJTERM = 37;
  /** RegularExpression Id. */
  int tOBJDEF = 38;
  /** RegularExpression Id. */
  int tOBJREF = 39;
  /** RegularExpression Id. */
  int tOBJDREF = 40;
  /** RegularExpression Id. */
  int tOBJANON = 41;
  /** RegularExpression Id. */
  int tOBJPARM = 42;
  /** RegularExpression Id. */
  int tOBJPSYM = 43;
  /** RegularExpression Id. */
  int tOBJEND = 44;
  /** RegularExpression Id. */
  int tFLDLIST = 45;
  /** RegularExpression Id. */
  int tFLDOBJ = 46;
  /** RegularExpression Id. */
  int tFLDBEGIN = 47;
  /** RegularExpression Id. */
  int tClassRef = 48;
  /** RegularExpression Id. */
  int tCHARS = 49;
  /** RegularExpression Id. */
  int tWHT = 50;
  /** RegularExpression Id. */
  int tWS1 = 51;
  /** RegularExpression Id. */
  int tWE1 = 52;

  /** Lexical state. */
  int DEFAULT = 0;
  /** Lexical state. */
  int IN_SINGLE_LINE_COMMENT = 1;
  /** Lexical state. */
  int IN_MULTI_LINE_COMMENT = 2;
  /** Lexical state. */
  int RAW_MODE = 3;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\r\"",
    "\"\\n\"",
    "\"\\f\"",
    "\"//\"",
    "\"/*\"",
    "<SINGLE_LINE_COMMENT>",
    "\"*/\"",
    "<token of kind 9>",
    "\"[objects]\"",
    "\"[configuration]\"",
    "\"!.!.!.RawEnd,Lines=\"",
    "<tRAW_STRING>",
    "<tLIT>",
    "\"*\"",
    "<tNUM>",
    "\"=\"",
    "\"+\"",
    "\".\"",
    "\"eq\"",
    "\"ne\"",
    "\"eQ\"",
    "\"nE\"",
    "\"$if\"",
    "\"$endif\"",
    "\"$else\"",
    "\"$set\"",
    "\"$log\"",
    "\"$map\"",
    "\"true\"",
    "\"false\"",
    "\"null\"",
    "\"facade\"",
    "\"!.!.!.RawStart,Lines=\"",
    "<tNAME>",
    "<tELIT>",
    "\"]\"",
    "<tOBJDEF>",
    "<tOBJREF>",
    "<tOBJDREF>",
    "<tOBJANON>",
    "<tOBJPARM>",
    "<tOBJPSYM>",
    "\"[/]\"",
    "<tFLDLIST>",
    "<tFLDOBJ>",
    "<tFLDBEGIN>",
    "<tClassRef>",
    "<tCHARS>",
    "<tWHT>",
    "<tWS1>",
    "<tWE1>",
    "\"(\"",
    "\")\"",
  };

}
