/*
 * Exposes REST endpoints under /api that start, list and cancel GPS simulator tasks and, for /dc,
 * write two standalone HTML map pages that animate each simulated route. /dc and /start each build
 * a GpsSimulator, wire it to the shared message channel and KML service, let the factory prepare
 * it, submit it to the async executor and record it in taskFutures under the current
 * instanceCounter before bumping the counter. The same counter keys start_pos and
 * coordinates_list, which both page writers read for every id from 1 to instanceCounter-1. The
 * handlers that change state are synchronized on the controller, so the counter, the maps and the
 * file output change together; /status reads the concurrent map without that lock.
 */
package frk.gpssimulator.rest;

import frk.gpssimulator.GpsSimulator;
import frk.gpssimulator.model.DirectionInput;
import frk.gpssimulator.model.GpsSimulatorInstance;
import frk.gpssimulator.model.Point;
import frk.gpssimulator.service.GpsSimulatorFactory;
import frk.gpssimulator.service.KmlService;
import frk.gpssimulator.service.PathService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.messaging.MessageChannel;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler path below is prefixed with /api, so the first one is served at /api/dc.
 */
@RestController
@RequestMapping("/api")
public class RestApi {

	@Autowired
	private PathService pathService;

	@Autowired
	private KmlService kmlService;

	@Autowired
	private GpsSimulatorFactory gpsSimulatorFactory;

	@Autowired
	@Qualifier("sendPosition")
	private MessageChannel messageChannel;

	/**
	 * Runs each submitted simulator in the background; the Future it returns is the handle that
	 * cancel() later uses to interrupt the task.
	 */
	@Autowired
	private AsyncTaskExecutor taskExecutor;

	/**
	 * Comes from the gpssimulator.kml-url property and is pasted unescaped into a JS string
	 * literal in plume_display.html.
	 */
	@Value("${gpssimulator.kml-url}")
	private String kmlUrl;

	/**
	 * Live instances keyed by id. It is a concurrent map because /status reads it without the
	 * controller lock while the synchronized handlers add entries or clear it.
	 */
	private Map<Long, GpsSimulatorInstance> taskFutures = new ConcurrentHashMap<Long, GpsSimulatorInstance>();

	/**
	 * The next id to hand out. It starts at 1 and only grows, so the page loops run from 1 to
	 * instanceCounter-1.
	 */
	long instanceCounter = 1;
	/**
	 * A field rather than a local, so /dc must leave it empty before each route's rows are built.
	 */
	String coordinate_vars = "";
	Map<Integer, String> start_pos = new HashMap<Integer, String>();
	/**
	 * Per id, the route rows after the first point as "[lat, lng]" lines, with a comma after every
	 * row but the last, ready to sit inside a JS array literal. Only /dc and /start write to it,
	 * and cancel() leaves its entries in place.
	 */
	Map<Integer, String> coordinates_list = new HashMap<Integer, String>();

