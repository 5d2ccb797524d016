package com.cyroro.ace;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/* test helper: runs a piece of code and hands back what it printed */
public class Printed {
	public interface Run {
		void run() throws Exception;
	}
	public static String of(Run oRun) throws Exception {
		PrintStream oOut=System.out;
		ByteArrayOutputStream oBuf=new ByteArrayOutputStream();
		System.setOut(new PrintStream(oBuf,true));
		try {
			oRun.run();
		} finally {
			// Restored in finally so that a throwing run cannot leave System.out redirected.
			System.setOut(oOut);
		}
		return oBuf.toString();
	}
}
