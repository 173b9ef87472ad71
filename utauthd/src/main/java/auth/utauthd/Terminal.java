package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Terminal - This class handles all state associated with the terminal. 
 * It does not contain any state for a given client - this is handled in 
 * the AuthRecord instances which it associates with the terminal instance.
 */
public final class Terminal implements WatchIOListener, TaskListener {
    
    /**
     * True if validly connected.
     */
    private boolean valid = false;
    
    /**
     * True if a protocol error has been queued.  This is to prevent multiple
     * protocol errors from being queued.
     */
    private boolean protocolErrorPending = false;
    
    /**
     * The current AuthRecord associated with this Terminal.
     */
    private AuthRecord ar = null;

    /**
     * The object to process the smartcard id.
     */
    private SmartCardID scId = null;

    /**
     * True once scId.process reports done. While false, infoReq and infoSmartCard stop early and a
     * discRsp with no AuthRecord is swallowed.
     */
    private boolean scDone = false;
    
    /**
     * Our AuthWriter building message to the terminal.
     */
    private AuthWriter out = null;
    
    /**
     * Our streams.
     */
    private BufferedInputStream in;
    private InputStreamReader reader;

    /**
     * Our incomplete input data.
     * Terminals may break up their messages, so partial lines are
     * kept here until the rest arrives.
     */
    private String buffer = null;

    /**
     * The IP address, port, and socket to the terminal.
     */
    private String address;
    private InetAddress ipAddress;
    private int ipPort;
    private Socket socket;
    /**
     * The type.id of the last insert. A remove reported as card.0 is logged against it. A remove
     * clears it.
     */
    private String lastInsertToken = null;

    /**
     * Our WatchIO request
     */
    private WatchIORequest wior = null;

    /**
     * Taken from an insert infoReq and sent back in every connInf and redirectInf.
     */
    private int tokenSeq = 0;

    /**
     * Keep track of legal (LAN addresses)
     */
    private static File networksFile = null;
    private static File netmasksFile = null;
    private static long networksModTime = 0;
    private static long netmasksModTime = 0;
    /**
     * Network address to netmask, both as numbers from addrToLong. A mask stays 0 when netmasks
     * has no line for that network.
     */
    private static Hashtable legalNetworks = null;
    private static long lastReadTime = 0;

    /**
     * Connection count for debugging
     */
    private static Object connectionCounterLock = new Object();
    private static int connectionCounter = 0;
    private String debugName = null;

    /** Keep alive states. */
    private int keepAliveState = KEEPALIVE_OK;
    private static final int KEEPALIVE_OK = 0;
    private static final int KEEPALIVE_PENDING = 1;
    private static final int KEEPALIVE_ERROR = 2;
    /**
     * Counts empty reads at the start of readMessages. Any data resets it.
     */
    int errorCount = 0;	
    static final int MAXERRORS = 1000;	// limit here to avoid crazy socket loops.
    
    /**
     * Basic constructor takes an open socket connection and creates
     * a Terminal instance to store the IP address.   The socket is left open 
     * and reading is enabled via a WatchIORequest, but no reading occurs 
     * until taskEvent() is called.
     * @param socket The socket connected to the terminal
     * @exception java.lang.Exception security and other exceptions...
     */
    public Terminal(Socket socket) throws Exception {
	if (socket == null) {
	    throw new Exception("Terminal instantiated with null");
	}
	this.socket = socket;
	ipAddress = socket.getInetAddress();
	ipPort = socket.getPort();
	address = ipAddress.getHostAddress();
	in = new BufferedInputStream(this.socket.getInputStream());
	reader = new InputStreamReader(in, "8859_1");
	out = new AuthWriter(this.socket.getOutputStream());

	try {
	    socket.setTcpNoDelay(true);
	    // readMessages lowers this timeout briefly for its one-byte probe and then restores it.
	    this.socket.setSoTimeout(Configuration.timeout);
	} catch (Exception e) {
	    Log.unexpectedError
		(this.socket + " Cannot set socket timeout: " + e);
	    close();
	    return;
	}
	
	valid = true;	// so that a refusal's protocolErrorInf can be written

	// A refused terminal gets a protocolErrorInf, delayed by noClaimSleepTime when that is set. It
	// is never added to WatchIO.
	if (!isNetworkAllowed(ipAddress)) {
	    Log.unexpectedError("Connection from " + address +  
				" is not allowed"); 
	    if (Configuration.noClaimSleepTime > 0) {
	        queueProtocolError(Configuration.noClaimSleepTime, 
			"networkNotAllowed");
	    } else {
		protocolError("networkNotAllowed");
	    }
	    return;
	}

	synchronized(connectionCounterLock) { 
	    debugName = "Terminal" + (++connectionCounter);
	}
	synchronized(this) {    // to write wior before Worker runs taskEvent
	    wior = new WatchIORequest(this.socket, 
				      WatchIO.INPUT,
				      this, 
				      true,
				      debugName // for debug
				      );
	    wior.setTimeout(Configuration.timeout);
	    // From here a Worker may run taskEvent, which waits for this lock.
	    WatchIO.add(wior);
	}
    }
    
