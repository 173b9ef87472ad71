/*
 * Loads a per-terminal settings file into a table keyed by terminal id and decides, for each
 * incoming attribute set, whether to claim that terminal by creating a TerminalIdClient. The
 * constructor reads the -c option and calls loadConfigFile. loadConfigFile reads one-line
 * terminalId entries or begin/end blocks through parse, checks each with checkTermConfig, rejects
 * duplicates, then adds the "default" and "unspecified" entries. isMyTokenType and the clients
 * later read settings through getTermProp: a listed terminal falls back to "default", an unlisted
 * one to "unspecified". Claimed clients are kept in a map so fini can close them.
 */
package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.ParseOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TerminalId implements Authentication {
    private String instanceName;
    private static String version = "@(#) TerminalId.java 1.9@(#)";
    private static String name = "TerminalId";

    /**
     * After loading, this also holds the "default" and "unspecified" entries, which getTermProp
     * relies on.
     */
    private Hashtable terminals = new Hashtable(); // terminal s/n -> Hashtable of params
    private Hashtable defaultEntry = null;
    private Hashtable clients = new Hashtable(4); // map client local name to client object

    private TerminalId ()				// hide "default" constructor
    {
	this.instanceName = "--BOGUS--";
	Log.unexpectedError ("class TerminalId: BOGUS constructor called");
    }

    private TerminalId (String instanceName, String arg)
    {
	this.instanceName = instanceName;
	String configFileName = null;

	ParseOptions options = new ParseOptions (arg, "c:");
	for (Enumeration e = options.keys(); e.hasMoreElements(); )
	{
	    Character flag = (Character) e.nextElement();
	    Object value = options.getValue (flag);
	    switch (flag.charValue ())
	    {
	    case 'c':	configFileName = (String) value;
	    		break;
	    default:  	usage (instanceName + ": " +
	    			"invalid option: '" + flag + "'");
			break;
	    }
	}

	// usage ends the process, so loadConfigFile never receives a null name.
	if (configFileName == null)
            usage (instanceName + ": " + "no configuration file specified");

	// Any config failure ends the process with status 1 rather than leaving an instance with no
	// entries.
	if (!loadConfigFile (configFileName))
	{
	    Log.configError ("TerminalId: invalid configuration file \""
						+ configFileName + "\"");
	    System.exit (1);
	}

	Log.debug ("TerminalId: terminals=" + terminals);
    }

    /**
     * Session may hold any value, while claim, allow and annotateTokens must be exactly "true" or
     * "false"; any other key is an error. Every key is checked before returning, so all bad
     * properties are logged, not just the first.
     */
    private boolean checkTermConfig (Hashtable term)
    {
	int errors = 0;
	String id = (String) term.get ("terminalId");
	String value;

	if (id == null)
	{
	    Log.configError ("TerminalId: missing \"id = name\" parameter");
	    return (false);
	}

	for (Enumeration tp = term.keys (); tp.hasMoreElements (); )
	{
	    String key = (String) tp.nextElement ();
	    value = (String) term.get (key);

	    if (key.equals ("terminalId"))
		continue;
	    if (key.equals ("session"))
		continue;

	    if (key.equals ("claim") ||
		key.equals ("allow") ||
		key.equals ("annotateTokens"))
	    {
		if (!value.equals ("true") && !value.equals ("false"))
		{
		    errors++;
		    Log.configError ("TerminalId: invalid claim parameter");
		}
		continue;
	    }

	    errors++;
	    Log.configError ("TerminalId: invalid terminal property: " +
						key + "=" + value);
	}

	if (errors != 0)
	    return (false);

	return (true);
    }

    /**
     * Closes each client registered by isMyTokenType and drops it from the map.
     */
    public void fini ()
    {
	// Destroy all active clients

	for (Enumeration e = clients.keys (); e.hasMoreElements (); )
	{
	    String name = (String) e.nextElement ();
	    TerminalIdClient client = (TerminalIdClient) clients.get (name);
	    client.close ();
	    clients.remove (name);
	}
    }


    public static Authentication
	getAuthenticationObject (String instanceName, String opt)
    {
	return (new TerminalId (instanceName, opt));
    }

    public String getName()
    {
	return (instanceName);
    }

    /**
     * Example: a listed terminal with no "session" key gets the "default" entry's session, which
     * is "default" unless overridden. An unlisted id consults only "unspecified". Null comes back
     * if the fallback entry is absent, which a successful loadConfigFile rules out.
     */
    public String getTermProp (String terminalId, String key)
    {
	String value = null;
	Hashtable props = (Hashtable) terminals.get (terminalId);
	if (props != null)
	{
	    value = (String) props.get (key);
	    if (value != null)
		return (value);
	    props = (Hashtable) terminals.get ("default");
	    if (props == null)
	    {
		Log.unexpectedError (
				"TerminalId: getTermProp(default) returns null");
		return (null);
	    }
	    return ((String) props.get (key));
	}
	props = (Hashtable) terminals.get ("unspecified");
	if (props == null)
	{
	    Log.unexpectedError (
			"TerminalId: getTermProp(unspecified) returns null");
	    return (null);
	}
	return ((String) props.get (key));
    }


    public String getVersion ()
    {
	if (version.equals ("%A%"))
	    version = "Development";
	return (version);
    }

    public AuthenticationClient isMyTokenType (Hashtable attrib, AccessControl access)
    {
	// Return null if there is no entry whatsoever for this terminal

	String terminalId = (String) attrib.get ("sn");
	// Only terminals named by an explicit entry are claimed; unlisted serials return null even
	// though an "unspecified" entry exists.
	if (terminalId == null)
	{
	    return (null);
	}
	Hashtable terminalInfo = (Hashtable) terminals.get (terminalId);
	if (terminalInfo == null)
	    return (null);

	// Does this terminal want us to claim it?

	String claim = getTermProp (terminalId, "claim");
	if (claim == null || !claim.equals ("true"))
	    return (null);

	// Claim the terminal even though, uncommonly, its operation
	// may ultimately be denied at connection request time.

	String sessionType = getTermProp (terminalId, "session");
	if (sessionType == null)
	    sessionType = "default";

	// Keeps the instance name up to its first dot: instance "tid.1" and terminal "42" give
	// "tid.xx.42". The instance name must contain a dot, or substring gets index -1 and throws.
	String lname = instanceName.substring (0,
			instanceName.indexOf (".")) + ".xx" + "." + terminalId;
	TerminalIdClient client = new TerminalIdClient (access,
				this, lname, terminalId);
	if (client == null)
	    return (null);
	// A repeated claim of the same terminal yields the same local name and replaces the stored
	// client.
	clients.put (client.getLocalName (), client);

	Log.debug (instanceName + ": claim " + terminalId);
	return (client);
    }

    // Returns false if the configuration file cannot be read or parsed


    private boolean loadConfigFile (String filename)
    {
	File config = new File (filename);
	BufferedReader in = null;

	// A missing or unreadable file returns false, so the constructor can report it.
	if (!config.canRead ())
	    return (false);

	try
	{
	    in = new BufferedReader (new FileReader (config));
	}
	catch (Exception e)
	{
	    Log.configError ("TerminalId.loadConfigFile: " + e + ": " + filename);
	    System.exit (1);
	}

	try
	{
	    String line;
	    // Each line that is not blank or a comment starts one entry. It is either "begin", opening
	    // a block read by parse, or a word starting with terminalId. With the word form, the id is
	    // the rest of the line after the first dot: "terminalId.A12" gives id "A12" with no other
	    // keys.
	    while ((line = in.readLine ()) != null)
	    {
		line = line.trim ();
		if (line.length () == 0)
		    continue;
		if (line.startsWith ("#"))
		    continue; // comment

		StringTokenizer st = new StringTokenizer (line, " ");
		String word = st.nextToken ();
		word = word.trim ();

		Hashtable term = null;

		if (word.equals ("begin"))
		{
		    term = parse (in);
		}
		else
		{
		    if (word.startsWith ("terminalId"))
		    {
			term = new Hashtable ();
			int i = word.indexOf ('.');
			String tid = line.substring (i+1);
			tid = tid.trim ();
			term.put ("terminalId", tid);
		    }
		    else
		    {
			Log.configError (
			    "TerminalId: invalid word: \"" + word + "\"");
		    }
		}

		// An invalid word leaves term null, which also exits.
		if (term == null || !checkTermConfig (term))
		    System.exit (1);

		String terminalId = (String) term.get ("terminalId");
		// An explicit "default" or "unspecified" entry counts here too, so each may be written
		// only once.
		if (terminals.get (terminalId) != null)
		{
		    Log.configError (
		    "TerminalId: duplicate configuration entry: " + terminalId);
		    System.exit (1);
		}

		terminals.put (terminalId, term);
	    }

	    // Insert factory defaults for the "default" terminal if
	    // the administrator hasn't specified them.

	    Hashtable dterm = (Hashtable) terminals.get ("default");
	    if (dterm == null)
		dterm = new Hashtable ();
	    if (dterm.get ("terminalId") == null)
		dterm.put ("terminalId", "default");
	    if (dterm.get ("claim") == null)
		dterm.put ("claim", "true");
	    if (dterm.get ("allow") == null)
		dterm.put ("allow", "true");
	    if (dterm.get ("session") == null)
		dterm.put ("session", "default");
	    if (dterm.get ("annotateTokens") == null)
		dterm.put ("annotateTokens", "true");
	    terminals.put ("default", dterm);

	    // Insert factory defaults for the "unspecified" terminal
	    // if the administrator hasn't specified them.

	    Hashtable uterm = (Hashtable) terminals.get ("unspecified");
	    if (uterm == null)
		uterm = new Hashtable ();
	    if (uterm.get ("terminalId") == null)
		uterm.put ("terminalId", "unspecified");
	    if (uterm.get ("claim") == null)
		uterm.put ("claim", "false");
	    if (uterm.get ("allow") == null)
		    uterm.put ("allow", "true");
	    if (uterm.get ("session") == null)
		    uterm.put ("session", "default");
	    if (uterm.get ("annotateTokens") == null)
		uterm.put ("annotateTokens", "true");
	    terminals.put ("unspecified", uterm);
	} 
	catch (Exception e)
	{
	    Log.unexpectedError ("TerminalId.loadConfigFile: " + e);
	    return (false);
	}
	finally
	{
	    // in is non-null here because a failed open has already exited.
	    try { in.close (); } catch (Exception e) {}
	}

	return true;
    }

    /**
     * Reads key = value lines until a line that is exactly "end". Each line is split at the first
     * '=' and both sides are trimmed, so "claim = true" stores claim as "true"; a repeated key
     * overwrites the earlier one. Returns null on a read error, on end of file before "end", or on
     * a line with no '=' or a leading one. loadConfigFile then exits.
     */
    private Hashtable parse (BufferedReader in)
    {
	Hashtable param = new Hashtable (3);
	String line;

	while (true)
	{
	    try 
	    {
		line = in.readLine ();
	    }
	    catch (Exception e)
	    {
		return null;
	    }
	    if (line == null)
	    {
		Log.configError ("TerminalId.parse: \"begin\" without \"end\"");
		return null;
	    }

	    line = line.trim ();
	    if (line.length () == 0)
		continue;
	    if (line.startsWith ("#"))
		continue;				// comment

	    if (line.equals ("end")) {
		return (param);
	    }

	    int i = line.indexOf ('=');

	    if (i > 0)
	    {
		String key = line.substring (0, i);
		key = key.trim ();
		String value = line.substring (i+1);
		value = value.trim ();
		param.put (key, value);
		Log.debug
		    ("TerminalId.parse: " +  key + "=" + value);
	    }
	    else
	    {
		Log.unexpectedError
		    ("TerminalId.parse: invalid parameter");
		return null;
	    }
	}
    }

    // static

    private static void usage (String message)
    {
	Log.configError (message);
	Log.configError ("TerminalId: usage:  [-s sessionType] -c configFile");
	// Ends the whole process, so no caller continues after a bad option.
	System.exit (1);
    }
}
