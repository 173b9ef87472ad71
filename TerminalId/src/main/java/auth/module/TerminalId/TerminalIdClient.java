/*
 * Serves one claimed terminal for TerminalId. It reads that terminal's allow, annotateTokens and
 * session settings through the module's getTermProp and acts on the AccessControl object. connReq
 * either sends a denial or sets the token annotation and connects. message then updates the
 * annotation on insert and remove events, and disconnects on discReq. The global name always
 * follows the local name through the access object.
 */
package auth.module.TerminalId;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.util.Hashtable;

public class TerminalIdClient implements AuthenticationClient {
    private AccessControl access;	// the access control object
    private String localName;
    private String globalName;
    private TerminalId module;
    private String terminalId;		// the associated terminalId

    /**
     * Created by TerminalId.isMyTokenType, which registers it under localName.
     */
    TerminalIdClient (AccessControl access,
					TerminalId module,
					String localName,
					String terminalId) {

	this.access = access;
	this.module = module;
	this.localName = localName;
	this.terminalId = terminalId;
	this.globalName = access.mapModuleToGlobalName (localName);
    }

    public void close ()
    {
	Log.notice ("TerminalIdClient.close");
    }

    public boolean connReq (Hashtable param) 
    {
	String reason = null;

	Log.debug ("TerminalIdClient connReq: " + param);
	// A null allow means neither the terminal nor its fallback entry sets it. Access is then
	// granted with reason "implicit", so connect receives "implicit grant" or "explicit grant".
	String allow = module.getTermProp (terminalId, "allow");
	if (allow == null)
	{
	    reason = "implicit";
	    allow = "true";
	}
	else
	    reason = "explicit";

	// Any value other than "true", such as "false", denies access.
	if (!allow.equals ("true"))
	{
	    Log.notice ("TerminalIdClient.connReq: sending discInf");
	    Hashtable arg = new Hashtable (3);
	    arg.put ("access", "denied");
	    arg.put ("cause", "explicit denial");
	    access.send ("discInf", arg);
	    return (false);
	}

	Log.debug ("TerminalIdClient.connReq: connecting");

	String type = (String) param.get ("type");
	String id = (String) param.get ("id");
	// A missing type or id skips annotation but still connects.
	if (type == null || id == null)
	{
	    Log.debug ("TerminalIdClient.connReq: INVALID TYPE/ID");
	}
	else
	{
	    String annotate = module.getTermProp (terminalId, "annotateTokens");
	    if (annotate == null || !annotate.equals ("true"))
	    {
		access.annotate ("x_token", null);
	    }
	    else
	    {
		// Example: type "card" and id "7" give the annotation "card.7".
		access.annotate ("x_token", type + "." + id);
	    }
	}

	return (access.connect (reason + " grant"));
    }

    public String getGlobalName ()
    {
	return (globalName);
    }

    public String getLocalName ()
    {
	return (localName);
    }

    public String getModuleName ()
    {
	return (module.getName ());
    }

    /**
     * The session name falls back like every other property, and the built-in value is "default".
     */
    public String getServiceInitCommand ()
    {
	return (access.getServiceStartCommand (
				module.getTermProp (terminalId, "session")));
    }

    public String getSessionManagerId ()
    {
	return (access.getDefaultSessionHost() + ":" +
					access.getDefaultSessionPort());
    }

    /**
     * Returns false only for discReq, after disconnecting, and true for every other command.
     */
    public boolean message (String command, Hashtable param) 
    {
	Log.debug ("TerminalIdClient.message: " + command + " " + param);

	String token = null;

	String type = (String) param.get ("type");
	String id = (String) param.get ("id");
	// If either type or id is missing, token stays null, so an insert event clears the annotation
	// instead of setting it.
	if (type != null && id != null)
	    token = type + "." + id;

	if (command.equals ("infoReq"))
	{
	    String event = (String) param.get ("event");

	    String annotate = module.getTermProp
			    (terminalId, "annotateTokens");
	    if (annotate == null || !annotate.equals ("true"))
	    {
		// Blank annotation
		Log.debug ("NO ANNOTATION: annotate=" +
			    (annotate == null ? "(null)" : annotate));
	    }
	    else
	    {
		// true annotation
		if ("insert".equals (event))
		{
		    Log.debug ("TokenId.message: ADDING annotation");
		    access.annotate ("x_token", token);
		}
		else if ("remove".equals (event))
		{
		    Log.debug ("TokenId.message: REMOVING annotation");
		    access.annotate ("x_token", null);
		}
	    }
	}
	else if (command.equals ("discReq"))
	{
	    Log.debug ("TerminalIdClient.message: disconnecting");
	    access.disconnect ("discReq-or-terminated");
	    return (false);
	}
	else
	{
	    Log.debug ("TerminalId: IGNORE command: " + command);
	}
	return (true);
    }

    public void setLocalName (String name)
    {
	localName = name;
	// Recomputes the global name so the two names never disagree.
	globalName = access.mapModuleToGlobalName (localName);
    }
}
