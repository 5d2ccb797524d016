/*
 * Reads command-line switches into static fields, then runs a JUnit suite whose one test uses
 * those fields. The test parses the input file with AceParse into an Eng.Block, can write or print
 * its dump, and unless parse-only is set, builds a structure with Gen.build from a map of tokens.
 * main must finish setting the statics before TestRunner runs, since testFileParse reads them and
 * has no other input.
 */
package com.cyroro.ace.junit;

import com.cyroro.ace.Ace;
import com.cyroro.ace.Eng;
import com.cyroro.ace.Gen;
import com.cyroro.ace.apar.AceParse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class JUFile extends TestCase {

  static void log(String sMsg) {
    System.out.println(sMsg);
  }

  String    sFile         = "flex.ace";

  @SuppressWarnings({"unchecked","rawtypes"})
  public void testFileParse() throws Exception {
    // The file named by -f replaces the field's default value.
    sFile = gsInpFile;

    log("Parsing " + sFile);

    // These fixed tokens are handed to Gen.build, and an optional root object is added to them.
    HashMap oToks = new HashMap();
    oToks.put("Host","testhost.example");
    oToks.put("DBM","mysql");
    oToks.put("DB","sysact");
    oToks.put("BaseDir","d:\\a\\rsi\\pcxsite");
    // The -o class is loaded by name and created with its no-argument constructor; the instance is
    // stored under the key "!ROOT".
    if (gsRootObj != null) {
      Class oCls  = Class.forName(gsRootObj);
      Object oRoot = oCls.newInstance();
      oToks.put("!ROOT",oRoot);
    }

    if (gsLogMask != null) {
      AceParse.setLogMask(gsLogMask);
    }

    // When no -m switch was given, null is passed as the map list.
    String[] sMaps = null;
    if (goMapLst != null) {
      sMaps = (String[])goMapLst.toArray(new String[goMapLst.size()]);
    }

    Eng.Block oBlk = AceParse.parseFile(sFile,sMaps);

    if (gsOETFile != null) {
      // The dump lines are written one per line to the -e file.
      Files.write(Paths.get(gsOETFile),Arrays.asList(oBlk.dump()));
    }

    if (gbVerbs) {
      String[] sLines = oBlk.dump();

      int iMax = sLines.length;
      for (int i = 0; i < iMax; i++) {
        log(sLines[i]);
      }
    }

    // The -p switch stops here, after parsing; otherwise the build starts from "Top" and the node
    // named by -n.
    if (!gbParse) {
      Object oTop = Gen.build(oToks,oBlk,"Top",gsNode);
      log("--------- Resulting Stucture " + oTop.getClass().getName());
      log("" + oTop);
    }
  }

  void assertExpect(String sExpect,String sGot) {
    assertTrue("Expect <" + sExpect + "> response, got=" + sGot,sExpect.equals(sGot));
  }

  static boolean bSubSet = false;

  public static Test suite() {
    TestSuite oTS;

    // When bSubSet is set, the suite returned is empty and runs no tests.
    if (bSubSet) {
      System.out.println("Formatting subset");
      oTS = new TestSuite();
    } else {
      oTS = new TestSuite("JUFile");
      oTS.addTestSuite(JUFile.class);
    }

    return oTS;
  }

  /**
   * The callback each switch uses to store its value in a static field.
   */
  interface PS {
    void set(String sVal);
  }

  /**
   * Describes one switch: a non-null sExtra means it takes the next argument as its value, and
   * sExtra names that value in help and error text.
   */
  static class Parm {
    String   sParm;
    String   sDesc;
    String   sExtra;
    PS       oSet;

    public Parm(PS oSet,String sParm,String sExtra,String sDesc) {
      this.sParm  = sParm;
      this.sExtra = sExtra;
      this.sDesc  = sDesc;
      this.oSet   = oSet;
    }
  }

  static boolean   gbHelp       = false;
  static String    gsInpFile    = null;
  static String    gsNode       = null;
  static String    gsOETFile    = null;
  static String    gsRootObj    = null;
  static String    gsLogMask    = null;
  static boolean   gbParse      = false;
  static boolean   gbVerbs      = false;
  @SuppressWarnings("rawtypes")
  static ArrayList goMapLst     = null;

  @SuppressWarnings("unchecked")
  static void setMap(String sMap) {
    if (goMapLst == null) {
      goMapLst = new ArrayList();
    }
    goMapLst.add(sMap);
  }

  /**
   * The order of this table sets both the help listing and the matching order for arguments.
   */
  static Parm[] oParms   = {
    new Parm(new PS() { public void set(String sN) { gbHelp       = true; }        },"-h",null,"Generate this Help Information that you are now reading"),
    new Parm(new PS() { public void set(String sN) { gsNode       = sN; }          },"-n","node","Starting Node(mandatory)"),
    new Parm(new PS() { public void set(String sN) { gsInpFile    = sN; }          },"-f","filename","File to Input (mandatory)"),
    new Parm(new PS() { public void set(String sN) { gsOETFile    = sN; }          },"-e","filename","Output Engine Table (optional)"),
    new Parm(new PS() { public void set(String sN) { gsRootObj    = sN; }          },"-o","objclass","Root Object Class loaded in Toks as *ROOT (optional)"),
    new Parm(new PS() { public void set(String sN) { gbParse      = true; }        },"-p",null,"Only run the parser"),
    new Parm(new PS() { public void set(String sN) { gbVerbs      = true; }        },"-v",null,"Show Verbs"),
    new Parm(new PS() { public void set(String sN) { gsLogMask    = sN; }          },"-l","LogMask","Log Mask +xxx+yyy"),
    new Parm(new PS() { public void set(String sN) { setMap(sN); }                 },"-m","map","Set map: map/class[/facacde]. Multiples allowed."),

  };

  public static void printHelp() {
    log("JUFile ACE Tester");

    int iMax = oParms.length;

    for (int i = 0; i < iMax; i++) {
      Parm oParm = oParms[i];
      String sStr = oParm.sParm + " ";

      if (oParm.sExtra != null) sStr += oParm.sExtra;
      // Pads or cuts the switch column to 16 characters: "-f filename" (11 characters) gains five
      // spaces before its description.
      sStr = (sStr + "                             ").substring(0,16);
      sStr += oParm.sDesc;

      log(sStr);
    }
  }

  public static void main(String[] sArgs) {
    log("JUFile starting");

    try {
      if (sArgs.length == 0) {
        printHelp();
        return;
      }

      // Each argument must match a switch exactly; a switch that takes a value consumes the
      // following argument, and it throws if none is left.
      for (int nParm = 0; nParm < sArgs.length; nParm++) {
        boolean bFound = false;

        int i = 0;
        int iMax = oParms.length;
        while (i < iMax) {
          Parm oParm = oParms[i];

          if (oParm.sParm.equals(sArgs[nParm])) {
            String sNext = null;

            if (oParm.sExtra != null) {
              nParm++;
              if (nParm >= sArgs.length) {
                throw Ace.e("Expect " + oParm.sExtra + " parm after " + oParm.sParm);
              }
              sNext = sArgs[nParm];
            }

            // Switches without a value receive null.
            oParm.oSet.set(sNext);
            bFound = true;
            break;
          }

          i++;
        }

        if (!bFound) {
          throw Ace.e("Parm " + sArgs[nParm] + " not known, use -h to see parm requirements");
        }
      }

      // Help is checked after every argument is read, so -h wins anywhere on the line, though an
      // unknown switch still throws first.
      if (gbHelp) {
        printHelp();
        return;
      }

      if (gsInpFile == null) {
        throw Ace.e("-f parm not specified, use -h to see parm requirements");
      }

      if (gsNode == null) {
        throw Ace.e("-n parm not specified, use -h to see parm requirements");
      }

      log("");
      log("Processing file: " + gsInpFile);
      log("Starting Node   :" + gsNode);

      // The suite runs only after both mandatory switches are checked.
      TestRunner.run(suite());

    } catch (Exception e) {
      // Argument errors and setup failures are printed rather than passed to the caller.
      log("ERROR:" + e);
    }
  }
}
