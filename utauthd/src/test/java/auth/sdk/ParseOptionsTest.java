/*
 * Checks ParseOptions against a getopt-style spec, where a letter followed by ':' takes a value.
 * The value may be attached ("-cfile") or be the next argument ("-m debug"). Keys come back in
 * command-line order. Errors appear as the key '?' with the offending argument in errorOpt.
 */
package auth.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Enumeration;

import org.junit.Test;

public class ParseOptionsTest {
	private static final Character C = Character.valueOf('c');
	private static final Character M = Character.valueOf('m');
	private static final Character W = Character.valueOf('w');
	private static final Character ERR = Character.valueOf('?');

	@Test
	public void attachedAndSeparateValues() {
		// 'w' has no ':' in "c:m:w", so "-w" takes no value and "-m" still gets "debug".
		ParseOptions p = new ParseOptions(new String[] { "-cfile", "-w", "-m", "debug" }, "c:m:w");
		Enumeration e = p.keys();
		assertEquals(C, e.nextElement());
		assertEquals(W, e.nextElement());
		assertEquals(M, e.nextElement());
		assertFalse(e.hasMoreElements());
		assertEquals("file", p.getValue(C));
		assertEquals("debug", p.getValue(M));
	}

	@Test
	public void unknownOptionGivesError() {
		// The string form is split on whitespace. "-x" is not in the spec, so it becomes an error.
		ParseOptions p = new ParseOptions(" -x ", "c:");
		assertEquals(ERR, p.keys().nextElement());
		assertEquals("-x", p.errorOpt);
	}

	@Test
	public void missingValueGivesError() {
		// "c:" requires a value, but no argument follows "-c".
		ParseOptions p = new ParseOptions(new String[] { "-c" }, "c:");
		assertEquals(ERR, p.keys().nextElement());
		assertEquals("-c", p.errorOpt);
	}
}
