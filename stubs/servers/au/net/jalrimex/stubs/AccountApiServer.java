package au.net.jalrimex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (stubs/) for the ISP's account API, which can't be had here. It serves, over TLS on
 * https://localhost:18443 with the self-signed certificate in accountapi.p12, the JSON API
 * (/cgi-bin/api.cgi: login with _USERNAME/_PASSWORD, service list by _TOKEN, and the actions
 * Usage, Outage and Alert) and the legacy XML feed (/cgi-bin/new/volume_usage_xml.cgi), all
 * computed from the accounts in a JSON data file, read again whenever the file changes. Tokens
 * are issued at login and live as long as the server. What is wrong is refused as the app's
 * parsers expect: {"success":0,"error":"Authentication failure"}, or an error element in the feed.
 */
public class AccountApiServer {

	public static final int PORT = 18443;
	/** The server's folder, from the project root: its keystore and default data file. */
	public static final String DIR = "stubs/servers/au/net/jalrimex/stubs/";
	private static final char[] STORE_PASSWORD = "jalrimex".toCharArray();

	private final File dataFile;
	private long loadedStamp = -1;
	private JsonArray accounts;
	/** Issued token to user name. */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private HttpsServer server;

	public AccountApiServer(File dataFile) {
		this.dataFile = dataFile;
	}

