/*
 * Builds KML as concatenated strings and overwrites one file per call in kmlDir.
 * setupKmlIntegration writes output.kml once, with one NetworkLink per simulator id that reloads
 * that simulator's file every second. updatePosition then replaces that file with a single
 * Placemark on each call. Both go through positionFileName, so the links and the files written
 * match.
 */
package frk.gpssimulator.service;

import frk.gpssimulator.model.Point;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Writes KML for Google Earth into the folder gpssimulator.kml-dir: output.kml links to one position
 * file per simulator, which each simulator rewrites as it moves.
 */
@Service
public class KmlService {

	@Value("${gpssimulator.kml-dir}")
	private String kmlDir;

	public void setupKmlIntegration(Set<Long> instanceIds) {
		setupKmlIntegration(instanceIds, null);
	}

	public void setupKmlIntegration(Set<Long> instanceIds, Point lookAt) {
		String document = "<Document>\n";
		if (lookAt != null) {
			// KML gives range in meters, so the view starts about 20 km above the point.
			document += "<LookAt><longitude>" + lookAt.getLongitude() + "</longitude><latitude>" + lookAt.getLatitude()
					+ "</latitude><range>20000</range></LookAt>\n";
		}
		for (Long id : instanceIds) {
			document += "<NetworkLink><name>GPS simulator " + id + "</name><Link><href>" + positionFileName(id)
					+ "</href><refreshMode>onInterval</refreshMode><refreshInterval>1</refreshInterval></Link></NetworkLink>\n";
		}
		// Each id's link is appended in the set's iteration order.
		write("output.kml", document + "</Document>");
	}

	public void updatePosition(long id, Point position) {
		// KML coordinates put longitude first, the reverse of Point's order.
		write(positionFileName(id), "<Placemark><name>GPS simulator " + id + "</name><Point><coordinates>"
				+ position.getLongitude() + "," + position.getLatitude() + "</coordinates></Point></Placemark>");
	}

	private static String positionFileName(long id) {
		return "simulator" + id + ".kml";
	}

	private void write(String fileName, String body) {
		// Creates the folder if it is missing, before every write.
		new File(kmlDir).mkdirs();
		// FileWriter truncates, so each call replaces the whole file.
		try (FileWriter writer = new FileWriter(new File(kmlDir, fileName))) {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n" + body + "\n</kml>\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
