/*
 * Signs terminals on through the terminal port and checks the module's decisions, the session's
 * life with utsessiond, and protocol errors. insert() and sid() are shared with CallBackTest.
 * Tests wait on utsessiond's log (smlog), the daemon's log, files in the temporary directory, or a
 * keepAliveReq/keepAliveCnf round trip before they assert.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/** A terminal signs on through the TerminalId module, as the daemon joins it. */
public class SignOnTest {
	Daemon d;

	/**
	 * For example, insert("SN1") gives "infoReq hw=H sn=SN1 event=insert type=card id=42".
	 */
	static String insert(String sn) {
		return "infoReq hw=H sn=" + sn + " event=insert type=card id=42";
	}

	static String sid(String line) {
		// Takes the first "sid=" value, up to white space, and fails if the line has none.
		Matcher m = Pattern.compile("sid=(\\S+)").matcher(line);
		assertTrue(line, m.find());
		return m.group(1);
	}

	@After
	public void stop() {
		if (d != null)
			d.stop();
	}

	@Test
	public void claimedTerminalGetsASessionThatOutlivesDiscReq() throws Exception {
		d = new Daemon("").startSessiond().start();
		Daemon.Line t = d.terminal();
		String c = t.send(insert("SN1")).expect("connInf");
		assertTrue(c, c.contains("access=allowed"));
		String sid = sid(c);
		// utsessiond prints each request with its reply, so this line shows the daemon permitted
		// the session for terminal H.SN1 at 127.0.0.1.
		Daemon.await(d.smlog, "permit " + sid + " 127.0.0.1 H.SN1");
		assertEquals(sid + "\n", d.read("started"));
		assertEquals(sid, d.read("tokens/TerminalId/xx/SN1").trim());
		t.send("discReq");
		Daemon.await(d.smlog, "revoke " + sid);
		// After discReq the session is only revoked: a second insert returns the same sid.
		// utsessiond saw one create, and "started" still holds one line.
		assertEquals(sid, sid(t.send(insert("SN1")).expect("connInf")));
		// Splitting on the text gives one more part than the number of times it occurs.
		assertEquals(1, d.smlog.toString().split("create TerminalId").length - 1);
		assertEquals(sid + "\n", d.read("started"));
	}

	@Test
	public void refusedTerminalsAndBadLines() throws Exception {
		d = new Daemon("").startSessiond().start();
		String r = d.terminal().send(insert("SN2")).expect("discInf");
		assertTrue(r, r.contains("access=denied"));
		// SN9 has no entry: the daemon sends a protocolErrorInf naming unclaimed, then closes the
		// connection with no more lines (noClaimSleepTime is 0 here).
		Daemon.Line t = d.terminal().send(insert("SN9"));
		assertTrue(t.expect("protocolErrorInf").contains("unclaimed"));
		assertEquals("", t.rest());
		// Without sn, the error names hw.sn.
		r = d.terminal().send("infoReq hw=H event=insert type=card id=1").expect("protocolErrorInf");
		assertTrue(r, r.contains("hw.sn"));
		r = d.terminal().send("infoReq hw").expect("protocolErrorInf");
		assertTrue(r, r.contains("does_not_parse"));
	}

	@Test
	public void unclaimedTerminalIsClosedWhenAClaimDelayIsSet() throws Exception {
		d = new Daemon("noClaimSleepTime=5\n").startSessiond().start();
		// With a claim delay, the unclaimed terminal gets no line at all before the close. The
		// delay must stay under Line's 15 s read timeout.
		assertEquals("", d.terminal().send(insert("SN9")).rest());
	}

	@Test
	public void keepAlive() throws Exception {
		// Line never answers keepAliveInf, so with timeout=1 the daemon is expected to close the
		// connection after sending it.
		d = new Daemon("timeout=1\n").start();
		Daemon.Line t = d.terminal();
		t.send("keepAliveReq").expect("keepAliveCnf");
		t.expect("keepAliveInf");
		assertEquals("", t.rest());
	}

