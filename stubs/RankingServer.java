/*
 * A stand-in for the game's ranking server, run on this machine (the real one can't be had).
 * Answers the three form-encoded POSTs the game's client sends, keeping everything in memory:
 *   pn=PHONE                                 -> "1" and the password is printed here, where an SMS would go
 *   pn=PHONE&pw=PASSWORD&gid=GID             -> "1|UID" for the right password, else "0"
 *   pm=..&uid=UID&gid=..&vc=..&sc=TIME&f=..  -> the user's rank by best (lowest) time, 1 = best
 * Anything else gets "0". Usage: java RankingServer [port]   (default 8642, loopback only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RankingServer {
	private static final Map<String, String> passwords = new HashMap<String, String>(); // phone -> password
	private static final Map<String, String> uids = new HashMap<String, String>();      // phone -> uid
	private static final Map<String, Long> bestTimes = new HashMap<String, Long>();     // uid -> best time
	private static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RankingServer::handle);
		server.start();
		System.out.println("Ranking server on http://localhost:" + port + "/rank");
	}

	private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
		String reply;
		try {
			reply = answer(form(ex.getRequestBody()));
		} catch (Exception e) {
			reply = "0";
		}
		byte[] bytes = reply.getBytes("US-ASCII");
		ex.getResponseHeaders().set("Content-Type", "text/plain");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : buf.toString("ISO-8859-1").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return f;
	}

	private static String answer(Map<String, String> f) {
		String phone = f.get("pn");
		if (f.size() == 1 && phone != null) {
			if (!phone.matches("[0-9]+")) return "0";
			String password = String.valueOf(1000 + random.nextInt(9000));
			passwords.put(phone, password);
			System.out.println("SMS to " + phone + ": password " + password);
			return "1";
		}
		if (f.size() == 3 && phone != null && f.containsKey("pw") && f.containsKey("gid")) {
			if (!f.get("pw").equals(passwords.get(phone))) return "0";
			if (!uids.containsKey(phone)) uids.put(phone, String.valueOf(uids.size() + 1));
			return "1|" + uids.get(phone);
		}
		String uid = f.get("uid");
		if (f.size() == 6 && f.keySet().containsAll(java.util.Arrays.asList("pm", "uid", "gid", "vc", "sc", "f"))) {
			if (!uids.containsValue(uid)) return "0";
			long time = Long.parseLong(f.get("sc").trim());
			Long old = bestTimes.get(uid);
			if (old == null || time < old) bestTimes.put(uid, time);
			int rank = 1;
			for (long t : bestTimes.values()) if (t < bestTimes.get(uid)) rank++;
			return String.valueOf(rank);
		}
		return "0";
	}
}
