// Stand-in for the Google Directions web service, which can't be reached here. Not Google's code.
// Also serves maps-api.js beside it, the stand-in for the Google Maps JavaScript API, at /maps/api/js.
// Run from the project's root, on loopback: java stubs/DirectionsStandIn.java <port>
// GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng answers status OK and one route of
// one leg whose steps go in a straight line from origin to destination, none longer than about 250 m.
// Any other origin or destination answers status NOT_FOUND and no routes.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

public class DirectionsStandIn {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/maps/api/directions/json", exchange -> answer(exchange, "application/json", directions(exchange.getRequestURI().getRawQuery())));
		server.createContext("/maps/api/js", exchange -> answer(exchange, "text/javascript", Files.readString(Path.of("stubs", "maps-api.js"))));
		server.start();
		System.out.println("Directions stand-in on http://localhost:" + args[0] + "/maps/api/directions/json");
	}

	static String directions(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
		}
		double[] from = latLng(query.get("origin"));
		double[] to = latLng(query.get("destination"));
		if (from == null || to == null) {
			return "{\"status\": \"NOT_FOUND\", \"routes\": []}";
		}
		int stepCount = Math.max(1, (int) Math.ceil(distanceInMeters(from, to) / 250));
		StringJoiner steps = new StringJoiner(",\n");
		for (int i = 0; i < stepCount; i++) {
			steps.add("{\"start_location\": " + location(from, to, (double) i / stepCount) + ", \"end_location\": " + location(from, to, (double) (i + 1) / stepCount) + "}");
		}
		return "{\"status\": \"OK\", \"routes\": [{\"legs\": [{\"steps\": [\n" + steps + "\n]}]}]}";
	}

	// "lat,lng" as two numbers within range, else null.
	static double[] latLng(String text) {
		if (text == null || !text.matches("\\s*-?\\d+(\\.\\d+)?\\s*,\\s*-?\\d+(\\.\\d+)?\\s*")) {
			return null;
		}
		String[] parts = text.split(",");
		double lat = Double.parseDouble(parts[0].trim());
		double lng = Double.parseDouble(parts[1].trim());
		return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
	}

	static String location(double[] from, double[] to, double fraction) {
		return "{\"lat\": " + (from[0] + (to[0] - from[0]) * fraction) + ", \"lng\": " + (from[1] + (to[1] - from[1]) * fraction) + "}";
	}

	static double distanceInMeters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static void answer(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
