package auth.utauthd;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Descriptor multiplexer over poll(2), used by the WatchIO thread. The registered set is kept in
 * native code (libwatchio, loaded by WatchIO), so only one Poller should exist.
 */
class Poller {
	// registers fd with the poll event mask, or changes its mask; returns the descriptor number
	native int add(FileDescriptor fd, short mask) throws IOException;

	/**
	 * Drops fd from the registered set, so later waitMultiple calls no longer report it.
	 */
	native void remove(FileDescriptor fd);

	// waits up to timeout ms (-1 without limit); fills ready descriptors and their poll revents
	// bits into the arrays and returns how many, 0 on timeout or interrupt
	native int waitMultiple(int[] fds, short[] revents, long timeout) throws IOException;
}
