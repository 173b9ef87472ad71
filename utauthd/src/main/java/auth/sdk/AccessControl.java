package auth.sdk;

import java.util.Hashtable;

/** What the daemon offers a module's client for one terminal connection. */
public interface AccessControl {
	/**
	 * AuthRecord implements this for each terminal; send gives false once the terminal is gone or
	 * the write fails.
	 */
	boolean send(String command, Hashtable params);

	void annotate(String name, String value);

	boolean connect(String reason);

	void disconnect(String reason);

	String mapModuleToGlobalName(String localName);

	String getServiceStartCommand(String sessionType);

	String getDefaultSessionHost();

	int getDefaultSessionPort();
}
