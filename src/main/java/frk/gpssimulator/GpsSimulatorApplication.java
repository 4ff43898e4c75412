/*
 * Starts the Spring Boot application; scanning from this package picks up the configuration and
 * services beneath it.
 */
package frk.gpssimulator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GpsSimulatorApplication {

	public static void main(String[] args) {
		SpringApplication.run(GpsSimulatorApplication.class, args);
	}
}
