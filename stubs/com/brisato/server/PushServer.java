package com.brisato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the push server, which is the SDK maker's. Run: java stubs/com/brisato/server/PushServer.java PORT DIR
 *
 * DIR/messages.txt holds one message a line: "PACKAGE TIME JSON", where TIME is when it was
 * published and JSON the message as the client reads it (id, type, imgid, title, url...).
 * Answers: POST /push/time the newest TIME of the form's pkg; POST /push/list
 * {"msgCount","msgList"} of the pkg's messages newer than the form's time; GET /push/img and
 * /push/bigimg the picture DIR/img/IMGID.png; GET /files/NAME the file DIR/files/NAME; POST
 * /push/stat prints the stats it gets.
 */
public final class PushServer {

	public static HttpServer start(int port, final File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, dir);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File dir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		form.putAll(parse(exchange.getRequestURI().getRawQuery()));
		switch (path) {
		case "/push/time":
		case "/push/list": {
			long since = path.equals("/push/list") ? Long.parseLong(form.getOrDefault("time", "0")) : Long.MIN_VALUE;
			long newest = 0;
			StringBuilder list = new StringBuilder();
			int count = 0;
			File messages = new File(dir, "messages.txt");
			List<String> lines = messages.exists() ? Files.readAllLines(messages.toPath()) : List.of();
			for (String line : lines) {
				String[] parts = line.trim().split(" ", 3);
				if (parts.length < 3 || line.startsWith("#") || !parts[0].equals(form.get("pkg"))) {
					continue;
				}
				long time = Long.parseLong(parts[1]);
				newest = Math.max(newest, time);
				if (time > since) {
					list.append(count++ == 0 ? "" : ",").append(parts[2]);
				}
			}
			send(exchange, 200, (path.equals("/push/time") ? String.valueOf(newest)
					: "{\"msgCount\":" + count + ",\"msgList\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
			break;
		}
		case "/push/stat":
			System.out.println("STAT " + form);
			send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
			break;
		default:
			File file = path.startsWith("/files/") ? new File(dir, path.substring(1))
					: new File(dir, "img/" + form.get("imgid") + ".png");
			if (path.contains("..") || !file.isFile()) {
				send(exchange, 404, new byte[0]);
			} else {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			}
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && query.length() > 0) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Push server stand-in on port " + args[0] + ", serving " + args[1]);
	}
}