    private static Long addrToLong(String s) {
	long l = 0;
	StringTokenizer tok = new StringTokenizer(s, ".");
	while (tok.hasMoreElements()) {
	    l <<= 8;
	    l |= Integer.parseInt(tok.nextToken());
	}
	l &= 0xFFFFffff;
	return new Long(l);
    }

    // public access to local data

    public synchronized InetAddress authIpa() { 
	return ipAddress; 
    }
    public synchronized int authPort() {
	return ipPort;
    }

    /**
     * Close may be called at any time.  Any pending WatchIO request
     * is removed and the socket is closed.
     */
    public synchronized void close() {
	// A second call does little, because ar and socket are already null.
	if (ar != null) {
	    ar.destroy();
	    ar = null;
	}
	valid = false;
	if (socket != null) {
	    // The WatchIO request is removed before the close, so no event arrives for a closed
	    // socket.
	    disable();  // make sure no pending WatchIO
	    try { socket.close(); } catch (IOException e) {
		Log.unexpectedError("Terminal.close: " + e);
		// Ends the whole daemon, not just this terminal.
		System.exit(1); // this is fatal
	    }
	    socket = null;
	}
	in = null;
	out = null;
	address = null;
	wior = null;
    }

    /**
     * Create a SmartCardID object.
     * @param terminalObject a Terminal object
     * @param scConfigData the data from smartcard.conf
     * @param terminalTokens the current list of tokens
     */
    private void createSmartCardID(Terminal terminalObject, 
                Vector scConfigData,
                Vector terminalTokens) throws Exception {

        try {
            scId = new SmartCardID(terminalObject, scConfigData, terminalTokens);
            Log.debug("Terminal.createSmartCardID(): SmartCard object created: "
                        + scId);
        } catch (Exception e) {
            Log.unexpectedError("Terminal.createSmartCardID(): new SmartCardId() failed " + e);
            throw e;
        }
    }

    /**
     * Destroy the smartcard instance.
     */
    private void destroySmartCardID() {      
        // The next insert creates a fresh SmartCardID.
        scId = null;
    }

    /**
     * Removes our pending WatchIO request.
     */
    public synchronized void disable() {
	WatchIO.remove(wior);
    }

    public synchronized String getAuthIPAandPortString() {
	// These getters return null once close() has run.
	if (valid) {
	    return address + "/" + ipPort;
	} else {
	    return null;
	}
    }

    public synchronized String getAuthPortString() {
	if (valid) {
	    return Integer.toString(ipPort);
	} else {
	    return null;
	}
    }

    public synchronized String getIPAddressString() {
	if (valid) {
	    return address;
	} else {
	    return null;
	}
    }

    /**
     * Tells whether the smartcard is done processing.
     * @return true if smartcard is done processing
     */
    private boolean getProcessSmartCardDone() {
        return this.scDone;
    }

    /**
     * Indicates if there is a smartcard object.
     * @return true if a smartcard exists, else false
     */
    private boolean hasSmartCardID() {
        return (scId != null);
    }

    /**
     * Terminal initialization: sets up the network files and reads
     * the legal networks list.
     */
    public static void init() {
	// Must run before isNetworkAllowed checks files, because updateLegalNets uses these File
	// objects.
	networksFile = new File("/etc/inet/networks");
	netmasksFile = new File("/etc/inet/netmasks");
	networksModTime = networksFile.lastModified();
	netmasksModTime = netmasksFile.lastModified();
	legalNetworks = readLegalNets();
    }
    
    /**
     * Records insert and remove events with the admin object.
     * @param m Current message
     */
    private void insertRemove(Hashtable m) {
	/* Get the event data */
	String event = (String)m.get("event");	// "insert"|"remove"|?
	String token = null;
	if (event == null) {
	    return;	// should generate protocol error
	}
	String type = (String)m.get("type");
	if (type == null) {
	    type = "unknown";
	}
	String id = (String) m.get("id");
	if (id == null) {
	    id = "unknown";
	}
	String previousToken = lastInsertToken;
	token = type + "." + id;
	lastInsertToken = token;

	/* Get the admin object */
	Admin admin = AuthRecord.getAdmin();
	if (admin == null) { 
	    return; 
	}
	
	String hw = (String) m.get("hw"); 
	if (hw == null) {
	    hw = "unknown";
	}
	String dcSerialNum = (String) m.get("sn"); 
	if (dcSerialNum == null) {
	    dcSerialNum = "unknown";
	}
	String termId = hw + "." + dcSerialNum;

	/* Create an entry */
	if (event.equals("insert")) {
	    admin.userEvent(token, termId, "n/a", -1, "insert", 
		System.currentTimeMillis());
	} else if (event.equals("remove")) {
	    // A remove reported as card.0 is logged against the last inserted token.
	    if (token.equals("card.0") && (previousToken != null)) {
		token = previousToken;
	    }
	    lastInsertToken = null;
	    admin.userEvent(token, termId, "n/a", -1, "remove"
		, System.currentTimeMillis());
	} else {
	    admin.userEvent(token, termId, "n/a", -1, "unknown"
		, System.currentTimeMillis());
	}
    }
    
