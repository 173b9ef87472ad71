package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module. A module class also has
 * public static Authentication getAuthenticationObject(String instanceName, String opt).
 */
public interface Authentication {
	/**
	 * AuthModule logs getName and getVersion when the module is loaded.
	 */
	String getName();

	String getVersion();

	/** Returns a client when this module claims the terminal's token, else null. */
	AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access);

	void fini();
}
