package auth.sdk;

/**
 * Maps syslog facility and priority names to their numeric codes.
 */
public final class Syslog {
	private static final String[] facilities = { "kern", "user", "mail", "daemon", "auth",
		"syslog", "lpr", "news", "uucp", "cron", "authpriv", "ftp" };
	private static final String[] priorities = { "emerg", "alert", "crit", "err", "warning",
		"notice", "info", "debug" };

	private Syslog() {
	}

	private static int find(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name))
				return i;
		}
		throw new IllegalArgumentException("unknown syslog name: " + name);
	}

	/** kern 0, user 8, ... ftp 88, local0 to local7 128 to 184. */
	public static int mapFacility(String name) {
		// "local0" to "local7" give (16 + n) * 8; for example, local3 = 19 * 8 = 152.
		if (name.length() == 6 && name.regionMatches(true, 0, "local", 0, 5)) {
			int n = name.charAt(5) - '0';
			if (n >= 0 && n <= 7)
				return (16 + n) * 8;
		}
		// The index times 8: daemon is index 3, so it gives 24. An unknown name throws
		// IllegalArgumentException.
		return find(facilities, name) * 8;
	}

	/** emerg 0 to debug 7; OFF gives -1. */
	public static int mapPriority(String name) {
		if (name.equalsIgnoreCase("OFF"))
			return -1;
		// Case-insensitive; the index is the priority code.
		return find(priorities, name);
	}
}