	/**
	 * Starts one simulator per loaded route, writes both HTML pages, tries to open the map page,
	 * then registers ids with the KML service. Returns only the instances made by this call, while
	 * the pages and the KML id set also cover earlier ones.
	 */
	@RequestMapping("/dc")
	public synchronized List<GpsSimulatorInstance> dc() {

		List<DirectionInput> inputs = pathService.loadDirectionInput();
		final List<GpsSimulatorInstance> instances = new ArrayList<GpsSimulatorInstance>();
		Point lookAtPoint = null;
		// A copy of the ids already registered, so the KML setup covers earlier simulators plus
		// the ones started here.
		Set<Long> instanceIds = new HashSet<Long>(taskFutures.keySet());
		for (DirectionInput directionInput : inputs)

		{
			System.out.println("Direction input is "+directionInput);
			List<Point> points = pathService.getCoordinatesFromGoogle(directionInput);
			// This line assumes every route yields at least one point; an empty list throws here
			// and aborts the rest of the request.
			System.out.println("Points are "+points.get(0).getLatitude());
			System.out.println("Points are "+points.get(0).getLongitude());
			System.out.println("instance counter ="+instanceCounter);
			// Keyed by id. The text "lat, lng" is pasted raw into
			// a JS array literal and into LatLng(...), so it must stay two numbers joined by a
			// comma.
			start_pos.put((int)instanceCounter, (points.get(0).getLatitude())+", "+(points.get(0).getLongitude()));
			// Starts at 1 because point 0 is kept in start_pos. Example: points A, B, C give the
			// rows "[B]," then "[C]", and the last row carries no comma.
			for (int i=1; i<points.size();i++)
			{
				if (i == points.size()-1)
				{
					// Rows are rounded to six decimals, while start_pos keeps the full text of
					// each double.
					coordinate_vars +="\n\t\t["+String.format("%.6f", points.get(i).getLatitude())+", "+String.format("%.6f", points.get(i).getLongitude())+"]";
				}
				else
				{
					coordinate_vars +="\n\t\t["+String.format("%.6f", points.get(i).getLatitude())+", "+String.format("%.6f", points.get(i).getLongitude())+"],";
				}
			}
			// Stores this route's rows under the same id as its start position.
			coordinates_list.put((int)instanceCounter, coordinate_vars);
			coordinate_vars="";
			System.out.println("coordinate_vars are "+coordinate_vars);
			// The look-at point for the KML setup is the first point of the first route.
			if (lookAtPoint == null) {
				lookAtPoint = points.get(0);
			}

			GpsSimulator gpsSimulator = new GpsSimulator();
			gpsSimulator.setMessageChannel(messageChannel);
			gpsSimulator.setKmlService(kmlService);
			// Each simulator moves at 40 km/h, the same speed the pages use for their own
			// animation, and exports its positions to KML.
			gpsSimulator.setShouldMove(true);
			gpsSimulator.setExportPositionsToKml(true);
			gpsSimulator.setSpeedInKph(40.0);
			gpsSimulator.setId(instanceCounter);
			instanceIds.add(instanceCounter);

			// The factory gets the points before submission, so the task already has its route
			// when it first runs.
			gpsSimulatorFactory.prepareGpsSimulator(gpsSimulator, points);
			// submit returns at once; the simulator runs on an executor thread.
			final Future<?> future = taskExecutor.submit(gpsSimulator);
			final GpsSimulatorInstance instance = new GpsSimulatorInstance(instanceCounter, gpsSimulator, future);
			taskFutures.put(instanceCounter, instance);
			// Increment only after the put, so the id stored and the entries stored above match.
			// cancel() never resets the counter.
			instanceCounter+=1;
			instances.add(instance);
		}

		// Errors from page writing or launching the browser are printed and dropped, so the
		// simulators already started keep running and the instances are still returned.
		try{
			filewriting_map_display();
			filewriting_plume_display();
			System.out.println("**************************");
			// A relative name; the launched process inherits the working directory that the
			// FileWriter also wrote into.
			openInBrowser("map_display.html");
		}catch(Exception e){
			e.printStackTrace();
		}

		// Runs after the pages are written. lookAtPoint stays null if no direction inputs were
		// loaded.
		kmlService.setupKmlIntegration(instanceIds, lookAtPoint);

		return instances;
	}

	/**
	 * Builds map_display.html as one string and writes it to the working directory, replacing any
	 * earlier file. For each id n it declares markern, routen and startPosn and starts the shared
	 * animateMarker script on that marker.
	 */
	public void filewriting_map_display()
	{	
		String FILENAME = "map_display.html";

		BufferedWriter bw = null;
		FileWriter fw = null;


		try {

			String content ="<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/>\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n<title>Google Maps JavaScript API v3 Example: Directions Complex</title>\n"+
			"\n<style>html{height:100%;}"+
			"\nbody{height:100%;margin:0px;font-family: Helvetica,Arial;}"+
			"\n#map_canvas {\nwidth: 100%;\nheight: 100%;\n}\n"+
			"</style>\n"+
			"\n <script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true&libraries=geometry\"></script>\n"+
			"\n<script type=\"text/javascript\">\n"+

			"\n var map, ";

			String variables_list="";

			// Builds the "var map, ..." declaration, ending the last id with a semicolon in place
			// of a comma. Example: with counter 3 it adds "marker1, route1, marker2, route2;".
			// With counter 1 the loop adds nothing.
			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				if (marker_count<instanceCounter-1){

					variables_list += "marker"+marker_count +", "+"route"+marker_count +", ";
				}
				else
				{
					variables_list += "marker"+marker_count +", "+"route"+marker_count +";" ;

				}

			}
			content+=variables_list;


			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				// Example: start_pos text "12.5, 77.6" becomes "var startPos1 = [12.5, 77.6];". An
				// id with no entry yields the text null here.
				content+= "\nvar startPos"+marker_count +" = ["+start_pos.get(marker_count)+"];";

			}

