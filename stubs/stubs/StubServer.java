package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins, on loopback, for the two servers that the app talks to and that can't be had here.
 * <ul>
 * <li>graph PORT NAME FOLDER: Facebook's Graph API for the SDK stand-in. With an access_token,
 * GET /me answers the user NAME and POST /me/photos keeps the photo (the body) as FOLDER/ID.jpg
 * and its message as FOLDER/ID.txt and answers the new ID; without a token it answers an error.</li>
 * <li>feedback PORT FILE: the feedback server. A form post with contact and text is appended to
 * FILE and accepted; one that lacks either is refused with 400.</li>
 * </ul>
 * Run: java -cp target/classes stubs.StubServer graph 8099 Jane photos
 */
public class StubServer {
	public static void main(String[] args) throws IOException {
		if (args[0].equals("graph")) {
			startGraph(Integer.parseInt(args[1]), args[2], new File(args[3]));
		} else {
			startFeedback(Integer.parseInt(args[1]), new File(args[2]));
		}
	}

	public static HttpServer startGraph(int port, final String name, final File folder) throws IOException {
		folder.mkdirs();
		return start(port, new HttpHandler() {
			int mLastId = 0;

			public synchronized void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
				String path = exchange.getRequestURI().getPath();
				// Any token passes here; the real service checks it.
				if (query.get("access_token") == null) {
					answer(exchange, 400, "{\"error\":{\"message\":\"An access token is required\"}}");
				} else if (path.equals("/me")) {
					// Every user gets id 1 here; the real Graph API answers the account's own id.
					answer(exchange, 200, "{\"id\":\"1\",\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
				} else if (path.equals("/me/photos") && exchange.getRequestMethod().equals("POST")) {
					String id = String.valueOf(++mLastId);
					// The raw body is kept as the photo and ids count up from 1; the real Graph
					// API takes the photo as a multipart source field.
					write(new File(folder, id + ".jpg"), read(exchange.getRequestBody()), false);
					String message = query.get("message");
					write(new File(folder, id + ".txt"), (message == null ? "" : message).getBytes("UTF-8"), false);
					answer(exchange, 200, "{\"id\":\"" + id + "\"}");
				} else {
					answer(exchange, 404, "{\"error\":{\"message\":\"Unknown path " + path + "\"}}");
				}
			}
		});
	}

	public static HttpServer startFeedback(int port, final File file) throws IOException {
		return start(port, new HttpHandler() {
			public synchronized void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = parse(new String(read(exchange.getRequestBody()), "UTF-8"));
				String contact = form.get("contact");
				String text = form.get("text");
				if (contact == null || contact.isEmpty() || text == null || text.isEmpty()) {
					answer(exchange, 400, "contact and text are required");
				} else {
					write(file, (contact + "\t" + text + "\n").getBytes("UTF-8"), true);
					answer(exchange, 200, "ok");
				}
			}
		});
	}

	static HttpServer start(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	static void write(File file, byte[] data, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(data);
		out.close();
	}

	static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
