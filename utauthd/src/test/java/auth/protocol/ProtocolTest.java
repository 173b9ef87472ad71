/*
 * Checks that Protocol.parse rejects malformed lines with null, and that a line written by
 * AuthWriter parses back to the same command and value.
 */
package auth.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void malformedLinesGiveNull() {
		assertNull(Protocol.parse(""));
		assertNull(Protocol.parse("infoReq token"));
		// An empty key before '=' makes the line invalid, as does the bad escape "%zz" below.
		assertNull(Protocol.parse("infoReq =v"));
		assertNull(Protocol.parse("infoReq k=%zz"));
	}

	@Test
	public void encodedValueRoundTrips() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Hashtable p = new Hashtable();
		p.put("msg", "a b=c%");
		assertTrue(new AuthWriter(out).write("infoReq", p));
		String line = out.toString("ISO-8859-1");
		assertTrue(line.endsWith("\n"));
		// The writer ends lines with "\n"; here it is replaced by "\r" so parse is fed a
		// CR-terminated line. The value's space, '=' and '%' must come back intact. The command is
		// stored under _command beside the one parameter, hence size 2.
		Hashtable m = Protocol.parse(line.substring(0, line.length() - 1) + "\r");
		assertEquals(2, m.size());
		assertEquals("infoReq", m.get("_command"));
		assertEquals("a b=c%", m.get("msg"));
	}
}
