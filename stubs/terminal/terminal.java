// Stand-in for the terminal device. Run: java terminal.java <host> <port>
// Sends each stdin line as one protocol line, prints every line received and answers
// keepAliveInf with keepAliveRsp. After the end of stdin it reads on until the server closes.
import java.io.*;
import java.net.*;

public class terminal {
	public static void main(String[] args) throws IOException {
		Socket s = new Socket(args[0], Integer.parseInt(args[1]));
		Writer out = new OutputStreamWriter(s.getOutputStream(), "8859_1");
		Thread t = new Thread(() -> {
			try {
				BufferedReader con = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = con.readLine()) != null;)
					send(out, line);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
		for (String line; (line = in.readLine()) != null;) {
			System.out.println(line);
			if (line.split("[ \t]")[0].equals("keepAliveInf")) {
				send(out, "keepAliveRsp");
				System.out.println("(sent keepAliveRsp)");
			}
		}
		System.out.println("(connection closed)");
	}

	static void send(Writer out, String line) throws IOException {
		synchronized (out) {
			out.write(line + "\n");
			out.flush();
		}
	}
}
