package frk.gpssimulator.model;

/**
 * One route to ask the Directions service for: origin and destination as it takes them, e.g.
 * "47.6097,-122.3331".
 */
public class DirectionInput {

	private String from;
	private String to;

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	@Override
	public String toString() {
		return from + " -> " + to;
	}
}
