/*
 * Harness for the integration tests. The constructor makes a temporary directory and writes a full
 * daemon configuration, using three ports found free when the object is created. Tests may then
 * overwrite files with write() before starting anything. startSessiond() must run before start()
 * when sign-on needs utsessiond. Both child processes write into StringBuffers that tests poll
 * with await(), and stop() kills whatever was started. Line is the socket client shared by the
 * terminal port, the callback port and utsessiond's port.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test harness: the daemon and the utsessiond stand-in as separate processes, on free ports. */
class Daemon {
	/**
	 * Children run with ROOT as their working directory, so relative paths such as
	 * stubs/utsessiond and conf/smartcard resolve from the parent of the test's directory.
	 */
	static final File ROOT = new File("..").getAbsoluteFile();
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	final File dir;
	/**
	 * Each port is found by binding port 0 and releasing it at once, before the daemon binds it.
	 */
	final int port = freePort(), cbport = freePort(), smport = freePort();
	/**
	 * StringBuffer, because reader threads append to it while the test thread searches it.
	 */
	final StringBuffer log = new StringBuffer(), smlog = new StringBuffer();
	Process daemon, sessiond;

	/** Writes a configuration; extra lines override auth.props settings. */
	Daemon(String extra) throws IOException {
		dir = Files.createTempDirectory("utauthd").toFile();
		// extra is appended last, and Properties.load keeps the last value of a repeated key. So
		// "terminateEnable=false\n" overrides the true set above.
		write("auth.props", "policy=p\nsessionTypesFile=types\nadminConfigFile=admin.props\n"
			+ "moduleDir=" + new File("target/classes").getAbsolutePath() + "\n"
			+ "tokenDir=" + dir + "/tokens\nport=" + port + "\ncbport=" + cbport
			+ "\nsessionPort=" + smport + "\nallowLANConnections=true\nterminateEnable=true\n"
			+ "noClaimSleepTime=0\nterminalTokens=card\n" + extra);
		// The policy loads module TerminalId.1 with "-c" and the tid.conf below.
		write("policy/p", "TerminalId.1 -c " + dir + "/tid.conf\n");
		// SN1 is claimed and allowed, and SN2 is claimed but denied. Any other serial number has
		// no entry.
		write("tid.conf", "begin\nterminalId = SN1\nclaim = true\nend\n"
			+ "begin\nterminalId = SN2\nclaim = true\nallow = false\nend\n");
		// Each started session appends its CORONA_SESSION value to "started", so tests can count
		// session starts.
		write("types", "default=echo $CORONA_SESSION >> " + dir + "/started\n");
		write("admin.props", "");
	}

	void write(String name, String text) throws IOException {
		File f = new File(dir, name);
		// Creates parent folders, so names like "policy/p" work. A name like "../networks" lands
		// beside the temporary directory.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	String read(String name) throws IOException {
		File f = new File(dir, name);
		// A missing file reads as "", the same as an empty one.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * stderr is merged into stdout. A daemon thread copies each line into out, so the child's pipe
	 * keeps draining and the thread never holds the test JVM open.
	 */
	static Process spawn(StringBuffer out, String... cmd) throws IOException {
		final Process p = new ProcessBuilder(cmd).directory(ROOT).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		final StringBuffer sb = out;
		Thread t = new Thread(() -> {
			try {
				for (String l; (l = r.readLine()) != null;)
					sb.append(l).append('\n');
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	static List<String> daemonCommand(String... args) {
		// Starts the daemon's main class in a new JVM, using the classes and native libraries
		// built under utauthd/target, with java.io and java.net opened to unnamed modules.
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "--add-opens",
			"java.base/java.io=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED",
			"-Djava.library.path=" + ROOT + "/utauthd/target/native",
			"-cp", ROOT + "/utauthd/target/classes", "auth.utauthd.utauthd"));
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** Runs the daemon to its end; returns its exit code and output. */
	static String run(String... args) throws Exception {
		StringBuffer out = new StringBuffer();
		Process p = spawn(out, daemonCommand(args).toArray(new String[0]));
		// Fails if the daemon has not exited within 20 s. The reader thread is not joined, so the
		// 200 ms pause gives it time to copy the last lines. The result looks like "1\nValid
		// options are:...".
		assertTrue(p.waitFor(20, java.util.concurrent.TimeUnit.SECONDS));
		Thread.sleep(200);
		return p.exitValue() + "\n" + out;
	}

	Daemon startSessiond() throws Exception {
		// The java launcher runs the source file directly, with smport as its argument.
		sessiond = spawn(smlog, JAVA, "stubs/utsessiond/utsessiond.java", "" + smport);
		waitPort(smport);
		return this;
	}

	/** Starts the daemon with -c auth.props and the given options; waits for waitPort. */
	Daemon start(int waitPort, String... args) throws Exception {
		List<String> cmd = daemonCommand("-c", dir + "/auth.props");
		cmd.addAll(Arrays.asList(args));
		daemon = spawn(log, cmd.toArray(new String[0]));
		// Blocks until something accepts on waitPort, which is how callers know the daemon is
		// ready.
		waitPort(waitPort);
		return this;
	}

	Daemon start() throws Exception {
		return start(port);
	}

	static void waitPort(int p) throws Exception {
		// Up to 200 tries 100 ms apart, so about 20 s.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", p)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("nothing listens on " + p);
	}

	void stop() {
		// Kills the processes without waiting for them to exit.
		if (daemon != null)
			daemon.destroyForcibly();
		if (sessiond != null)
			sessiond.destroyForcibly();
	}

	/** Waits until the text shows in buf. */
	static void await(StringBuffer buf, String text) throws Exception {
		// Polls up to 100 times 100 ms apart, then fails with the whole buffer in the message.
		for (int i = 0; i < 100 && buf.indexOf(text) < 0; i++)
			Thread.sleep(100);
		assertTrue("no \"" + text + "\" in:\n" + buf, buf.indexOf(text) >= 0);
	}

	Line terminal() throws IOException {
		return new Line(port);
	}

	/** One line request to the callback port; returns the whole answer. */
	String callback(String... lines) throws IOException {
		// Uses a new connection each call. rest() returns only when the daemon closes it, so
		// multi-line commands end with "quit".
		Line l = new Line(cbport);
		for (String s : lines)
			l.send(s);
		return l.rest();
	}

	/** A line connection: the terminal, or a client of the callback ports. */
	static class Line {
		final Socket s;
		final BufferedReader in;
		final OutputStream out;

		Line(int port) throws IOException {
			s = new Socket("localhost", port);
			// A read that waits longer than 15 s throws SocketTimeoutException, so a silent peer
			// fails the test instead of hanging it.
			s.setSoTimeout(15000);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
			out = s.getOutputStream();
		}

		Line send(String line) throws IOException {
			out.write((line + "\n").getBytes("8859_1"));
			out.flush();
			return this;
		}

		/** The next line that starts with prefix; fails on end of stream. */
		String expect(String prefix) throws IOException {
			// Skips any lines that don't start with prefix.
			for (String l; (l = in.readLine()) != null;)
				if (l.startsWith(prefix))
					return l;
			fail("closed before " + prefix);
			// Never reached, since fail throws.
			return null;
		}

		/** All that comes until the peer closes. */
		String rest() throws IOException {
			StringBuilder sb = new StringBuilder();
			for (String l; (l = in.readLine()) != null;)
				sb.append(l).append('\n');
			return sb.toString();
		}

		void close() throws IOException {
			s.close();
		}
	}
}