			content+="var speed = 40; // km/h\n";

			content+="var delay = 100;\n";

			// Each tick moves the marker step metres toward coords[target]. With 40 km/h and a
			// delay of 100 ms, step = 40*1000*100/3600000, about 1.11 m, so a 1 km leg takes about
			// 900 ticks, or 90 s. The start position is pushed onto the end of coords, and
			// moveMarker runs only while target < coords.length-1, so the animation stops at the
			// row just before that appended point.
			content+="function animateMarker(marker, coords, km_h, route, startPos)\n{\n"+
			"var target = 0;\n"+
			"var km_h = km_h || 40;\n"+
			"coords.push([startPos[0], startPos[1]]);\n"+
			"function goToPoint()\n"+
			"{\n"+
			"var lat = marker.position.lat();\n"+
			"var lng = marker.position.lng();\n"+
			"var step = (km_h * 1000 * delay) / 3600000; // in meters\n"+
			"var dest = new google.maps.LatLng(\n"+
			"coords[target][0], coords[target][1]);\n"+
			"var distance =\n"+
			"google.maps.geometry.spherical.computeDistanceBetween(dest, marker.position); // in meters\n"+
			"var numStep = distance / step;\n"+
			"var i = 0;\n"+
			"var deltaLat = (coords[target][0] - lat) / numStep;\n"+
			"var deltaLng = (coords[target][1] - lng) / numStep;\n"+
			"function moveMarker()\n"+
			"{\n"+
			"lat += deltaLat;\n"+
			"lng += deltaLng;\n"+
			" i += step;\n"+
			"if (i < distance)"+
			"\n {\n"+
			"route.getPath().push(new google.maps.LatLng(lat, lng));\n"+
			"marker.setPosition(new google.maps.LatLng(lat, lng));\n"+
			"setTimeout(moveMarker, delay);\n"+
			"}\n"+
			"else\n"+
			"{\n"+
			"marker.setPosition(dest);\n"+
			"target++;\n"+
			"if (target == coords.length){ //target = 0;\n"+
			"}\n"+
			"setTimeout(goToPoint, delay);\n"+
			"}\n }\n"+
			"if(target < (coords.length-1)) { moveMarker(); }\n"+
			"}goToPoint();\n"+
			"}\n\n";

			// The map is centred on the start position for id 1, whatever other ids exist, at zoom
			// 11.
			content+="function initialize()\n{\n"+
			"var myOptions = {\n"+
			"zoom: 11,\n"+
			"center: new google.maps.LatLng("+start_pos.get(1)+"),\n"+
			"mapTypeId: google.maps.MapTypeId.ROADMAP\n"+
			"};\n";


			content+= "map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions);\n";


