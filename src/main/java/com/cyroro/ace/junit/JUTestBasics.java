/*
 * Exercises the ACE configuration parser and object builder as JUnit 3 test cases. Each test
 * passes an array of configuration lines to AceParse.parse through runParse. runParse logs the
 * resulting block dump and, when expected lines are given, checks them with compareLines.
 * testTokenParse then passes the parsed block to Gen.build, with a $map line that names GenFacade
 * as the facade, so the built objects are TClass instances holding their fields. TClass.dump
 * flattens that tree into indented lines for logging, and suite and main let the class run under
 * the text runner.
 */
package com.cyroro.ace.junit;

import com.cyroro.ace.Eng;
import com.cyroro.ace.Gen;
import com.cyroro.ace.apar.AceParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class JUTestBasics extends TestCase
   {
   /**
    * Writes to standard output so test progress and dumps show up in the runner console.
    */
   static void log(String sMsg)
      {
      System.out.println(sMsg);
      }

   /**
    * Generic sink object holding a name and a map from variable name to value; GenFacade's setters
    * fill it in and dump prints it as a tree.
    */
   public static class TClass
      {
      String sName;
      /**
       * TreeMap keeps variables in key order, so dump lists them alphabetically whatever order the
       * fields were set in; setting the same name twice keeps only the later value.
       */
      TreeMap oVbls=new TreeMap();
      public void setName(String sName) { this.sName=sName; }
      public String getName() { return sName; }
      public void setVbl(String sVbl, Object oObj) { oVbls.put(sVbl, oObj); }

      private void dump(String sPref,ArrayList oLst)
         {
         int nIX=0;
         // Header line for this object: class name, name, number of variables and hash code, with
         // the caller's prefix as indent.
         oLst.add(sPref+"*** Dump "+getClass().getName()+" name="+sName+" vbls="+oVbls.size()+" hc="+hashCode());

         Iterator oI=oVbls.keySet().iterator();
         while(oI.hasNext())
            {
            // nIX is incremented before it is used, so map entries are numbered from 1, while the
            // list overload numbers elements from 0.
            nIX++;
            String sVbl=(String)oI.next();
            Object o=oVbls.get(sVbl);
            oLst.add(sPref+"["+nIX+"] "+sVbl+"="+o.getClass().getName()+"/"+o);
            // Nested TClass values recurse with two more spaces of indent, and ArrayList values go
            // through the list overload. For example, a project with target set to a TClass named
            // run.echo prints the outer header, a "[n] target=..." line, then the inner header
            // indented by two spaces.
            if(o instanceof TClass) ((TClass)o).dump(sPref+"  ", oLst);
            if(o instanceof ArrayList) dump(sPref+"  ", oLst, (ArrayList)o);
            }
         }

      /**
       * Prints each list element with the caller's prefix. Only TClass elements are expanded
       * further; an element that is itself an ArrayList is printed through toString and not
       * walked.
       */
      private void dump(String sPref,ArrayList oLst, ArrayList oObjLst)
         {
         int iMax=oObjLst.size();
         for(int i=0;i<iMax;i++)
            {
            Object o=oObjLst.get(i);
            oLst.add(sPref+"["+i+"] "+o.getClass().getName()+"/"+o);
            if(o instanceof TClass) ((TClass)o).dump(sPref+"  ", oLst);
            }
         }

      /**
       * Starts the recursion with an empty prefix and returns the collected lines; an object with
       * no variables yields just its header line.
       */
      public String[] dump()
         {
         ArrayList oLst=new ArrayList();
         dump("",oLst);
         String[] oXs=(String[])oLst.toArray(new String[oLst.size()]);
         return oXs;
         }
      }

   public static class TClass2
      {
      }
   public static class TClass3
      {
      }

   /* Facade that records every field set on it into a TClass */
   public static class GenFacade implements Gen.Facade
      {
      /**
       * Object handed out by getRealObject; init replaces it, so each init call starts from a
       * fresh, empty TClass.
       */
      TClass oTC=new TClass();

      /**
       * Logs the engine object's class, then discards any previous TClass.
       */
      public void init(HashMap oToks,Eng.Obj oObj) throws Exception { log("Init called "+oObj.getClass().getName()); oTC=new TClass(); }
      public Object getRealObject() throws Exception { log("getRealObject "+oTC.getClass().getName()+" "+oTC.hashCode()); return oTC; }
      public Class getRealClass() { return TClass.class; }
      /**
       * Each setter casts the object passed as oNew to TClass and stores the value under the
       * field's symbol, rather than writing to the facade's own oTC. Values are stored as given:
       * lists are later expanded by TClass.dump, while pair arrays are printed only through
       * toString.
       */
      public void setStrField(Object oNew,Eng.FldLike oFld,String sStr) { TClass oTC=(TClass)oNew; oTC.setVbl(oFld.getSym(), sStr); }
      public void setObjField(Object oNew,Eng.FldLike oFld,Object oObj) { TClass oTC=(TClass)oNew; oTC.setVbl(oFld.getSym(), oObj); }
      public void setObjField(Object oNew,Eng.FldLike oFld,ArrayList oLst) { TClass oTC=(TClass)oNew; oTC.setVbl(oFld.getSym(), oLst); }
      public void setObjField(Object oNew,Eng.FldLike oFld,Eng.Pair[] oPairs) { TClass oTC=(TClass)oNew; oTC.setVbl(oFld.getSym(), oPairs); }
      /**
       * The facade adds no lines of its own to a dump.
       */
      public String[] dump(Object oObj) { return new String[0]; }
      }

   /* Advanced token parsing - multi-item CFGFAC */
   public void testTokenParse() throws Exception
      {
      // Input under test: an [objects] section with mappings, $set and $log token lines, a project
      // object with nested $if/$else/$endif blocks, and a target whose task list holds two echo
      // objects that see different values of tok5.
      String[] sLines=
         {
            "[objects]",
            "$map (App pod.cfg.App) //this is a comment",
            "$map (* com.cyroro.ace.junit.JUTestBasics$GenFacade facade)",

            "[configuration]",
            "$set (tok1 = \"value 1\\\\ \\\" $ x {  } \")",
            "$set (tok2 = 12345)",
            "$set (tok3 = 0${tok1}123${tok2}456)",
            "$log (tok3 ${tok3})",

            "[project.echo]",
            "  name=echoTest default=\"def.value\" target=[.RunEcho]",
            "  property=(prop1=111 prop2=2222 prop3=\"${tok2}\")",

            "  $if (12345 eQ \"${tok1} xxx\" ${tok2} 222 aaa \"12 34\")",
            "    sFld33=333",
            "    $if (${tok} eq 444)",
            "      sFld44=44 $log (set sFld44)",
            "    $endif",
            "  $else",
            "    $if (fld eq 555)",
            "      sFld55=555",
            "    $else",
            "      sFld66=6666",
            "      $if (fld eq 777)",
            "      $else",
            "        sFld77=7777",
            "      $endif",
            "    $endif",
            "    sFld88=8888",
            "  $endif",
            "[target.RunEcho]",
            "  name=\"run.echo\"",
            "  task=(",
            "    $set (tok5 = tok5value1)",
            "    [echo]",
            "      message=\"This is a string with a token ${tok5}\"",
            "    [echo]",
            "      $set (tok5 = tok5value2)",
            "      message=\"This is 2nd string with a token ${tok5}\"",
            "    )",
            "[/]",
         };
      /* Expected Dump */
      String[] sResults=
         {
            "****** Object Mapping ******",
            "Map[App,pod.cfg.App]",
            "Map[*,com.cyroro.ace.junit.JUTestBasics$GenFacade,facade]",
            "",
            "****** Verb Stack ******",
            "0:Set[tok1<=(1)]",
            "1:Set[tok2<=(1)]",
            "2:Set[tok3<=(1)]",
            "3:Log[2/0.tok3//1.tok3/]",
            "4:Obj[project=echo FACADE]",
            "  =====com.cyroro.ace.Eng$Obj.",
            "  0:Fld[name=/0.echoTest/]",
            "  1:Fld[default=/0.def.value/]",
            "  2:Fld[target=ObjRef[RunEcho blk=null]]",
            "  3:FldList[property]",
            "    =====com.cyroro.ace.Eng$FldList.",
            "    0:Fld[prop1=/0.111/]",
            "    1:Fld[prop2=/0.2222/]",
            "    2:Fld[prop3=/1.tok2/]",
            "  4:IF[(11,21)/0.fld2/ eQ|&/1.tok1//0. xxx/|&/1.tok2/|&/0.222/|&/0.aaa/|&/0.12 34/]",
            "  5:Fld[sFld33=/0.333/]",
            "  6:IF[(-1,9)/1.tok/ eq|&/0.444/]",
            "  7:Fld[sFld44=/0.44/]",
            "  8:Log[2/0.set//0.sFld44/]",
            "  9:ENDIF[]",
            "  10:ELSE[21]",
            "  11:IF[(14,19)/0.fld/ eq|&/0.555/]",
            "  12:Fld[sFld55=/0.555/]",
            "  13:ELSE[19]",
            "  14:Fld[sFld66=/0.6666/]",
            "  15:IF[(17,18)/0.fld/ eq|&/0.777/]",
            "  16:ELSE[18]",
            "  17:Fld[sFld77=/0.7777/]",
            "  18:ENDIF[]",
            "  19:ENDIF[]",
            "  20:Fld[sFld88=/0.8888/]",
            "  21:ENDIF[]",
            "5:Obj[target=RunEcho FACADE]",
            "  =====com.cyroro.ace.Eng$Obj.",
            "  0:Fld[name=/0.run.echo/]",
            "  1:FldList[task]",
            "    =====com.cyroro.ace.Eng$FldList.",
            "    0:Set[tok5<=(1)]",
            "    1:Obj[echo=null FACADE]",
            "      =====com.cyroro.ace.Eng$Obj.",
            "      0:Fld[message=/0.This is a string with a token //1.tok5/]",
            "    2:Obj[echo=null FACADE]",
            "      =====com.cyroro.ace.Eng$Obj.",
            "      0:Set[tok5<=(1)]",
            "      1:Fld[message=/0.This is 2nd string with a token //1.tok5/]",
         };
      // Shape of the object tree: the project TClass holds a target TClass, whose task list holds
      // two echo TClass objects with their messages.
      String[] sResultsObjs=
         {
         "*** Dump com.cyroro.ace.junit.JUTestBasics$TClass name=echoTest vbls=4",
         "[1] default=java.lang.String/def.value",
         "[2] property=[Lcom.cyroro.ace.Eng$Pair;/[Lcom.cyroro.ace.Eng$Pair;@10ef90c",
         "[3] sFld33=java.lang.String/333",
         "[4] target=com.cyroro.ace.junit.JUTestBasics$TClass/com.cyroro.ace.junit.JUTestBasics$TClass@1fae3c6",
         "  *** Dump com.cyroro.ace.junit.JUTestBasics$TClass name=run.echo vbls=1",
         "  [1] task=java.util.ArrayList/[com.cyroro.ace.junit.JUTestBasics$TClass@7ffe01, com.cyroro.ace.junit.JUTestBasics$TClass@fd13b5]",
         "    [0] com.cyroro.ace.junit.JUTestBasics$TClass/com.cyroro.ace.junit.JUTestBasics$TClass@7ffe01",
         "      *** Dump com.cyroro.ace.junit.JUTestBasics$TClass name=null vbls=1 hc=8388097",
         "      [1] message=java.lang.String/This is a string with a token tok5value1",
         "    [1] com.cyroro.ace.junit.JUTestBasics$TClass/com.cyroro.ace.junit.JUTestBasics$TClass@fd13b5",
         "      *** Dump com.cyroro.ace.junit.JUTestBasics$TClass name=null vbls=1 hc=16585653",
         "      [1] message=java.lang.String/This is 2nd string with a token tok5value2",
         };
      HashMap oToks=new HashMap();
      // A null expectation makes compareLines return at once, so this call only parses the lines
      // and logs the block dump.
      Eng.Block oBlk=runParse(sLines,null);
      oBlk.dump();

      // Builds the object declared as [project.echo] and casts the result to TClass, the class
      // GenFacade reports as its real class.
      TClass oTC=(TClass)Gen.build(oToks,oBlk,"project","echo");
      String[] sTCLines=oTC.dump();
      int iMax=sTCLines.length;
      // Logs the flattened object tree one line at a time.
      for(int i=0;i<iMax;i++) log(sTCLines[i]);
      }

    /* Advanced token parsing - multi-item CFGFAC */
    public void xxxxxxtestTokenParse() throws Exception
       {
       // Broader syntax sample: an anonymous section, named sections, object and list fields,
       // [:name] references, a block comment spanning lines, and nested conditionals.
       String[] sLines=
          {
          "[objects]",
          "$map (App pod.cfg.App) //this is a comment",
          "$map (* com.cyroro.ace.junit.JUTestBasics$)",
          "$map (* pod.cfg.* facade)",
          "[configuration]",
          "$set (tok1 \"value 1\\\\ \\\" $ x {  } \")",
          "$set (tok2  12345)",
          "$set (tok3 0${tok1}123${tok2}456)",
          "[ TClass = FredNull ]  $set (tok77 = 777  [/])",
          "[TClass2=Fred2Null]",
          "[*=Fred3Null]",
          "[TClass3=notanon]",
          "sFld=\"xxx ${tok1} 123\"",
          "sFld2=(fld3A=3333 fld4=4444)",
          "sFldObj=[TClass33]",
          "sFldObjs=($set t1=123 [*] $if (a eq b) fld2=3 $else fld2=4 $endif [TClass44] fld4=4 )",
          "sFldRef=[:obj1]",
          "sFldRefs=([:obj1] [:obj2] [:obj3])",
          "/*",
          "This code not visible, sFldx=999 should be",
          "*/sFldx=999",
          "$if (fld eq 123)",
          "  sFld22=222222",
          "$endif",
          "$if (fld2 eQ \"${tok1} xxx\" ${tok2} 222 aaa \"12 34\")",
          "  sFld33=333",
          "  $if (fld eq 444)",
          "    sFld44=44",
          "  $endif",
          "$else",
          "  $if (fld eq 555)",
          "    sFld55=555",
          "  $else",
          "    sFld66=6666",
          "    $if (fld eq 777)",
          "    $else",
          "      sFld77=7777",
          "    $endif",
          "  $endif",
          "  sFld88=8888",
          "$endif",
          "[/]",
          "[/]",
          "$if (f2 eQ 1)",
          "  sF3=3333",
          "$endif",
          };
       String[] sResults=
          {
          };
       // An empty expected array makes compareLines skip the comparison, so this passes as long as
       // parsing throws no exception.
       runParse(sLines,sResults);
       }

   public void zzzztestTokenParseAnt() throws Exception
      {
      // Ant-style sample that maps project and target to facade classes and echo to a plain class.
      String[] sLines=
         {
         "[objects]",
         "$map (project com.cyroro.ace.ant.AceProject facade)",
         "$map (target com.cyroro.ace.ant.AceTarget facade)",
         "$map (echo org.apache.tools.ant.taskdefs.Echo)",
         "[configuration]",
         "  [project=echo]",
         "    name=echoTest default=\"run.echo\" target=[:RunEcho]",
         "    property=(prop1=111 prop2=2222)",
         "  [/]",
         "  [target=RunEcho]",
         "    name=\"run.echo\"",
         "    task=(",
         "      [echo]",
         "        message=\"This is the first message from AceAnt\"",
         "      [echo]",
         "        message=\"This is the second message from AceAnt\"",
         "      )",
         "  [/]",
         };
      String[] sResults=
         {
         };
      runTest2(sLines,sResults);
      }
   
   
   /* Comments and initial values */
   public void zztestTokenParse() throws Exception
      {
      // Sample in which a token is set at configuration level and set again inside a section, plus
      // a trailing commented-out line.
      String[] sLines=
         {
         "[objects]",
         "$map (* com.cyroro.ace.junit.JUTestBasics$)",
         "[configuration]",
         "$set (tok2 22222)",
         "$log (this is a log of {tok2})",
         "[TClass=test]",
         "  $set (tok2 = 12345 xxxx ${tok2})",
         "  $log (this is a log of ${tok2})",
         "  name=testName",
         "[/]",
         "//$set (tok2 22222) // causes legit error if uncommented",
         };
      String[] sResults=
         {
         };
      // runTest3 parses the lines and then builds the section named TClass=test.
      runTest3(sLines,sResults);
      }
   
   public void xtestObjectDefnParse() throws Exception
      {
      String[] sLines=
         {
         "[objects]",
         "$map App = pod.cfg.App",
         "$map * = com.cyroro.ace.junit.JUTestBasics$*",
         "$map * = pod.cfg.*",
         "[configuration]",
         "[TClass=Fred]",
         " sFld1=value1",
         " sFld2=\"value 2\"",
         " $set T1=1230",
         " sFld3=${T1} sFld3A = 01235",
         " oParms=(sParm1=02234 sParm2=222)",
         };
      String[] sResults=
         {
         "Map[App<-/1.pod.cfg.App/]",
         "Map[*<-/1.com.rsi.ace.junit.JUTestBasics$*/]",
         "Map[*<-/1.pod.cfg.*/]",
         "Section[TClass:Fred[sFld1<=/1.value1/][sFld2<=/1.value 2/]Set[T1<-/1.123/][sFld3<=/2.T1/][sFld3A<=/1.123/][sFld4][sFld5]]",
         "",
         "",
         "",
         "",
         "",
         "",
         "",
         };
      runParse(sLines,sResults);
      }

    /**
     * Parses the lines, logs the block dump between marker lines, and checks it against sResults.
     * The parsed block is returned so callers can pass it to Gen.build.
     */
    Eng.Block runParse(String[] sLines, String[] sResults) throws Exception
       {
       Eng.Block oBlk=AceParse.parse(sLines);
       String[] sOut=oBlk.dump();
       log("------------- output -----------");
       int iMax=sOut.length;
       for(int i=0;i<iMax;i++)
          log(sOut[i]);
       log("----------- end output ---------");
       compareLines(sOut,sResults);
       return oBlk;
       }

    void compareLines(String[] sHaves,String[] sExpects)
       {
       // A null or empty expectation means log only, with no check.
       if(sExpects==null) return;
       if(sExpects.length==0) return;

       boolean bMatch=true;
       // The shorter array is padded with empty strings. For example, 2 output lines against 3
       // expected lines compare "" with the third expected line, and that line is reported as
       // differing.
       int iMax=Math.max(sHaves.length,sExpects.length);
       for(int i=0;i<iMax;i++)
          {
          String sHave=i<sHaves.length?sHaves[i]:"";
          String sExpect=i<sExpects.length?sExpects[i]:"";
          if(!sExpect.equals(sHave))
             {
             bMatch=false;
             log("Line "+i+" differs. Have <"+sHave+"> expect <"+sExpect+">");
             }
          }
       // Asserting once after the loop lets every differing line be logged before the test fails.
       assertTrue("*** One or more lines differ.",bMatch);
       }
    
    /* Plain - does nothing */
    void runTest2(String[] sLines,String[] sResults) throws Exception
       {
       }

    void runTest3(String[] sLines,String[] sResults) throws Exception
       {
       Eng.Block oBlk=runParse(sLines,sResults);
       HashMap oToks=new HashMap();    
       // The "TClass" and "test" arguments select the [TClass=test] section of the
       // zztestTokenParse input.
       TClass oTest=(TClass)Gen.build(oToks,oBlk,"TClass","test");
       log("Created object "+oTest.getClass().getName()+" toString="+oTest);
       }
    
    void assertExpect(String sExpect,String sGot)
       {
       // Fails with both strings in the message when they are not equal.
       assertTrue("Expect <"+sExpect+"> response, got="+sGot,sExpect.equals(sGot));
       }
    
    /**
     * Selects between the full suite and an empty one.
     */
    static boolean bSubSet=false;
    public static Test suite() 
       { 
       TestSuite oTS;
       // When set, the suite is left empty, so the runner reports no tests.
       if(bSubSet)
          {
          System.out.println("Formatting subset");
          // Choose which cases to run - force suite to be empty
          oTS=new TestSuite();
          }
       else
          {
          // Run all test cases
          oTS=new TestSuite("JUTestBasics"); // for code coverage its all cases in class
          // addTestSuite collects every public no-argument method of the class whose name starts
          // with "test".
          oTS.addTestSuite(JUTestBasics.class);
          }
       return oTS; 
       }
    public static void main(String [] args)
       {
       // Exceptions thrown while building or running the suite are logged, not rethrown.
       try{TestRunner.run(suite());}
       catch(Exception e) {log("Invalid command line arguments:"+e);}
       }
   }
