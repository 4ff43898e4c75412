package frk.gpssimulator.model;

/**
 * A position in degrees. Jackson reads and writes it as {"latitude": ..., "longitude": ...}.
 */
public class Point {

	private double latitude;
	private double longitude;

	public Point() {
	}

	public Point(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
