package auth.admin;

import auth.sdk.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Runs submitted method calls in order on one daemon thread.
 */
public class JobQueue implements Runnable {
	private final Vector jobs = new Vector();

	public JobQueue(String name) {
		Thread t = new Thread(this, name);
		t.setDaemon(true);
		t.start();
	}

	/** Queues method.invoke(target, args); with wait, returns once it has run. */
	public synchronized void submit(Object target, Method method, Object[] args, boolean wait)
			throws InterruptedException {
		// job[3] is the done flag; the queue thread sets it after the call, whether or not the
		// call failed.
		Object[] job = { target, method, args, null };
		jobs.addElement(job);
		notifyAll();
		// wait() releases the lock so run() can take the job; submitting with wait from the queue
		// thread itself never returns.
		while (wait && job[3] == null)
			wait();
	}

	public void run() {
		for (;;) {
			Object[] job;
			synchronized (this) {
				while (jobs.isEmpty()) {
					try {
						// An interrupt is ignored and the thread keeps waiting.
						wait();
					} catch (InterruptedException e) {
					}
				}
				// The oldest job runs first.
				job = (Object[]) jobs.elementAt(0);
				jobs.removeElementAt(0);
			}
			// The call runs outside the lock, so submit is not blocked while a job runs.
			try {
				((Method) job[1]).invoke(job[0], (Object[]) job[2]);
			} catch (Exception e) {
				// Unwraps the exception so that the method's own exception is logged.
				Throwable t = e instanceof InvocationTargetException
					? ((InvocationTargetException) e).getTargetException() : e;
				Log.unexpectedError("JobQueue " + Thread.currentThread().getName() + ": " + t);
			}
			synchronized (this) {
				job[3] = Boolean.TRUE;
				notifyAll();
			}
		}
	}
}
