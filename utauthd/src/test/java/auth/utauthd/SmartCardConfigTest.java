/*
 * Exercises the smart-card configuration language. SmartCardConfigTokenizer turns source text into
 * tagged tokens headed by a label table. SmartCardWordsImpl then runs tagged tokens against a
 * value stack, returning a code and writing results into msg. badSource expects tokenizing to fail
 * with a message naming the bad input.
 */
package auth.utauthd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class SmartCardConfigTest {
	private SmartCardID scid = new SmartCardID(null, new Vector(), new Vector());
	private SmartCardWordsImpl w = new SmartCardWordsImpl(scid);
	private Hashtable msg = new Hashtable();

	private Vector tokenize(String src) throws SmartCardWordException {
		Hashtable words = new Hashtable();
		// This instance is discarded; only the table it was given goes to the tokenizer.
		new SmartCardWordsImpl(words);
		Vector out = new Vector();
		assertTrue(new SmartCardConfigTokenizer(words).tokenize(src.getBytes(), out));
		return out;
	}

	private void badSource(String src, String named) {
		try {
			tokenize(src);
			fail(src);
		} catch (SmartCardWordException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(named) >= 0);
		}
	}

	// runs the tagged tokens, returns the last code
	private int run(String... toks) throws SmartCardWordException {
		int rc = 0;
		for (String t : toks)
			rc = w.wordImpl(t, msg);
		return rc;
	}

	// pops the top of the stack
	private Object pop() throws SmartCardWordException {
		// Log_Message returns 31 and leaves the popped value under Display_Message, which is how
		// the stack top is read.
		assertEquals(31, run("W:Log_Message"));
		return msg.get(SmartCardID.Display_Message);
	}

	@Test
	public void tokenizerTagsTokensAndLabels() throws Exception {
		// Comments are dropped, even "#c" right after a closing quote. Each token is tagged A
		// (atr.*), S (string), H (hex, uppercased) or W (word).
		Vector out = tokenize("# comment\n:top atr.atr \"two words\"#c\n3b02 = :end");
		assertEquals(5, out.size());
		assertEquals("A:atr.atr", out.get(1));
		assertEquals("S:two words", out.get(2));
		assertEquals("H:3B02", out.get(3));
		assertEquals("W:=", out.get(4));
		Hashtable labels = (Hashtable) out.get(0);
		assertEquals(2, labels.size());
		// A label maps to the position of the token after it. ":end" follows the last token, so it
		// gets "5".
		assertEquals("1", labels.get("top"));
		assertEquals("5", labels.get("end"));
	}

	@Test
	public void tokenizerRejectsBadSource() {
		badSource("dup nosuchword", "[nosuchword]");
		// A label defined twice is rejected.
		badSource(":a dup :a", "[:a]");
		// A string may not span a newline.
		badSource("\"open\n\"", "[\"open]");
	}

	@Test
	public void stackWords() throws Exception {
		scid.ATRprops.setProperty("atr.atr", "3B02");
		w.pushHex("3b:02 14\t50");
		w.push(false);
		// Trace: pushHex strips the separators, giving "3B021450". not turns false into true, and
		// swap and dup leave [true, hex, hex]. sub with 1 and 2 takes two bytes from byte offset
		// 1, which gives "0214".
		run("W:not", "W:swap", "W:dup", "H:1", "H:2", "W:sub");
		assertEquals("0214", pop());
		assertEquals("3B021450", pop());
		run("A:atr.atr", "H:3B02", "W:=");
		assertEquals("true", pop());
		run("S:x", "W:drop");
		assertEquals("true", pop());
		run("S:a", "S:b", "W:=");
		assertEquals("false", pop());
	}

	@Test
	public void apduAndTokenWordsFillMsg() throws Exception {
		// Hash_Bitmask returns 0. Its FF later shows up as Xchange_APDU_bitmask.
		assertEquals(0, run("H:FF", "W:Hash_Bitmask"));
		assertEquals(11, run("H:80CA0101", "H:08", "W:Xchange_APDU"));
		assertEquals("FF", msg.get(SmartCardID.Xchange_APDU_bitmask));
		assertEquals("80CA0101", msg.get(SmartCardID.Xchange_APDU));
		assertEquals("08", msg.get(SmartCardID.Xchange_APDU_rlen));
		assertEquals(10, run("H:00A4", "W:Send_APDU"));
		assertEquals("00A4", msg.get(SmartCardID.Xchange_APDU));
		// Send_APDU takes no reply length and clears the one Xchange_APDU left.
		assertNull(msg.get(SmartCardID.Xchange_APDU_rlen));
		assertEquals(20, run("S:sample", "H:A1B2", "W:TokenID"));
		assertEquals("sample", msg.get(SmartCardID.TokenType));
		assertEquals("A1B2", msg.get(SmartCardID.TokenID));
		assertEquals(21, run("W:Next_Config"));
	}

	@Test
	public void messageDebugAndJumpWords() throws Exception {
		assertEquals(30, run("S:hi", "W:Display_Message"));
		assertEquals("hi", msg.get(SmartCardID.Display_Message));
		assertEquals(32, run("S:words", "W:Debug_Set"));
		assertEquals("words", msg.get(SmartCardID.Debug_Set));
		assertEquals(40, run("S:a", "W:Jump_Label"));
		assertEquals("a", msg.get(SmartCardID.Jump_Label));
		// A false condition returns 0 and leaves the previous Jump_Label "a" in place.
		assertEquals(0, run("S:false", "S:b", "W:Jump_If"));
		assertEquals("a", msg.get(SmartCardID.Jump_Label));
		assertEquals(40, run("S:true", "S:c", "W:Jump_If"));
		assertEquals("c", msg.get(SmartCardID.Jump_Label));
		// Catch_Label also writes under Jump_Label, but returns 50.
		assertEquals(50, run("S:d", "W:Catch_Label"));
		assertEquals("d", msg.get(SmartCardID.Jump_Label));
	}

	@Test
	public void wordErrors() throws Exception {
		try {
			// "x" is not a number, so sub fails parsing.
			run("S:12", "S:x", "H:1", "W:sub");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			w.getHexFromString("3G");
			fail();
		} catch (NumberFormatException e) {
		}
		try {
			run("A:atr.history");
			fail();
		} catch (SmartCardWordException e) {
		}
		try {
			run("W:nosuchword");
			fail();
		} catch (SmartCardWordException e) {
		}
		try {
			// "1234" holds only two bytes, so two bytes from offset 1 overrun it.
			run("S:1234", "H:1", "H:2", "W:sub");
			fail();
		} catch (SmartCardWordException e) {
		}
		w.push("left");
		// clear empties the stack, so dup has nothing to copy.
		w.clear();
		try {
			run("W:dup");
			fail();
		} catch (EmptyStackException e) {
		}
	}
}
