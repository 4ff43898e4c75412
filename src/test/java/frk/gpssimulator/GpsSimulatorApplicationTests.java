/*
 * Integration tests that boot the whole application with MockMvc. Before the context is created,
 * settings() points google.directions.url at a local HttpServer and gpssimulator.kml-dir at a
 * temporary folder. That server answers every request with ROUTE, or with NOT_FOUND when the
 * origin is nowhere, so every route it returns starts at 47.6,-122.3. The tests call the /api
 * endpoints and check the JSON, the HTML and KML files written and the messages on sendPosition.
 * Each test that starts simulators over HTTP ends with /api/cancel; two tests drive GpsSimulator
 * or PathService directly.
 */
package frk.gpssimulator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import frk.gpssimulator.model.DirectionInput;
import frk.gpssimulator.model.Point;
import frk.gpssimulator.service.GpsSimulatorFactory;
import frk.gpssimulator.service.PathService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * A fixed KML URL lets the dc test check that plume_display.html embeds it verbatim.
 */
@SpringBootTest(properties = "gpssimulator.kml-url=http://kml.test/ServiceList/output.kml")
@AutoConfigureMockMvc
class GpsSimulatorApplicationTests {

	// Every route the Directions service stand-in finds: two steps from 47.6,-122.3.
	static final String ROUTE = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":["
			+ "{\"start_location\":{\"lat\":47.6,\"lng\":-122.3},\"end_location\":{\"lat\":47.601,\"lng\":-122.3}},"
			+ "{\"start_location\":{\"lat\":47.601,\"lng\":-122.3},\"end_location\":{\"lat\":47.601,\"lng\":-122.301}}]}]}]}";

	/**
	 * Static because the static settings() method sets it before any test instance exists.
	 */
	static Path kmlDir;

	@Autowired
	MockMvc mockMvc;

	@Autowired
	PathService pathService;

	@Autowired
	GpsSimulatorFactory gpsSimulatorFactory;

	@Autowired
	ObjectMapper objectMapper;

	/**
	 * The bean is a PublishSubscribeChannel, so a test can add its own subscriber next to the
	 * logging one.
	 */
	@Autowired
	@Qualifier("sendPosition")
	SubscribableChannel sendPosition;

