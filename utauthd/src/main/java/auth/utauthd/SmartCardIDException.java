package auth.utauthd;

/**
 * Checked exception from SmartCardID processing; Terminal logs it, drops its SmartCardID and
 * reports the message as failed.
 */
public class SmartCardIDException extends Exception {
	public SmartCardIDException(String msg) {
		super(msg);
	}
}
