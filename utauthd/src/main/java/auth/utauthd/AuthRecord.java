package auth.utauthd;

import auth.admin.Admin;
import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;

/**
 * One terminal connection that a module considers: it ties the terminal, the module's client,
 * the session at utsessiond and a control connection together.
 */
public final class AuthRecord implements AccessControl {
	public String insertToken = null;

	private Terminal terminal;
	private InetAddress ipAddress;
	private String id;
	private String ver;
	private String port;
	private AuthenticationClient client = null;
	private Session session = null;
	private Controller controller = null;
	private Hashtable annotations = new Hashtable();
	private boolean connected = false;
	private boolean terminated = false;

	/**
	 * Only records that got a session in connect are entered; status and getBySid read this table.
	 */
	private static Hashtable records = new Hashtable(); // SessionId -> AuthRecord
	private static Semaphore tickets = new Semaphore(1);
	private static Admin admin = null;

	AuthRecord(Terminal t, String id, String ver, String port) {
		this.terminal = t;
		this.ipAddress = t.authIpa();
		this.id = id;
		this.ver = ver;
		this.port = port;
	}

	/** At most n service start commands run at once. */
	static void initTickets(int n) {
		// Threads holding or waiting on the old semaphore keep using it, so this belongs before
		// any connect.
		tickets = new Semaphore(n);
	}

	static AuthRecord getBySid(SessionId sid) {
		return (AuthRecord) records.get(sid);
	}

	static synchronized Admin getAdmin() {
		// Created once; while no admin file is configured this stays null and is checked again on
		// each call.
		if (admin == null && Configuration.adminConfigFile != null)
			admin = new Admin(Configuration.adminConfigFile);
		return admin;
	}

	void setClient(AuthenticationClient client) {
		this.client = client;
	}

	void setPort(String port) {
		this.port = port;
	}

	Terminal getTerminal() {
		return terminal;
	}

	String getIPAddress() {
		return ipAddress.getHostAddress();
	}

	String getName() {
		// Until a client is set, the terminal id names the record.
		return (client != null) ? client.getGlobalName() : id;
	}

	boolean isTerminated() {
		return terminated;
	}

	boolean connReq(Hashtable m) {
		return client.connReq(m);
	}

	boolean message(String cmd, Hashtable m) {
		return client.message(cmd, m);
	}

	// AccessControl

	public boolean send(String command, Hashtable params) {
		// A local copy, because destroy sets terminal to null.
		Terminal t = terminal;
		return t != null && t.write(command, params);
	}

	public void annotate(String name, String value) {
		// Hashtable takes no null value, so null removes the annotation.
		if (value == null)
			annotations.remove(name);
		else
			annotations.put(name, value);
	}

	public boolean connect(String reason) {
		try {
			String name = client.getGlobalName();
			// Checked before the new Session exists: only when no session is active for the name
			// are the token file written and the init command run.
			boolean isNew = SessionManager.readActiveSessionId(name) == null;
			session = new Session(name, client.getSessionManagerId());
			SessionId sid = session.getSid();
			// No session id: fails before anything is registered.
			if (sid == null)
				return false;
			// Registered before session.connect, so a failed connect leaves the record here until
			// unregister.
			records.put(sid, this);
			if (isNew) {
				// The dots become folders: "TerminalId.xx.SN1" gives tokenDir/TerminalId/xx/SN1.
				File f = tokenFile(name);
				f.getParentFile().mkdirs();
				// The file holds the session id and a newline, in the platform's default charset.
				BufferedWriter w = new BufferedWriter(new FileWriter(f));
				w.write(sid.getId());
				w.newLine();
				w.close();
				// startService waits for the command to exit, so connect blocks until then.
				startService(sid);
			}
			if (!session.connect(ipAddress, id))
				return false;
			connected = true;
			Hashtable params = new Hashtable();
			params.put("access", "allowed");
			params.put("cause", reason);
			params.put("sid", sid.getId());
			// The result is false when the terminal has gone.
			return send("connInf", params);
		} catch (Exception e) {
			// Any failure is logged and gives false.
			Log.unexpectedError("AuthRecord.connect " + id + ": " + e);
			return false;
		}
	}

	// runs the session type's init command, waiting for it
	private void startService(SessionId sid) throws Exception {
		String cmd = client.getServiceInitCommand();
		if (cmd == null)
			return;
		// Bounds how many init commands run at once; the finally releases the permit even when the
		// command fails to start.
		tickets.acquire();
		try {
			ProcessBuilder pb = new ProcessBuilder(new String[] { "/bin/sh", "-c", cmd });
			// The command finds its session id in CORONA_SESSION.
			pb.environment().put("CORONA_SESSION", sid.getId());
			// The command's output goes to the daemon's own stdout and stderr.
			pb.inheritIO();
			// The exit code is only logged.
			int rc = pb.start().waitFor();
			Log.debug("AuthRecord: \"" + cmd + "\" exited " + rc);
		} finally {
			tickets.release();
		}
	}

