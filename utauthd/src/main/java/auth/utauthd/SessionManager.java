package auth.utauthd;

import auth.admin.JobQueue;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * interface to a single utsessiond process.
 */
public final class SessionManager
	implements SessionListener, Runnable
{

	private String shostname = "localhost";
	private int sport = Configuration.sessionPort;
	private String cookie;

	private Socket socket = null;
	private BufferedReader smin = null;
	private BufferedWriter smout = null;

	private Vector fifo = new Vector();
	private static Hashtable managers = new Hashtable(2);
	private static int smcount = 0; // simple numbering of all SessionManagers
	// source of the callback cookies
	static private Random random = new SecureRandom();

	/* For interfacing TerminationManager with AuthRecord */
	private static JobQueue jobQueue = null;
	private static Method terminateMethod = null;
	static {
		//
		// Create JobQueue for Termination Manager
		//
		Log.debug("Initializing Terminator");
		jobQueue = new JobQueue("Terminator");
		try {
			// Resolves AuthRecord.terminate(int, boolean) once; without it no termination job
			// could be queued, so the daemon exits at class load.
			terminateMethod = AuthRecord.class.getMethod("terminate",
					  new Class [] { Integer.TYPE,
							 Boolean.TYPE });
		}
		catch (NoSuchMethodException e)
		{
			Log.configError("Cannot get AuthRecord.terminate method" + e);
			System.exit(1);
		}
		Log.debug("Terminator Initialized");
        }

	private SessionManager(String info)
	{
		shostname = Configuration.sessionHost;
		sport = Configuration.sessionPort;

		// info has the form "host:port", e.g. "localhost:7007"; nextToken() throws rather than
		// returning null when a part is missing, and getSessionManager() turns that into a null
		// result.
		StringTokenizer st = new StringTokenizer(info, ":");
		String t = st.nextToken();
		if (t != null) shostname = t;
		t = st.nextToken();
		if (t != null) sport = Integer.valueOf(t).intValue();

		// Each manager gets a fresh cookie so the callback from utsessiond can be checked with
		// cookieMatch().
		cookie = makeCookie();
	}

	private String bold()
	{
		return("\033[1m");
	}

	private String underline()
	{
		return("\033[4m");
	}

	private String inverse()
	{
		return("\033[7m");
	}

	private String normal()
	{
		return("\033[0m");
	}

	// waits for confirmation from utsessiond
	private String confirmation(Hashtable h)
	{
		String s;

		synchronized(h)
		{
			// Loops until the reader thread sets "done"; a wakeup or interrupt before that just
			// waits again, so a caller blocks until a reply arrives or the connection drops.
			while (((Boolean)h.get("done")).booleanValue() != true)
			{
				try
				{
					h.wait();
				}
				catch(InterruptedException e)
				{
					Log.unexpectedError("SessionManager.confirmation: " + e);
				}
			}
		}
		s = (String)h.get("result");
		Log.debug("SessionManager.confirmation: \"" + s + "\"");
		return(s);
	}

	// returns true if cookie arg == current cookie
	public boolean cookieMatch(String c)
	{
		if (c != null && cookie != null && cookie.equals(c))
		{
			Log.debug("SessionManager.cookieMatch: OK <" + c + ">");
			return(true);
		}
		if (c != null)
		{
			Log.debug("SessionManager.cookieMatch: no <" + c + ">");
		}
		else
		{
			Log.debug("SessionManager.cookieMatch: no (null)");
		}
		return(false);
	}

	// send destroy sid
	public boolean destroySession(SessionId sid)
	{
	    // The throwable is never thrown; it is created only so the debug log records which call
	    // path requested the destroy.
	    Throwable t = new Throwable("SessionManager.destroySession: ");
	    t.fillInStackTrace();
	    ByteArrayOutputStream trace = new ByteArrayOutputStream();
	    PrintWriter pw = new PrintWriter(trace);
	    t.printStackTrace(pw);
	    pw.flush();

	    Log.debug(trace.toString());

	    String line = "destroy " + sid.getId();
	    Hashtable h;

	    try {
		h = request(sid, line);
	    } catch (Exception e) {
		Log.unexpectedError("destroy error: " + e);
		return(false);
	    }

	    line = confirmation(h);

	    if (line.startsWith("OK/destroy"))
		return(true);

	    return(false);
	}

	// handle "empty" messages from utsessiond
	private void empty(String s, boolean terminate)
	{
		// Message form is "<keyword> <sid> [exitcode]", e.g. "empty 12 3"; the exit code defaults
		// to 0 when absent.
		StringTokenizer st = new StringTokenizer(s, " ");
		st.nextToken();
		String sidstring = st.nextToken();
		String exitcodestring;
		try {
			exitcodestring = st.nextToken();
		} catch (NoSuchElementException nse) {
			exitcodestring = "0";
		}

		/*
		 * FIXME: This can throw a NumberFormatException
		 */
		int exitcode = Integer.parseInt(exitcodestring);
		if (sidstring != null)
		{
			SessionId sid = null;
			try
			{
				sid = new SessionId(sidstring);
			}
			catch(Exception e)
			{
				Log.unexpectedError("SessionManager " +
					(terminate ? "terminate" : "empty") + "(\"" + s +
                    "\"): invalid SessionId");
			    return;
			}

			// No record for the sid is expected after a restart, so it is logged as a notice, not
			// an error.
			AuthRecord ar = AuthRecord.getBySid(sid);
			if (ar == null)
			{
				// not in cache
				// after ssession restart, this is not unexpected
				// there will be one for each entry in the cache
				Log.notice((terminate ? "TERMINATE" : "EMPTY") + ": inactive session");
			}
			else
			{
				//
				// Terminator
				//
                                if (!Configuration.terminateEnable) {
                                    Log.notice((terminate ? "TERMINATE" : "EMPTY") +
                                               ": empty session cleanup is disabled");
                                } else
                                    terminate(ar, exitcode, terminate);

			}
		}
		else
		{
			Log.unexpectedError("SessionManager.empty: bad argument: \"" + s + "\"");
		}
	}

	// return the SessionManager for the specified host & port
	public static synchronized SessionManager getSessionManager(String info)
	{
		SessionManager sm = (SessionManager)managers.get(info);
		if (sm != null && !sm.isConnected())
		{
			// the link dropped (utsessiond restarted?): call back anew
			managers.remove(info);
			CallBack.clearCallBack(sm);
			sm = null;
		}
		if (sm == null)
		{
			try
			{
				sm = new SessionManager(info);
			}
			catch(Exception e)
			{
				return(null);
			}
			synchronized(sm)
			{
				// connection to utsessiond
				Log.notice("SessionManager.getSessionManager: Initiate callback to utsessiond at " + info);
				CallBack.setupCallBack(sm);	// set up callback listener for utsessiond
				// only a callback that utsessiond agreed to is waited for
				if (sm.initiateCallback()) try
				{
					// setSocket() calls notifyAll() on this object once utsessiond connects back;
					// waiting on sm while holding its lock means that wakeup cannot be lost before
					// wait starts.
					sm.wait(60000);		// wait for completion up to 1 minute
				}
				catch(InterruptedException e)
				{
					Log.unexpectedError("SessionManager.getSessionManager: " + e);
				}

				// A connection that arrives after the 60 second wait finds its callback cleared
				// and the manager left out of the cache.
				if (sm.isConnected())
				{
					managers.put(info, sm);	// cache the manager
				}
				else
				{
					// timed out...
					CallBack.clearCallBack(sm);
				}
			}
		}
		if (sm != null)
		{
			// A new manager that did not connect is not returned, so callers get null
			// instead of a dead link.
			if (!sm.isConnected()) sm = null;
		}
		return(sm);
	}

	// asks utsessiond to connect back to this utauthd's callback port
	private boolean initiateCallback()
	{
		Socket sckt = null;

		String cbhost = "localhost";
		int cbport = Configuration.cbport;

		String line = null;
		try
		{
			sckt = new Socket(shostname, sport);
			sckt.setSoTimeout(60000); // one minute read timeout...
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(sckt.getOutputStream(), "8859_1"));
			// The cookie sent here is the one utsessiond is expected to present when it connects
			// back to cbport.
			line = "callback " + cbhost + " " + cbport + " " + cookie;
			Log.debug("Sending request: \"" + line + "\"" + " to " +
				shostname +  ":" + sport);
			bw.write(line);
			bw.newLine();
			bw.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(sckt.getInputStream(), "8859_1"));
			Log.debug("Waiting for response");
			// Only a single reply line is read; the one-minute read timeout bounds the wait if
			// utsessiond says nothing.
			line = br.readLine();
			Log.debug("Received response: \"" + line + "\"");
		}
		catch(IOException e)
		{
			Log.unexpectedError("SessionManager.initiateCallback: during send: " + e);
			if (sckt != null)
			{
				try
				{
					sckt.close();
				}
				catch(IOException ee)
				{
				}
				sckt = null;
			}
			return(false);
		}

		if (sckt != null)
		{
			try
			{
				sckt.close();
			}
			catch(IOException e)
			{
			}
			sckt = null;
		}

		Log.debug("SessionManager.initiateCallback: response: \"" + line + "\" ");
		String head = "SessionManager.initiateCallback " + shostname + ":" + cbport + " ";
		// Only OK/callback counts as success; every other reply, including null on end of stream,
		// returns false.
		if ("OK/callback".equals(line))
		{
			Log.notice(head + "established communication");
			return(true);
		}
		if ("ERR/NotPermitted".equals(line))
		{
			Log.unexpectedError(head + "is not configured to talk to this utauthd");
			return(false);
		}
		if ("ERR/Duplicate".equals(line))
		{
			Log.configError(head + "claims to be already connected");
			return(false);
		}
		if ("ERR/ConnectFail".equals(line))
		{
			Log.unexpectedError(head + "was not able to talk to this utauthd");
			return(false);
		}
		Log.unexpectedError(head + "unknown response: \"" + line + "\"");
		return(false);
	}

	public boolean isConnected()
	{
		return(socket != null);
	}

	// creates a cookie
	private static String makeCookie()
	{
		String s;

		synchronized(random)
		{
			// the system clock is not guaranteed to be unique
			random.setSeed(System.currentTimeMillis() ^ random.nextLong());
			long lcook = random.nextLong();
			// Keeps the cookie digits-only; Long.MIN_VALUE stays negative after negation, so a
			// leading minus sign is still possible.
			if (lcook < 0) lcook = -lcook;
			s = new Long(lcook).toString();
			// make the next one a little bit less predictable
			random.setSeed(System.currentTimeMillis() ^ random.nextLong());
		}
		return(s);
	}

	// send a permit message to utsessiond allowing the specified address to talk to the specified sid
	public boolean permit(SessionId sid, InetAddress addr, String assumedName)
	{
		String line = "permit " + sid.getId() + " " + addr.getHostAddress() + " " + assumedName;
		Log.debug("SessionManager.permit: request \"" + line + "\"");
		Hashtable h = null;

		try {
			h = request(sid, line);
		} catch (IOException e) {
			Log.unexpectedError("SessionManager.permit: " + e);
			return(false);
		}

		line = confirmation(h);
		if(line.startsWith("OK/permit"))
			return(true);
		Log.unexpectedError("SessionManager.permit: line=\"" + line + "\"");
		return(false);
	}

	/**
	 * Reads the activeSessionId from tokendir
	 * @return SessionID object or null
	 */
	public static SessionId readActiveSessionId(String name) {
		BufferedReader br = null;
		SessionId sid = null;
		try {
			// Dots in the name become path separators, so "a.b" maps to tokenDir/a/b; a missing or
			// unreadable file yields null.
			File f = new File(Configuration.tokenDir + File.separator +
			    name.replace('.', File.separatorChar));
			if (f.exists()) {
				br = new BufferedReader(new InputStreamReader(
				    new FileInputStream(f), "8859_1"));
				sid = new SessionId(br.readLine());
				br.close();
				br = null;
			}
		} catch (Exception e) {
			if (br != null)
				try {
					br.close();
					br = null;
				} catch (Exception e2) {
				}
		}
		Log.debug("readActiveSessionId " + name + " " + sid);
		return (sid);
	}

	// request line from utsessiond
	private Hashtable request(SessionId sid, String line)
		throws IOException
	{
		Hashtable h = new Hashtable(2);
		if (sid != null) h.put("sid", sid);
		h.put("message", line);
		h.put("thread", Thread.currentThread());
		h.put("done", new Boolean(false));
		// Appending to fifo and writing the line under the same lock keeps queue order equal to
		// wire order, which run() relies on when matching replies to callers.
		BufferedWriter out = smout;
		if (out == null)
			throw new IOException("no connection to utsessiond");
		synchronized(out)
		{
			fifo.addElement(h);
			Log.debug("SessionManager.request: \"" + line + "\"");
			out.write(line);
			out.newLine();
			out.flush();
		}
		return(h);
	}
	
	// send a revoke message to utsessiond blocking the specified address from talking to the specified sid
	public boolean revoke(SessionId sid, InetAddress addr)
	{
		String line = "revoke " + sid.getId() + " " + addr.getHostAddress();
		Log.debug("revoke request: " + line);
		Hashtable h = null;

		try
		{
			h = request(sid, line);
		}
		catch(Exception e)
		{
			Log.unexpectedError("revoke error: " + e);
			return(false);
		}

		line = confirmation(h);
		if(line.startsWith("OK/revoke")) return(true);

		return(false);
	}

	// override Runnable.run()
	public void run()
	{
		String line = null;
		Hashtable h = null;

		for(;;)
		{
			try
			{
				line = smin.readLine();
			}
			catch(Exception e)
			{
				// socket errors are treated as irrecoverable
				Log.unexpectedError("SessionManager.run: " + e);
				// Once the stream fails or ends, the manager reports not connected and
				// getSessionManager() replaces it; callers still waiting in confirmation()
				// are answered with an error.
				smin = null;
				smout = null;
				try
				{
					socket.close();
				}
				catch(Exception ee)
				{
				}
				socket = null;
				disconnected();
				return;
			}
			if (line == null)
			{
				Log.unexpectedError("SessionManager.run: readLine returns null");
				smin = null;
				smout = null;
				try
				{
					socket.close();
				}
				catch(Exception ee)
				{
				}
				socket = null;
				disconnected();
				return;
			}
			else
			{
				Log.debug("SessionManager.run: <" + line + ">");
				// Unsolicited "terminated" and "empty" notices are handled here and never consume
				// a fifo entry, so they can arrive between a request and its reply.
				if (line.startsWith("terminated"))
				{
					// line starts with "terminated
					empty(line, true);
				}
				else if (line.startsWith("empty"))
				{
					// line starts with "empty
					empty(line, false);
				}
				else
				{
					// find caller for this return line
					try
					{
						// Replies carry no request tag, so the oldest pending request owns this
						// line; this only works because utsessiond answers in the order the
						// requests were written.
						h = (Hashtable)fifo.elementAt(0);
						fifo.removeElementAt(0);
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						Log.unexpectedError("SessionManager.run: No job to match with \"" +
							line + "\" " + inverse() + e + normal());
						// the session manager is now hosed...
						System.exit(1);
					}
					// unblock caller and pass in line
					synchronized(h)
					{
						h.put("result", line);
						h.put("done", new Boolean(true));
						h.notifyAll();
					}
				}
			}
		}
	}

	// create new sid
	// try to read an old one first
	// if one isn't there, ask utsessiond to create one
	public SessionId sessionFactory(String name)
	{
		Hashtable h=null;
		String line = null;

		// see if one exists
		SessionId sid = null;
		// An existing active sid on disk is reused, so no create request is sent.
		sid = readActiveSessionId(name);
		if (sid != null)
			return (sid);

		// if not found, take sid from utsessiond
		line = "create " + name;
		Log.debug("SessionManager.sessionFactory: sending: \"" + line + "\"");
		try {
			h = request(null, line);
			line = confirmation(h);
		} catch (Exception e) {
			Log.unexpectedError("SessionManager.sessionFactory: " +
			    "Cannot send create: " + e);
			return (null);
		}

		if (!line.startsWith("OK/create")) {
			Log.unexpectedError("SessionManager.sessionFactory: "
			    + "unable to create new session: \"" + line + "\"");
			return (null);
		}

		// success
		StringTokenizer st = new StringTokenizer(line, " ");
		// The reply form is "OK/create <sid>"; the second token is the new sid.
		st.nextToken();
		String sids = st.nextToken();
		try {
			sid = new SessionId(sids);
		} catch (Exception e) {
			Log.unexpectedError("SessionManager.sessionFactory:" +
			    "invalid SID from utsessiond: " + e);
			return null;
		}
		Log.debug("SessionManager.sessionFactory: CORONA_SESSION=" +
		    sid);
		return (sid);
	}

	// answers each pending request once the link to utsessiond is gone
	private void disconnected()
	{
		while (!fifo.isEmpty())
		{
			Hashtable h = (Hashtable)fifo.remove(0);
			synchronized(h)
			{
				h.put("result", "ERR/Disconnected");
				h.put("done", new Boolean(true));
				h.notifyAll();
			}
		}
	}

	// SessionManager is ready to rock.
	public synchronized void setSocket(Socket s)
	{
		socket = s;
		try
		{
			// The read timeout here also applies to run()'s readLine(), and a timeout there is
			// treated like any other socket error.
			socket.setSoTimeout(Configuration.smtimeout);
		}
		catch(SocketException e)
		{
			Log.unexpectedError("Cannot set socket timeout: " + e);
		}
		try
		{
			smin = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
		}
		catch(IOException e)
		{
			Log.unexpectedError("Cannot derive BufferedReader: " + e);
			smin = null;
			try
			{
				socket.close();
			}
			catch(IOException ee)
			{
			}
			socket = null;
		}
		try
		{
			if (socket != null) smout = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "8859_1"));
		}
		catch(IOException e)
		{
			Log.unexpectedError("Cannot derive BufferedOutputStream: " + e);
			smin = null;
			try
			{
				socket.close();
			}
			catch(IOException ee)
			{
			}
		}
		// The reader thread starts even if a stream could not be created; its first readLine()
		// then fails and clears the socket.
		new Thread(this, "SessionManager" + smcount++).start();
		Log.debug("SessionManager.setSocket ready: " + s);
		// wake threads waiting for the connection
		notifyAll();
	}

	//
	// Terminator
	//
	private static void terminate(AuthRecord ar,
				      int exitCode,
				      boolean finalTermination)
	{
		try
		{
			// The termination runs through the Terminator job queue rather than on this reader
			// thread, so a slow terminate does not stall reply matching.
			jobQueue.submit(ar,
					terminateMethod,
					new Object[]{ new Integer(exitCode),
						      new Boolean(finalTermination)
					},
					false);
		}
		catch (Exception e)
		{
			Log.unexpectedError("SessionManager.terminate: " + e);
		}
	}
				

	// returns all of this object's state as a string
	public String toString()
	{
		return(
			"{shostname=" + shostname + "," +
			"sport=" + sport + "," +
			"cookie=" + cookie + "," +
			"socket=" + socket + "," +
			"smin=" + smin + "," +
			"smout=" + smout + "," +
			"fifo=" + fifo + "," +
			"}"
		);
	}

}
