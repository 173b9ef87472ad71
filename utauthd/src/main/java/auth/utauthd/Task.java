package auth.utauthd;

/** One unit of work for the Worker threads. */
final class Task implements Runnable {
	private TaskListener listener;
	private Object data;

	Task(TaskListener listener, Object data) {
		this.listener = listener;
		this.data = data;
	}

	public void run() {
		// The cast is needed because overloads are chosen at compile time. Without it an array
		// would reach taskEvent(Object).
		if (data instanceof Object[])
			listener.taskEvent((Object[]) data);
		else
			listener.taskEvent(data);
	}
}
