/*
 * Callback given event bits and an argument, returning a boolean result.
 */
package auth.utauthd;

public interface WatchIOListener {
	boolean watchIOEvent(short revents, Object arg);
}
