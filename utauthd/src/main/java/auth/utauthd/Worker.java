/*
 * Runs queued Tasks on a fixed set of threads. init starts Configuration.workers threads, begin
 * appends a task and wakes one waiter, and each thread takes the oldest task under the queue's
 * lock, then runs it outside the lock so other threads can proceed.
 */
package auth.utauthd;

import auth.sdk.Log;

import java.util.Vector;

/** Pool of Configuration.workers threads running queued Tasks in order of arrival. */
final class Worker implements Runnable {
	private static Vector queue = new Vector();

	private Worker() {
	}

	static void init() {
		for (int i = 0; i < Configuration.workers; i++)
			new Thread(new Worker(), "Worker" + i).start();
	}

	static void begin(Task task) {
		synchronized (queue) {
			queue.addElement(task);
			queue.notify();
		}
	}

	public void run() {
		for (;;) {
			Task task;
			synchronized (queue) {
				// Rechecking after every wakeup keeps a spurious or interrupted wait from reading
				// an empty queue.
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						Log.unexpectedError("Worker: " + e);
					}
				}
				task = (Task) queue.elementAt(0);
				queue.removeElementAt(0);
			}
			try {
				task.run();
			} catch (Throwable e) {
				Log.unexpectedError("Worker: task failed: " + e);
			}
		}
	}
}
