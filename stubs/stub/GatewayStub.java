/*
 * Stand-in, on this machine only, for the services the app calls and that can't be had here: the private
 * cloud's gateway (POST /qilibcscm/app/yonsuite/api?operation=X), the drug-code service (POST /anshi) and
 * the waybill service (POST /waybill). It answers from its data file, stubs/gateway-data.json.
 * Start by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.GatewayStub -Dexec.args=8089
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStub {

	private final JsonObject data;
	private final HttpServer server;
	private final Map<String, JsonObject> lastRequests = new ConcurrentHashMap<>();
	private final Set<String> registeredKeys = ConcurrentHashMap.newKeySet();
	private final Map<String, String> waybills = new ConcurrentHashMap<>();

	public GatewayStub(int port, Path dataFile) throws IOException {
		data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/qilibcscm/app/yonsuite/api", this::gateway);
		server.createContext("/anshi", this::drugCode);
		server.createContext("/waybill", this::waybill);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		GatewayStub stub = new GatewayStub(port, Paths.get(args.length > 1 ? args[1] : "stubs/gateway-data.json"));
		System.out.println("stub listening on " + stub.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last request of an operation, as the gateway received it. */
	public JsonObject lastRequest(String operation) {
		return lastRequests.get(operation);
	}

	private void gateway(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String operation = query == null ? "" : query.replaceFirst("^.*operation=([^&]*).*$", "$1");
		JsonObject request = body(exchange);
		lastRequests.put(operation, request);
		if (!request.has("appFlag") || !request.has("languge")) {
			answer(exchange, error("400", "appFlag and languge are required"));
			return;
		}
		switch (operation) {
			case "login":
			case "syylogin":
				answer(exchange, login(request));
				break;
			case "testserver":
			case "logout":
				answer(exchange, ok(new JsonObject()));
				break;
			case "scankey":
				int added = 0;
				for (JsonElement item : request.getAsJsonArray("data")) {
					if (registeredKeys.add(item.getAsJsonObject().get("vbarcode").getAsString())) {
						added++;
					}
				}
				JsonObject counts = new JsonObject();
				counts.addProperty("registered", added);
				counts.addProperty("total", registeredKeys.size());
				answer(exchange, ok(counts));
				break;
			case "querybddoc":
				if (!request.has("isLogin") || !"Y".equals(request.get("isLogin").getAsString())) {
					answer(exchange, error("401", "未登录"));
					break;
				}
				JsonArray docs = data.getAsJsonObject("bddoc").getAsJsonArray(request.get("doctype").getAsString());
				answer(exchange, ok(docs == null ? new JsonArray() : filter(docs, request.getAsJsonObject("condition"))));
				break;
			case "downpdf":
				JsonElement file = data.getAsJsonObject("pdfs").get(request.get("billno").getAsString());
				if (file == null) {
					send(exchange, 404, "text/plain", "no PDF for this bill".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/pdf", Files.readAllBytes(Paths.get(file.getAsString())));
				}
				break;
			default:
				JsonArray rows = data.getAsJsonObject("downloads").getAsJsonArray(operation);
				if (rows == null) {
					answer(exchange, error("404", "unknown operation " + operation));
					break;
				}
				JsonObject answer = ok(filter(rows, request.getAsJsonObject("condition")));
				answer.addProperty("ts", String.valueOf(System.currentTimeMillis()));
				answer(exchange, answer);
		}
	}

	private JsonObject login(JsonObject request) {
		for (JsonElement element : data.getAsJsonArray("users")) {
			JsonObject user = element.getAsJsonObject();
			if (user.get("usercode").equals(request.get("usercode"))) {
				if (!user.get("password").equals(request.get("password"))) {
					break;
				}
				JsonObject found = new JsonObject();
				found.add("userId", user.get("userId"));
				found.add("userName", user.get("userName"));
				return ok(found);
			}
		}
		return error("999", "用户名或密码错误");
	}

	/** Drug codes of a box ({"parentCode"}) or of one unit ({"curCode"}). */
	private void drugCode(HttpExchange exchange) throws IOException {
		JsonObject request = body(exchange);
		JsonObject answer = ok(filter(data.getAsJsonArray("drugcodes"), request));
		answer.addProperty("code", 200);
		answer(exchange, answer);
	}

	/** A waybill number for an order; the same order keeps its number. */
	private void waybill(HttpExchange exchange) throws IOException {
		JsonObject request = body(exchange);
		if (!request.has("orderNo")) {
			answer(exchange, error("400", "orderNo is required"));
			return;
		}
		String orderNo = request.get("orderNo").getAsString();
		JsonObject bill = new JsonObject();
		bill.addProperty("orderNo", orderNo);
		bill.addProperty("waybillNo", waybills.computeIfAbsent(orderNo, o -> String.format("ST%010d", waybills.size() + 1)));
		answer(exchange, ok(bill));
	}

	/** Rows whose fields equal the condition's; a condition value may be written as ='value'. */
	private static JsonArray filter(JsonArray rows, JsonObject condition) {
		JsonArray kept = new JsonArray();
		for (JsonElement element : rows) {
			JsonObject row = element.getAsJsonObject();
			boolean match = true;
			for (Map.Entry<String, JsonElement> field : condition == null ? Set.<Map.Entry<String, JsonElement>>of() : condition.entrySet()) {
				String wanted = field.getValue().getAsString().replaceFirst("^='(.*)'$", "$1");
				if (row.has(field.getKey()) && !row.get(field.getKey()).getAsString().equals(wanted)) {
					match = false;
				}
			}
			if (match) {
				kept.add(row);
			}
		}
		return kept;
	}

	private static JsonObject ok(JsonElement body) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", "200");
		answer.add("data", body);
		return answer;
	}

	private static JsonObject error(String code, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		answer.addProperty("message", message);
		return answer;
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
				.getAsJsonObject();
	}

	private static void answer(HttpExchange exchange, JsonObject answer) throws IOException {
		send(exchange, 200, "application/json;charset=UTF-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
