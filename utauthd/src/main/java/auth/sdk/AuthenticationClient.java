package auth.sdk;

import java.util.Hashtable;

/** A module's handle on one claimed terminal. */
public interface AuthenticationClient {
	void close();

	boolean connReq(Hashtable param);

	boolean message(String command, Hashtable param);

	String getGlobalName();

	String getLocalName();

	void setLocalName(String name);

	String getModuleName();

	/**
	 * null makes AuthRecord.startService skip the init command.
	 */
	String getServiceInitCommand();

	String getSessionManagerId();
}
