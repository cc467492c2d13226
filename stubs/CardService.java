// Stand-in for the prepaid card service, which cannot be had here: a small HTTPS server on
// 127.0.0.1:443 answering the three calls of the app from the cards in stubs/cards.txt.
// Its key store is the PKCS12 file named by javax.net.ssl.trustStore (the build makes one).
// Alone: java -Djavax.net.ssl.trustStore=target/service.p12 -Djavax.net.ssl.trustStorePassword=ryomobile stubs/CardService.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CardService {
	private static final String[] FIELDS = { "SERIAL", "PIN", "USER_ID", "USER_PWD", "SERVER", "IPPHONE_DN",
			"PHONE_NUMBER", "AMOUNT", "UPDATE_COUNT", "DN_COUNT", "SERVICE" };
	private static final Map<String, Map<String, String>> cards = new HashMap<>();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		for (String line : Files.readAllLines(Paths.get("stubs/cards.txt"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] values = line.trim().split("\\s+");
				Map<String, String> card = new HashMap<>();
				for (int i = 0; i < FIELDS.length; i++) {
					card.put(FIELDS[i], values[i].equals("-") ? "" : values[i]);
				}
				cards.put(card.get("SERIAL"), card);
			}
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/cbj/smartphone/ice/ice_auth_2.jsp", CardService::auth);
		server.createContext("/cbj/smartphone/cb05n/amount_2.jsp", CardService::amount);
		server.createContext("/cbj/smartphone/ice/ice_regist.jsp", CardService::regist);
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("card service on https://127.0.0.1:443");
	}

	/** AUTH YES with the card's account when serial and PIN match a card, AUTH NO otherwise. */
	private static void auth(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Map<String, String> card = cards.get(query.get("serial"));
		StringBuilder json = new StringBuilder("{");
		if (card != null && card.get("PIN").equals(query.get("pin"))) {
			for (String field : FIELDS) {
				if (!field.equals("SERIAL") && !field.equals("PIN")) {
					json.append('"').append(field).append("\":\"").append(card.get(field)).append("\",");
				}
			}
			json.append("\"AUTH\":\"YES\"}");
		} else {
			json.append("\"AUTH\":\"NO\"}");
		}
		reply(exchange, 200, json.toString());
	}

	/** The AMOUNT of a card; 404 for an unknown serial. */
	private static void amount(HttpExchange exchange) throws IOException {
		Map<String, String> card = cards.get(query(exchange).get("serial"));
		if (card == null) {
			reply(exchange, 404, "");
		} else {
			reply(exchange, 200, "{\"AMOUNT\":\"" + card.get("AMOUNT") + "\"}");
		}
	}

	/**
	 * Registers a mobile number (090/080/070, 11 digits) to a known card: DN YES with the new SIP
	 * password, and from then on the card's user and phone number are that number. DN NO otherwise.
	 */
	private static void regist(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		Map<String, String> card = cards.get(query.get("serial"));
		String number = query.get("phone_number");
		if (card == null || number == null || !number.matches("0[789]0\\d{8}")) {
			reply(exchange, 200, "{\"DN\":\"NO\"}");
			return;
		}
		String password = Long.toHexString(new SecureRandom().nextLong());
		card.put("USER_ID", number);
		card.put("USER_PWD", password);
		card.put("PHONE_NUMBER", number);
		card.put("DN_COUNT", Integer.toString(Integer.parseInt(card.get("DN_COUNT")) + 1));
		reply(exchange, 200, "{\"DN\":\"YES\",\"PASSWD\":\"" + password + "\"}");
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
