package auth.utauthd;

import java.util.Hashtable;

/** The control connection that holds an AuthRecord. */
interface Controller {
	/**
	 * Control writes these params to its client as a "begin response" block.
	 */
	void response(Hashtable params);

	void destroy();
}
