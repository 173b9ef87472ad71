package auth.protocol;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The terminal wire format: one message a line, "command key=value key=value ...", with keys
 * and values URL-encoded in ISO-8859-1.
 */
public final class Protocol {
	static final String ENC = "ISO-8859-1";

	private Protocol() {
	}

	/**
	 * Returns the pairs and the command (key "_command"), or null for an empty line, a pair
	 * without '=', an empty key or a bad encoding. White space, a trailing '\r' too, separates.
	 */
	public static Hashtable parse(String line) {
		StringTokenizer st = new StringTokenizer(line);
		if (!st.hasMoreTokens())
			return null;
		Hashtable m = new Hashtable();
		// The first token is the command; the command may not contain '='.
		m.put("_command", st.nextToken());
		try {
			while (st.hasMoreTokens()) {
				String pair = st.nextToken();
				int eq = pair.indexOf('=');
				// -1 means there is no '=', and 0 means an empty key: "=x" gives null, while "a="
				// gives a mapped to "".
				if (eq < 1)
					return null;
				m.put(URLDecoder.decode(pair.substring(0, eq), ENC),
					URLDecoder.decode(pair.substring(eq + 1), ENC));
			}
		} catch (Exception e) {
			// A bad % escape makes URLDecoder throw IllegalArgumentException, which gives null
			// here.
			return null;
		}
		return m;
	}
}
