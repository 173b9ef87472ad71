/*
 * Exercises the daemon's callback port (cbport) end to end, with the daemon and, where needed, the
 * utsessiond script running as child processes. A test either calls signOn or starts the processes
 * itself. signOn fills the shared fields d, t and sid, so the later callback commands can name a
 * live session. Callback commands are sent as lines and their whole answer is compared, often
 * together with what the terminal connection receives at the same time. The @After method kills
 * the processes, even when a test fails partway.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Optional;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** The callback port's administration commands, through the running daemon. */
public class CallBackTest {
	/**
	 * Null until a test creates it, which is why stop() checks before killing.
	 */
	Daemon d;
	Daemon.Line t;
	String sid;

	@After
	public void stop() {
		if (d != null)
			d.stop();
	}

	/**
	 * Starts utsessiond before the daemon, because sign-on needs it. It then inserts card 42 on
	 * terminal SN1, which the Daemon constructor's tid.conf claims and allows, and keeps the sid
	 * from the connInf line.
	 */
	void signOn(String extra) throws Exception {
		d = new Daemon(extra).startSessiond().start();
		t = d.terminal();
		sid = SignOnTest.sid(t.send(SignOnTest.insert("SN1")).expect("connInf"));
	}

	@Test
	public void statusOnlyAfterTheFirstSession() throws Exception {
		d = new Daemon("").startSessiond().start();
		// Before any terminal has signed on, status answers nothing at all, not even a line.
		assertEquals("", d.callback("status"));
		String g = d.callback("gstatus");
		// With a single host, the answer opens with "numhosts 1" and must list the loopback
		// interface before "endhosts".
		assertTrue(g, g.startsWith("numhosts 1\nhost ") && g.contains("intf lo 127.0.0.1\n")
			&& g.endsWith("endhosts\n"));
		t = d.terminal();
		sid = SignOnTest.sid(t.send(SignOnTest.insert("SN1")).expect("connInf"));
		String s = d.callback("dstatus");
		// The token card.42 is built from insert()'s "type=card id=42", and the terminal H.SN1
		// from its "hw=H sn=SN1".
		assertTrue(s, s.matches("begin\nname=TerminalId.xx.SN1\nsid=" + sid
			+ "\nterminal=H.SN1\ntoken=card.42\nx_token=card.42\nend\n"));
		String u = d.callback("ustatus");
		assertTrue(u, u.matches("(?s)begin\nlastDesktopId=H.SN1\nuserId=card.42\nstate=insert\n"
			+ "createTime=\\d+\nlastTime=\\d+\nend\n"));
		// Picks the first IPv4 address that is not loopback. On a host with none, Assume skips the
		// rest, and the earlier asserts still count.
		Optional<InetAddress> other = NetworkInterface.networkInterfaces()
			.flatMap(NetworkInterface::inetAddresses)
			.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst();
		Assume.assumeTrue("no address but loopback", other.isPresent());
		try {
			// The connect must fail, which shows that the callback port does not answer on that
			// address. The IOException is the expected outcome.
			new Socket(other.get(), d.cbport).close();
			fail("callback port open on " + other.get());
		} catch (IOException e) {
		}
	}

	@Test
	public void groupStatusWhenTheGroupManagerIsOff() throws Exception {
		d = new Daemon("enableGroupManager=false\n").start();
		assertEquals("disabled\n", d.callback("gstatus"));
	}

	@Test
	public void tokenAndSessionStatus() throws Exception {
		signOn("");
		// tstatus must equal "card.42 " followed by everything after the first word of the
		// sessions answer. For example, if sessions answers "X a b", then tstatus must answer
		// "card.42 a b".
		assertEquals("card.42 " + d.callback("sessions " + sid).split(" ", 2)[1],
			d.callback("tstatus card.42 " + sid));
		assertTrue(d.callback("sessions " + sid).endsWith(" 127.0.0.1\n"));
		assertEquals("no token for sid\n", d.callback("sessions nosuch"));
	}

