/*
 * Covers daemon start-up: debug output, the -p option, and start errors that must end the process
 * with exit status 1 and a given message. run() waits for the process and returns its exit code on
 * the first line, followed by the output. A held ServerSocket keeps a port busy, so binding it
 * fails.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/** Starting the daemon and its option and configuration errors. */
public class StartTest {
	Daemon d;

	@After
	public void stop() {
		if (d != null)
			d.stop();
	}

	@Test
	public void startsListeningAndShowsPropertiesWithDebug() throws Exception {
		d = new Daemon("");
		// "-m debug" prints the properties and the policy's module line, numbered from 0.
		d.start(d.port, "-m", "debug");
		Daemon.waitPort(d.cbport);
		Daemon.await(d.log, "PROPERTIES:");
		Daemon.await(d.log, "0: TerminalId.1 -c");
	}

	@Test
	public void portOptionMovesTheTerminalPort() throws Exception {
		d = new Daemon("");
		int other = Daemon.freePort();
		// The daemon is started with -p other and the harness waits on other, so listening there
		// is the check.
		d.start(other, "-p", "" + other);
	}

	@Test
	public void errorsExitWithStatusOne() throws Exception {
		String out = Daemon.run("-x");
		assertTrue(out, out.startsWith("1\n") && out.contains("Valid options are:"));
		out = Daemon.run("-c", "/nonexistent/auth.props");
		assertTrue(out, out.startsWith("1\n") && out.contains("Cannot read properties file"));
		d = new Daemon("");
		// A configuration without a policy key.
		d.write("auth.props", "sessionTypesFile=types\n");
		out = Daemon.run("-c", d.dir + "/auth.props");
		assertTrue(out, out.startsWith("1\n") && out.contains("No policy specified"));
		// While busy is open, the daemon can bind neither the terminal port given by -p nor a
		// cbport set to it.
		try (ServerSocket busy = new ServerSocket(0)) {
			d = new Daemon("");
			out = Daemon.run("-c", d.dir + "/auth.props", "-p", "" + busy.getLocalPort());
			assertTrue(out, out.startsWith("1\n") && out.contains("Cannot open socket"));
			d = new Daemon("cbport=" + busy.getLocalPort() + "\n");
			out = Daemon.run("-c", d.dir + "/auth.props");
			assertTrue(out, out.startsWith("1\n") && out.contains("Cannot open call back socket"));
		}
	}
}
