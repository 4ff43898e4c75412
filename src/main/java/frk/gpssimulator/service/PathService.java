/*
 * Turns configured origin and destination pairs into routes. loadDirectionInput reads a JSON list
 * of DirectionInput from the gpssimulator.directions resource and wraps read failures in
 * UncheckedIOException. getCoordinatesFromGoogle sends one GET per input to the configured
 * Directions URL with origin, destination and key parameters. It flattens the first leg of the
 * first route into Points; HTTP error statuses come back as RestTemplate's own exceptions.
 */
package frk.gpssimulator.service;

import frk.gpssimulator.model.DirectionInput;
import frk.gpssimulator.model.Point;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Reads the configured direction inputs and asks the Directions web service for each route's points.
 */
@Service
public class PathService {

	@Value("${gpssimulator.directions}")
	private Resource directions;

	@Value("${google.directions.url}")
	private String directionsUrl;

	@Value("${google.api-key}")
	private String apiKey;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Created here rather than injected, so it uses RestTemplate's default request factory.
	 */
	private RestTemplate restTemplate = new RestTemplate();

	public List<DirectionInput> loadDirectionInput() {
		try (InputStream in = directions.getInputStream()) {
			return objectMapper.readValue(in, new TypeReference<List<DirectionInput>>() {});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The route's points in order: the first step's start, then each step's end. Empty when the
	 * service finds no route.
	 */
	public List<Point> getCoordinatesFromGoogle(DirectionInput directionInput) {
		// encode() percent-encodes characters in the values that a URI query cannot hold, such as
		// spaces in an address.
		URI uri = UriComponentsBuilder.fromUriString(directionsUrl).queryParam("origin", directionInput.getFrom())
				.queryParam("destination", directionInput.getTo()).queryParam("key", apiKey).encode().build().toUri();
		JsonNode reply = restTemplate.getForObject(uri, JsonNode.class);
		List<Point> points = new ArrayList<Point>();
		// path() never yields null: a missing status reads as "", which counts as not OK.
		if (!"OK".equals(reply.path("status").asText())) {
			return points;
		}
		// Only the first route's first leg is read; alternative routes and further legs are
		// ignored.
		JsonNode steps = reply.path("routes").path(0).path("legs").path(0).path("steps");
		// Consecutive steps share endpoints, so one start plus every end lists each point once.
		// For steps from 47.6,-122.3 to 47.601,-122.3 and on to 47.601,-122.301, the result is
		// those three points.
		points.add(toPoint(steps.path(0).path("start_location")));
		for (JsonNode step : steps) {
			points.add(toPoint(step.path("end_location")));
		}
		return points;
	}

	private static Point toPoint(JsonNode location) {
		// A missing lat or lng reads as 0.0 through asDouble.
		return new Point(location.path("lat").asDouble(), location.path("lng").asDouble());
	}
}