	@Test
	public void controlRequests() throws Exception {
		signOn("");
		// Each call uses a fresh connection: a control line, one request block closed by "end",
		// then "quit" so that rest() returns. A valid annotate answers "ok" and appears in status
		// with an x_ prefix.
		assertEquals("ok\n", d.callback("control " + sid, "request annotate", "idle=true", "end", "quit"));
		assertTrue(d.callback("status").contains("x_idle=true\n"));
		// The value idle=maybe, catc_uht with channel 9, catc_uht without channel and the name
		// color each give an empty answer.
		assertEquals("", d.callback("control " + sid, "request annotate", "idle=maybe", "end", "quit"));
		assertEquals("", d.callback("control " + sid, "request catc_uht", "test=1", "channel=9",
			"amp=3", "end", "quit"));
		assertEquals("", d.callback("control " + sid, "request catc_uht", "test=1", "end", "quit"));
		assertEquals("", d.callback("control " + sid, "request annotate", "color=red", "end", "quit"));
		// Holds one control connection open, so several requests and the terminal's reply share
		// it. Each "end" is answered "ok".
		Daemon.Line c = new Daemon.Line(d.cbport).send("control " + sid);
		c.send("request apdu").send("head=00A4").send("end").expect("ok");
		c.send("request catc_uht").send("test=1").send("channel=2").send("amp=3").send("end");
		c.expect("ok");
		// The terminal gets apduInf and controlInf in the order the requests were sent.
		assertTrue(t.expect("apduInf").contains("head=00A4"));
		assertTrue(t.expect("controlInf").contains("command=catc_uht"));
		// The terminal's controlRsp comes back on the control connection as a "begin response"
		// block. Its "end" arrives only after quit.
		t.send("controlRsp result=done");
		assertEquals("begin response", c.expect("begin"));
		assertEquals("result=done", c.expect("result"));
		c.send("quit");
		assertEquals("end\n", c.rest());
		// A file parameter with ".." is refused with an error line.
		assertEquals("error:invalid file param ../etc/passwd\n",
			d.callback("control " + sid, "request load", "file=../etc/passwd", "end", "quit"));
		// The answer is not checked; only the redirectInf reaching the terminal is.
		d.callback("control " + sid, "request redirect", "authipa=127.0.0.2", "end", "quit");
		assertTrue(t.expect("redirectInf").contains("authipa=127.0.0.2"));
		assertTrue(d.callback("control nosuch").startsWith("error: invalid sessionId"));
		assertEquals("error: malformed command\n", d.callback("control"));
		// A plain file name for load has to exist in /tftpboot. The directory is created only if
		// it is absent, and the test is skipped if it can't be written. The finally block removes
		// the directory only when this test made it.
		File tftp = new File("/tftpboot"), fw = new File(tftp, "utauthd-test.bin");
		boolean made = tftp.mkdir();
		Assume.assumeTrue("cannot write " + tftp, tftp.canWrite());
		new FileWriter(fw).close();
		try {
			d.callback("control " + sid, "request load", "file=utauthd-test.bin", "end", "quit");
			assertTrue(t.expect("controlInf").contains("file=utauthd-test.bin"));
		} finally {
			fw.delete();
			if (made)
				tftp.delete();
		}
	}

	@Test
	public void terminatedSessionEnds() throws Exception {
		signOn("");
		// Sent to utsessiond's own port, which passes "terminated <sid> 0" to the daemon's
		// callback connection. rest() waits for utsessiond's reply.
		new Daemon.Line(d.smport).send("terminate " + sid).rest();
		assertTrue(t.expect("discInf").contains("cause=terminated"));
		assertEquals("", d.read("tokens/TerminalId/xx/SN1"));
		// After termination the token file is empty, so the same card on the same terminal gets a
		// new sid.
		assertNotEquals(sid, SignOnTest.sid(t.send(SignOnTest.insert("SN1")).expect("connInf")));
	}

	@Test
	public void terminateOnlyLoggedWhenDisabled() throws Exception {
		signOn("terminateEnable=false\n");
		// With terminateEnable=false, an "empty" notice is only logged, and the token file keeps
		// its sid.
		new Daemon.Line(d.smport).send("empty " + sid).rest();
		Daemon.await(d.log, "EMPTY: empty session cleanup is disabled");
		assertFalse(d.read("tokens/TerminalId/xx/SN1").isEmpty());
	}

	@Test
	public void waitFlagHoldsTheDaemonUntilContinue() throws Exception {
		d = new Daemon("");
		// With -w the terminal port stays closed, so the harness waits on cbport instead. After
		// one second the terminal port must still refuse; only "continue" opens it.
		d.start(d.cbport, "-w");
		Thread.sleep(1000);
		try {
			new Socket("localhost", d.port).close();
			assertTrue("terminal port open before continue", false);
		} catch (java.io.IOException e) {
		}
		d.callback("continue");
		Daemon.waitPort(d.port);
	}
}
