/*
 * Checks server-side smartcard identification. A raw card insert with an atr makes the daemon send
 * controlSmartCard carrying an APDU request. The test answers with infoSmartCard, and only then
 * does connInf come; status shows the token found. The configuration comes either from
 * conf/smartcard/index or from the admin store, and bad configurations are checked through the
 * log.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

/** Server side smartcard identification with the sample configuration. */
public class SmartCardTest {
	/**
	 * Insert line for a raw card whose atr the sample configuration handles.
	 */
	static final String CARD = "infoReq hw=H sn=SN1 event=insert type=raw id=0 atr=3B021450";
	Daemon d;

	@After
	public void stop() {
		if (d != null)
			d.stop();
	}

	/** Inserts the sample card, answers its APDU, returns the daemon's status. */
	String identify(String answer) throws Exception {
		Daemon.Line t = d.terminal();
		String c = t.send(CARD).expect("controlSmartCard");
		assertTrue(c, c.contains("command=apduInf") && c.contains("head=80CA0101"));
		t.send(answer).expect("connInf");
		return d.callback("status");
	}

	@Test
	public void identifiesTheCardFromConfigFiles() throws Exception {
		d = new Daemon("smartcardConfigSource=conf/smartcard/index\n").startSessiond().start();
		// Waits until the sample configuration is loaded, so the card is not inserted before it.
		Daemon.await(d.log, "sample.cfg: 32 tokens processed");
		String s = identify("infoSmartCard apdu_result=1 rec_len=08 rec_data=0106A1B2C3D4E5F6"
			+ " proc_byte=CA status=9000");
		assertTrue(s, s.contains("x_token=sample.A1B2C3D4E5F6"));
	}

	@Test
	public void failedApduFromTheAdminStoreEndsUnknown() throws Exception {
		d = new Daemon("smartcardConfigSource=LDAP\n");
		// With source LDAP, smartcardConfigFiles in admin.props names sc.cfg relative to the
		// admin.props folder. Its text is copied from the sample file, which is relative to the
		// test's own working directory.
		d.write("admin.props", "smartcardConfigFiles=sc.cfg\n");
		d.write("sc.cfg", new String(Files.readAllBytes(Paths.get("../conf/smartcard/sample.cfg"))));
		d.startSessiond().start();
		// A failed APDU still signs on, with the token unknown.unknown.
		String s = identify("infoSmartCard apdu_result=0 rec_len=00 proc_byte=00 status=6A82");
		assertTrue(s, s.contains("x_token=unknown.unknown"));
		Daemon.await(d.log, "sample card: no id");
	}

	@Test
	public void missingStatusClosesTheTerminal() throws Exception {
		// No utsessiond is needed: without a status field the daemon closes the terminal, rest()
		// returns on the close, and the reason is in the log.
		d = new Daemon("smartcardConfigSource=conf/smartcard/index\n").start();
		Daemon.Line t = d.terminal();
		t.send(CARD).expect("controlSmartCard");
		t.send("infoSmartCard apdu_result=1 rec_len=00 proc_byte=CA");
		t.rest();
		Daemon.await(d.log, "Cannot obtain SmartCard ID: Missing APDU Status");
	}

	@Test
	public void badConfigurationsAreReported() throws Exception {
		d = new Daemon("");
		// Appends the index path to the written auth.props, and the index names an absent file.
		d.write("auth.props", d.read("auth.props") + "smartcardConfigSource=" + d.dir + "/index\n");
		d.write("index", d.dir + "/none.cfg\n");
		d.start();
		Daemon.await(d.log, "unable to read smart card config file: " + d.dir + "/none.cfg");
		Daemon.await(d.log, "Server side smartcard identification disabled");
		// Restarts on the same ports and log buffer, so the later await finds text only the second
		// run writes.
		d.stop();
		d.write("index", d.dir + "/bad.cfg\n");
		d.write("bad.cfg", "dup frobnicate\n");
		d.start();
		Daemon.await(d.log, "unknown token: [frobnicate]");
	}
}
