package auth.utauthd;

/**
 * Thrown by wordImpl on an unknown or untagged token, a missing ATR property, or a sub range
 * outside the string.
 */
public class SmartCardWordException extends Exception {
	public SmartCardWordException(String msg) {
		super(msg);
	}
}
