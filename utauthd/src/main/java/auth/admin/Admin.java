package auth.admin;

import auth.sdk.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The daemon's administration data: the token (user) table, kept in memory, and the smartcard
 * configuration. The data store is a plain java.util.Properties file, a stand-in for the
 * directory server that the "LDAP" smartcard source names. Its key smartcardConfigFiles lists,
 * white space separated and relative to its folder, the smartcard configuration files.
 */
public class Admin {
	/**
	 * The folder of the admin file; names in smartcardConfigFiles are resolved against it (a null
	 * parent means the working directory).
	 */
	private final File dir;
	private final Properties props = new Properties();
	private final Hashtable users = new Hashtable();

	public Admin(String adminConfigFile) {
		File f = new File(adminConfigFile);
		dir = f.getParentFile();
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A read failure is only logged: props stays empty, and getConfigFiles then returns
			// null.
			Log.configError("Admin: cannot read " + adminConfigFile + ": " + e);
		}
	}

	/** Records an "insert" or "remove" of a token; other events only update desktop and time. */
	public synchronized void userEvent(String token, String desktop, String host, int display,
			String event, long time) {
		User u = (User) users.get(token);
		// Events other than insert and remove keep the previous status; a token not seen before
		// starts at 0.
		int status = u == null ? 0 : u.getStatus();
		if (event.equals("insert"))
			status = 1;
		else if (event.equals("remove"))
			status = 2;
		// User is immutable, so each event replaces the entry; createTime stays that of the first
		// event.
		users.put(token, new User(token, desktop, status, u == null ? time : u.getCreateTime(),
			time));
	}

	public synchronized User[] getUstatus() {
		User[] a = new User[users.size()];
		int i = 0;
		// The array is a snapshot, in Hashtable order, which is not defined.
		for (Enumeration e = users.elements(); e.hasMoreElements();)
			a[i++] = (User) e.nextElement();
		return a;
	}

	/** The configured smartcard configuration files, or null if none or one can't be read. */
	public synchronized SmartCardConfigFile[] getConfigFiles() {
		String names = props.getProperty("smartcardConfigFiles");
		if (names == null)
			return null;
		// An empty value gives a zero-length array, not null.
		StringTokenizer st = new StringTokenizer(names);
		SmartCardConfigFile[] a = new SmartCardConfigFile[st.countTokens()];
		for (int i = 0; i < a.length; i++) {
			a[i] = new SmartCardConfigFile();
			a[i].name = st.nextToken();
			File f = new File(dir, a[i].name);
			try {
				// The buffer is sized from f.length(); readFully throws EOFException if the file
				// holds fewer bytes than that.
				byte[] b = new byte[(int) f.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					in.readFully(b);
				} finally {
					in.close();
				}
				// ISO-8859-1 maps every byte to one char, so any byte content decodes.
				a[i].file = new String(b, "ISO-8859-1");
			} catch (IOException e) {
				Log.configError("Admin: cannot read smartcard configuration file " + f + ": " + e);
				// A single unreadable file makes the whole result null, never a partial list.
				return null;
			}
		}
		return a;
	}
}
