package auth.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes messages to a terminal in the Protocol format, one line each.
 */
public class AuthWriter {
	private OutputStream out;

	public AuthWriter(OutputStream out) {
		this.out = out;
	}

	/** Writes and flushes one message; params may be null. False on an I/O error. */
	public boolean write(String command, Hashtable params) {
		StringBuffer sb = new StringBuffer(command);
		try {
			if (params != null) {
				// Pairs follow Hashtable order, not insertion order.
				for (Enumeration e = params.keys(); e.hasMoreElements();) {
					Object key = e.nextElement();
					// Encoding keeps spaces and '=' inside a key or value from splitting the pair;
					// Protocol.parse decodes them.
					sb.append(' ').append(URLEncoder.encode(key.toString(), Protocol.ENC))
						.append('=').append(URLEncoder.encode(params.get(key).toString(), Protocol.ENC));
				}
			}
			sb.append('\n');
			out.write(sb.toString().getBytes(Protocol.ENC));
			out.flush();
			return true;
		} catch (IOException e) {
			// On an I/O error the message may be partly written.
			return false;
		}
	}
}
