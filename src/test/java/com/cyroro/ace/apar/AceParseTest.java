/*
 * Checks AceParse against a shared header that maps names to test classes. One test compares the
 * whole dump of maps and verb stack for every statement form. Others parse a file with extra maps
 * placed first, switch tracing on through the log mask, and check that error messages give their
 * cause and line.
 */
package com.cyroro.ace.apar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyroro.ace.Eng;
import com.cyroro.ace.Printed;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AceParseTest {
	static final String[] sMaps={
		"[objects]",
		"$map (* com.cyroro.ace.test.*) // generic package",
		"$map (* com.cyroro.ace.test.Top$)",
		"$map (Face com.cyroro.ace.junit.JUTestBasics$GenFacade facade)",
		"[configuration]",
	};
	static String[] join(String[] sHead,String... sTail) {
		String[] sAll=new String[sHead.length+sTail.length];
		System.arraycopy(sHead,0,sAll,0,sHead.length);
		System.arraycopy(sTail,0,sAll,sHead.length,sTail.length);
		return sAll;
	}
	static String fails(String... sLines) {
		return assertThrows(Exception.class,()->AceParse.parse(join(sMaps,sLines))).getMessage();
	}
	@Test
	public void everyStatementFormGivesItsVerb() throws Exception {
		Eng.Block oBlk=AceParse.parse(join(sMaps,
			"/* block",
			"   comment */",
			"$set (list = Sub1,Sub2)",
			"$log (list is ${list})",
			"$if (${list} eq a b)",
			"  $if (x ne y)",
			"  $else",
			"    $if (A eQ a) $endif",
			"  $endif",
			"$else",
			"  $if (A nE b) $endif",
			"$endif",
			"[Top.Main ,p1 ,p2]",
			"  title=\"a ${p1}\" sFld=12 flag=true off=false word=plain chars=${env.HOME}/x dotted=a.b",
			"  joined=\"a\" + 'b'",
			"  raw=!.!.!.RawStart,Lines=2",
			"one",
			"two",
			"\u00b1!.!.!.RawEnd,Lines=",
			"  sub=[.Sub1 ,\"v\" ,12]",
			"  dyn=${obj.list}",
			"  anon=[Sub] title=in [/]",
			"  apart =",
			"    [Sub]",
			"  [/]",
			"  subs=(x=1 [.Sub2] ${obj.list} [Sub] title=t)",
			"[/]",
			"[Sub.Sub1 ,p]",
			"[Face.Sub2]"));
		// In this dump an IF shows the index after its ELSE (or -1 with no ELSE) and the index of
		// its ENDIF; the IF at 3 gives (5,7) for ELSE 4 and ENDIF 7. Field types show as t=2 for
		// numbers, t=3 for booleans and t=1 otherwise. The raw lines are joined with CRLF, and the
		// quoted parts "a" + 'b' are already joined to ab.
		assertArrayEquals(new String[] {
			"****** Object Mapping ******",
			"Map[*,com.cyroro.ace.test.*]",
			"Map[*,com.cyroro.ace.test.Top$]",
			"Map[Face,com.cyroro.ace.junit.JUTestBasics$GenFacade,facade]",
			"",
			"****** Verb Stack ******",
			"0:Set[list<=(1)]",
			"1:Log[3/1.0.list//1.0.is//1.list/]",
			"2:IF[(9,11)/1.list/ eq|&/1.0.a/|&/1.0.b/]",
			"3:IF[(5,7)/1.0.x/ ne|&/1.0.y/]",
			"4:ELSE[7]",
			"5:IF[(-1,6)/1.0.A/ eQ|&/1.0.a/]",
			"6:ENDIF[]",
			"7:ENDIF[]",
			"8:ELSE[11]",
			"9:IF[(-1,10)/1.0.A/ nE|&/1.0.b/]",
			"10:ENDIF[]",
			"11:ENDIF[]",
			"12:Obj[Top.Main,p1,p2]",
			"  =====com.cyroro.ace.Eng$Objcom.cyroro.ace.test.Top",
			"  0:Fld[title=/0.a //1.p1//t=1]",
			"  1:Fld[sFld=/2.0.12//t=2]",
			"  2:Fld[flag=/3.0.true//t=3]",
			"  3:Fld[off=/3.0.false//t=3]",
			"  4:Fld[word=/1.0.plain//t=1]",
			"  5:Fld[chars=/2.HOME//0./x//t=1]",
			"  6:Fld[dotted=/1.0.a.b//t=1]",
			"  7:Fld[joined=/1.0.ab//t=1]",
			"  8:Fld[raw=/1.0.one\r\ntwo\r\n//t=1]",
			"  9:Fld[sub=ObjRef[Sub1 0=/1.0.v/ 1=/2.0.12/]]",
			"  10:Fld[dyn=ObjRef[DYN.list]]",
			"  11:Fld[anon=Obj[Sub]]",
			"  12:End.Of.Verbs",
			"  13:Fld[apart=Obj[Sub]]",
			"  14:End.Of.Verbs",
			"  15:FldList[subs]",
			"    =====com.cyroro.ace.Eng$FldList",
			"    0:Fld[x=/2.0.1//t=2]",
			"    1:ObjRef[Sub2]",
			"    2:ObjRef[DYN.list]",
			"    3:Obj[Sub]",
			"      =====com.cyroro.ace.Eng$Objcom.cyroro.ace.test.Top$Sub",
			"      0:Fld[title=/1.0.t//t=1]",
			"13:End.Of.Verbs",
			"14:Obj[Sub.Sub1,p]",
			"  =====com.cyroro.ace.Eng$Objcom.cyroro.ace.test.Top$Sub",
			"15:Obj[Face.Sub2 FACADE]",
			"  =====com.cyroro.ace.Eng$Objcom.cyroro.ace.junit.JUTestBasics$GenFacade",
		},oBlk.dump());
	}
	@Test
	public void parseFileSearchesGivenMapsFirst() throws Exception {
		// A temporary file removed when the JVM exits.
		File oF=File.createTempFile("ace",".ace");
		oF.deleteOnExit();
		Files.write(oF.toPath(),"[objects]\n$map (* com.cyroro.ace.test.*)\n[configuration]\n[Sub.s1] title=x\n".getBytes("UTF-8"));
		// The extra map is given as name/class and is listed before the file's own map.
		String[] sOut=AceParse.parseFile(oF.getPath(),new String[] {"*/com.cyroro.ace.test.Top$"}).dump();
		assertEquals("Map[*,com.cyroro.ace.test.Top$]",sOut[1]);
		assertEquals("Map[*,com.cyroro.ace.test.*]",sOut[2]);
		assertEquals("  =====com.cyroro.ace.Eng$Objcom.cyroro.ace.test.Top$Sub",sOut[6]);
		// Without the extra map, the file's package map alone does not resolve Sub.
		assertTrue(assertThrows(Exception.class,()->AceParse.parseFile(oF.getPath())).getMessage().startsWith("Unable to map Sub"));
	}
	@Test
	public void setLogMaskTurnsTraceOn() throws Exception {
		String sOut;
		try {
			// The unknown xyz part is dropped, leaving only the VAL bit set.
			AceParse.setLogMask("+VAL+xyz");
			assertEquals(Eng.klVAL,Eng.nLogMask);
			sOut=Printed.of(()->AceParse.parse(join(sMaps,"[Sub.s1]")));
		} finally {
			AceParse.setLogMask("");
		}
		assertTrue(sOut,sOut.contains("Root VALIDATE"));
	}
	@Test
	public void errorsNameTheirCause() {
		assertTrue(fails("[Sub.s1]","  title=(x=1","$set (a 1)").contains("line 8,"));
		assertTrue(fails("[Sub.s1]","  title=\"open").contains("Lexical error at line 7,"));
		String sE=fails("[Sub.s1]",")");
		assertTrue(sE,sE.startsWith("Encountered \" \")\"")&&sE.contains("at line 7,"));
		// The $if left open inside the object is reported at its own line, 7.
		assertTrue(fails("[Sub.s1]","  $if (a eq b)","[/]").startsWith("There are unterminated $if statements on line(s) 7"));
		assertTrue(fails("$if (a eq b)","[Sub.s1]").startsWith("There are unterminated $if statements on line(s) 6"));
		assertTrue(fails("[Sub.s1] title=(","  $if (a eq b) x=1)").startsWith("There are unterminated $if statements on line(s) 7"));
		// The raw block declares two lines but holds one.
		assertTrue(fails("[Sub.s1] s=!.!.!.RawStart,Lines=2","one","\u00b1!.!.!.RawEnd,Lines=").startsWith("Bad line count. Have=1 Expect=2 TOKEN:line=6"));
		assertTrue(fails("[Sub.s1]","[Top.s1]").startsWith("Duplicate root object name VERB:line=7"));
		// A root-level object must have a name.
		assertTrue(fails("[Sub]").startsWith("Anonymous object not permitted at root level VERB:line=6"));
	}
}
