package frk.gpssimulator;

import frk.gpssimulator.model.Point;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * The taskExecutor that runs the simulators, each in a thread of its own, and the sendPosition
 * channel that they send to, with a subscriber that logs each position.
 */
@Configuration
public class GpsSimulatorConfiguration {

	@Bean
	public AsyncTaskExecutor taskExecutor() {
		return new SimpleAsyncTaskExecutor("gps-simulator-");
	}

	@Bean
	public MessageChannel sendPosition() {
		return new PublishSubscribeChannel();
	}

	@ServiceActivator(inputChannel = "sendPosition")
	public void logPosition(Message<Point> message) {
		Point position = message.getPayload();
		System.out.println("Simulator " + message.getHeaders().get("simulatorId") + " is at " + position.getLatitude() + ", " + position.getLongitude());
	}
}