	@Test
	public void tokenEventsAnnotateTheSessionAndAreRecorded() throws Exception {
		d = new Daemon("").startSessiond().start();
		Daemon.Line t = d.terminal();
		// A pseudo token signs on first. Each later keepAliveReq/keepAliveCnf makes sure the
		// daemon has handled the lines sent before it, before status is read.
		t.send("infoReq hw=H sn=SN1 event=insert type=pseudo id=0").expect("connInf");
		t.send(insert("SN1")).send("keepAliveReq").expect("keepAliveCnf");
		// An infoReq without an event, carrying another card id, leaves the annotation at card.42.
		t.send("infoReq hw=H sn=SN1 type=card id=7").send("keepAliveReq").expect("keepAliveCnf");
		assertTrue(d.callback("status").contains("x_token=card.42"));
		// Removing the card drops x_token from status, and ustatus records the remove.
		t.send("infoReq hw=H sn=SN1 event=remove type=card id=42");
		t.send("keepAliveReq").expect("keepAliveCnf");
		assertFalse(d.callback("status").contains("x_token"));
		String u = d.callback("ustatus");
		assertTrue(u, u.contains("userId=card.42\nstate=remove"));
	}

	@Test
	public void signOnFailsWhenUtsessiondIsGone() throws Exception {
		d = new Daemon("").startSessiond().start();
		d.terminal().send(insert("SN1")).expect("connInf");
		// Kills utsessiond and waits until the daemon logs that its link read ended. A new sign-on
		// then fails with connReq+failed.
		d.sessiond.destroyForcibly().waitFor();
		Daemon.await(d.log, "readLine returns null");
		String r = d.terminal().send(insert("SN1")).expect("protocolErrorInf");
		assertTrue(r, r.contains("connReq+failed"));
		d.startSessiond();	// a new utsessiond, which knows no earlier session
		// The token file still holds the old sid, which the new utsessiond does not know, so it is
		// deleted before signing on again.
		new File(d.dir, "tokens/TerminalId/xx/SN1").delete();
		assertTrue(d.terminal().send(insert("SN1")).expect("connInf").contains("access=allowed"));
	}

	@Test
	public void signOnFailsWhenUtsessiondDropsTheLinkBeforeItAnswers() throws Exception {
		d = new Daemon("");
		// The test listens on smport itself and plays utsessiond. It reads the daemon's callback
		// line and connects back with "attach". It answers OK and reads the create request, then
		// closes without answering it.
		try (ServerSocket sm = new ServerSocket(d.smport)) {
			d.start();
			Daemon.Line t = d.terminal().send(insert("SN1"));
			try (Socket s = sm.accept()) {
				String[] cb = new BufferedReader(new InputStreamReader(s.getInputStream()))
					.readLine().split(" ");	// callback host port cookie
				// cb[2] is the port and cb[3] the cookie from "callback host port cookie".
				Daemon.Line back = new Daemon.Line(Integer.parseInt(cb[2]));
				back.send("attach utsessiond:1 " + cb[3]);
				s.getOutputStream().write("OK/callback\n".getBytes());
				back.expect("create");
				back.close();
			}
			assertTrue(t.expect("protocolErrorInf").contains("connReq+failed"));
		}
	}

	@Test
	public void terminalOutsideTheLegalNetworksIsRefused() throws Exception {
		// Writes real /etc/inet networks and netmasks files. It is skipped if either already
		// exists or the folder can't be written, and the finally block deletes what it made.
		File nets = new File("/etc/inet/networks"), masks = new File("/etc/inet/netmasks");
		Assume.assumeFalse(nets.exists() || masks.exists());
		File inet = nets.getParentFile();
		boolean made = inet.mkdirs();
		Assume.assumeTrue("cannot write " + inet, inet.canWrite());
		try {
			d = new Daemon("allowLANConnections=false\n");
			// Written beside the temporary directory through "../" and then renamed into
			// /etc/inet.
			d.write("../networks", "loopback 127.0.0.0\n");
			new File(d.dir.getParentFile(), "networks").renameTo(nets);
			d.write("../netmasks", "127.0.0.0 255.0.0.0\n");
			new File(d.dir.getParentFile(), "netmasks").renameTo(masks);
			d.start();
			String r = d.terminal().send(insert("SN1")).expect("protocolErrorInf");
			assertTrue(r, r.contains("networkNotAllowed"));
		} finally {
			nets.delete();
			masks.delete();
			if (made)
				inet.delete();
		}
	}
}
