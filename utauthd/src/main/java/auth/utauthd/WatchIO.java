package auth.utauthd;

import auth.sdk.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class WatchIO implements Runnable, WatchIOListener {
	private Poller mux;
	//
	// mapping - an array of WatchIORequest objects, indexed by file descriptor
	//
	private WatchIORequest[] mapping = new WatchIORequest[FIRSTLIMIT];
	//
	// Array of file descriptors of file descriptors. This array
	// is sized to be able to hold all required file descriptors
	//
	private int[] fds = new int[FIRSTLIMIT];
	//
	// Array for recording the events that has been detected
	//
	private short[] revents = new short[FIRSTLIMIT];

	//
	// Queue of timeouts, sorted on earliest first
	//
	private TreeSet timeSortedList = new TreeSet();

	private static WatchIO watcher;
	private static Thread thread;

	private Object inhibitUpdatesLock = new Object();
	private boolean inhibitUpdates = false;

	private Object updatesPendingLock = new Object();
	private int updatesPending = 0;

	FileInputStream alertInStream;
	FileOutputStream alertOutStream;
	FileDescriptor pipeIn;
	int pipeInFDN;

	private static final int FIRSTLIMIT = 32;
	private static final int INCREMENT = 1024;

	// event bit reported to listeners when an alarm has expired
	private static final short PRM_EV_TIMEOUT = 0x1000;

	public static final short INPUT = 1;

	static {
		System.loadLibrary("watchio");
		if (watcher == null) {
			watcher = new WatchIO();
			thread = new Thread(watcher, "WatchIO");
			thread.start(); // watcher.run
		}
	}

	private WatchIO() {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] = null; // empty
			fds[i] = 0;
			revents[i] = 0;
		}

		try {
			mux = new Poller();
		} catch (Exception e) {
			Log.unexpectedError("Cannot initializer Poller object");
			System.exit(1);
		}

		// pipe() returns two descriptor numbers; index 0 is wrapped for writing alerts and index 1
		// for reading them, and the read end is what the watcher thread polls.
		int[] pipeFDs = pipe();
		Class fdClass = null;
		Field fdField = null;
		try {
			fdClass = Class.forName("java.io.FileDescriptor");
		} catch (ClassNotFoundException e) {
			Log.unexpectedError("program error: " + e);
			System.exit(1);
		}
		try {
			fdField = fdClass.getDeclaredField("fd");
		} catch (NoSuchFieldException e) {
			Log.unexpectedError("program error: " + e);
			System.exit(1);
		}
		// FileDescriptor has no public constructor taking a number, so the private "fd" field is
		// set by reflection to wrap the raw pipe descriptors in Java streams.
		fdField.setAccessible(true);
		FileDescriptor fdo = new FileDescriptor();
		try {
			fdField.set(fdo, new Integer(pipeFDs[0]));
		} catch (IllegalAccessException e) {
			Log.unexpectedError("program error: " + e);
		}
		alertOutStream = new FileOutputStream(fdo);
		pipeIn = new FileDescriptor();
		pipeInFDN = pipeFDs[1];
		try {
			fdField.set(pipeIn, new Integer(pipeInFDN));
		} catch (IllegalAccessException e) {
			Log.unexpectedError("program error: " + e);
		}
		alertInStream = new FileInputStream(pipeIn);

		try {
			// Registering the read end of the pipe lets another thread wake the watcher out of
			// waitMultiple by writing one byte; this object is its own listener and never
			// auto-removes.
			doAdd(new WatchIORequest(alertInStream.getFD(), INPUT, this, false, "alert"));
		} catch (Exception e) {
			Log.unexpectedError(e.toString());
			System.exit(1);
		}
	}

	//
	// Public methods
	//

	public static void add(WatchIORequest wl) {
		watcher.addRemove(wl, true);
	}

	private void addRemove(WatchIORequest w, boolean add) {

		// The watcher thread itself calls straight in, since waiting on the inhibit lock from
		// inside its own dispatch loop would never end.
		if (Thread.currentThread() == thread) {
			if (add) {
				watcher.doAdd(w);
			} else {
				watcher.doRemove(w);
			}
			return;
		}

		// inform watching thread of the presence of work
		synchronized (updatesPendingLock) {
			// if this is the first request since updates were
			// last processed, then signal the (sleeping) watching thread
			if (updatesPending++ == 0) {
				try {
					alert();
				} catch (Exception e) {
					Log.unexpectedError("WatchIO.addRemove: alert");
				}
			}
		}

		// wait for and then update mux state
		// updates are made under an inhibit otherwise we may be
		// interrupted by the watcher thread in the midst of removing
		// a WatchIORequest (eg after an exception)
		synchronized (inhibitUpdatesLock) {
			// The update runs only while inhibitUpdates is false, that is after the watcher has
			// left waitMultiple and before it blocks again, so the mux and mapping are not changed
			// mid-poll.
			for (;;) {
				if (!inhibitUpdates) {
					if (add) {
						doAdd(w);
					} else {
						doRemove(w);
					}
					break;
				}
				try {
					inhibitUpdatesLock.wait();
				} catch (InterruptedException e) {
					Log.unexpectedError("WatchIO.addRemove: inhibitUpdatesLock intr");
				}

				if (inhibitUpdates) {
					Log.unexpectedError("WatchIO.addRemove: still waiting for inhibitUpdatesLock");
				}
			}
		}

		// signal completion of this update
		// and let go of the updatesPendingLock
		synchronized (updatesPendingLock) {
			// The count falls back to zero only when every caller that raised it has finished,
			// which is what the watcher waits for before polling again.
			if (--updatesPending < 0) {
				Log.unexpectedError("WatchIO.addRemove: program error");
			}
			if (updatesPending == 0) {
				updatesPendingLock.notifyAll();
			}
		}
	}

	private void alert() {
		// send the alert
		try {
			alertOutStream.write(0);
			alertOutStream.flush();
		} catch (IOException e) {
			Log.unexpectedError("WatchIO.alert: " + e);
		}
	}

	private static native void clearAlert(int fd) throws IOException;

	private synchronized void doAdd(WatchIORequest wl) {
		// add to multiplexor, check for success
		int fd;
		try {
			// The descriptor number returned by the mux is used as the index into mapping, so it
			// must be a small non-negative number.
			fd = mux.add(wl.getFdObj(), wl.mask);
		} catch (Exception e) {
			Log.unexpectedError("WatchIO.doAdd: cannot add wl socket to mux: " + e);
			fd = -1;
			System.exit(1);
		}

		// if mapping array not large enough to hold this fd number,
		// then allocate a bigger mapping array
		if (mapping.length < fd + 1) {
			// Rounds fd+1 up to a multiple of INCREMENT, which must be a power of two for the mask
			// to work: fd 40 gives 1064 & ~1023 = 1024, so slots 0..1023 exist and fd 40 fits.
			int newLimit = (fd + INCREMENT) & ~(INCREMENT - 1);
			WatchIORequest[] newMapping = new WatchIORequest[newLimit];
			for (int i = 0; i < mapping.length; i++) {
				newMapping[i] = mapping[i];
				mapping[i] = null; // empty
			}
			mapping = newMapping;
		}

		// quick exit 
		if (wl == null) {
			Log.unexpectedError("add null WatchIORequest!");
			System.exit(1);
		}

		// save the request
		mapping[fd] = wl;

		// Only requests with an expiry time go on the timeout queue; busy is set under the
		// request's own lock together with the queue change.
		if (wl.resetExpiryTime()) {
			synchronized (wl) {
				wl.busy = true;
				timeSortedList.add(wl);
			}
		}
	}

	private synchronized void doRemove(WatchIORequest wl) {
		//
		// If passed a null reference, exit
		//
		if (wl == null) {
			Log.unexpectedError("WatchIO.doRemove(null)");
			return;
		}

		//
		// If the WatchIORequest has an expiry time set, remove it from the timeout queue
		//
		if (wl.isActiveAlarm()) {
			synchronized (wl) {
				wl.busy = false;
				timeSortedList.remove(wl);
			}
		}

		//
		// Remove the file descriptor from the file descriptor event queue. If the
		// file descriptor is not available, exit
		//
		int fd = wl.getFd();
		if (fd == -1) {
			Log.unexpectedError("WatchIO.doRemove: cannot get fd for " + wl);
			return;
		}
		//
		// If not in the mapping array, then exit
		//
		WatchIORequest mappingWl = mapping[fd];
		FileDescriptor fdo = wl.getFdObj();
		// Removal goes ahead only if this exact request still owns the slot, so a stale request
		// never unregisters a newer one that reused the same fd.
		if (mappingWl == null || mappingWl.getFdObj() != fdo || mappingWl != wl) {
			return;

		}
		try {
			mux.remove(fdo);
		} catch (Exception e) {
			Log.unexpectedError("WatchIO.doRemove: " + e);
			System.exit(1);
		}
		//
		// Remove the pointer to the WatchIORequest from the mapping array
		//
		mapping[fd] = null;
	}

	private static native int[] pipe();

	private void printQueue(String msg, int size) {
		System.out.println(msg + "WatchIO queue: " + ((size <= 0) ? "empty" : ("(" + size + ")")));
		for (int i = 0; i < size; i++) {
			System.out.print(msg + "\t" + i + ": ");
			int fd = fds[i];
			System.out.print(fd + ", ");
			if (fd >= 0)
				System.out.println(mapping[fd]);
			else
				System.out.println("invalid");
		}
		System.out.println("");
	}

	public static void remove(WatchIORequest wl) {
		watcher.addRemove(wl, false);
	}

	//
	// Main loop of the watcher thread: waits for events and expired
	// alarms and dispatches them to the registered listeners
	//

	public void run() {
		WatchIORequest wl;

		int count = 0;
		long now, timeout = 0;

		// A listener's exception ends only the pass it was thrown in; the watching goes on.
		for (;;) try {
			for (;;) {
				//
				// Make sure no thread is waiting to update the mux object
				//
				synchronized (inhibitUpdatesLock) {
					// Opening the gate and notifying first lets threads blocked in addRemove apply
					// their updates before the wait below checks the pending count.
					inhibitUpdates = false;
					inhibitUpdatesLock.notifyAll();
				}

				//
				// Make sure none of the processed events have scheduled
				// updates
				//
				synchronized (updatesPendingLock) {
					while (updatesPending > 0) {
						try {
							updatesPendingLock.wait();
						} catch (InterruptedException e) {
							Log.unexpectedError("updatesPendingLock intr");
						}
						if (updatesPending > 0) {
							Log.unexpectedError("still waiting updatesPendingLock");
						}
					}
				}

				//
				// Inhibit updates from other threads, note that we are
				// blocking the other threads on entry to addRemove
				//
				synchronized (inhibitUpdatesLock) {
					inhibitUpdates = true;
					inhibitUpdatesLock.notifyAll(); // let awaken us if we get in trouble
					wl = null;
				}

				//
				// Check to see if there is any event or timer that will
				// occur soon
				//
				try {
					wl = (WatchIORequest) timeSortedList.first();
				} catch (NoSuchElementException e) {
					wl = null;
				}
				timeout = -1;
				if (wl != null) {
					timeout = wl.getExpiryTime() - System.currentTimeMillis();
					// An alarm already due still gets a 1 ms wait, because -1 is kept to mean
					// waiting with no time limit.
					if (timeout <= 0)
						timeout = 1;
				}

				//
				// Wait for an event
				//
				try {
					Log.debug("WatchIO.run: waiting (" + timeout + ")");
					count = mux.waitMultiple(fds, revents, timeout);
				} catch (Exception e) {
					Log.unexpectedError("WatchIO.run: program error: " + e);
					System.exit(1);
				}
				now = System.currentTimeMillis();

				//
				// Send event notifications
				//
				for (int i = 0; i < count; i++) {

					if (fds[i] == -1)
						continue;
					if (revents[i] == 0) {
						Log.unexpectedError("WatchIO.run: revents=0");
					}

					wl = mapping[fds[i]]; // the request in error
					if (wl == null)
						continue;
					// Auto-remove requests are unregistered before the listener runs and are
					// registered again only if the listener returns true.
					if (wl.isAutoRemove()) {
						doRemove(wl);
					}

					//
					// Set the PRM_EV_TIMEOUT bit if alarm has expired
					//
					if (wl.isExpired(now)) {
						// A descriptor event and an expired alarm on the same request are reported
						// in one call, with the timeout bit ORed into the poll bits.
						revents[i] |= PRM_EV_TIMEOUT;
						synchronized (wl) {
							wl.busy = false;
							timeSortedList.remove(wl);
						}
					}

					//
					// Notify the event handler of the event
					//
					if (wl.listener.watchIOEvent(revents[i], wl.arg)) {
						if (wl.isAutoRemove()) {
							// re-arm the alarm and register the request again
							wl.resetExpiryTime();
							watcher.doAdd(wl);
						}
					} else {
						// A false return unregisters a request that was not auto-removed; an
						// auto-removed one is simply not registered again.
						if (!wl.isAutoRemove()) {
							doRemove(wl);
						}
					}

				} //loop over poll results

				//
				// Send Timer events
				//
				for (;;) {
					try {
						wl = (WatchIORequest) timeSortedList.first();
					} catch (NoSuchElementException e) {
						wl = null;
					}
					if (wl == null)
						break;
					if (!wl.isExpired(now))
						break;
					// the expired alarm leaves the queue, or it would stay first for ever
					synchronized (wl) {
						wl.busy = false;
						timeSortedList.remove(wl);
					}
					if (wl.isAutoRemove()) {
						doRemove(wl);
					}
					if (wl.listener.watchIOEvent(PRM_EV_TIMEOUT, wl.arg)) {
						if (wl.isAutoRemove()) {
							wl.resetExpiryTime();
							watcher.doAdd(wl);
						}
					} else {
						if (!wl.isAutoRemove()) {
							doRemove(wl);
						}
					}
				}

			} // main loop
		} catch (Exception e) {
			Log.unexpectedError("WatchIO.run():" + e);
		}

	} // end of run()

	//
	// Handle Alert message.
	// We don't care what the event was (generated by addRemove thread)
	// as long as its given that chance to get the mux updated.
	//
	// Having come this far, the alert message should be deleted
	//
	public boolean watchIOEvent(short revents, Object arg) {
		try {
			// The alert byte is drained so the pipe does not stay readable and wake the poll again
			// at once; returning true keeps the pipe registered.
			clearAlert(pipeInFDN);
		} catch (Exception e) {
			Log.unexpectedError("clearAlert(): " + e);
			System.exit(1);
		}
		return true;
	}

}
