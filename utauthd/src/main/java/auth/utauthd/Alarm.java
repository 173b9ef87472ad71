package auth.utauthd;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/** Hands a Task to the Worker threads at a given time. */
final class Alarm {
	private static Timer timer = null;

	private Alarm() {
	}

	/** At time when (ms) runs l.taskEvent(args.toArray()); flags are not used. */
	static synchronized void queue(final TaskListener l, long when, Vector args, byte flags) {
		// Created on first use as a daemon thread, so it does not keep the JVM alive.
		if (timer == null)
			timer = new Timer("Alarm", true);
		// Copied now, so later changes to args are not seen by the task.
		final Object[] data = args.toArray();
		// A time already past gives a delay of 0 and runs at once; Timer rejects negative delays.
		timer.schedule(new TimerTask() {
			public void run() {
				Worker.begin(new Task(l, data));
			}
		}, Math.max(0, when - System.currentTimeMillis()));
	}
}
