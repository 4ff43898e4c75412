package frk.gpssimulator.service;

import frk.gpssimulator.GpsSimulator;
import frk.gpssimulator.model.Point;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Gives a simulator its route and puts it on the route's first point.
 */
@Service
public class GpsSimulatorFactory {

	@Value("${gpssimulator.path}")
	private Resource defaultPath;

	@Autowired
	private ObjectMapper objectMapper;

	public void prepareGpsSimulator(GpsSimulator gpsSimulator, List<Point> points) {
		gpsSimulator.setPoints(points);
		gpsSimulator.setCurrentPosition(points.get(0));
	}

	/**
	 * Reads the route from the given JSON file of points or, where there is no such file, from the
	 * default route.
	 */
	public void prepareGpsSimulator(GpsSimulator gpsSimulator, File file) {
		Resource path = file.isFile() ? new FileSystemResource(file) : defaultPath;
		try (InputStream in = path.getInputStream()) {
			prepareGpsSimulator(gpsSimulator, objectMapper.readValue(in, new TypeReference<List<Point>>() {}));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
