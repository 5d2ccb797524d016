/*
 * Checks AU's helpers: splitting strings into tokens and ints, safe integer parsing, maps built
 * from Eng's kl constants, key=value maps and stack traces as lines.
 */
package com.cyroro.ace.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyroro.ace.Eng;

import java.util.HashMap;

import org.junit.Test;

public class AUTest {
	@Test
	public void makeTokenArraySplits() {
		// With one delimiter character, empty fields are kept, including the trailing one.
		assertArrayEquals(new String[] {"a","","b",""},AU.makeTokenArray("a,,b,",','));
		assertArrayEquals(new String[] {"a","b"},AU.makeTokenArray("a,b"));
		// An empty string gives no tokens.
		assertEquals(0,AU.makeTokenArray("",',').length);
		assertArrayEquals(new String[] {"a","b","c"},AU.makeTokenArray("a, b;c",", ;"));
	}
	@Test
	public void makeIntArrayAndAtoi() {
		// A field that is not a number becomes -1.
		assertArrayEquals(new int[] {1,-1,3},AU.makeIntArray("1,x,3",','));
		// Runs of delimiters from the set give no empty fields here.
		assertArrayEquals(new int[] {1,2,3},AU.makeIntArray("1 2;;3"," ;"));
		assertEquals(-1,AU.atoi(null));
		// Any non-digit makes atoi return -1.
		assertEquals(-1,AU.atoi("12a"));
		assertEquals(42,AU.atoi("42"));
	}
	@Test
	public void mapsOfConstants() throws Exception {
		HashMap oKeys=AU.makeKeyMap(Eng.class,"kl");
		// Eng declares nine kl constants.
		assertEquals(9,oKeys.size());
		assertEquals(Eng.klEXQ,AU.getValue(oKeys,"EXQ"));
		// The value map is keyed by the value as text and gives the name without its prefix.
		assertEquals("SET",AU.makeValueMap(Eng.class,"kl").get("2"));
		assertEquals("No key <XYZ>",assertThrows(Exception.class,()->AU.getValue(oKeys,"XYZ")).getMessage());
		// With false, a missing key gives -1 instead of throwing.
		assertEquals(-1,AU.getValue(oKeys,"XYZ",false));
	}
	@Test
	public void makeMapSkipsMalformedRows() {
		// Rows that do not split into exactly two parts are skipped.
		HashMap oMap=AU.makeMap(new String[] {"a=1","bad","b=2=3","c=3"},"=");
		assertEquals(2,oMap.size());
		assertEquals("1",oMap.get("a"));
		assertEquals("3",oMap.get("c"));
	}
	@Test
	public void stackAsStrings() {
		String[] sLines=AU.getStackAsStrings(new Exception("boom"));
		assertTrue(sLines.length>1);
		// The first line is the exception's own toString.
		assertEquals("java.lang.Exception: boom",sLines[0]);
	}
}
