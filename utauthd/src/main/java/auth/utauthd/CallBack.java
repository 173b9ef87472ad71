/*
 * Accepts connections on a loopback-only server socket in a background thread and serves one
 * space- or tab-separated text command per connection. Until the first successful attach, only
 * attach, gstatus and continue are served, and any other command gets its connection closed with
 * no reply. Attach gives the socket to the registered SessionListener whose cookie matches. The
 * status commands write a report and close, while control passes the streams to Control.begin
 * under the session's locks and leaves the socket open. The listener list is a shared static
 * Vector kept by setupCallBack and clearCallBack, and waitForDebugger blocks its callers until a
 * continue command arrives.
 */
package auth.utauthd;

import auth.admin.User;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class CallBack implements Runnable {

	/**
	 * Used only to number thread names; init increments it each time it starts a thread.
	 */
	static private int cbcount;
	static private Vector sessionListener;

	static private CallBack callBack;
	/**
	 * Builds the instance and starts its thread only while callBack is null, so a later call with
	 * another port has no effect.
	 */
	static public void init(int port) {
		if (callBack == null) {
			callBack = new CallBack(port);
			Thread thread = new Thread(callBack, "CallBack" + (cbcount++));
			thread.start();
		}
	}
	static private Object debuggerWait = new Object();
	/**
	 * Has no flag, so only a continue that arrives while a caller is waiting releases it; any
	 * exception, interruption included, is swallowed and the method just returns.
	 */
	static public void waitForDebugger() {
		synchronized(debuggerWait) {
			try { debuggerWait.wait(); } catch (Exception exc) {}
		}
	}

	private ServerSocket callBackSocket;

	static {
		cbcount = 0;
		sessionListener = new Vector();
		callBack = null;
	}

	private CallBack() {
		Log.unexpectedError("attempt to instantiate CallBack()");
	}
	private CallBack(int port) {
		if (callBack != null)
			Log.configError("attempt to instantiate CallBack 2nd time.");
		try {
			// only this host: utsessiond is told to call back to localhost, and the
			// other commands carry no credential
			callBackSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		} catch (IOException exc) {
			// Failing to bind ends the whole process with status 1.
			Log.configError("Cannot open call back socket on port " + port
				 + ": " + exc);
			System.exit(1);
		}
	}

	/**
	 * Accepts null and ignores close errors, so every path can call it without checks.
	 */
	private void close(Socket s) {
		try {
			if (s != null) s.close();
		} catch (Exception exc) {}
	}


	//    attach xid:sid cookie => hand the socket to a waiting listener
	//    ustatus => report user information
	//    gstatus => report group information
	//    tstatus token [sid] => terminal status
	//    status, dstatus => authentication status
	//    sessions sid => sessions of the sid's token
	//    control sessionId => control.
	//    continue => wake up waitForDebugger().
	public void run() {
		// Set to 1 by the first successful attach and never reset; it decides which commands are
		// served and which accept timeout is set.
		int logged = 0;
		while (true) {
			Socket cbs = null;
			BufferedReader br = null;
			try {
				cbs = callBackSocket.accept();
				// Whichever value is set here is replaced by 15000 ms before the command line is
				// read.
				if (logged != 0)
					cbs.setSoTimeout(Configuration.cbtimeout);
				else
					cbs.setSoTimeout(5000);
			} catch (IOException exc) {
				Log.unexpectedError("Cannot accept on socket: " + exc);
				close(cbs);
				continue;
			}

			try {
				String line = null;
				try {
					br = new BufferedReader(new InputStreamReader(
						cbs.getInputStream(), "8859_1"));
					// The command line must arrive within 15 s; timeout 0 afterwards removes the
					// limit, so a control connection can stay idle for any length of time.
					cbs.setSoTimeout(15000);
					line = recv(br);
					cbs.setSoTimeout(0);
				} catch (Exception exc) {
					Log.unexpectedError("CallBack.run init in:" + exc);
					close(cbs);
					cbs = null;
					continue;
				}
				// Null means the peer closed the connection before sending a full line.
				if (line == null) {
					close(cbs);
					cbs = null;
					br = null;
					continue;
				}

				// The first token is the command; the rest stay in st for the handler to read.
				StringTokenizer st = new StringTokenizer(line, " \t");
				String cmd = null;
				try {
					cmd = st.nextToken();
				} catch (NoSuchElementException exc) {
					Log.unexpectedError("CallBack: malformed command");
					close(cbs); cbs = null;
					continue;
				}

				// For example, "ustatus" received before any attach is logged as a notice and
				// closed unanswered.
				if (logged == 0 &&
					 (!cmd.equals("attach") && !cmd.equals("gstatus") &&
					  !cmd.equals("continue"))) {
					if (cbs != null) {
						Log.notice("CallBack.run(); data not available yet. "+
							"Connection closed");
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}

				/* ---- attach ---------------------------------------------- ****/
				if (cmd.equals("attach")) {
					// Attach closes the socket itself on failure and hands it to a listener on
					// success, so the loop only drops its reference.
					if (attach(cbs, line, st)) logged = 1;
					continue;
				}

				/* ---- user, group and terminal status -------------------- ****/
				if (cmd.equals("status") || cmd.equals("dstatus")) {
					try {
						AuthRecord.status(cbs.getOutputStream());
					} catch (IOException exc) {}
					if (cbs != null) {
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}
				if (cmd.equals("ustatus")) {
					try {
						userStatus(cbs.getOutputStream());
					} catch (Exception exc) {}
					if (cbs != null) {
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}
				if (cmd.equals("gstatus")) {
					try {
						GroupManager.status(cbs.getOutputStream());
					} catch (IOException exc) {}
					if (cbs != null) {
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}
				if (cmd.equals("tstatus")) {
					try {
						String token = st.nextToken();
						String sid = null;
						try {
							sid = st.nextToken();
						} catch (NoSuchElementException exc) {}
						GroupManager.tokenStatus(cbs.getOutputStream(),
							token, sid);
					} catch (NoSuchElementException exc) {}
					if (cbs != null) {
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}
				if (cmd.equals("sessions")) {
					try {
						String sid = st.nextToken();
						GroupManager.tokenStatus(cbs.getOutputStream(),
							null, sid);
					} catch (NoSuchElementException exc) {}
					if (cbs != null) {
						close(cbs);
						cbs = null; br = null;
					}
					continue;
				}

				/* ---- control ---------------------------------------------- */
				if (cmd.equals("control")) {
					BufferedWriter bw = null;
					try {
						bw = new BufferedWriter(new OutputStreamWriter(
							cbs.getOutputStream(), "8859_1"));
					} catch (Exception exc) {
						bw = null; br = null;
						close(cbs); cbs = null;
						continue;
					}
					// On success the socket stays open because Control now uses its streams; it is
					// closed here only when control fails.
					if (control(br, bw, st) == false)
						close(cbs);
					cbs = null; br = null; bw = null;
					continue;
				}

				/* ---- continue ---------------------------------------------- */
				if (cmd.equals("continue")) {
					synchronized(debuggerWait) {
						try { debuggerWait.notifyAll(); } catch (Exception exc) {}
					}
					close(cbs);
					cbs = null; br = null;
					continue;
				}

				/* ---- what? ---------------------------------------------- */
				Log.unexpectedError("CallBack: unrecognized command.");
				close(cbs);
				cbs = null;
			} catch (Exception exc) {
				Log.unexpectedError("CallBack: disaster!.");
				close(cbs);
				cbs = null;
			}
		}
	}

	private boolean attach(Socket cbs, String line, StringTokenizer st) {
		String xid = null, sid = null, cookie = null;
		try {
			// For "attach 12:ab k9", xid is "12", sid is "ab" and cookie is "k9"; any tokens after
			// the cookie are ignored.
			StringTokenizer stx = new StringTokenizer(st.nextToken(), ":");
			xid = stx.nextToken();
			sid = stx.nextToken();
			cookie = st.nextToken();
		} catch (NoSuchElementException exc) {
			Log.unexpectedError("CallBack: malformed command");
			close(cbs);
			return false;
		}
		if (xid == null || sid == null || cookie == null) {
			Log.notice("Invalid call back attempt: " + line);
			close(cbs);
			return false;
		}

		int index;
		// Iterating over a copy keeps listeners that other threads add or remove from upsetting
		// the loop.
		Vector listeners = (Vector)sessionListener.clone();	// may change meanwhile
		for (index = 0; index < listeners.size(); index++) {
			SessionListener l =
				(SessionListener)listeners.elementAt(index);
			// The first listener whose cookie matches gets the socket; nulling cookie marks it as
			// consumed for the check below.
			if (l.cookieMatch(cookie)) {
				l.setSocket(cbs);
				cookie = null;
				break;
			}
		}
		if (cookie != null) {
			Log.unexpectedError("CallBack.attach: cookie NOT consumed");
			close(cbs);
			return false;
		}

		return true;
	}

	private boolean control(BufferedReader br, BufferedWriter bw,
		StringTokenizer st)
	{
		SessionId sid = null;
		try {
			sid = new SessionId(st.nextToken());
		} catch (Exception exc) {
			String msg;
			if (exc instanceof NoSuchElementException)
				msg = "error: malformed command";
			else
				msg = "error: malformed session id";
			Log.unexpectedError(msg);
			// The error goes back to the client before the caller closes the socket.
			print(bw, msg);
			return false;
		}
		
		AuthRecord sess = AuthRecord.getBySid(sid);
		if (sess == null) {
			print(bw, "error: invalid sessionId " + sid.partialId());
			return false;
		}

		// Takes the terminal lock before the session lock, then checks that the session's terminal
		// did not change between the read and the locking. If it changed, the loop releases both
		// locks and starts again with the new terminal.
		while (true) {
			Terminal t = sess.getTerminal();
			if (t != null) {
				synchronized(t) {
					synchronized(sess) {
						if (t != sess.getTerminal()) continue;
						return controlImpl(sess, br, bw, st);
					}
				}
			} else {
				synchronized(sess) {
					if (t != sess.getTerminal()) continue;
					return controlImpl(sess, br, bw, st);
				}
			}
		}
	}

	/**
	 * Returns true once Control.begin returns without throwing; false tells run to close the
	 * socket.
	 */
	private boolean controlImpl(AuthRecord sess, BufferedReader br,
		BufferedWriter bw, StringTokenizer st)
	{
		try {
			Control.begin(br, bw, sess);
		} catch (Exception exc) {
			Log.unexpectedError("error: Callback.control cannot begin: "+
				exc);
			return false;
		}
		Log.notice("Control established on " + sess.getName());
		return true;
	}

	/**
	 * Removing the listener first means registering it twice still leaves a single entry.
	 */
	static public void setupCallBack(SessionListener sl) {
		clearCallBack(sl);
		sessionListener.addElement(sl);
	}
	static public void clearCallBack(SessionListener sl) {
		sessionListener.removeElement(sl);
	}

	/**
	 * Writes one begin...end block per user and flushes after each block; an empty array writes
	 * nothing.
	 */
	private void userStatus(OutputStream os) throws Exception {
		User u[] = AuthRecord.getAdmin().getUstatus();
		BufferedWriter bw = new BufferedWriter(
			new OutputStreamWriter(os, "8859_1"));
		for (int i = 0; i < u.length; i++) {
			User au = u[i];
			bw.write("begin\n");
			bw.write("lastDesktopId=" + au.getLastDesktopId() + "\n");
			bw.write("userId=" + au.getId() + "\n");
			// status codes: 0 never, 1 insert, 2 remove
			switch (au.getStatus()) {
			case 0:  bw.write("state=never\n"); break;
			case 1:  bw.write("state=insert\n"); break;
			case 2:  bw.write("state=remove\n"); break;
			// Any status code other than 0, 1 or 2 is reported as unknown.
			default: bw.write("state=unknown\n"); break;
			}
			bw.write("createTime=" + au.getCreateTime() + "\n");
			bw.write("lastTime=" + au.getLastTime() + "\n");
			bw.write("end\n");
			bw.flush();
		}
	}

	/**
	 * Returns false when there is no writer or the write fails; control ignores the result.
	 */
	static private boolean print(BufferedWriter bw, String msg) {
		if (bw == null) return false;
		try {
			bw.write(msg);
			bw.newLine();
			bw.flush();
		} catch (Exception exc) {
			Log.unexpectedError("error: CallBack.print: " + exc);
			return false;
		}
		return true;
	}

	/**
	 * Reads up to the next line break and returns null at end of stream.
	 */
	static private String recv(BufferedReader br) throws IOException {
		return br.readLine();
	}
}
