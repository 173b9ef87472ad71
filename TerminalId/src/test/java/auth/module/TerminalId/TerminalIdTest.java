/*
 * Unit-tests the TerminalId module inside the test JVM. Access records each call the module makes
 * into one string, which is then compared. The Daemon object only supplies a temporary folder for
 * configuration files, except in the case table, where a daemon is run until it exits with an
 * error.
 */
package auth.module.TerminalId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

import org.junit.Test;

/** TerminalId's rules: which terminals it claims and what it allows. */
public class TerminalIdTest {
	/** Records what the module asks of the daemon. */
	static class Access implements AccessControl {
		/**
		 * Entries are "command+access;", "name=value;", "connect reason;" or "disconnect;", in
		 * call order.
		 */
		StringBuilder calls = new StringBuilder();

		public boolean send(String command, Hashtable params) {
			calls.append(command + params.get("access") + ";");
			return true;
		}

		public void annotate(String name, String value) {
			calls.append(name + "=" + value + ";");
		}

		public boolean connect(String reason) {
			calls.append("connect " + reason + ";");
			return true;
		}

		public void disconnect(String reason) {
			calls.append("disconnect;");
		}

		public String mapModuleToGlobalName(String localName) {
			return localName;
		}

		public String getServiceStartCommand(String sessionType) {
			return null;
		}

		public String getDefaultSessionHost() {
			return null;
		}

		public int getDefaultSessionPort() {
			return 0;
		}
	}

	static Hashtable<String, String> msg(String sn) {
		Hashtable<String, String> m = new Hashtable<>();
		m.put("sn", sn);
		m.put("type", "card");
		m.put("id", "42");
		m.put("event", "insert");
		return m;
	}

	@Test
	public void claimsAllowsAndAnnotatesByConfiguration() throws Exception {
		Daemon d = new Daemon("");
		// Uses both entry forms: begin/end blocks, and the one-line "terminalId.SN3", which is
		// claimed. There is also a default entry.
		d.write("t.conf", "begin\nterminalId = SN1\nclaim = true\nend\nterminalId.SN3\n"
			+ "begin\nterminalId = SN2\nclaim = true\nallow = false\nend\n"
			+ "begin\nterminalId = default\nannotateTokens = false\nend\n");
		TerminalId mod = (TerminalId) TerminalId.getAuthenticationObject("TerminalId.1",
			"-c " + d.dir + "/t.conf");
		Access a = new Access();
		// An empty message or an unconfigured serial number is not claimed. For SN9 claim reads
		// "false", while SN3's allow reads "true".
		assertNull(mod.isMyTokenType(new Hashtable(), a));
		assertNull(mod.isMyTokenType(msg("SN9"), a));
		assertTrue(mod.isMyTokenType(msg("SN3"), a) != null);
		assertEquals("false", mod.getTermProp("SN9", "claim"));
		assertEquals("true", mod.getTermProp("SN3", "allow"));

		AuthenticationClient c = mod.isMyTokenType(msg("SN1"), a);
		assertEquals("TerminalId.xx.SN1", c.getLocalName());
		assertTrue(c.connReq(msg("SN1")));
		// connReq first annotates x_token, here null, then connects with reason "explicit grant".
		assertEquals("x_token=null;connect explicit grant;", a.calls.toString());
		// discReq returns false and ends in a disconnect.
		assertFalse(c.message("discReq", msg("SN1")));
		assertTrue(a.calls.toString().endsWith("disconnect;"));

		a = new Access();
		assertFalse(mod.isMyTokenType(msg("SN2"), a).connReq(msg("SN2")));
		// The denied SN2 is sent discInf with access=denied, and connReq returns false.
		assertEquals("discInfdenied;", a.calls.toString());
	}

	@Test
	public void badConfigurationsStopTheDaemon() throws Exception {
		// Each pair holds a tid.conf text and the message the daemon must print when it exits with
		// status 1.
		String[][] cases = { { "begin\nterminalId = A\ncolour = red\nend\n", "invalid terminal property" },
			{ "begin\nterminalId = A\nclaim = yes\nend\n", "invalid claim parameter" },
			{ "terminalId.A\nterminalId.A\n", "duplicate configuration entry: A" },
			{ "begin\nclaim = true\nend\n", "missing \"id = name\"" },
			{ "begin\nterminalId = A\n", "\"begin\" without \"end\"" } };
		for (String[] c : cases) {
			// Uses a new Daemon per case, so each run has its own folder and ports.
			Daemon d = new Daemon("");
			d.write("tid.conf", c[0]);
			String out = Daemon.run("-c", d.dir + "/auth.props");
			assertTrue(out, out.startsWith("1\n") && out.contains(c[1]));
		}
	}
}