	/**
	 * Runs the server alone: java ... AccountApiServer [data file], from the project root.
	 */
	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : DIR + "accounts.json");
		new AccountApiServer(data).start();
		System.out.println("Account API on https://localhost:" + PORT + "/ from " + data);
	}

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "accountapi.p12")) {
			keyStore.load(in, STORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/cgi-bin/api.cgi", exchange -> reply(exchange, api(query(exchange)).toString()));
		server.createContext("/cgi-bin/new/volume_usage_xml.cgi", exchange -> reply(exchange, feed(query(exchange))));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * The query's name=value pairs; a bare word (the action) is kept under "".
	 */
	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? "" : decode(pair.substring(0, eq));
			query.put(name, decode(eq < 0 ? pair : pair.substring(eq + 1)));
		}
		return query;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The accounts of the data file, read again when the file has changed.
	 */
	private synchronized JsonArray accounts() throws IOException {
		long stamp = dataFile.lastModified() ^ dataFile.length();
		if (stamp != loadedStamp) {
			String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
			accounts = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("accounts");
			loadedStamp = stamp;
		}
		return accounts;
	}

	private JsonObject account(String user) throws IOException {
		for (JsonElement account : accounts()) {
			if (account.getAsJsonObject().get("user").getAsString().equals(user)) {
				return account.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * The account whose user name and password match, or null.
	 */
	private JsonObject login(String user, String password) throws IOException {
		JsonObject account = user == null ? null : account(user);
		if (account != null && account.get("password").getAsString().equals(password)) {
			return account;
		}
		return null;
	}

	private JsonObject api(Map<String, String> query) throws IOException {
		JsonObject account;
		String token;
		if (query.containsKey("_USERNAME")) {
			account = login(query.get("_USERNAME"), query.get("_PASSWORD"));
			token = UUID.randomUUID().toString();
			if (account != null) {
				tokens.put(token, query.get("_USERNAME"));
			}
		} else {
			token = query.get("_TOKEN");
			String user = token == null ? null : tokens.get(token);
			account = user == null ? null : account(user);
		}
		if (account == null) {
			return failure("Authentication failure");
		}

		String action = query.get("");
		if (action == null) {
			return serviceList(account, token);
		}
		JsonArray services = account.getAsJsonArray("services");
		String serviceToken = query.get("_SERVICE");
		switch (action) {
		case "Usage":
			int index = serviceIndex(services, serviceToken);
			return index < 0 ? failure("Unknown service") : usage(services.get(index).getAsJsonObject());
		case "Outage":
			return outages(services, serviceToken);
		case "Alert":
			JsonObject alerts = new JsonObject();
			alerts.add("alerts", account.has("alerts") ? account.get("alerts") : new JsonObject());
			JsonObject reply = success(alerts);
			reply.addProperty("token", token);
			return reply;
		default:
			return failure("Unknown action");
		}
	}

	private static JsonObject success(JsonObject response) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", 1);
		reply.add("response", response);
		return reply;
	}

	private static JsonObject failure(String error) {
		JsonObject reply = new JsonObject();
		reply.addProperty("success", 0);
		reply.addProperty("error", error);
		return reply;
	}

	/** A service's token: its place in the account's list. */
	private static String serviceToken(int index) {
		return "svc-" + index;
	}

	private static int serviceIndex(JsonArray services, String serviceToken) {
		for (int i = 0; i < services.size(); i++) {
			if (serviceToken(i).equals(serviceToken)) {
				return i;
			}
		}
		return -1;
	}

	private static JsonObject serviceList(JsonObject account, String token) {
		JsonArray list = new JsonArray();
		JsonArray services = account.getAsJsonArray("services");
		for (int i = 0; i < services.size(); i++) {
			JsonObject service = services.get(i).getAsJsonObject();
			JsonObject item = new JsonObject();
			item.add("pk_v", service.get("pk_v"));
			item.addProperty("s_token", serviceToken(i));
			JsonArray actions = new JsonArray();
			actions.add("Usage");
			if (service.has("connection_history") && service.get("connection_history").getAsBoolean()) {
				actions.add("ConnectionHistory");
			}
			item.add("actions", actions);
			list.add(item);
		}
		JsonObject response = new JsonObject();
		response.add("service_list", list);
		JsonObject reply = success(response);
		reply.addProperty("token", token);
		return reply;
	}

	/**
	 * The next reset: this month's anniversary day if still to come, else next month's.
	 */
	private static LocalDate nextReset(int anniversary, LocalDate today) {
		LocalDate month = anniversary > today.getDayOfMonth() ? today : today.plusMonths(1);
		return month.withDayOfMonth(Math.min(anniversary, month.lengthOfMonth()));
	}

	private static JsonObject usage(JsonObject service) {
		JsonObject response = new JsonObject();
		JsonObject accountInfo = new JsonObject();
		accountInfo.add("plan", service.get("plan"));
		response.add("account_info", accountInfo);

		int anniversary = service.get("anniversary").getAsInt();
		LocalDate today = LocalDate.now();
		LocalDate next = nextReset(anniversary, today);
		JsonObject reset = new JsonObject();
		reset.addProperty("anniversary", String.valueOf(anniversary));
		reset.addProperty("days_so_far", String.valueOf(next.minusMonths(1).until(today).getDays()));
		reset.addProperty("days_remaining", String.valueOf(today.until(next).getDays()));
		response.add("quota_reset", reset);
		for (String key : new String[] {"offpeak_start", "offpeak_end"}) {
			if (service.has(key)) {
				response.add(key, service.get(key));
			}
		}

		JsonArray connections = new JsonArray();
		if (service.has("ip")) {
			JsonObject connection = new JsonObject();
			connection.add("ip", service.get("ip"));
			connection.add("on_since", service.get("on_since"));
			connections.add(connection);
		}
		response.add("connections", connections);

		JsonArray data = new JsonArray();
		JsonArray trafficTypes = new JsonArray();
		for (JsonElement element : service.getAsJsonArray("traffic")) {
			JsonObject traffic = element.getAsJsonObject();
			JsonObject type = new JsonObject();
			type.add("classification", traffic.get("classification"));
			type.add("name", traffic.get("name"));
			type.addProperty("used", traffic.get("used").getAsString());
			type.addProperty("allocation", traffic.get("allocation").getAsString());
			if (traffic.has("is_shaped")) {
				type.addProperty("is_shaped", traffic.get("is_shaped").getAsString());
			}
			trafficTypes.add(type);
			JsonObject datum = new JsonObject();
			datum.add("classification", traffic.get("classification"));
			datum.addProperty("used", traffic.get("used").getAsString());
			data.add(datum);
		}

		// Call caps (in cents) apply to services that list them.
		JsonObject callCap = new JsonObject();
		JsonArray summary = new JsonArray();
		callCap.addProperty("applies", service.has("call_cap") ? 1 : 0);
		callCap.addProperty("cap_ineligible_total", 0);
		if (service.has("call_cap")) {
			for (JsonElement element : service.getAsJsonArray("call_cap")) {
				JsonObject cap = element.getAsJsonObject();
				JsonObject item = cap.deepCopy();
				item.addProperty("remaining", cap.get("allocation").getAsLong() - cap.get("used").getAsLong());
				summary.add(item);
			}
		}
		callCap.add("cap_summary", summary);

		JsonObject usage = new JsonObject();
		usage.add("data", data);
		usage.add("traffic_types", trafficTypes);
		usage.add("call_cap", callCap);
		response.add("usage", usage);
		return success(response);
	}

	/**
	 * The outages of the account's services, or of the one service asked for.
	 */
	private static JsonObject outages(JsonArray services, String serviceToken) {
		JsonArray list = new JsonArray();
		for (int i = 0; i < services.size(); i++) {
			JsonObject service = services.get(i).getAsJsonObject();
			if (!service.has("outage") || (serviceToken != null && !serviceToken(i).equals(serviceToken))) {
				continue;
			}
			JsonObject outage = service.getAsJsonObject("outage");
			JsonObject item = new JsonObject();
			item.add("pk_v", service.get("pk_v"));
			item.addProperty("s_token", serviceToken(i));
			JsonObject location = new JsonObject();
			location.add("state", outage.get("state"));
			location.add("locality", outage.get("locality"));
			item.add("outage_location", location);
			item.add("events", outage.get("events"));
			list.add(item);
		}
		JsonObject response = new JsonObject();
		response.add("outage_list", list);
		return success(response);
	}

	/**
	 * The legacy XML feed: the usage of the account's first service, or an error element.
	 */
	private String feed(Map<String, String> query) throws IOException {
		JsonObject account = login(query.get("username"), query.get("password"));
		if (account == null) {
			return "<feed><error>Authentication failure</error></feed>";
		}
		JsonObject service = account.getAsJsonArray("services").get(0).getAsJsonObject();
		JsonObject reset = usage(service).getAsJsonObject("response").getAsJsonObject("quota_reset");
		StringBuilder xml = new StringBuilder("<feed><account_info><plan>")
				.append(escape(service.get("plan").getAsString()))
				.append("</plan></account_info><volume_usage>");
		for (String key : new String[] {"offpeak_start", "offpeak_end"}) {
			if (service.has(key)) {
				xml.append('<').append(key).append('>').append(escape(service.get(key).getAsString()))
						.append("</").append(key).append('>');
			}
		}
		xml.append("<quota_reset>");
		for (String key : new String[] {"anniversary", "days_so_far", "days_remaining"}) {
			xml.append('<').append(key).append('>').append(reset.get(key).getAsString())
					.append("</").append(key).append('>');
		}
		xml.append("</quota_reset><expected_traffic_types>");
		for (JsonElement element : service.getAsJsonArray("traffic")) {
			JsonObject traffic = element.getAsJsonObject();
			xml.append("<type classification=\"").append(escape(traffic.get("classification").getAsString()))
					.append("\" used_anytime=\"").append(traffic.get("used").getAsString())
					.append("\"><quota_allocation>").append(traffic.get("allocation").getAsString())
					.append("</quota_allocation><is_shaped>")
					.append(traffic.has("is_shaped") && traffic.get("is_shaped").getAsBoolean())
					.append("</is_shaped></type>");
		}
		xml.append("</expected_traffic_types></volume_usage><connections>");
		if (service.has("ip")) {
			xml.append("<ip on_since=\"").append(escape(service.get("on_since").getAsString())).append("\">")
					.append(escape(service.get("ip").getAsString())).append("</ip>");
		}
		return xml.append("</connections></feed>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
