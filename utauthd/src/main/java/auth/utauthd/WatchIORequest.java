package auth.utauthd;

import auth.sdk.Log;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;

/**
 * One descriptor that WatchIO watches for a listener, with an optional timeout. Requests are
 * ordered by expiry time for WatchIO's timeout queue; two requests never compare equal.
 */
public final class WatchIORequest implements Comparable {
	short mask;
	WatchIOListener listener;
	Object arg;
	boolean busy = false;

	private FileDescriptor fdObj;
	private int fd = -1;
	private boolean autoRemove;
	private int timeout = 0;
	private long expiryTime = 0;
	private long seq;
	private static long seqCount = 0;

	public WatchIORequest(Object source, short mask, WatchIOListener listener,
			boolean autoRemove, String name) {
		this.mask = mask;
		this.listener = listener;
		this.autoRemove = autoRemove;
		this.arg = name;
		// Class lock because seqCount is shared by all instances; each request gets a distinct
		// seq.
		synchronized (WatchIORequest.class) {
			seq = seqCount++;
		}
		try {
			if (source instanceof FileDescriptor) {
				fdObj = (FileDescriptor) source;
			} else {
				// the socket's descriptor is only reachable through its SocketImpl
				Field f = (source instanceof Socket ? Socket.class : ServerSocket.class)
					.getDeclaredField("impl");
				f.setAccessible(true);
				Method m = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
				m.setAccessible(true);
				fdObj = (FileDescriptor) m.invoke(f.get(source));
			}
			Field f = FileDescriptor.class.getDeclaredField("fd");
			f.setAccessible(true);
			fd = f.getInt(fdObj);
		} catch (Exception e) {
			// On any failure fd stays -1, and fdObj stays null unless the descriptor object was
			// already found.
			Log.unexpectedError("WatchIORequest: no descriptor for " + source + ": " + e);
		}
	}

	public void setTimeout(int ms) {
		timeout = ms;
	}

	/** Sets the expiry time from now; true when a timeout is set. */
	public boolean resetExpiryTime() {
		// A zero or negative timeout means none; expiryTime 0 is the no-expiry marker isExpired
		// checks.
		if (timeout <= 0) {
			expiryTime = 0;
			return false;
		}
		// For example, timeout 5000 at time 1000 expires at 6000.
		expiryTime = System.currentTimeMillis() + timeout;
		return true;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public boolean isExpired(long now) {
		return expiryTime != 0 && now >= expiryTime;
	}

	public boolean isActiveAlarm() {
		return busy;
	}

	public boolean isAutoRemove() {
		return autoRemove;
	}

	public FileDescriptor getFdObj() {
		return fdObj;
	}

	/** The descriptor number, -1 if none. */
	public int getFd() {
		return fd;
	}

	/**
	 * Orders by expiry, then by creation order; requests without a timeout (expiry 0) sort before
	 * all timed ones.
	 */
	public int compareTo(Object o) {
		WatchIORequest w = (WatchIORequest) o;
		if (expiryTime != w.expiryTime)
			return expiryTime < w.expiryTime ? -1 : 1;
		// Only a request compared with itself has an equal seq.
		return seq < w.seq ? -1 : (seq == w.seq ? 0 : 1);
	}

	public String toString() {
		return "WatchIORequest(" + arg + ", fd=" + getFd() + ")";
	}
}
