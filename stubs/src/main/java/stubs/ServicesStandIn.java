package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * Stand-in for the outside HTTP services the plug-ins call, which can't be reached here: the
 * Kwanso customer lookup, MoMo debit retrieve and authorize, the payment endpoint /justpay/pay,
 * the pay-link service and the QR terminal lookup. One small server on 127.0.0.1 working on
 * services-data.json; each request and what it did is printed on standard output.
 */
public class ServicesStandIn {

	/** Debits recorded by /justpay/pay, each with its transactionId. */
	public final List<JsonObject> payments = new CopyOnWriteArrayList<>();
	/** Authorized references: APPROVED or DECLINED. */
	public final Map<String, String> decisions = new ConcurrentHashMap<>();
	private final Set<String> issuedReferences = ConcurrentHashMap.newKeySet();
	private final JsonArray customers, pendingDebits, terminals;
	private final HttpServer server;

	private record Reply(int status, String body) {
	}

	public ServicesStandIn(int port) throws IOException {
		JsonObject data = JsonParser.parseReader(new InputStreamReader(
				ServicesStandIn.class.getResourceAsStream("/services-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		customers = data.getAsJsonArray("customers");
		pendingDebits = data.getAsJsonArray("pendingDebits");
		terminals = data.getAsJsonArray("terminals");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		route("/KwansoDemo/api/customer/verify", (query, body) -> kwansoLookup(query.get("mobile")));
		route("/MomoDebitAuthentication/api/momoDebit/retrieve", (query, body) -> retrieve(query.get("phone")));
		route("/MomoDebitAuthentication/api/momoDebit/authorize", (query, body) -> authorize(object(body)));
		route("/justpay/pay", (query, body) -> pay(body));
		route("/payfluid-ussd/genRef", (query, body) -> genRef());
		route("/payfluid-ussd/createPayLink", (query, body) -> createPayLink(object(body)));
		route("/Vasgate/api/ghqr/verify", (query, body) -> terminalLookup(object(body)));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServicesStandIn services = new ServicesStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Services stand-in listening on http://127.0.0.1:" + services.port());
	}

	private Reply kwansoLookup(String mobile) {
		JsonObject reply = new JsonObject();
		JsonObject customer = find(customers, "mobile", mobile);
		reply.addProperty("exist", customer != null);
		if (customer != null)
			reply.add("result", customer);
		return new Reply(200, reply.toString());
	}

	/** The pending debits of the phone, sent as a quoted JSON string. */
	private Reply retrieve(String phone) {
		JsonArray debits = new JsonArray();
		for (JsonElement debit : pendingDebits)
			if (text(debit.getAsJsonObject(), "phone").equals(phone))
				debits.add(debit);
		return new Reply(200, new Gson().toJson(debits.toString()));
	}

	private Reply authorize(JsonObject request) {
		JsonObject debit = find(pendingDebits, "reference", text(request, "reference"));
		String approval = text(request, "approval");
		if (debit == null || !text(debit, "phone").equals(text(request, "phone")))
			return new Reply(404, "{\"success\":false,\"message\":\"Unknown reference for this phone\"}");
		if (!approval.equals("YES") && !approval.equals("NO"))
			return new Reply(400, "{\"success\":false,\"message\":\"Approval must be YES or NO\"}");
		pendingDebits.remove(debit);
		String status = approval.equals("YES") ? "APPROVED" : "DECLINED";
		decisions.put(text(debit, "reference"), status);
		return new Reply(200, "{\"success\":true,\"status\":\"" + status + "\"}");
	}

	/** The debit comes with its keys lower-cased. */
	private Reply pay(String body) {
		JsonObject debit = object(body);
		if (text(debit, "msisdn").isEmpty() || !positive(text(debit, "amount")))
			return new Reply(400, "{\"error\":\"A debit needs a mobile and a positive amount\"}");
		String transactionId = "TX" + (1000 + payments.size() + 1);
		debit.addProperty("transactionId", transactionId);
		payments.add(debit);
		return new Reply(200, "{\"transactionId\":\"" + transactionId + "\"}");
	}

	private Reply genRef() {
		String reference = "PF" + (100000 + issuedReferences.size() + 1);
		issuedReferences.add(reference);
		return new Reply(200, reference);
	}

	private Reply createPayLink(JsonObject request) {
		String reference = text(request, "reference");
		if (!issuedReferences.contains(reference) || !positive(text(request, "amount")) || text(request, "mobile").isEmpty())
			return new Reply(200, "{\"success\":false,\"message\":\"Pay link refused\"}");
		return new Reply(200, "{\"success\":true,\"link\":\"http://127.0.0.1:" + port() + "/pay/" + reference + "\"}");
	}

	private Reply terminalLookup(JsonObject request) {
		JsonObject terminal = find(terminals, "terminal", text(request, "account"));
		if (terminal == null)
			return new Reply(200, "");
		return new Reply(200, text(terminal, "merchant") + "#" + text(terminal, "amount") + "#" + text(terminal, "terminal"));
	}

	private void route(String path, BiFunction<Map<String, String>, String, Reply> handler) {
		server.createContext(path, exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null)
				for (String pair : rawQuery.split("&")) {
					String[] keyValue = pair.split("=", 2);
					query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
				}
			Reply reply;
			try {
				reply = handler.apply(query, body);
			} catch (RuntimeException e) {
				reply = new Reply(400, "{\"error\":\"Bad request\"}");
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body)
					+ " -> " + reply.status() + " " + reply.body());
			byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private static JsonObject object(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	private static String text(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
	}

	private static JsonObject find(JsonArray records, String key, String value) {
		for (JsonElement record : records)
			if (text(record.getAsJsonObject(), key).equals(value))
				return record.getAsJsonObject();
		return null;
	}

	private static boolean positive(String amount) {
		try {
			return Double.parseDouble(amount) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
