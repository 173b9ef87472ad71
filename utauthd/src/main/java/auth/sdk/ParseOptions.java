package auth.sdk;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * getopt-style command line parsing. A letter followed by ':' in the option string takes a
 * value, attached ("-cfile") or as the next argument. Parsing stops at the first non-option,
 * at "--" or at the first error; an error adds the key '?' and sets errorOpt.
 */
public class ParseOptions {
	public String errorOpt;
	private Vector keys = new Vector();
	private Hashtable values = new Hashtable();

	public ParseOptions(String args, String optstring) {
		this(split(args), optstring);
	}

	public ParseOptions(String[] argv, String optstring) {
		for (int i = 0; i < argv.length; i++) {
			String arg = argv[i];
			// A lone "-" or any argument not starting with '-' ends parsing without an error, and
			// so does "--".
			if (arg.length() < 2 || arg.charAt(0) != '-' || arg.equals("--"))
				return;
			for (int j = 1; j < arg.length(); j++) {
				char c = arg.charAt(j);
				// ':' is never an option letter, even though it appears in optstring.
				int k = c == ':' ? -1 : optstring.indexOf(c);
				if (k < 0) {
					error("-" + c);
					return;
				}
				Character key = Character.valueOf(c);
				// With "c:m", "-cfile" and "-c file" both give c=file, and "-mcfile" gives m and
				// c=file.
				if (k + 1 < optstring.length() && optstring.charAt(k + 1) == ':') {
					String value = arg.substring(j + 1);
					if (value.length() == 0) {
						// A value option as the last argument with nothing attached is an error.
						if (++i == argv.length) {
							error("-" + c);
							return;
						}
						value = argv[i];
					}
					// A repeated option keeps the last value, and its key is listed only once.
					values.put(key, value);
					// The rest of the argument was the value, so the letter loop ends here.
					j = arg.length();
				}
				if (!keys.contains(key))
					keys.addElement(key);
			}
		}
	}

	private static String[] split(String args) {
		StringTokenizer st = new StringTokenizer(args == null ? "" : args);
		String[] a = new String[st.countTokens()];
		for (int i = 0; i < a.length; i++)
			a[i] = st.nextToken();
		return a;
	}

	private void error(String opt) {
		errorOpt = opt;
		keys.addElement(Character.valueOf('?'));
	}

	/** The option letters (Characters) in command-line order. */
	public Enumeration keys() {
		return keys.elements();
	}

	/** The option's value, or null. */
	public Object getValue(Character key) {
		return values.get(key);
	}
}
