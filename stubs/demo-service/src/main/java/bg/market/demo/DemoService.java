package bg.market.demo;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stands in for the market's services, which can't be had here: no endpoints or logic of its
 * own - the host only calls its main, its /actuator/health and Spring Boot's shutdown hook.
 */
@SpringBootApplication
public class DemoService {

	public static void main(String[] args) {
		SpringApplication.run(DemoService.class, args);
	}
}
