/*
 * Command-line driver that parses one ACE file with AceParse.parseFile and prints the parsed
 * block's dump line by line. main reads the start name and file path from its first two arguments
 * and reports any failure with a stack trace.
 */
package com.cyroro.ace.junit;

import com.cyroro.ace.Eng;
import com.cyroro.ace.apar.AceParse;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MainFile
   {
   static void log(String sMsg)
      {
      System.out.println(sMsg);
      }

   String sFile="flex.ace";

   public void testFileParse(String sStart, String sClass, String sFile)
         throws Exception {
      log("Parsing " + sFile);
      HashMap oToks = new HashMap(); // K=String
      oToks.put("Host", "host1.example");
      oToks.put("DBM", "mysql");
      oToks.put("DB", "sysact");
      oToks.put("BaseDir", "d:\\a\\rsi\\pcxsite");
      Eng.Block oBlk = AceParse.parseFile(sFile);
      String[] sLines = oBlk.dump();
      int iMax = sLines.length;
      for (int i = 0; i < iMax; i++)
         log(sLines[i]);
   }

   public static void main(String[] args) {
      try {
         MainFile oMF = new MainFile();
         // With fewer than two arguments, the array access throws, and the catch block below logs
         // that exception.
         String sStart = args[0];
         String sFile = args[1];
         oMF.testFileParse(sStart, "Cust", sFile);
      }
      catch (Exception e) {
         log("Failure:" + e);
         e.printStackTrace();
         // An exception from a reflective call wraps the underlying failure, so that target's
         // stack trace is printed as well.
         if (e instanceof InvocationTargetException) {
            ((InvocationTargetException) e).getTargetException()
                  .printStackTrace();
         }
      }
   }
   }
