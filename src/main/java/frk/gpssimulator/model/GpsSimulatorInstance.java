package frk.gpssimulator.model;

import frk.gpssimulator.GpsSimulator;

import java.util.concurrent.Future;

/**
 * A started simulator with the id it is tracked by and the task it runs in.
 */
public class GpsSimulatorInstance {

	private long id;
	private GpsSimulator gpsSimulator;
	private Future<?> gpsSimulatorTask;

	public GpsSimulatorInstance(long id, GpsSimulator gpsSimulator, Future<?> gpsSimulatorTask) {
		this.id = id;
		this.gpsSimulator = gpsSimulator;
		this.gpsSimulatorTask = gpsSimulatorTask;
	}

	public long getId() {
		return id;
	}

	public GpsSimulator getGpsSimulator() {
		return gpsSimulator;
	}

	public Future<?> getGpsSimulatorTask() {
		return gpsSimulatorTask;
	}
}
