package auth.sdk;

import java.util.Date;
import java.util.StringTokenizer;

/**
 * Message logging for utauthd and its modules. Each message class has a syslog priority; a
 * priority of -1 turns the class off. Messages go to standard error, one line each, as
 * "ident: class: text". Before init the debug class is off and the others are on.
 */
public final class Log {
	private static String ident = "utauthd";
	private static boolean addTimeStamp = false;

	// classes, in the order of the init arguments
	private static final int DEBUG = 0;
	private static final int CLIENT = 1;
	private static final int UNEXPECTED = 2;
	private static final int NOTICE = 3;
	private static final int WARNING = 4;
	private static final int CONFIG = 5;

	private static final String[] names = {
		"debug", "client", "unexpected", "notice", "warning", "config" };
	/**
	 * Before init: debug is off and the rest are on.
	 */
	private static int[] priority = { -1, 4, 3, 5, 4, 0 };
	// choices made with setMessageOptions: 1 on, -1 off, 0 as init says
	private static int[] forced = new int[names.length];

	private Log() {
	}

	public static synchronized void init(String ident, int facility, boolean addTimeStamp,
			int priDebug, int priClientError, int priUnexpectedError, int priNotice,
			int priWarning, int priConfigError) {
		Log.ident = ident;
		Log.addTimeStamp = addTimeStamp;
		// init replaces only the priorities; choices made with setMessageOptions survive it,
		// whichever is called first.
		priority = new int[] { priDebug, priClientError, priUnexpectedError, priNotice,
			priWarning, priConfigError };
	}

	/**
	 * Takes a comma list such as "debug,/client": a name turns that class on, "/name" turns it
	 * off. These choices win over init's priorities.
	 */
	public static synchronized void setMessageOptions(String options) {
		if (options == null)
			return;
		StringTokenizer st = new StringTokenizer(options, ",");
		while (st.hasMoreTokens()) {
			// Unknown names, and a lone "/", match no class and are ignored.
			String name = st.nextToken().trim();
			int value = 1;
			if (name.startsWith("/")) {
				value = -1;
				name = name.substring(1);
			}
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name))
					forced[i] = value;
			}
		}
	}

	private static synchronized boolean isOn(int cls) {
		// A forced choice wins over the priority.
		if (forced[cls] != 0)
			return forced[cls] > 0;
		// Only -1 matters: any other priority value counts as on.
		return priority[cls] != -1;
	}

	private static void write(int cls, String msg) {
		if (!isOn(cls))
			return;
		String line = ident + ": " + names[cls] + ": " + msg;
		// Uses Date.toString, in local time.
		if (addTimeStamp)
			line = new Date() + " " + line;
		System.err.println(line);
	}

	public static void debug(String msg) {
		write(DEBUG, msg);
	}

	public static void unexpectedError(String msg) {
		write(UNEXPECTED, msg);
	}

	public static void notice(String msg) {
		write(NOTICE, msg);
	}

	public static void configError(String msg) {
		write(CONFIG, msg);
	}
}
