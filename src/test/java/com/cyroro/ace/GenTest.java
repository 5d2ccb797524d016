/*
 * Exercises Gen.build, which turns a parsed configuration block into a Java object graph. Its
 * helpers put an objects section in front of each test's lines that maps every name to a nested
 * class of GenTest. They then build the root Bean named b1 with a token map holding Host, or
 * capture the failure message. The tests cover direct fields and setters, keyed pairs and lists,
 * facades, shared and co-operating objects, token sources, $if conditionals and the text of build
 * errors.
 */
package com.cyroro.ace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyroro.ace.apar.AceParse;
import com.cyroro.ace.junit.JUTestBasics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.junit.Test;

public class GenTest {
	/**
	 * Base for every test class; the build passes the object's name to setName, so b1 ends up in
	 * sName.
	 */
	public static class Part {
		String sTitle;
		String sName;
		public void setTitle(String sTitle) {
			this.sTitle=sTitle;
		}
		public void setName(String sName) {
			this.sName=sName;
		}
	}
	/**
	 * Marks the class as Gen.Reuse; objectsInsideObjects shows that two references to s1 then get
	 * one instance.
	 */
	public static class Shared extends Part implements Gen.Reuse {
	}
	/**
	 * Gets the parent object as oData in init and has complete called after its fields are set, so
	 * sDone sees the title.
	 */
	public static class Coop extends Part implements Gen.CoOp {
		Object oParent;
		String sDone;
		public void init(HashMap oToks,Eng.Obj oObj,Object oData) {
			oParent=oData;
		}
		public void complete(HashMap oToks,Eng.Obj oObj) {
			sDone="after "+sTitle;
		}
	}
	/**
	 * Public fields are filled under their own names, and the others through setters, so the key
	 * count reaches setCount.
	 */
	public static class Bean extends Part {
		public String sPub;
		public int nNum;
		public boolean bOn;
		public Object oRoot;
		public Object oA;
		public Object oB;
		public Part oPart;
		int nCount;
		boolean bFlag;
		File oDir;
		TreeMap oPairs=new TreeMap();
		ArrayList oList;
		Part[] oArr;
		ArrayList oItems=new ArrayList();
		public void setCount(int nCount) {
			this.nCount=nCount;
		}
		public void setFlag(boolean bFlag) {
			this.bFlag=bFlag;
		}
		public void setDir(File oDir) {
			this.oDir=oDir;
		}
		/**
		 * Called once per key=value entry of a parenthesised list; the TreeMap keeps the keys
		 * sorted.
		 */
		public void setPairs(String sKey,String sVal) {
			oPairs.put(sKey,sVal);
		}
		public void setList(ArrayList oList) {
			this.oList=oList;
		}
		public void setArr(Part[] oArr) {
			this.oArr=oArr;
		}
		/**
		 * Called once per list element, so oItems keeps the listed order.
		 */
		public void setItem(Part oPart) {
			oItems.add(oPart);
		}
	}
	static HashMap toks() {
		HashMap oToks=new HashMap();
		oToks.put("Host","testhost");
		return oToks;
	}
	/**
	 * The $map line maps any name to a nested class of GenTest, so Bean resolves to GenTest$Bean.
	 */
	static Eng.Block parse(String... sLines) throws Exception {
		// Three extra slots hold the header lines, and the test lines are copied in after them.
		String[] sAll=new String[sLines.length+3];
		sAll[0]="[objects]";
		sAll[1]="$map (* com.cyroro.ace.GenTest$)";
		sAll[2]="[configuration]";
		System.arraycopy(sLines,0,sAll,3,sLines.length);
		return AceParse.parse(sAll);
	}
	static Bean build(String... sLines) throws Exception {
		// Builds the root object of type Bean named b1.
		return (Bean)Gen.build(toks(),parse(sLines),"Bean","b1");
	}
	static String fails(String... sLines) {
		// Any exception from build passes the test, and its message is returned for prefix checks.
		return assertThrows(Exception.class,()->build(sLines)).getMessage();
	}
	@Test
	public void fieldsAndSetters() throws Exception {
		// "a" + "b" is joined to ab, nNum=5 and count=7 become ints, and dir=a/b becomes a File.
		Bean oB=build("[Bean.b1]","  sPub=pub title=\"a\" + \"b\" nNum=5 bOn=true count=7 flag=true dir=a/b");
		assertEquals("b1",oB.sName);
		assertEquals("pub",oB.sPub);
		assertEquals("ab",oB.sTitle);
		assertEquals(5,oB.nNum);
		assertTrue(oB.bOn);
		assertEquals(7,oB.nCount);
		assertTrue(oB.bFlag);
		assertEquals(new File("a/b"),oB.oDir);
	}
	@Test
	public void pairsAndLists() throws Exception {
		Bean oB=build("[Bean.b1]",
			"  pairs=(a=1 b=\"x\" host=${Host})",
			"  list=([Part] title=l1 [Part])",
			"  arr=([.p1] [.p2])",
			"  item=([.p2] [.p1])",
			"[/]",
			"[Part.p1] title=one [/]",
			"[Part.p2] title=two [/]");
		// The TreeMap prints its keys sorted, and host gets the Host token, testhost.
		assertEquals("{a=1, b=x, host=testhost}",""+oB.oPairs);
		// list holds two anonymous Parts, and only the first has a title.
		assertEquals(2,oB.oList.size());
		assertEquals("l1",((Part)oB.oList.get(0)).sTitle);
		// arr lists p1 then p2, so index 1 is two; item reverses the order, so index 1 is p1,
		// titled one.
		assertEquals("two",oB.oArr[1].sTitle);
		assertEquals("one",((Part)oB.oItems.get(1)).sTitle);
	}
	@Test
	public void facadeFillsTheRealObject() throws Exception {
		Eng.Block oBlk=AceParse.parse(new String[] {"[objects]","$map (Face com.cyroro.ace.junit.JUTestBasics$GenFacade facade)",
			"[configuration]","[Face.f1] a=1 title=x [/]"});
		// TClass.dump lists each value the facade received with its type, so a=1 arrives as an
		// Integer.
		String[] sOut=((JUTestBasics.TClass)Gen.build(toks(),oBlk,"Face","f1")).dump();
		assertEquals("[1] a=java.lang.Integer/1",sOut[1]);
		assertEquals("[2] title=java.lang.String/x",sOut[2]);
	}
	@Test
	public void objectsInsideObjects() throws Exception {
		// $set gives list the value p2,p1, so arr=(${obj.list}) expands to references to p2 then
		// p1.
		Bean oB=build("$set (list = p2,p1)",
			"[Bean.b1]",
			"  oA=[.s1] oB=[.s1]",
			"  oPart=[Coop] title=t [/]",
			"  item=([.p1 ,\"v\" ,12])",
			"  arr=(${obj.list})",
			"[/]",
			"[Shared.s1] [/]",
			"[Part.p1 ,x ,y] title=\"${x}-${y}\" [/]",
			"[Part.p2] [/]");
		// Both fields point at s1, a Shared object, so they hold the same instance.
		assertSame(oB.oA,oB.oB);
		assertTrue(oB.oA instanceof Shared);
		Coop oC=(Coop)oB.oPart;
		assertSame(oB,oC.oParent);
		assertEquals("after t",oC.sDone);
		// The reference passes "v" and 12 as x and y of p1, making its title v-12.
		assertEquals("v-12",((Part)oB.oItems.get(0)).sTitle);
		assertEquals("p2",oB.oArr[0].sName);
		assertEquals("p1",oB.oArr[1].sName);
	}
	@Test
	public void tokens() throws Exception {
		// Read back through ${prop.ace.test}.
		System.setProperty("ace.test","px");
		HashMap oToks=toks();
		// The !ROOT token holds an object rather than text, and oRoot receives that same instance.
		oToks.put("!ROOT",oToks);
		oToks.put("ver","1.2.3");
		Bean oB=(Bean)Gen.build(oToks,parse("[Bean.b1]","  oRoot=${!ROOT} title=\"${env.PATH}|${prop.ace.test}|${ace.*}\" sPub=${ver}"),"Bean","b1");
		assertSame(oToks,oB.oRoot);
		assertEquals("1.2.3",oB.sPub);
		// env. reads the environment, prop. reads a system property, and ${ace.*} gives b1, the
		// built object's name.
		assertEquals(System.getenv("PATH")+"|px|b1",oB.sTitle);
	}
	@Test
	public void conditionalsAndSets() throws Exception {
		// With mode Dev: eq Prod Dev is true, so the title is yes; ne Dev is false, so sPub is
		// same; ne Prod Test is true, so count is 3. The mixed-case eQ dev is true and nE DEV is
		// false, so nNum is 2.
		Bean oB=build("$set (mode = Dev)",
			"[Bean.b1]",
			"  $if (${mode} eq Prod Dev) title=yes $endif",
			"  $if (${mode} ne Dev) sPub=differs $else sPub=same $endif",
			"  $if (${mode} ne Prod Test) count=3 $endif",
			"  $if (${mode} eQ dev)",
			"    $if (${mode} nE DEV) nNum=1 $else nNum=2 $endif",
			"  $else",
			"    nNum=3",
			"  $endif",
			"  list=($set (k = v) [Part] title=${k})",
			"[/]");
		assertEquals("yes",oB.sTitle);
		assertEquals("same",oB.sPub);
		assertEquals(3,oB.nCount);
		assertEquals(2,oB.nNum);
		// The $set inside the list defines k for the Part that follows it.
		assertEquals("v",((Part)oB.oList.get(0)).sTitle);
	}
	@Test
	public void buildErrors() throws Exception {
		Eng.Block oBlk=parse("[Bean.b1] [/]");
		// No root object of that name exists.
		assertEquals("Cannot locate RootObj Bean named b2",assertThrows(Exception.class,()->Gen.build(toks(),oBlk,"Bean","b2")).getMessage());
		// The extra true argument returns null instead of throwing.
		assertNull(Gen.build(toks(),oBlk,"Bean","b2",true));
		assertTrue(fails("[Bean.b1] oPart=[Nope] [/]").startsWith("Unable to map Nope"));
		// A list may not mix key=value entries with objects.
		assertTrue(fails("[Bean.b1] list=(a=1 [Part])").startsWith("Mixed format not supported"));
		// Bean has no field or setter named nope.
		assertTrue(fails("[Bean.b1] nope=1").startsWith("Cannot set field to java.lang.Integer"));
		assertTrue(fails("[Bean.b1] oRoot=${!NAME}").startsWith("No Object for !NAME"));
	}
}
