/*
 * Runs the command-line entry points JUFile, MainFile and JUTestBasics on flex.ace in the working
 * directory and checks the text they print. JUFile keeps its options in static fields, so reset
 * clears them and the log mask before and after each test. Runs inside one test call reset between
 * them.
 */
package com.cyroro.ace.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyroro.ace.Printed;
import com.cyroro.ace.apar.AceParse;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MainsTest {
	// JUFile keeps its options in static fields
	@Before
	@After
	public void reset() throws Exception {
		JUFile.gbHelp=false;
		JUFile.gsInpFile=null;
		JUFile.gsNode=null;
		JUFile.gsOETFile=null;
		JUFile.gsRootObj=null;
		JUFile.gsLogMask=null;
		JUFile.gbParse=false;
		JUFile.gbVerbs=false;
		JUFile.goMapLst=null;
		AceParse.setLogMask("");
	}
	/**
	 * Captures everything JUFile prints for the given arguments.
	 */
	static String juFile(String... sArgs) throws Exception {
		return Printed.of(()->JUFile.main(sArgs));
	}
	/**
	 * Fails with the missing part and the whole output so the mismatch shows.
	 */
	static void has(String sOut,String... sParts) {
		for (int i=0;i<sParts.length;i++) {
			assertTrue(sParts[i]+" in "+sOut,sOut.contains(sParts[i]));
		}
	}
	@Test
	public void juFileBuildsTop() throws Exception {
		// -f names the input file, -n the root object and -o a class for it.
		has(juFile("-f","flex.ace","-n","Main","-o","com.cyroro.ace.test.Top$Root"),
			"Title=Flex on testhost.example","oRoot=Root.Object","host=testhost.example",
			"--- oSub ---\r\nSub.Title=from a parameter/","=== oSubArr1.len=2 ===","OK (1 test)");
	}
	@Test
	public void juFileBuildsNestedAndSimple() throws Exception {
		// -l +EXQ makes $LOG lines print, and -m adds a name/class map.
		has(juFile("-f","flex.ace","-n","Build","-l","+EXQ","-m","*/com.cyroro.ace.test.Nested$"),
			"@8 $LOG:flex for testhost.example on mysql/sysact",
			"Test:Test[bFldBool=true bBool=true nFldInt=7 nInt=42]",
			"Copy:Targ=d:\\a\\rsi\\pcxsite/out\r\nFSet:d:\\a\\rsi\\pcxsite/conf I=*.xml E=test*.xml",
			"Lib:FSet:lib I=*.jar\r\nZip:FSet:web I=** P=app");
		// Clears the options left by the previous run.
		reset();
		has(juFile("-f","flex.ace","-n","Text"),"[Simple]mysql database sysact\r\n-------\r\n"
			+"first line\r\n  second line, kept as it stands\r\nthird line with ${DB} left alone\r\n\r\n<EOF>");
	}
	@Test
	public void juFileShowsAndWritesTheVerbs() throws Exception {
		File oF=File.createTempFile("flex",".oet");
		oF.deleteOnExit();
		// The file given to -e gets the verb dump, one line per entry with the platform separator.
		// The printed output repeats the dump but not the structure text.
		String sOut=juFile("-f","flex.ace","-n","Main","-p","-v","-e",oF.getPath());
		String sVerbs=String.join(System.lineSeparator(),AceParse.parseFile("flex.ace").dump());
		assertEquals(sVerbs+System.lineSeparator(),Files.readString(oF.toPath()));
		has(sOut,sVerbs);
		assertFalse(sOut.contains("Resulting Stucture"));
	}
	@Test
	public void juFileCommandLineErrors() throws Exception {
		// Without -f the run reports an error instead of throwing.
		has(juFile("-n","Main"),"ERROR:java.lang.Exception: -f parm not specified");
		// Clears the node set by the previous run.
		reset();
		has(juFile("-f","flex.ace"),"ERROR:java.lang.Exception: -n parm not specified");
		has(juFile("-x"),"ERROR:java.lang.Exception: Parm -x not known");
		has(juFile("-h"),"JUFile ACE Tester","-m map          Set map");
	}
	@Test
	public void mainFilePrintsTheVerbs() throws Exception {
		has(Printed.of(()->MainFile.main(new String[] {"START","flex.ace"})),
			"Map[*,com.cyroro.ace.test.Nested$]","****** Verb Stack ******","Obj[Simple.Text]");
	}
	@Test
	public void juTestBasicsSuitePasses() throws Exception {
		has(Printed.of(()->JUTestBasics.main(new String[0])),"OK (1 test)");
		// Builds a TClass from inline lines and reports the object it created.
		has(Printed.of(()->new JUTestBasics().runTest3(new String[] {"[objects]","$map (* com.cyroro.ace.junit.JUTestBasics$)",
			"[configuration]","[TClass.test] name=testName [/]"},null)),"Created object com.cyroro.ace.junit.JUTestBasics$TClass");
	}
}