    /**
     * Verify whether this Terminal should be accepted or rejected
     * based on its network address.
     */
    private static boolean isNetworkAllowed(InetAddress ipAddress) {
	
	// This setting skips the network files entirely.
	if (Configuration.allowLANConnections) {
	    return true;
	}

	// Either failure ends the process, not just this connection.
	if (!updateLegalNets()) {
	    Log.configError("Unable to update legal networks list");
	    System.exit(1);
	}
	if (legalNetworks == null) {
	    Log.configError("Missing legal networks list");
	    System.exit(1);
	}
	
	Long term = addrToLong(ipAddress.getHostAddress());
	Enumeration x = legalNetworks.keys();
	while (x.hasMoreElements()) {
	    Long net = (Long)(x.nextElement());
	    Long mask = (Long)(legalNetworks.get(net));
	    
	    if ((term.longValue() & mask.longValue()) == net.longValue()) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Parse a message.  Before using any data from it, verify that
     * it contains the correct data for the expected message.
     * Processing may indicate a login error.
     * @param cmd Command to process
     * @param m Data to use while processing the message
     * @return true if processed okay otherwise false
     */
    private boolean process(String cmd, Hashtable m) {
	
	Log.debug("PROCESS: " +  cmd + m);

	/* keepAliveRsp needs no further handling. */
	if (cmd.equals("keepAliveReq")) {
	    Log.debug("Terminal.process(): call SmartCard.tick()");
	    // Each keepAliveReq also ticks the SmartCardID timer.
	    startSmartCardIDTimer();
	    if (! write("keepAliveCnf", null)) {
		Log.unexpectedError("cannot send keepAliveCnf");
		return false;
	    }
	    return true;
	}
	if (cmd.equals("keepAliveRsp")) {
	    return true;
	}

        /**
         * Smartcard handling of insert and remove events.
         */
        if (cmd.equals("infoReq")) {
            String event = (String) m.get("event");

            if ("insert".equals(event)) {

                String seq = (String) m.get("tokenSeq");
                if (seq != null) {
                    // A non-numeric tokenSeq throws NumberFormatException out of process, and
                    // readMessages then closes the terminal.
                    tokenSeq = Integer.parseInt(seq);
                }


                try {
                    if (!hasSmartCardID()) {
                        // Created only on insert. It is kept across infoSmartCard messages until a
                        // remove completes.
                        createSmartCardID(this, Configuration.scConfigData, Configuration.terminalTokens);
                    }
                    // call smart card 
                    setProcessSmartCardDone( processSmartCardMessage(cmd, m) );
                } catch (Exception e) {
                    // A false return makes readMessages close the terminal.
                    return false;
                }
            }
            if ("remove".equals(event)) {
                // With no SmartCardID, a remove counts as done.
                boolean scIDDone = true;
                if (hasSmartCardID()) {
                    try {
                        // call smart card 
                        scIDDone = processSmartCardMessage(cmd, m);
                    } catch (Exception e) {
                        return false;
                    }
                }
                // remove ID until event completed
                setProcessSmartCardDone( scIDDone );
            }

        }

        if (cmd.equals("infoSmartCard")) {
            if (!hasSmartCardID()) {
                Log.unexpectedError("Terminal.process:(1): SmartCardID is null");
                setProcessSmartCardDone( false );
                return false;
            } else {            
                try { 
                    // call smart card 
                    setProcessSmartCardDone( processSmartCardMessage(cmd, m) );
                } catch (Exception e) {
                    return false;
                }
            }
        }

        if ( cmd.equals("infoReq") || cmd.equals("infoSmartCard") ) {
            if ( hasSmartCardID() ) {   
                // Until the SmartCardID is done, neither insertRemove nor the AuthRecord sees the
                // message.
                if (!getProcessSmartCardDone()) {
                    Log.debug("Terminal.process: Still processing smartcard");
                    // keep processing the smartcard
                    return true;
                }

                if (cmd.equals("infoSmartCard")) {
                    Log.debug("Terminal.process: change to infoReq from " + cmd);
                    // A finished infoSmartCard is from here on handled as the infoReq it
                    // completes, both for the admin event and for the AuthRecord.
                    cmd = "infoReq";
                }                   
                
                if (cmd.equals("infoReq")) {
                    insertRemove(m);
                    String insertType = (String) m.get("event");
                    if ("remove".equals(insertType)) {
                        // Only a completed remove drops the SmartCardID.
                        destroySmartCardID();
                    }
                }
                Log.debug("Terminal.process: Done processing smartcard");
            } else {
                // call normal processing (current UT client)
                insertRemove(m);
            }
        }


	if (ar != null) {
	    if (ar.isTerminated()) {
		ar = null;
	    }
	}

	Log.debug("process:: ar= " + ar);

	if (ar == null) {
	    // With no AuthRecord, a discRsp is swallowed while smartcard work is pending and closes
	    // the terminal otherwise.
	    if (cmd.equals("discRsp")) {
		// Possibility:: card may have been removed then replaced before
		// client sees it.   I need to read/swallow the discRsp.
                if (getProcessSmartCardDone() == false) {
		    return true;
                } else {
                    return false;
                }
	    } else if (cmd.equals("discReq")) {
		return false;	
	    } else if (cmd.equals("controlRsp")) {
		return true;
	    } else if (cmd.equals("connRsp")) {
		return true;
	    } else if (cmd.equals("protocolErrorReq")) {
		return true;
	    } else if (cmd.equals("infoReq")) {
		/**
		 * Either a new terminal, or a known terminal blocking
		 * on a user.   Create a new AuthRecord, and see if it
		 * is claimed.  If not, discard it.
		 */
		String hw = (String) m.get("hw");
		String dcSerialNum = (String) m.get("sn");
		String ver = (String) m.get("fw");
		String port = (String) m.get("pn");
		
		// hw.sn is the terminal id. Without both, the terminal is refused and closed.
		if (hw == null || dcSerialNum == null) {
		    protocolError
			("terminal must supply unique hw.sn params");
		    return false;
		}
		String id = hw + "." + dcSerialNum;
		try {
		    ar = new AuthRecord(this, id, ver, port);
		} catch (Exception e) {
		    Log.unexpectedError(address+"Handleclient, AuthRecord: " 
					+ e);
		    close();
		    return false;
		}
		Log.debug("Terminal.process: new ar=" + ar);
		/**
		 * Find the appropriate module to handle it.
		 * null means an immediate control to the display,
		 * and likely no token was present
		 */
		if (m.get("terminalIPA") == null) {
		    // The socket address is used when the terminal did not report one.
		    m.put("terminalIPA", address);
		}
		AuthenticationClient client = AuthModule.select(m, ar);

		int fd = wior.getFd();  // assume it never is < 0 when this runs
		Log.notice("TerminalId = " + id + " fd= " + fd);

		// null means no module claimed the message.
		if (client == null) {
		    /**
		     * If we are not producing a connection then discard the
		     * AuthRecord.  
		     */
		    String event_type = (String) m.get("event");
		    /**
		     * An unclaimed insert is treated as an unknown token;
		     * kick the UT out...
		     */
		    if (cmd.equals("infoReq") && 
			(event_type != null) && event_type.equals("insert")) {
			String reason = 
			    "unclaimed token from: " + address 
				+ " sent: " + m;
			// An unclaimed insert always ends the terminal, delayed when noClaimSleepTime is set.
			if (Configuration.noClaimSleepTime > 0) {
			    queueProtocolError(Configuration.noClaimSleepTime, 
					       reason);
			} else {
			    protocolError(reason);
			}
			return false;
		    }
		    // Other unclaimed messages keep the terminal open without an AuthRecord.
		    ar.destroy();
		    ar = null;
		    return true;
		}
		ar.setClient(client);
		// The record gets the token of the insert that created it.
		ar.insertToken = lastInsertToken;
		Log.debug("Terminal.process :: calling ar.connReq");
		if (!ar.connReq(m)) {
		    protocolError("connReq failed: " + address);
		    return false;
		}
		return true;
	    }
	    protocolError("incorrect state");
	    return false;
	}
	
	/**
	 * There is an AR; forward message
	 */
	if (ar.isTerminated()) {
	    // forward a discReq
	    if (ar != null) {
		new Hashtable().put("cause", "terminated");
		// false means the AuthRecord is finished.
		if (!ar.message("discReq", m)) {
		    ar = null;
		}
	    }
	    return false;
	}
	
	/**
	 * The only one that has an incoming "port" address
	 */ 
	String port = (String) m.get("pn");
	if (port != null) {
	    ar.setPort(port);
	}
	if (cmd.equals("controlRsp")) {
	    ar.controlRsp(m);
	} else if (cmd.equals("connRsp")) {
	    // nothing to do
	} else if (cmd.equals("discRsp")) {
	    // nothing to do
	} else if (cmd.equals("infoReq") || cmd.equals("infoRsp")) {
	    // A false return drops only the AuthRecord. The terminal stays open.
	    if (!ar.message(cmd, m)) {
		ar = null;
	    }
	} else if (cmd.equals("discReq")) {
	    if (!ar.message(cmd, m)) {
		ar = null;
	    }
	    /** All modules get a discReq; a redirect ends this terminal's
	        handling of the connection.
	    */
	    String cause = (String) m.get("cause");
	    if (cause != null) {
		if (cause.equals("redirect")) {
		    // A redirect closes this terminal after the modules have seen the discReq.
		    return false;
		}
	    }
	} else {
	    protocolError("invalid message: " + cmd);
	    return false;
	}
	return true;
    }

    /** 
     * Passes all messages regarding smartcard processing to
     * the SmartCardID object. 
     *
     * @param cmd The message command.
     * @param m The data for the message.
     * @exception SmartCardIDException The exception from smartcard.
     * @return true if all smartcards processed, otherwise false
     */
    private boolean processSmartCardMessage(String cmd, Hashtable m)
                throws SmartCardIDException {

        Log.debug("Terminal.processSmartCardMessage(): process smartcard");

        // infoReq & infoSmartCard processing
        try {
            Log.debug("Terminal.processSmartCardMessage: cmd=infoReq: call SmartCard.process()");
            scDone = scId.process(cmd, m);
            Log.debug("Terminal.processSmartCardMessage: SmartCard.process() returns : "
                + scDone);
        } catch (SmartCardIDException e) {
            Log.unexpectedError("Cannot obtain SmartCard ID: " + e.getMessage());
            // The failed SmartCardID is dropped, so the next insert starts over.
            scId = null;
            scDone = false;
            throw e;
        }
        return scDone;
    }
    
    /**
     * This sends a protocolError to the terminal and closes the socket.
     * @param message The protocol error message
     */
    public synchronized void protocolError(String message) {
	
	// The terminal is always closed afterwards, even when the write fails.
	Log.unexpectedError(address + " protocolError: " + message);
	try {
	    Hashtable params = new Hashtable(2);
	    params.put("state", "disconnected");
	    params.put("error", message);
	    write("protocolErrorInf", params);
	} catch (Exception e) {
	    Log.unexpectedError(address 
				+ " Error while processing protocolError: " 
				+ e);
	    Thread.currentThread().dumpStack();
	} 
	close();
    }

    /**
     * Only one delayed error is ever queued. Later calls do nothing.
     */
    private void queueProtocolError(long ms, String message) {
        long now = System.currentTimeMillis();
	long later = now + ms;
        if (!protocolErrorPending) {
            protocolErrorPending = true;
            Vector args = new Vector(2);
            args.addElement("protocolError");
            args.addElement(message);
            // The argument order matches what taskEvent(Object[]) reads: the command first, then
            // the message.
            Alarm.queue(this, later, args, (byte) 0);
	}
    }

    /**
     * Returns null if either file cannot be read or a line cannot be parsed. isNetworkAllowed then
     * ends the process.
     */
    private static Hashtable readLegalNets() {
	Hashtable legalNets = new Hashtable();
	try {
	    String s;
	    StringTokenizer tokenize;
	    { // build legalNets set while reading in networksFile
		BufferedReader isNetworks = new BufferedReader(new FileReader(networksFile));
		while ((s = isNetworks.readLine()) != null) {
		    s = s.trim();
		    if (s.length() == 0) {
			continue;
		    }
		    if (s.startsWith("#")) {
			continue;
		    }
		    // Only lines that carry this marker are used.
		    if (s.indexOf("# SUNRAY ADD") == -1) {
			continue;	// only pick up our lines
		    }
	    
		    tokenize = new StringTokenizer(s);
		    if (tokenize.hasMoreTokens()) { 
			// The second field is the network address. A line with one field throws, and the whole
			// list becomes null.
			tokenize.nextToken();	// assume networkname
			legalNets.put(addrToLong(tokenize.nextToken()), 
					new Long(0L));
		    }
		}
		isNetworks.close();
	    }
	    {	// build legalNets set from netmasksFile
		Long k;
		Long n;
		BufferedReader isNetmasks = new BufferedReader(new FileReader(netmasksFile));
		while ((s = isNetmasks.readLine()) != null) {
		    s = s.trim();
		    if (s.length() == 0) {
			continue;
		    }
		    if (s.startsWith("#")) {
			continue;
		    }
		    tokenize = new StringTokenizer(s);
		    k = addrToLong(tokenize.nextToken());
		    n = addrToLong(tokenize.nextToken());
		    // Netmasks are kept only for networks already listed.
		    if (legalNets.containsKey(k)) {
			legalNets.put(k, n);
		    }
		}
		isNetmasks.close();
	    }
	} catch (Exception e) {
	    Log.unexpectedError("readLegalNets:" + e); 
	    legalNets = null;
	}
	return legalNets;
    }

    /**
     * Read data available.  Most of the time, data includes the whole
     * message.
     * Occasionally the system reports available>0 but doesn't have the 
     * bytes.
     * Anyway, we go through it until it looks like there is none.  With
     * streams, a read(0) must return 0 if an error, -1 if end-of-file, or
     * how many bytes could be read.
     * @return true if data was successfully consumed, otherwise false
     */

    private boolean readMessages() {
	int av;    // How much is available to read?
	// Set false after the first successful read in this call.
	boolean av_last = true;	// true until data has been read in this call
	Log.debug("In readMessages");
	while (valid) { 
	    try {
		av = in.available();
		Log.debug(av+" bytes available");
	    } catch (SocketException e) {
		Log.notice("Terminal.readMessages: "+e);
		return false;
	    } catch (IOException e) {
		Log.unexpectedError("Terminal.readMessages: " + e);
		return false;
	    } catch (Exception e) {
		Log.unexpectedError("Terminal.readMesages: catchall-0" + e);
		return false;
	    }

	    // Sometimes we are getting loops on readMessages, close the
	    // socket once avail<1 occurs more than MAXERRORS times to avoid
	    // being in a loop.
	    if (av_last && av < 1) {
		errorCount ++;
		if (errorCount > MAXERRORS) {
		    Log.notice("readMessage::socket looping limit exceeded. " +
			"Close it.");
		    return false;
		}
	    } else {
		errorCount = 0;
	    }
	    
	    if (av > 0) {

		// go on.. read them in
		byte msgBytes[] = new byte[av];
		int bytesRead = 0;
		try {
		    bytesRead = in.read(msgBytes, 0, msgBytes.length);
		    av_last = false;
		} catch (java.io.IOException e) {
		    Log.unexpectedError
			("Terminal.readMessages: in.read: " 
			 + e);
		    return false;
		} catch (Exception e) {
		    Log.unexpectedError
			("Terminal.readMessages: catchall-2" + e);
		    return false;
		}

		// A short read is only logged. The bytes that were read are still used.
		if (bytesRead != av) {
		    Log.unexpectedError
			("Terminal.readMessages: expected " + 
			 (msgBytes.length) + " bytes, got " + bytesRead);
		}
		if (bytesRead > 0) {
		    try {
		        // ISO-8859-1 maps each byte to one char, so a message split across reads joins
		        // back exactly.
		        String newStr = new String(msgBytes, 0, bytesRead, "8859_1");

			if (buffer != null) {
			    buffer += newStr;
			} else {
			    buffer = newStr;
			}
		    } catch (UnsupportedEncodingException e) {
			Log.configError("Terminal.readMessages: impossible");
			System.exit(1);
		    }
		} else if (bytesRead < 0) {
		    Log.unexpectedError
			("Terminal.readMessages: end of stream; socket closed.");
		    return false;
		}
		/** 
		 * We now have the new ones appended to buffer.
		 * Remove lines one by one in the loop; repeat until
		 * an error or there is no new line.
		 */
		for (;;) { 
		    // Only complete lines are parsed. The tail waits in buffer for the next read.
		    int iOfNL =
			buffer.indexOf('\n');	//assume parser specifies '\n'
		    if (iOfNL == -1) {
			break;
		    } else {
			String thisLine =
			    buffer.substring(0, iOfNL);
			buffer = buffer.substring(iOfNL + 1);
			Hashtable m = 
			    Protocol.parse(thisLine);
			if (m == null) {
			    // protocolError has already closed the socket, so the rest of the input is
			    // dropped.
			    protocolError("does_not_parse");
			    if ( buffer != null && buffer.length() > 0 ) {
				Log.debug("Terminal.readMessages: discard_a "
					+ buffer.length() + "<" 
					+ buffer + ">");
			    }
			    buffer = null;
			    break;
			}
			String cmd = (String) m.get("_command");
			if (cmd == null) {
			    protocolError("missing command");
			    Log.debug("Terminal.readMessages: discard_b "
				    + buffer.length() + "<" 
				    + buffer + ">");
			    buffer = null;
			    break;
			}
			// After this, m holds only the message parameters.
			m.remove("_command");
			
			/** Check return from process(); need to know if the
			  * process(cmd) did something that signed off the 
			  * stream, like fail a login 
			  */
			boolean processOK = true;
			try {
			    processOK = process(cmd, m);
			} catch (Exception e) {
			    Log.unexpectedError("Terminal.readMessages: process() failed with exception " + e);
			    e.printStackTrace();
			    System.out.println
				("Worker thread recovered from error. Continuing..");
			    Log.notice
				("Worker thread recovered from error. Continuing..");
			    processOK = false;
			}

			// in the case of failed login or async close where
			// we got remaining unsubmitted buffered data... 
			// flush buffer...
			if (!processOK) {
			    Log.debug("Terminal.readMessages: discard_c "
				    + buffer.length() + "<" 
				    + buffer + ">");
			    buffer = null;
			    // Closing also ends the while loop, because close clears valid.
			    close();
			    if (ar != null) {
				ar.destroy();
				ar = null;
			    }
			    break;
			}
			if (buffer.length() > 0) {
			    Log.debug("Terminal.readMessages: iOfNL="
				    + buffer.indexOf('\n') + ", remainder=\"" 
				    + buffer + "\"");
			}
		    }
		} // inside for() loop looking for lines to swallow
	    } else {
		/**
		 * There are times when we get a POLLIN event and do not have
		 * any data.  A socket can be readable but unavailable when it is
		 *  (a) closed by the peer in a controlled fashion
		 *  (b) closed prematurely by peer 
		 *  (c) closed due to an ethernet meltdown 
		 *  (d) available but not yet delivered by TCP stack.
		 * 
		 * Case (d) is distinguished from the others by trying a short
		 * read; getting an EOF means the socket is closed.
		 */
		int sotvalue=0;
		// The probe runs only when nothing has been read in this call. After a read, an empty
		// socket just ends the loop.
		if (av_last) {    
		    try {		// first time thru before other messages
			sotvalue = this.socket.getSoTimeout();	
			// A 1 ms timeout keeps the probe from blocking the Worker thread.
			this.socket.setSoTimeout(1);
			Log.debug
			    ("readMessages::Doing a read , av <=0");
			int b2 = in.read();
			if (b2 == -1) {	// (a/b/c)
			    Log.debug
				("end of file. Close socket.");
			    return false;
			}
			Log.notice
			    ("Read a byte after av was <=0 : " + 
			     ((char)b2));
			// promote tokens sent with no CR.
			if (buffer != null) {
			    // The byte starts the next line and is parsed once a newline arrives.
			    buffer += ((char)b2);
			} else {
			    buffer = String.valueOf((char)b2);
			}
			this.socket.setSoTimeout(sotvalue);
		    } catch (InterruptedIOException x) {
			// timeouts do happen.. its fine; the timeout goes back
			try { this.socket.setSoTimeout(sotvalue); } catch (SocketException e) {}
		    } catch (Exception e) {
			Log.unexpectedError
			    ("Terminal.readMessages:catchall-1 " 
			     + e);
			return false;
		    }
		}
		// Leaves the while loop. WatchIO reports the next data.
		break;
	    }
	} // outside while valid
	return true;
    }
    
    /**
     * If we have a Terminal, we know that it is connected.
     * The AuthRecord does most of the output rendering
     */
    public synchronized InetAddress renderIpa() { 
	return ipAddress; 
    }

    public synchronized int renderPort() {
	return ipPort; 
    }

    /**
     * Set the state of the smartcard processing (done or not).
     * @param scDone true if smartcard is done processing(ie: call 
     * to the SmartCard object has returned completed)
     */
    private void setProcessSmartCardDone( boolean scDone ) {
        this.scDone = scDone;
    }

    /**
     * Send a "tick" message to the SmartCardID instance.
     */
    private void startSmartCardIDTimer() {
        if (scId != null) {
            scId.tick();
        }
    }
    
    /**
     * This is basically a callback automatically returned by 
     * the Worker thread when something interesting happens on
     * the socket, such as data is being received so something 
     * has to be read.
     * @param data poll status of the socket
     */
    public synchronized void taskEvent(Object data) {
        short status;

	Log.debug("Terminal::taskEvent:: terminal value = " + this);

        status = ((Short) data).shortValue();

	// Bit 1 is handled first, so data arriving together with an error or hangup is still read.
	if ((status & 1) != 0) { 
	    status = (short) (status & ~1);
	    if (readMessages() == false) {
		close();
	    } else {
	        keepAliveState = KEEPALIVE_OK;
	    }
	}
	if ((status & 8) != 0) { 	// POLLERR
	    status = (short) (status & ~8);
	    Log.unexpectedError("Terminal.taskEvent: POLLERR");
	    close();
	    return;
	}
	if ((status & 0x10) != 0) { 	// POLLHUP
	    status = (short) (status & ~0x10);
	    Log.unexpectedError("Terminal.taskEvent: POLLHUP");
	    // the peer is gone: no read may be left to see the EOF
	    close();
	    return;
	}
	if ((status & 4) != 0) { 	// POLLPRI
	    status = (short) (status & ~4);
	    Log.unexpectedError("Terminal.taskEvent: POLLPRI");
	    // Returns without re-adding wior, so this terminal is no longer watched although its
	    // socket stays open.
	    return;
	}
	if ((status & 0x20) != 0) { 	// POLLNVAL
	    status = (short) (status & ~0x20);
	    Log.unexpectedError("Terminal.taskEvent: POLLNVAL");
	    close();
	    return;
	}
	if ((status & 0x1000) != 0) {	// POLLTIMEOUT
	    status = (short) (status & ~0x1000);
	
	    // perform a keep-alive operation
	    Log.debug("Terminal.taskEvent: POLLTIMEOUT" );
	    // Two timeouts with no successful read between them close the terminal. The first sends
	    // keepAliveInf, and the second finds it still pending.
	    switch (keepAliveState) {
	        case KEEPALIVE_OK: 
		    // send keepAliveInf
		    try {
			if (write("keepAliveInf",null) == true) {
		            keepAliveState = KEEPALIVE_PENDING;
		        } else {
		            keepAliveState = KEEPALIVE_ERROR;
		        }
		    } catch (Exception e) {
			// cannot send keepAliveInf
			Log.unexpectedError("cannot send keepAliveInf");
		        keepAliveState = KEEPALIVE_ERROR;
		    }
		    break;

	        case KEEPALIVE_PENDING: 
		    keepAliveState = KEEPALIVE_ERROR;
		    break;
		  
		case KEEPALIVE_ERROR:
		    keepAliveState = KEEPALIVE_ERROR;
		    break;
	    }
	 
	    if (keepAliveState == KEEPALIVE_ERROR) {
		close(); 
	    }
	}

	/**
	 * If any events were not cleared, stop watching the terminal.
	 */
	if (status != 0) {
	    Log.unexpectedError("Terminal.taskEvent: ignored events: "
				+ status);
	    // Unknown bits also leave the terminal unwatched, because wior is not re-added.
	    return;
	}
	/**
	 * Want events?  add wior back.
	 */
	if (valid) {
	    // Re-adds the request so the next event is reported.
	    WatchIO.add(wior);
	}
    }

    /**
     * Interesting alarms we know about for a terminal.
     */
    public synchronized void taskEvent(Object[] data) {
        String cmd = (String) data[0];
	
	if (cmd.equals("protocolError")) {
            // Also returns when this alarm already fired, because the flag is never reset.
            if (!protocolErrorPending) {
                return;		// button got hit and closed?
	    }
	    String s = "";
	    if (data.length > 1) {
		s = (String)data[1];
	    }
	    protocolError(s);
	} else {		// throw out an error
	    Log.unexpectedError("Terminal.alarmEvent: " + cmd );
	}
    }
    
    
    public String toString() {
	String arstr;
	if (ar != null) {
	    arstr = ar.toString();
            // Truncates to 40 characters to keep log lines short.
            if (arstr.length() > 40) {
                arstr = arstr.substring(0, 40) + "...";
            }
	} else {
	    arstr = "null";
	}
	return
	    debugName + "(" + 
	    "valid:" + valid + ", " +
	    "s:" + address + ", " +
	    "ar:" + arstr + 	")";
    }
    
    /**
     * Conditionally re-reads the network files.  If neither file was
     * modified since the last read, nothing is read.
     * @return true if list was updated and still valid otherwise false
     */
    private static synchronized boolean updateLegalNets() {
	if (!networksFile.exists()) {
	    Log.configError
		("updateLegalNets: file non-existent: " + networksFile);
	    return false;
	}
	if (!netmasksFile.exists()) {
	    Log.configError
		("updateLegalNets: file non-existent: " + netmasksFile);
	    return false;
	}
	networksModTime = networksFile.lastModified();
	netmasksModTime = netmasksFile.lastModified();
	// lastReadTime starts at 0, so the first check after init reads the files again.
	if ((networksModTime <= lastReadTime)
	    && (netmasksModTime <= lastReadTime)) {
	    return true;
	}
	lastReadTime = System.currentTimeMillis();
	legalNetworks = readLegalNets();
	return true;
    }

    /**
     * Called by WatchIO when events occur on the socket; hands the
     * status over to a Worker task which calls taskEvent().
     * @param status data that is available to be processed
     * @param data for WatchIOListener */
    public boolean watchIOEvent(short status, Object data) {
	// Returns at once. taskEvent runs later on a Worker thread, under this object's lock.
	Worker.begin(new Task(this, new Short(status)));
	return false;
    }

    /**
     * Simply writes a message to our socket via our AuthWriter.  
     * @param command The message to send
     * @param params The command argument
     * @return true if written okay, otherwise false
     */
    public synchronized boolean write(String command, Hashtable params) {	
        if (valid) {
	    // For these two commands params must be non-null, since tokenSeq is added to them.
	    if (command.equals("connInf") || command.equals("redirectInf")) {
	        params.put("tokenSeq", String.valueOf(tokenSeq));
	    }
            return out.write(command, params);
        }
        // After close() every write returns false.
        return false;
    }

} // terminal class