			content+="var geocoder = new google.maps.Geocoder();\n";

			
			// A click reverse-geocodes the clicked spot and opens an info window with the first
			// result's address.
			content+="google.maps.event.addListener(map, 'click', function(event) {\n"+
			"geocoder.geocode({\n"+
			"'latLng': event.latLng\n"+
			"}, function(results, status) {\n"+
			"if (status == google.maps.GeocoderStatus.OK) {\n"+
			"if (results[0]) {\n"+
			"new google.maps.InfoWindow({\n"+
			"position: results[0].geometry.location,\n"+
			"content: results[0].formatted_address\n"+
			"}).open(map);\n"+
			" }\n"+
			" }\n"+
			"});\n"+
			"});\t\n";


			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				// Each route starts with an empty path, and animateMarker pushes one vertex per
				// tick, so the line traces the ground the marker has covered.
				content+= "\nroute"+marker_count +"= new google.maps.Polyline({\n"+
				"path: [],\n"+
				"geodesic : true,\n"+
				"strokeColor: '#FF0000',\n"+
				"strokeOpacity: 2.0,\n"+
				"strokeWeight: 5,\n"+
				"editable: false,\n"+
				"map:map\n"+
				"});\n";


			}



			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				// Markers start at their startPos and use car-24.png, which the browser resolves
				// relative to the HTML file.
				content+="\nmarker"+marker_count+"= new google.maps.Marker({\n"+
				"position: new google.maps.LatLng(startPos"+marker_count+"[0], startPos"+marker_count+"[1]),\n"+
				"map: map,\n"+
				"icon: 'car-24.png'\n"+
				"});\n";
			}
			// All animations start once, when the map first becomes idle.
			content+="\ngoogle.maps.event.addListenerOnce(map, 'idle', function()\n{\n";

			for (int marker_count=1; marker_count<instanceCounter; marker_count++){
				content+=	"\nanimateMarker(marker"+marker_count+", [";

				// The stored rows already carry their commas, so they drop straight between the
				// brackets.
				content +=coordinates_list.get(marker_count)+"\n"+
				"], speed, route"+marker_count+", startPos"+marker_count+");\n\n";
			}
			content+=	" });\n}\n";

			// initialize is registered both with addDomListener on window load and through the
			// body onload attribute.
			content+="google.maps.event.addDomListener(window, 'load', initialize);\n</script>\n</head>\n<body onload=\"initialize()\">\n"+

			"<div id=\"map_canvas\"></div>\n</body>\n</html>\n";






			// A relative name, so the file lands in the JVM's working directory, and any existing
			// content is truncated.
			fw = new FileWriter(FILENAME);
			bw = new BufferedWriter(fw);
			bw.write(content);



			System.out.println("Done");

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			// Closing the BufferedWriter flushes the content and closes fw as well; the later
			// close on fw then has no effect.
			try {

				if (bw != null)
					bw.close();

				if (fw != null)
					fw.close();

			} catch (IOException ex) {

				ex.printStackTrace();

			}

		}
	}



	/**
	 * Writes plume_display.html with the same markers, routes and animation as map_display.html,
	 * and also overlays a KmlLayer loaded from kmlUrl.
	 */
	public void filewriting_plume_display()
	{	
		String FILENAME = "plume_display.html";

		BufferedWriter bw = null;
		FileWriter fw = null;


		try {

			String content ="<!DOCTYPE html>\n<html>\n<head>\n<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"/>\n<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"/>\n<title>Google Maps JavaScript API v3 Example: Directions Complex</title>\n"+
			"\n<style>html{height:100%;}"+
			"\nbody{height:100%;margin:0px;font-family: Helvetica,Arial;}"+
			"\n#map_canvas {\nwidth: 100%;\nheight: 100%;\n}\n"+
			"</style>\n"+
			"\n <script src=\"https://maps.googleapis.com/maps/api/js?v=3.exp&sensor=false&key=YOUR_API_KEY\"></script>\n<script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?sensor=true&libraries=geometry\"></script>\n"+

			"\n<script type=\"text/javascript\">\n"+

			"\n var map, ";

			String variables_list="";

			// The same declaration list as in filewriting_map_display, so both pages name the same
			// ids.
			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				if (marker_count<instanceCounter-1){

					variables_list += "marker"+marker_count +", "+"route"+marker_count +", ";
				}
				else
				{
					variables_list += "marker"+marker_count +", "+"route"+marker_count +";" ;

				}

			}
			content+=variables_list;


			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				content+= "\nvar startPos"+marker_count +" = ["+start_pos.get(marker_count)+"];";

			}

			content+="var speed = 40; // km/h\n";

			content+="var delay = 100;\n";

			content+="function animateMarker(marker, coords, km_h, route, startPos)\n{\n"+
			"var target = 0;\n"+
			"var km_h = km_h || 40;\n"+
			"coords.push([startPos[0], startPos[1]]);\n"+
			"function goToPoint()\n"+
			"{\n"+
			"var lat = marker.position.lat();\n"+
			"var lng = marker.position.lng();\n"+
			"var step = (km_h * 1000 * delay) / 3600000; // in meters\n"+
			"var dest = new google.maps.LatLng(\n"+
			"coords[target][0], coords[target][1]);\n"+
			"var distance =\n"+
			"google.maps.geometry.spherical.computeDistanceBetween(dest, marker.position); // in meters\n"+
			"var numStep = distance / step;\n"+
			"var i = 0;\n"+
			"var deltaLat = (coords[target][0] - lat) / numStep;\n"+
			"var deltaLng = (coords[target][1] - lng) / numStep;\n"+
			"function moveMarker()\n"+
			"{\n"+
			"lat += deltaLat;\n"+
			"lng += deltaLng;\n"+
			" i += step;\n"+
			"if (i < distance)"+
			"\n {\n"+
			"route.getPath().push(new google.maps.LatLng(lat, lng));\n"+
			"marker.setPosition(new google.maps.LatLng(lat, lng));\n"+
			"setTimeout(moveMarker, delay);\n"+
			"}\n"+
			"else\n"+
			"{\n"+
			"marker.setPosition(dest);\n"+
			"target++;\n"+
			"if (target == coords.length){ //target = 0;\n"+
			"}\n"+
			"setTimeout(goToPoint, delay);\n"+
			"}\n }\n"+
			"if(target < (coords.length-1)) { moveMarker(); }\n"+
			"}goToPoint();\n"+
			"}\n\n";

			content+="function initialize()\n{\n"+
			"var myOptions = {\n"+
			"zoom: 11,\n"+
			"center: new google.maps.LatLng("+start_pos.get(1)+"),\n"+
			"mapTypeId: google.maps.MapTypeId.ROADMAP\n"+
			"};\n";


			content+= "map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions);\n";


			// The current time in milliseconds is appended as a query string, so each page load
			// asks for the KML under a new URL.
			content+="var kmlPath = \""+kmlUrl+"\";\n"+
			"var urlSuffix = (new Date).getTime().toString();\n"+
			"var layer = new google.maps.KmlLayer(kmlPath + '?' + urlSuffix );\n"+
			"layer.setMap(map);\n\n";

			content+="var geocoder = new google.maps.Geocoder();\n";

			
			content+="google.maps.event.addListener(map, 'click', function(event) {\n"+
			"geocoder.geocode({\n"+
			"'latLng': event.latLng\n"+
			"}, function(results, status) {\n"+
			"if (status == google.maps.GeocoderStatus.OK) {\n"+
			"if (results[0]) {\n"+
			"new google.maps.InfoWindow({\n"+
			"position: results[0].geometry.location,\n"+
			"content: results[0].formatted_address\n"+
			"}).open(map);\n"+
			" }\n"+
			" }\n"+
			"});\n"+
			"});\t\n";


			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				content+= "\nroute"+marker_count +"= new google.maps.Polyline({\n"+
				"path: [],\n"+
				"geodesic : true,\n"+
				"strokeColor: '#FF0000',\n"+
				"strokeOpacity: 2.0,\n"+
				"strokeWeight: 5,\n"+
				"editable: false,\n"+
				"map:map\n"+
				"});\n";


			}



			for (int marker_count=1; marker_count<instanceCounter; marker_count++){

				content+="\nmarker"+marker_count+"= new google.maps.Marker({\n"+
				"position: new google.maps.LatLng(startPos"+marker_count+"[0], startPos"+marker_count+"[1]),\n"+
				"map: map,\n"+
				"icon: 'car-24.png'\n"+
				"});\n";
			}
			content+="\ngoogle.maps.event.addListenerOnce(map, 'idle', function()\n{\n";

			for (int marker_count=1; marker_count<instanceCounter; marker_count++){
				content+=	"\nanimateMarker(marker"+marker_count+", [";

				content +=coordinates_list.get(marker_count)+"\n"+
				"], speed, route"+marker_count+", startPos"+marker_count+");\n\n";
			}
			content+=	" });\n}\n";

			content+="google.maps.event.addDomListener(window, 'load', initialize);\n</script>\n</head>\n<body onload=\"initialize()\">\n"+

			"<div id=\"map_canvas\"></div>\n</body>\n</html>\n";






			fw = new FileWriter(FILENAME);
			bw = new BufferedWriter(fw);
			bw.write(content);



			System.out.println("Done with Plume File Writing");

		} catch (IOException e) {

			e.printStackTrace();

		} finally {

			try {

				if (bw != null)
					bw.close();

				if (fw != null)
					fw.close();

			} catch (IOException ex) {

				ex.printStackTrace();

			}

		}
	}



	/**
	 * Starts a single simulator that the factory prepares from a File, not from direction points.
	 * Its start position and rows are stored like those from /dc, so pages written by a later /dc
	 * call include it. This handler writes no pages.
	 */
	@RequestMapping("/start")
	public synchronized GpsSimulatorInstance start() {

		GpsSimulator gpsSimulator = new GpsSimulator();
		gpsSimulator.setMessageChannel(messageChannel);
		gpsSimulator.setKmlService(kmlService);
		gpsSimulator.setShouldMove(true);
		gpsSimulator.setExportPositionsToKml(true);
		gpsSimulator.setSpeedInKph(40.0);
		gpsSimulator.setId(instanceCounter);

		Set<Long> instanceIds = new HashSet<Long>(taskFutures.keySet());
		instanceIds.add(instanceCounter);

		// Here the KML setup runs before the task is submitted, and it uses the one-argument form
		// with no look-at point.
		kmlService.setupKmlIntegration(instanceIds);

		gpsSimulatorFactory.prepareGpsSimulator(gpsSimulator, new File(""));
		// The pages that /dc writes read a start position and route rows for every id, as /dc stores them.
		List<Point> points = gpsSimulator.getPoints();
		// If getPoints returns an empty list, this line throws before the task is submitted and
		// before the counter moves.
		start_pos.put((int)instanceCounter, (points.get(0).getLatitude())+", "+(points.get(0).getLongitude()));
		String rows = "";
		for (int i=1; i<points.size();i++)
		{
			// Uses the same row format as /dc: six decimals and a comma after every row but the
			// last.
			rows +="\n\t\t["+String.format("%.6f", points.get(i).getLatitude())+", "+String.format("%.6f", points.get(i).getLongitude())+"]"+(i == points.size()-1 ? "" : ",");
		}
		coordinates_list.put((int)instanceCounter, rows);

		final Future<?> future = taskExecutor.submit(gpsSimulator);
		final GpsSimulatorInstance instance = new GpsSimulatorInstance(instanceCounter, gpsSimulator, future);
		taskFutures.put(instanceCounter, instance);
		instanceCounter+=1;

		return instance;
	}

	/**
	 * Returns the map's live values view, not a copy. No lock is taken, so entries added or
	 * cleared by a concurrent request may or may not appear.
	 */
	@RequestMapping("/status")
	public Collection<GpsSimulatorInstance> status() {

		return taskFutures.values();
	}

	/**
	 * Stops each simulator, then cancels its Future with interruption, and counts only the tasks
	 * whose cancel returned true, so tasks that had already finished are not counted. Clearing
	 * taskFutures empties /status and the next KML id set, while start_pos and coordinates_list
	 * keep their entries for later pages.
	 */
	@RequestMapping("/cancel")
	public synchronized int cancel() {

		int numberOfCancelledTasks = 0;

		for (Map.Entry<Long, GpsSimulatorInstance> entry: taskFutures.entrySet()) {
			GpsSimulatorInstance instance = entry.getValue();
			instance.getGpsSimulator().cancel();
			final boolean wasCancelled = instance.getGpsSimulatorTask().cancel(true);
			if ( wasCancelled ) {
				numberOfCancelledTasks++;
			}
		}
		taskFutures.clear();

		return numberOfCancelledTasks;
	}

	/**
	 * Returns the direction inputs as loaded, without starting anything.
	 */
	@RequestMapping("/directions")
	public List<DirectionInput> directions() {

		return pathService.loadDirectionInput();
	}

	/**
	 * Picks a launch command from the lowercased os.name property. Any exception from exec is
	 * swallowed, and an OS name that matches no branch opens nothing.
	 */
	public static void openInBrowser(String url) {
		System.out.println("^^^^^^^^^^^^^^^^^^^^^^^^^^");


		String os = System.getProperty("os.name").toLowerCase();


		Runtime rt = Runtime.getRuntime();

		try {
			if (os.indexOf( "win" ) >= 0) {

				rt.exec( "rundll32 url.dll,FileProtocolHandler " + url);

			} else if (os.indexOf( "mac" ) >= 0) {

				rt.exec( "open " + url);

			} else if (os.indexOf("nix") >=0 || os.indexOf( "nux") >=0) {

	                   // Build a list of browsers to try, in this order.
				String[] browsers = {"epiphany", "firefox", "mozilla", "konqueror",
					"netscape","opera","links","lynx"};

	                   // Build a command string which looks like "browser1 "url" || browser2 "url" ||..."

				StringBuffer cmd = new StringBuffer();
				// Example for map_display.html: epiphany "map_display.html"  || firefox
				// "map_display.html" and so on. The shell stops at the first browser that
				// succeeds.
				for (int i=0; i<browsers.length; i++)
					cmd.append( (i==0  ? "" : " || " ) + browsers[i] +" \"" + url + "\" ");

				// Passing sh -c as an array lets a shell read the || chain, which a single exec
				// string would not do.
				rt.exec(new String[] { "sh", "-c", cmd.toString() });

			}
		} catch (Exception e) {

		}
	}
}
