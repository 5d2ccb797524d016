/*
 * Checks that Ace.run carries out the $set and $log verbs of a parsed block, printing the log line
 * with its token filled in, while mapped objects in the block are run without error. It also
 * checks that Ace.proper upper-cases only the first character and returns empty and null input
 * unchanged.
 */
package com.cyroro.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyroro.ace.apar.AceParse;

import org.junit.Test;

public class AceTest {
	@Test
	public void runExecutesSetAndLogVerbsOnly() throws Exception {
		Eng.Verb[] oVerbs=AceParse.parse(new String[] {"[configuration]","$set (a = 1)","$log (a is ${a})"}).getVerbs();
		String sOut;
		try {
			// The EXQ mask makes the $LOG verb print. The mask is static, so the finally block
			// clears it for later tests.
			AceParse.setLogMask("+EXQ");
			sOut=Printed.of(()->Ace.run(oVerbs));
		} finally {
			AceParse.setLogMask("");
		}
		// ${a} takes the value 1 from the $set before it, giving "a is 1".
		assertTrue(sOut,sOut.contains("$LOG:a is 1"));
		// maps, objects and their fields are passed over
		Ace.run(AceParse.parse(new String[] {"[objects]","$map (* com.cyroro.ace.test.Top$)","[configuration]",
			"[Sub.s1] title=x objs=(a=1)","$set (b = 2)","[/]"}).getVerbs());
	}
	@Test
	public void properUpperCasesTheFirstChar() {
		assertEquals("Word",Ace.proper("word"));
		assertEquals("",Ace.proper(""));
		assertNull(Ace.proper(null));
	}
}
