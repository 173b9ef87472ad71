package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.net.ServerSocket;

class utauthd implements WatchIOListener {
	private ServerSocket ss;
	private static utauthd server;

	private utauthd(int port) {
		try {
			ss = new ServerSocket(port);
		} catch (IOException e) {
			Log.unexpectedError("Cannot open socket: " + e);
			// Without the terminal port the daemon has nothing to serve.
			System.exit(1);
		}

		// Register the listening socket with WatchIO
		WatchIO.add(new WatchIORequest(ss, WatchIO.INPUT, this, false, "ss"));
	}

	public static void main(String args[]) {

		// Retrieve all of Authdaemon's configured parameters
		Configuration.options(args);

        // Initialize the smartcard configuration data;
        // on failure, log it and carry on without it.
        if (!SmartCardConfigData.init(Configuration.scConfigData,
                    Configuration.smartcardConfigSource)) {
            // fail as if no config was present!
            Configuration.scConfigData.clear();
            Log.notice("Server side smartcard identification disabled");
        }

		// Load and initialize modules
		if (!AuthModule.loadAllModules(Configuration.modules)) {
			Log.configError("Invalid configuration. Exiting");
			System.exit(1);
		}

		Terminal.init();
		Worker.init();
		Control.init();

		// Set up the callback port
		CallBack.init(Configuration.cbport);

		if (Configuration.waitFlag) {
			CallBack.waitForDebugger();
		}

		if (Configuration.enableGroupManager)
			GroupManager.init();

		// Initialize a new server object
		server = new utauthd(Configuration.port);
	}

	//
	// Handle new connection
	// 
	public boolean watchIOEvent(short revents, Object arg) {
		Log.debug("utauthd.watchIOEvent revent=x" + Integer.toHexString(revents));

		try {
			// Each readable event on the listening socket accepts one connection; errors are
			// logged and true is still returned so later connections are accepted.
			new Terminal(ss.accept());
		} catch (IOException e) {
			Log.unexpectedError("utauthd.watchIOEvent: " + e);
		} catch (Exception e) {
			Log.unexpectedError("utauthd.watchIOEvent: " + e);
		}
		return true;
	}

} // end of class utauthd
