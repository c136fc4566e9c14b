/*
 * Stand-in for the analytics service that receives RGLog's events. It is not
 * the real service: it listens on localhost:8080 (RGLog's Intranet address),
 * takes POST /events.json, prints a line per event (its en, ak and d) and
 * answers 200 with JSON made from what it received; a body that is not a JSON
 * object gets a 400.
 *
 * Run from the project root: java -cp "target/dependency/*" stubs/AnalyticsStub.java
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnalyticsStub {

	private static int events = 0;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/events.json", AnalyticsStub::handle);
		server.start();
		System.out.println("Analytics stand-in listening on http://localhost:8080/events.json");
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject event;
		try {
			event = new JSONObject(body);
		} catch (JSONException e) {
			answer(exchange, 400, new JSONObject().put("error", e.getMessage()));
			return;
		}
		events++;
		System.out.println("event " + events + ": en=" + event.opt("en") + " ak=" + event.opt("ak") + " d=" + event.opt("d"));
		answer(exchange, 200, new JSONObject().put("status", "ok").put("guid", event.opt("guid")).put("events", events));
	}

	private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