	@DynamicPropertySource
	static void settings(DynamicPropertyRegistry registry) throws IOException {
		// Port 0 lets the system pick a free port on loopback; it is read back when the URL is
		// registered.
		HttpServer directionsService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		directionsService.createContext("/directions", exchange -> {
			// getQuery() is already decoded, so origin=nowhere is matched as plain text.
			byte[] reply = (exchange.getRequestURI().getQuery().contains("origin=nowhere")
					? "{\"status\":\"NOT_FOUND\",\"routes\":[]}" : ROUTE).getBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The length is known up front, so the reply is sent with a fixed Content-Length.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		directionsService.start();
		kmlDir = Files.createTempDirectory("kml");
		// Registered before the context starts, so PathService's @Value field receives the local
		// server's URL.
		registry.add("google.directions.url", () -> "http://localhost:" + directionsService.getAddress().getPort() + "/directions");
		registry.add("gpssimulator.kml-dir", kmlDir::toString);
	}

	@Test
	void directionsAnswersTheConfiguredInputs() throws Exception {
		// Expects the three inputs in the configured directions file.
		mockMvc.perform(get("/api/directions")).andExpect(jsonPath("$.length()").value(3))
				.andExpect(jsonPath("$[0].from").value("47.6097,-122.3331"));
	}

	@Test
	void dcStartsOneSimulatorPerRouteAndWritesThePagesAndKml() throws Exception {
		// Expects three simulators, each on ROUTE and so each starting at latitude 47.6.
		String reply = mockMvc.perform(get("/api/dc")).andExpect(jsonPath("$.length()").value(3))
				.andExpect(jsonPath("$[0].gpsSimulator.currentPosition.latitude").value(47.6))
				.andReturn().getResponse().getContentAsString();
		String map = Files.readString(Path.of("map_display.html"));
		String kml = Files.readString(kmlDir.resolve("output.kml"));
		// For each id, the map page must hold the start, a marker and an animateMarker call
		// listing the remaining route points to six decimals: ROUTE's step ends 47.601,-122.3 and
		// 47.601,-122.301.
		for (int id : JsonPath.<List<Integer>>read(reply, "$[*].id")) {
			assertThat(map).contains("var startPos" + id + " = [47.6, -122.3];", "marker" + id + "= new google.maps.Marker(",
					"animateMarker(marker" + id + ", [\n\t\t[47.601000, -122.300000],\n\t\t[47.601000, -122.301000]\n]");
			assertThat(kml).contains("<href>simulator" + id + ".kml</href>");
		}
		// The view is expected to be centered on the shared route start.
		assertThat(kml).contains("<LookAt><longitude>-122.3</longitude><latitude>47.6</latitude>");
		assertThat(Files.readString(Path.of("plume_display.html"))).contains("var kmlPath = \"http://kml.test/ServiceList/output.kml\";");
		// The KML served over HTTP must equal the file just written.
		mockMvc.perform(get("/ServiceList/output.kml")).andExpect(content().string(kml));
		mockMvc.perform(get("/api/cancel"));
	}

	@Test
	void dcAfterStartsPastTheHundredthIdWritesEveryIdsRoute() throws Exception {
		// Keeps the first started id so its route can be checked after ids pass 100.
		String reply = mockMvc.perform(get("/api/start")).andReturn().getResponse().getContentAsString();
		// 100 more starts push the ids beyond 100 before dc runs.
		for (int i = 0; i < 100; i++) {
			mockMvc.perform(get("/api/start"));
		}
		mockMvc.perform(get("/api/dc")).andExpect(jsonPath("$.length()").value(3));
		mockMvc.perform(get("/api/cancel"));
		int id = JsonPath.read(reply, "$.id");
		// No "null" may appear, so every id written must have a route; the first id keeps its own
		// start and points.
		assertThat(Files.readString(Path.of("map_display.html"))).doesNotContain("null").contains("var startPos" + id + " = [47.6097, -122.3331];",
				"animateMarker(marker" + id + ", [\n\t\t[47.611400, -122.336500],\n\t\t[47.613100, -122.339800],\n\t\t[47.614900, -122.343200]\n]");
	}

	@Test
	void startStatusAndCancel() throws Exception {
		// /api/start is expected to put its simulator on 47.6097 latitude, unlike the routes from
		// the local server.
		mockMvc.perform(get("/api/start")).andExpect(jsonPath("$.gpsSimulator.currentPosition.latitude").value(47.6097));
		mockMvc.perform(get("/api/status")).andExpect(jsonPath("$.length()").value(1));
		// Expects cancel to report one simulator stopped, after which status is empty.
		mockMvc.perform(get("/api/cancel")).andExpect(content().string("1"));
		mockMvc.perform(get("/api/status")).andExpect(content().string("[]"));
	}

	@Test
	void simulatorMovesSendsItsPositionsAndWritesThemUntilCancelled() throws Exception {
		// Copy-on-write because the simulator thread adds messages while the test thread reads
		// them.
		List<Message<?>> sent = new CopyOnWriteArrayList<>();
		MessageHandler handler = sent::add;
		sendPosition.subscribe(handler);
		String reply = mockMvc.perform(get("/api/start")).andReturn().getResponse().getContentAsString();
		// 2.5 s covers sends near 0, 1 and 2 s, enough for the at-least-two check below.
		Thread.sleep(2500);
		mockMvc.perform(get("/api/cancel"));
		// JsonPath gives an Integer here, widened to long to match the header.
		long id = JsonPath.<Integer>read(reply, "$.id");
		List<Point> positions = positionsSentBy(id, sent);
		Point last = positions.get(positions.size() - 1);
		assertThat(positions).hasSizeGreaterThanOrEqualTo(2);
		// Expects the route to gain latitude on its way from the start.
		assertThat(last.getLatitude()).isGreaterThan(positions.get(0).getLatitude());
		// The position file must hold the last position sent, because it is written in the same
		// loop pass.
		assertThat(Files.readString(kmlDir.resolve("simulator" + id + ".kml")))
				.contains("<coordinates>" + last.getLongitude() + "," + last.getLatitude() + "</coordinates>");
		// Waiting longer than one loop second, then finding no new messages, shows cancel stopped
		// the loop.
		Thread.sleep(1500);
		sendPosition.unsubscribe(handler);
		assertThat(positionsSentBy(id, sent)).hasSameSizeAs(positions);
	}

	static List<Point> positionsSentBy(long id, List<Message<?>> sent) {
		// The header holds a Long and id boxes to a Long, so equals matches and other simulators'
		// messages are dropped.
		return sent.stream().filter(message -> message.getHeaders().get("simulatorId").equals(id))
				.map(message -> (Point) message.getPayload()).toList();
	}

	@Test
	void simulatorPassesPointsAndEndsAtTheLastOne() {
		// A QueueChannel keeps the messages so they can be counted afterwards; KML export stays
		// off by default, so no KmlService is needed.
		QueueChannel channel = new QueueChannel();
		GpsSimulator gpsSimulator = new GpsSimulator();
		gpsSimulator.setMessageChannel(channel);
		gpsSimulator.setShouldMove(true);
		// About 27.8 km per second, far beyond this route of about 111 m plus 75 m, so a single
		// move reaches the last point.
		gpsSimulator.setSpeedInKph(100000);
		gpsSimulatorFactory.prepareGpsSimulator(gpsSimulator, List.of(new Point(47.6, -122.3), new Point(47.601, -122.3), new Point(47.601, -122.301)));
		// Runs on the test thread; the timeout stops the test if run never returns.
		assertTimeoutPreemptively(Duration.ofSeconds(5), gpsSimulator::run);
		// Two messages: one at the start, then one on the last point before run returns.
		assertThat(channel.getQueueSize()).isEqualTo(2);
		channel.receive(0);
		Point end = (Point) channel.receive(0).getPayload();
		assertThat(new double[] {end.getLatitude(), end.getLongitude()}).containsExactly(47.601, -122.301);
	}

	@Test
	void routeTheServiceCannotFindGivesNoPoints() throws Exception {
		// The local server answers this origin with NOT_FOUND, so no points come back.
		DirectionInput input = objectMapper.readValue("{\"from\": \"nowhere\", \"to\": \"47.6,-122.3\"}", DirectionInput.class);
		assertThat(pathService.getCoordinatesFromGoogle(input)).isEmpty();
	}
}
