/*
 * Moves a position along a list of route points in real time and publishes it once per loop on
 * whatever thread runs it. run() sends the current position, stops once the last point has been
 * reached, sleeps a second, then turns the measured elapsed time and speedInKph into meters for
 * move(). move() walks segment by segment using distanceInMeters and interpolates inside the
 * segment where the distance runs out. The points, the starting position and the channel must be
 * set before run(); KmlService is used only when exportPositionsToKml is on. currentPosition and
 * cancelled are volatile, so other threads see the latest position and the stop request.
 */
package frk.gpssimulator;

import frk.gpssimulator.model.Point;
import frk.gpssimulator.service.KmlService;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Drives along its route's points at speedInKph. Every second it sends a message with its id (header
 * "simulatorId") and its current position to the message channel and, with exportPositionsToKml,
 * has the KmlService write that position. It ends at the route's last point, on cancel() or when
 * its thread is interrupted.
 */
public class GpsSimulator implements Runnable {

	/**
	 * Mean Earth radius; all distances are taken on a sphere of this size.
	 */
	private static final double EARTH_RADIUS_IN_METERS = 6371000;

	private long id;
	private MessageChannel messageChannel;
	private KmlService kmlService;
	private boolean shouldMove;
	private boolean exportPositionsToKml;
	private double speedInKph;
	private List<Point> points;
	/**
	 * Index of the point being headed for. It starts at 1 because the simulator begins on point 0,
	 * and reaching points.size() means the route is finished.
	 */
	private int nextPointIndex = 1;
	private volatile Point currentPosition;
	private volatile boolean cancelled;

	@Override
	public void run() {
		// Taken before the first sleep, so the first move also covers the time spent sending.
		long lastMove = System.currentTimeMillis();
		try {
			while (!cancelled) {
				// Sent before the end check, so the final position on the last point is still
				// published once before run returns.
				messageChannel.send(MessageBuilder.withPayload(currentPosition).setHeader("simulatorId", id).build());
				if (exportPositionsToKml) {
					kmlService.updatePosition(id, currentPosition);
				}
				// A one-point route sends a single message and ends without sleeping.
				if (nextPointIndex >= points.size()) {
					return;
				}
				Thread.sleep(1000);
				long now = System.currentTimeMillis();
				// While shouldMove is off, lastMove still advances, so switching it on later does
				// not make up the idle time in one jump.
				if (shouldMove) {
					// km/h times milliseconds divided by 3600 gives meters: 50 km/h over 1000 ms
					// is 50 * 1000 / 3600, about 13.9 m.
					move(speedInKph * (now - lastMove) / 3600.0);
				}
				lastMove = now;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the executor's thread; the loop has already been
			// left, so run ends.
			Thread.currentThread().interrupt();
		}
	}

	// Goes the given distance along the route, past as many points as it covers.
	private void move(double meters) {
		while (nextPointIndex < points.size()) {
			Point next = points.get(nextPointIndex);
			double toNext = distanceInMeters(currentPosition, next);
			// Strictly less, so a distance that lands exactly on a point snaps to that point and
			// advances the index.
			if (meters < toNext) {
				// Example: 30 m into a 120 m segment gives a fraction of 0.25, a quarter of the
				// way in both latitude and longitude.
				double fraction = meters / toNext;
				currentPosition = new Point(
						currentPosition.getLatitude() + (next.getLatitude() - currentPosition.getLatitude()) * fraction,
						currentPosition.getLongitude() + (next.getLongitude() - currentPosition.getLongitude()) * fraction);
				return;
			}
			// The remainder carries into the next segment. If it outruns the route, the loop ends
			// on the last point with the index at points.size().
			meters -= toNext;
			currentPosition = next;
			nextPointIndex++;
		}
	}

	// Great-circle (haversine) distance.
	private static double distanceInMeters(Point a, Point b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
		// h is the haversine of the central angle; asin of its root, doubled and scaled by the
		// radius, gives the arc length.
		return 2 * EARTH_RADIUS_IN_METERS * Math.asin(Math.sqrt(h));
	}

	/**
	 * Takes effect at the next loop check, up to a second later; it does not interrupt a sleep in
	 * progress.
	 */
	public void cancel() {
		cancelled = true;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getSpeedInKph() {
		return speedInKph;
	}

	public void setSpeedInKph(double speedInKph) {
		this.speedInKph = speedInKph;
	}

	public Point getCurrentPosition() {
		return currentPosition;
	}

	public void setCurrentPosition(Point currentPosition) {
		this.currentPosition = currentPosition;
	}

	/**
	 * Keeps the whole route out of the JSON for a simulator, while its position is still written.
	 */
	@JsonIgnore
	public List<Point> getPoints() {
		return points;
	}

	public void setPoints(List<Point> points) {
		this.points = points;
	}

	public void setShouldMove(boolean shouldMove) {
		this.shouldMove = shouldMove;
	}

	public void setExportPositionsToKml(boolean exportPositionsToKml) {
		this.exportPositionsToKml = exportPositionsToKml;
	}

	public void setMessageChannel(MessageChannel messageChannel) {
		this.messageChannel = messageChannel;
	}

	public void setKmlService(KmlService kmlService) {
		this.kmlService = kmlService;
	}
}