	private static File tokenFile(String name) {
		return new File(Configuration.tokenDir + File.separator +
			name.replace('.', File.separatorChar));
	}

	public void disconnect(String reason) {
		Log.debug("AuthRecord.disconnect " + id + ": " + reason);
		// Only a session that connect completed is disconnected; connected is cleared either way,
		// so a second call does nothing.
		if (session != null && connected && session.getSid() != null)
			session.disconnect(ipAddress);
		connected = false;
	}

	void destroy() {
		// The terminal is dropped last, so send gives false from then on.
		disconnect("destroy");
		// A local copy, since setController can change the field.
		Controller c = controller;
		if (c != null)
			c.destroy();
		controller = null;
		if (client != null)
			client.close();
		unregister();
		terminal = null;
	}

	/**
	 * The identity check keeps a newer record for the same sid registered.
	 */
	private void unregister() {
		if (session != null && session.getSid() != null
				&& records.get(session.getSid()) == this)
			records.remove(session.getSid());
	}

	/** Called on the Terminator job queue when utsessiond reports the session empty or ended. */
	public void terminate(int exitCode, boolean finalTermination) {
		Log.notice("AuthRecord.terminate " + getName() + " exit=" + exitCode);
		// Set first, before any cleanup below.
		terminated = true;
		unregister();
		// Needs a client: getGlobalName is called without a null check.
		tokenFile(client.getGlobalName()).delete();
		// On final termination, destroy is not sent to the session.
		if (!finalTermination && session != null && session.getSid() != null)
			session.destroy();
		// discInf goes out only for a connected record; clearing connected keeps a later
		// disconnect away from the session.
		if (connected) {
			connected = false;
			Hashtable params = new Hashtable();
			params.put("cause", "terminated");
			send("discInf", params);
		}
	}

	synchronized void setController(Controller c) {
		// One controller at a time; setting the same one again or null is allowed.
		if (c != null && controller != null && controller != c)
			throw new IllegalStateException("AuthRecord " + getName() + " already controlled");
		controller = c;
	}

	void controlRsp(Hashtable m) {
		Controller c = controller;
		if (c != null)
			c.response(m);
	}

	public String mapModuleToGlobalName(String localName) {
		// Without a names file, names map to themselves.
		if (Configuration.namesFileName == null)
			return localName;
		try {
			BufferedReader br = new BufferedReader(new FileReader(Configuration.namesFileName));
			String line;
			while ((line = br.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				// The first line whose first token matches wins, and tokens after the second are
				// ignored; the file is read on every call.
				if (st.countTokens() >= 2 && st.nextToken().equals(localName)) {
					br.close();
					return st.nextToken();
				}
			}
			br.close();
		} catch (IOException e) {
			Log.configError("AuthRecord: cannot read " + Configuration.namesFileName + ": " + e);
		}
		return localName;
	}

	public String getServiceStartCommand(String sessionType) {
		Properties types = new Properties();
		try {
			FileInputStream in = new FileInputStream(Configuration.sessionTypesFileName);
			types.load(in);
			in.close();
		} catch (IOException e) {
			Log.configError("AuthRecord: cannot read " + Configuration.sessionTypesFileName
				+ ": " + e);
		}
		// A file that cannot be read is logged and gives null for every type.
		return types.getProperty(sessionType);
	}

	public String getDefaultSessionHost() {
		return Configuration.sessionHost;
	}

	public int getDefaultSessionPort() {
		return Configuration.sessionPort;
	}

	/** For each record: begin, name=, sid=, terminal=, token=, its annotations, end. */
	static void status(OutputStream os) throws IOException {
		// The status text is written as ISO-8859-1.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "8859_1"));
		for (Enumeration e = records.keys(); e.hasMoreElements();) {
			SessionId sid = (SessionId) e.nextElement();
			AuthRecord ar = (AuthRecord) records.get(sid);
			// The record may have been removed between keys() and get().
			if (ar == null)
				continue;
			bw.write("begin\n");
			bw.write("name=" + ar.getName() + "\n");
			bw.write("sid=" + sid + "\n");
			bw.write("terminal=" + ar.id + "\n");
			bw.write("token=" + ar.insertToken + "\n");
			for (Enumeration a = ar.annotations.keys(); a.hasMoreElements();) {
				String name = (String) a.nextElement();
				bw.write(name + "=" + ar.annotations.get(name) + "\n");
			}
			bw.write("end\n");
		}
		bw.flush();
	}

	public String toString() {
		return "AuthRecord(" + getName() + ", " + (session == null ? null : session.getSid())
			+ ", fw=" + ver + ", pn=" + port + ")";
	}
}
