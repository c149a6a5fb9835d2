package com.zenvenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's server, on the host and port of Client_Url. Under Client_Url's path:
 * /check_token gives a user_id for a non-empty token and remembers it; the bare path with
 * operation CHECK_TOKEN answers status 1 for a remembered token; /getcpid gives a new order id.
 * Send_Imei_Url's path answers state 1 when sign is the MD5 of identityId + uid + imei. Any other
 * path answers 404 in plain text.
 */
public class GameServer implements HttpHandler {
	private static HttpServer server = null;
	private final String clientPath;
	private final String imeiPath;
	private final Map<String, String> users = new HashMap<String, String>();
	private int orders = 0;

	private GameServer(String clientPath, String imeiPath) {
		this.clientPath = clientPath;
		this.imeiPath = imeiPath;
	}

	public static synchronized void start(String clientUrl, String imeiUrl) throws IOException {
		if (server != null) {
			return;
		}
		URI client = URI.create(clientUrl);
		server = HttpServer.create(new InetSocketAddress(client.getHost(), client.getPort()), 0);
		server.createContext("/", new GameServer(client.getPath(), URI.create(imeiUrl).getPath()));
		server.start();
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String token = query.getOrDefault("access_token", "");
		int code = 200;
		String type = "application/json";
		String body;
		if (path.equals(clientPath + "/check_token")) {
			if (token.isEmpty()) {
				body = "{\"status\":0}";
			} else {
				users.putIfAbsent(token, String.valueOf(10001 + users.size()));
				body = "{\"status\":1,\"data\":{\"user_id\":\"" + users.get(token) + "\"}}";
			}
		} else if (path.equals(clientPath) && "CHECK_TOKEN".equals(query.get("operation"))) {
			body = "{\"status\":" + (users.containsKey(token) ? 1 : 0) + "}";
		} else if (path.equals(clientPath + "/getcpid")) {
			orders++;
			body = "{\"status\":1,\"data\":{\"orderid\":\"" + System.currentTimeMillis() + orders + "\"}}";
		} else if (path.equals(imeiPath)) {
			String sign = md5(query.getOrDefault("identityId", "") + query.getOrDefault("uid", "") + query.getOrDefault("imei", ""));
			body = "{\"state\":" + (sign.equals(query.get("sign")) ? 1 : 0) + "}";
		} else {
			code = 404;
			type = "text/plain";
			body = "Not Found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
