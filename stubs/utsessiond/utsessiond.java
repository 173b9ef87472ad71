// Stand-in for the session manager daemon (utsessiond). Run: java utsessiond.java [port]
// A connection's first line "callback <host> <port> <cookie>" makes it connect to host:port,
// send "attach utsessiond:<n> <cookie>" there and then answer create/permit/revoke/destroy
// requests on that connection, one reply line each. A first line "terminate <sid>" or
// "empty <sid>" is passed on to the callback connections as "terminated <sid> 0" / "empty <sid> 0".
// Every line received is printed as "<line> -> <reply>".
import java.io.*;
import java.net.*;
import java.util.*;

public class utsessiond {
	static Hashtable<String, String> sessions = new Hashtable<>(); // sid -> name
	static Vector<Writer> callbacks = new Vector<>(); // Writers of the callback connections
	static int count;
	static Random random = new Random();

	public static void main(String[] args) throws IOException {
		ServerSocket ss = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7007);
		System.out.println("utsessiond: listening on port " + ss.getLocalPort());
		for (;;) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static BufferedReader reader(Socket s) throws IOException {
		return new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
	}

	static Writer writer(Socket s) throws IOException {
		return new OutputStreamWriter(s.getOutputStream(), "8859_1");
	}

	static void send(Writer w, String line) throws IOException {
		synchronized (w) {
			w.write(line + "\n");
			w.flush();
		}
	}

	static void serve(Socket s) {
		Socket cb = null;
		Writer cw = null;
		try (s) {
			String line = reader(s).readLine(), reply;
			String[] t = (line == null ? "" : line).split(" ");
			if (t[0].equals("callback") && t.length == 4) {
				try {
					cb = new Socket(t[1], Integer.parseInt(t[2]));
					cw = writer(cb);
					send(cw, "attach utsessiond:" + (callbacks.size() + 1) + " " + t[3]);
					reply = "OK/callback";
				} catch (Exception e) {
					reply = "ERR/ConnectFail";
				}
			} else if ((t[0].equals("terminate") || t[0].equals("empty")) && t.length == 2) {
				String n = (t[0].equals("empty") ? "empty " : "terminated ") + t[1] + " 0";
				reply = "ERR/NoCallback";
				for (Enumeration<Writer> e = callbacks.elements(); e.hasMoreElements();) {
					try {
						send(e.nextElement(), n);
						reply = "OK/" + t[0];
					} catch (IOException x) {
					}
				}
			} else {
				reply = "ERR/Unknown";
			}
			System.out.println(line + " -> " + reply);
			send(writer(s), reply);
		} catch (IOException e) {
			System.out.println("utsessiond: " + e);
		}
		if (cw != null) {
			callbacks.addElement(cw);
			try (Socket c = cb) {
				BufferedReader in = reader(c);
				for (String line; (line = in.readLine()) != null;) {
					String reply = request(line.split(" "));
					System.out.println(line + " -> " + reply);
					send(cw, reply);
				}
			} catch (IOException e) {
				System.out.println("utsessiond: " + e);
			}
			callbacks.removeElement(cw);
			System.out.println("utsessiond: callback connection closed");
		}
	}

	static synchronized String request(String[] t) {
		if (t[0].equals("create") && t.length == 2) {
			String sid = ++count + "" + (100000 + random.nextInt(900000));
			sessions.put(sid, t[1]);
			return "OK/create " + sid;
		}
		if (t.length < 2 || !(t[0].equals("permit") || t[0].equals("revoke") || t[0].equals("destroy")))
			return "ERR/Unknown";
		if (sessions.get(t[1]) == null)
			return "ERR/NoSession";
		if (t[0].equals("destroy"))
			sessions.remove(t[1]);
		return "OK/" + t[0];
	}
}
