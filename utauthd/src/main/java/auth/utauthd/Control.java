/*
 * Serves control connections: a pool of worker threads, each bound to one client's reader, writer
 * and AuthRecord, reads line-based requests and forwards checked ones to the record with send.
 * begin hands a connection to an idle pooled worker, or starts a new one when the pool is empty,
 * and setParam wakes the worker waiting in run. A request is a line "request <name>" followed by
 * name=value lines up to "end", and success is answered with "ok". Once processCommand reports the
 * session over, runImpl tears the worker down with destroy and its thread finishes.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class Control implements Runnable, Controller {
    /**
     * Idle workers waiting for a connection; its monitor also guards ccount and every take from
     * and return to the pool in begin.
     */
    private static Vector threads = new Vector();
    /**
     * Numbers the threads of workers created in begin when the pool is empty; only changed while
     * holding the threads lock.
     */
    private static int ccount = 0;

    /**
     * Set by runImpl when a session ends, so run leaves its outer loop and the thread finishes
     * instead of waiting for another connection.
     */
    private boolean exitThread = false;
    private BufferedReader in = null;
    private PrintWriter out = null;
    private AuthRecord ar = null;
    private Thread thread = null;
    /**
     * True while the worker is bound to a connection: run waits on this object until setParam sets
     * it, destroy clears it, and processCommand acts on a request only while it is true.
     */
    boolean valid = false;

    /**
     * Constructor
     *
     * @see #begin
     * @see #setParam
     */
    private Control () {
	in = null;
	out = null;
	this.valid = false;
    }

    /**
     * Checks every entry before applying any, so one bad entry leaves the record unannotated.
     * Names lacking the x_ prefix get it, so idle=true and x_idle=true both reach the record as
     * x_idle=true; idle=yes fails, and color=red, checked as x_color, fails unless
     * Configuration.allowAnnotations is set. An empty table passes and annotates nothing.
     */
    private boolean annotate (Hashtable params) {
	Enumeration names;
	String name, value;
	boolean error = false;

	names = params.keys();
	while (names.hasMoreElements()) {
	    name = (String)names.nextElement();
	    value = (String)params.get(name);
	    String pname;
	    if (!name.startsWith("x_"))
		pname = "x_" + name;
	    else
		pname = name;
	    // Only x_idle is checked for a true/false value. Other keys are rejected unless
	    // Configuration.allowAnnotations is set.
	    if (!pname.equals("x_idle")) {
		if (!Configuration.allowAnnotations) {
		    Log.unexpectedError ("Control.annotate: bad key: " + name);
		    error = true;
		}
	    } else if (!value.equals("true") && !value.equals("false")) {
		Log.unexpectedError("Control.annotate: bad value: " +
					name + "=" + value);
		error = true;
	    }
	}

	// The prefixing is repeated because the first pass only checked; ar.annotate runs only when
	// every entry passed.
	if (!error) {
	    names = params.keys();
	    while (names.hasMoreElements()) {
		name = (String)names.nextElement();
		value = (String)params.get(name);
		String pname;
		if (!name.startsWith("x_"))
		    pname = "x_" + name;
		else
		    pname = name;
		ar.annotate(pname, value);
	    }
	    return true;
	}
	return false;
    }

    /**
     * Forwards the parameters unchecked under the apduInf message, where the other requests use
     * controlInf; it always reports success, so the client gets ok.
     */
    private boolean apdu (Hashtable params) {
	params.put("command", "apduInf");
	ar.send("apduInf", params);
	return true;
    }

    public static void begin(BufferedReader in, BufferedWriter out, AuthRecord ar)
	    throws IOException {
	Control control = null;

	if (in == null || out == null)
	    throw new IOException("Control.begin: no IO");

	if (ar == null)
	    throw new IOException("Control.begin: no AuthRecord");

	// Autoflush is on, so each println reaches the client at once.
	PrintWriter pw = new PrintWriter(out, true);

	synchronized (threads) {
	    if (threads.isEmpty()) {
		// No idle worker: make one and bind it before its thread exists, so valid is already true
		// when run starts and it never waits.
		control = new Control();
		if (!control.setParam(in, pw, ar)) {
		    control.destroy();
		    throw new IOException("Control.begin: cannot control " + ar.getName());
		}
		if (control != null) {
		    control.thread = new Thread(control, 
						"Control" + ccount++);
		    control.thread.start();
		}
		return;
	    } else {
		// Takes the oldest idle worker and removes it before binding, so no other begin call can
		// pick it.
		control = (Control)threads.elementAt(0);
		threads.removeElementAt(0);
	    }
	    // setParam sets valid and notifies, which wakes the pooled thread waiting in run. When it
	    // fails, the controller is unchanged and still waits, so it goes back to the pool.
	    if (!control.setParam(in, pw, ar)) {
		threads.addElement(control);
		throw new IOException("Control.begin: cannot control " + ar.getName());
	    }
	}
    }

    /**
     * Needs exactly test, channel and amp, each a decimal integer in range: test 0 or 1, channel 0
     * to 4, amp 0 to 8. A missing or non-numeric value makes Integer.parseInt throw
     * NumberFormatException, which processCommand catches. For example test=1, channel=2, amp=9
     * fails on amp, and those three plus foo=x fail the size check since 4 is not 3.
     */
    private boolean catc_uht (Hashtable params) {
	int pcount = 0;

	int test = Integer.parseInt((String)params.get("test"));
	if (test != 0 && test != 1) {
	    Log.unexpectedError("Control.catc_uht: invalid test param");
	    return false;
	}
	pcount++;

	int channel = Integer.parseInt((String)params.get("channel"));
	if (channel < 0 || channel > 4) {
	    Log.unexpectedError("Control.catc_uht: invalid channel param");
	    return false;
	}
	pcount++;

	int amp = Integer.parseInt((String)params.get("amp"));
	if (amp < 0 || amp > 8) {
	    Log.unexpectedError("Control.catc_uht: invalid amp param");
	    return false;
	}
	pcount++;

	if (params.size() != pcount) {
	    Log.unexpectedError("Control.catc_uht: extraneous parameters: " +
				params);
	    return false;
	}

	// command is added after the size check, so it does not count as an extra key.
	params.put("command", "catc_uht");
	ar.send("controlInf", params);
	return true;
    }

    /**
     * data member tear-down
     *
     * @see #run
     */
    public synchronized void destroy () {
	// Cleared first so processCommand, which checks it under this lock, refuses requests until
	// setParam binds the worker again.
	this.valid = false;
	if (thread != null) {
	    // Only another thread is interrupted; when runImpl calls destroy on the worker's own
	    // thread the reference is just dropped. An interrupt while the worker waits in run is
	    // logged there, and the worker keeps waiting since valid is false.
	    if (thread != Thread.currentThread()) {
		Log.unexpectedError("XXX DEBUG Control.destroy: " +
						"interrupting: " + thread);
                System.out.println(Thread.currentThread().toString() + "XXX DEBUG Control.destroy: " +
						"interrupting: " + thread);
		thread.interrupt();
	    }
	    thread = null;
	}
	if (ar != null) {
	    try {
		// Detaches this controller from the record; a failure is logged and teardown goes on.
		ar.setController(null);
	    } catch (Exception e) {
		Log.unexpectedError ("Control.destroy: unable to " +
						"clear controller: " + e);
	    }
	    ar = null;
	}
	// Close errors are ignored and the fields nulled regardless, so a second destroy does nothing
	// to these streams.
	if (in != null) {
	    try {
		in.close();
	    } catch (Exception e) {}
	    in = null;
	}
	if (out != null) {
	    try {
		out.close();
	    } catch (Exception e) {}
	    out = null;
	}
    }

    /**
     * Forwards whatever parameters came with the request, with no checks, as a dispsha1 command;
     * it always succeeds.
     */
    private boolean dispsha1 (Hashtable params) {
	params.put("command", "dispsha1");
	ar.send("controlInf", params);
	return true;
    }

    /**
     * socket
     *
     * @return command string
     */
    private String getCommand () {
	// Any read error is logged and turned into null, which processCommand treats as the end of the
	// session, the same as end of input.
	try {
	    return recv(in);
	} catch (Exception e) {
	    Log.unexpectedError("Control: recv " + e);
	    return null;
	}
    }

    /**
     * Starts Configuration.controllers idle workers at startup; each thread blocks in run until
     * begin binds it. A count of zero or less leaves the pool empty, so begin creates workers on
     * demand.
     */
    public static void init() {
	Control c;
	for (int i = 0; i < Configuration.controllers; i++) {
	    c = new Control();
	    c.thread = new Thread(c, "Control" + i);
	    c.thread.start();
	    threads.addElement(c);
	}
    }

    /**
     * Refused outright unless Configuration.allowFWLoad is set, with the reason also written to
     * the client. Accepts file, required, and flash, optional true or false, and nothing else:
     * file=a.bin gives pcount 1, and adding flash=true gives 2. The file must resolve to a
     * readable regular file inside /tftpboot. After sending it returns false, so processCommand
     * ends the session without writing ok.
     */
    private boolean load (Hashtable params) {
	int pcount = 0;
	String region;

	if (!Configuration.allowFWLoad) {
	    region = "utload command is disabled";
	    Log.unexpectedError("Control.load: " + region);
	    if (out != null)
		out.println("error: " + region);
	    return false;
	}

	region = (String)params.get("flash");
	if (region != null) {
	    pcount++;
	    if (!region.equals("true") && !region.equals("false")) {
		Log.unexpectedError("Control.load: invalid flash param");
		return false;
	    }
	}

	String file = (String)params.get("file");
	if (file == null) {
	    Log.unexpectedError("Control.load: invalid file param");
	    return false;
	}
	pcount++;
	File base = new File(File.separator + "tftpboot");
	// check is built by plain concatenation, so a name such as ../x points outside /tftpboot until
	// isWithin resolves it.
	File check = new File(File.separator + "tftpboot" + File.separator + file);
	if (!isWithin(base, check) || !check.canRead() || !check.isFile()) {
	    Log.unexpectedError("Control.load: invalid file param:" + file);
	    if (out != null)
		out.println("error:invalid file param " + file);
	    return false;
	}
	if (params.size() != pcount) {
	    Log.unexpectedError("Control.load: extraneous parameters: " +
				params);
	    return false;
	}

	params.put("command", "load");
	ar.send("controlInf", params);
	return false;
    }

    /**
     * Compares canonical paths, so dot segments and symbolic links are resolved before the prefix
     * test. The separator is appended so that, with base /tftpboot, a path like /tftpboot2/a does
     * not match /tftpboot/; the base itself fails too. Any IOException while resolving counts as
     * outside.
     */
    private static boolean isWithin (File base, File f) {
	try {
	    String b = base.getCanonicalPath();
	    if (!b.endsWith(File.separator))
		b = b + File.separator;
	    return f.getCanonicalPath().startsWith(b);
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * read command parameters
     *
     * @param br          input file
     *
     * @return Hashtable, null on error
     */
    private Hashtable parse(BufferedReader br) throws IOException {
	String line;

	// Only the first = splits a line, so a=b=c maps a to b=c, a= gives an empty value, and a
	// repeated name keeps its last value. A line with no =, or one starting with =, makes the
	// whole request invalid.
	Hashtable params = new Hashtable(3);
	while (true) {
	    line = recv(br); // will be null at EOF
	    if (line == null || line.equals("end"))
		break;

	    int idx = line.indexOf('=');
	    if (idx > 0) {
		String name = line.substring(0, idx);
		String value = line.substring(idx + 1);
		params.put(name, value);
		Log.debug("Control.parse: " +
				name + "=" + value);
	    } else {
		Log.unexpectedError("Control.parse: " + "invalid parameter");
		return null;
	    }
	}
	return params;
    }

    /**
     * switch for command interpretation
     *
     * @param ref         command string
     *
     * @return true if command ended; false if connection to be closed.
     */
    private boolean processCommand (String ref) {
	String sub, com;
	Hashtable params;
	boolean success = false;

	if (ref == null)
	    return false;

	StringTokenizer st = new StringTokenizer(ref, " ");
	// A blank or all-space line has no token; it is ignored and the session continues.
	try {
	    com = st.nextToken();
	} catch (Exception e) {
	    return true;
	}

	// quit ends the session, and so does any first word other than request, after it is logged.
	if (com.equals("quit"))
	    return false;

	if (!com.equals("request")) {
	    Log.unexpectedError("Control: unknown command: " + com);
	    return false;
	}

	try {
	    // request without a name is an input error and ends the session.
	    sub = st.nextToken();
	} catch (Exception e) {
	    Log.unexpectedError("Control: input error: " + e);
	    return false;
	}

	try {
	    // Parameters are read before the valid check, so the request's lines are taken from the
	    // input even if the worker is no longer bound.
	    params = parse(in);
	} catch (Exception e) {
	    Log.debug("Control.processCommand: " + "while reading parameters: " + e);
	    return false;
	}

	if (params == null) {
	    Log.unexpectedError("Control: invalid parameters");
	    return false;
	}

	// The lock keeps destroy and response from running while a request is handled, so a response
	// cannot interleave with this request's output or its ok.
	synchronized (this) {
	    if (this.valid) {
		if (sub.equals("load"))
		    success = load(params);
		else if (sub.equals("catc_uht"))
		    try {
			success = catc_uht(params);
		    } catch (NumberFormatException e) {	// a missing or non-numeric param
			Log.unexpectedError("Control.catc_uht: invalid param: " + e);
		    }
		else if (sub.equals("dispsha1"))
		    success = dispsha1(params);
		else if (sub.equals("annotate"))
		    success = annotate(params);
		else if (sub.equals("apdu"))
		    success = apdu(params);
		else if (sub.equals("redirect"))
		    success = redirect(params);
		else {
		    Log.unexpectedError("Control: unknown command: " + sub);
		    return false;
		}
		// Handlers returning false, load and redirect included after they send, end the session
		// without ok.
		if (!success)
		    return false;
		if (out != null)
		    out.println("ok");
		return true;
	    }

	    // The worker is no longer bound, for example after destroy, so the session ends.
	    return false;
	}
    }

    private static String recv(BufferedReader br) throws IOException {
	// Returns null at end of input; every line read is logged at debug level, parameter values
	// included.
	String ret = br.readLine();
	Log.debug("Control.recv returns: " + ret);
	return ret;
    }

    /**
     * Process a request to redirect the user to an auth server
     *
     * @return success
     */
    private boolean redirect (Hashtable params) {
	int pcount = 0;

	// Needs authipa, authtoken or both. GroupManager.whichServer picks the server address from the
	// token, the record's IP address and authipa, and an empty answer fails. The forwarded request
	// always carries the chosen address and the record's own insertToken, whatever token was
	// supplied, plus Configuration.port when authport is absent. It returns false after sending,
	// so the session ends without ok.
	String authIpa = (String)params.get("authipa");
	String authToken = (String)params.get("authtoken");
        
	String redirIP;

	Log.notice("redirect: " + params);

	if (authIpa == null && authToken == null) {
	    Log.unexpectedError("Control.redirect: missing authipa and token params");
	    return false;
	}

	String insertToken = ar.insertToken;
        
	// authToken is non-null here since both missing was rejected above; an empty one is replaced
	// by the record's insertToken.
	if (authIpa == null) {
	    authIpa = "";
	    if (authToken.length() == 0) {
		authToken = insertToken;
		Log.notice("redirect: ar token = " + authToken);
	    }
	}
	if (authToken == null)
	    authToken = "";

	String ipaddr = ar.getIPAddress();
	redirIP = GroupManager.whichServer(authToken, ipaddr, authIpa);

	if (redirIP.length() == 0)
	    return false;

	params.put("authipa", redirIP);
	params.put("authtoken", insertToken);

	if (params.get("authport") == null) {
	    //Set the default port if not supplied
	    params.put("authport", String.valueOf(Configuration.port));
	}

	ar.send("redirectInf", params);
	return false;
    }

    /**
     * writes back response to the control client
     *
     * @see #run
     *
     * @param params       hashtable of response params, maybe empty
     */
    public synchronized void response (Hashtable params) {
	String name, value;

	// Writes begin response, one name=value line per entry in table order, then end; a null table
	// gives an empty block and a null value prints as two double quotes. Without a writer the
	// response is logged and dropped.
	if (out == null) {
	    Log.unexpectedError ("Control.response: out=null");
	    Log.notice ("discarding response: " + params);
	    return;
	}

	if (out != null)
	    out.println("begin response");

	if (params != null) {
	    Enumeration names = params.keys();

	    while (names.hasMoreElements()) {
		name = (String)names.nextElement();
		value = (String)params.get(name);
		if (value == null)
		    value = "\"\"";
		if (out != null)
		    out.println (name + "=" + value);
	    }
	}
	if (out != null)
	    out.println("end");
    }

    /**
     * thread operations
     *
     * @see #destroy
     * @see #setParam param
     */
    public void run () {
	String ref;
	boolean quit = false;
	AuthRecord arHold;
        
	// Each pass of the outer loop waits to be bound, then serves one connection until runImpl
	// reports it over.
	while (!exitThread) {
	    //another scenario that valid is false, if a thread is sleeping
	    //and setParam is called, but it's reclaimed. 
	    synchronized (this) {
		// Waiting in a loop covers wakeups before setParam has set valid; an interrupt only logs
		// and waits again.
		while (!valid) {
		    try {
			wait();
		    } catch (InterruptedException e) {
			Log.unexpectedError ("Control: " + e);
		    }
		}
	    }
	    
	    quit = false;
	    while (!quit) {
		// The command is read without any lock, so setParam, destroy and response are not blocked
		// while waiting for input.
		ref = getCommand();
		synchronized (this) {
		    // The record is snapshotted under the lock and checked again once all locks are held,
		    // because the binding can change in between. If it changed, the command just read is
		    // not processed and the next line is read.
		    arHold = ar;
		}
		Terminal t = null;

		if (arHold != null) {
		    t = arHold.getTerminal();
		}
		if (t != null) {
		    //order issue: when the AR is associated with a terminal, got the terminal first
		    //then synchronize the ar
		    //If the AR is unassociated and then associated, then the synchronization on the
		    //terminal may not be correct.
		    synchronized (t) {
			synchronized (arHold) {
			    synchronized (this) {
				if (arHold != ar || t != arHold.getTerminal()) {
				    //We are associated to a different terminal
				    continue;
				}
				quit = runImpl(ref);
			    }
			}
		    }
		} else if (arHold != null) {
		    synchronized (arHold) {
			synchronized (this) {		  
				if (arHold != ar || t != arHold.getTerminal()) {
				    //We are associated to a different terminal or none
				    continue;
				}
				quit = runImpl(ref);
			}
		    }
		    
		} else {
		    // With no record bound runImpl still runs, and processCommand ends the session, on a
		    // null command or because valid is false.
		    synchronized (this) {
			if (arHold != ar) {
			    continue;
			}
			quit = runImpl(ref);
		    }
		}
	    }
	}
    }
    
    /**
     * Returns the quit flag for run: true only when processCommand ended the session, after
     * destroy has released the record and streams and exitThread is set.
     */
    private boolean runImpl(String ref) {
	if (processCommand(ref)){
	    Log.debug("Control :: rumImpl: returning false after processCommand");
	    return false;
	}
	destroy();
	if (out != null)
	    out.println("quit");
	exitThread = true;
	Log.debug("Control :: rumImpl: returning true after processCommand");
	return true;
    }

    /**
     * data member set-up
     *
     * @see #begin
     * @see #run
     *
     * @return true if op succeeded or object is reusable
     */
    private synchronized boolean setParam (BufferedReader in, PrintWriter out, AuthRecord ar)
	    throws IOException {

	if (in == null || out == null) {
	    Log.unexpectedError("Control.setParam null in/out");
	    throw new IOException("setSocket: no IO");
	}

	if (ar == null) {
	    Log.unexpectedError("Control.setParam null ar");
	    throw new IOException("begin: null AuthRecord");
	}

	try {
	    // Registration with the record comes before any field changes, so a refusal leaves the
	    // worker unbound and still waiting.
	    ar.setController(this);
	} catch (Exception e) {
	    Log.unexpectedError("Control.setParam failed: " + e);
	    return false;
	}

	this.ar = ar;
	this.in = in;
	this.out = out;
	this.valid = true;
	// notify needs this object's monitor, held because the method is synchronized; it wakes the
	// worker waiting in run, which then sees valid true.
	this.notify();
	return true;
    }

}
