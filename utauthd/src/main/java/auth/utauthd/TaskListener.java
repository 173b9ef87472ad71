/*
 * Callback that Task.run calls, with the array overload for Object[] data.
 */
package auth.utauthd;

public interface TaskListener {
	void taskEvent(Object data);

	void taskEvent(Object[] data);
}
