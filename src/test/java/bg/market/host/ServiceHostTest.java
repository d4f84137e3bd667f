/*
 * Unit-tests ServiceHost's static helpers without child processes: readPlan parses waves,
 * arguments builds a service's command-line options, recordStarted and stopInOrder keep a static
 * list of started services and stop them newest first, startFailed lets waitForHealth give up
 * early, and looksAlive probes liveness before falling back to the health body, checked here
 * against an in-process HttpServer. Static state is cleared in finally blocks because it outlives
 * each test.
 */
package bg.market.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceHostTest {

	@TempDir
	Path dir;

	@Test
	void readsThePlanWaveByWaveAndRefusesBadOnes() throws IOException {
		Path plan = Files.writeString(dir.resolve("plan.properties"),
				"wave.0=a=8081=a.jar||\nwave.1= b = 8082 = lib/b.jar | c=8083=c.jar\nwave.3=d=8084=d.jar\n");
		List<List<ServiceHost.App>> waves = ServiceHost.readPlan(plan);
		assertEquals(List.of(
				List.of(new ServiceHost.App("a", Path.of("a.jar"), 8081)),
				List.of(new ServiceHost.App("b", Path.of("lib/b.jar"), 8082), new ServiceHost.App("c", Path.of("c.jar"), 8083))),
				waves);

		// An entry without "=" separators fails as an UncheckedIOException.
		Files.writeString(plan, "wave.0=a=8081=a.jar|b-8082-b.jar\n");
		assertThrows(UncheckedIOException.class, () -> ServiceHost.readPlan(plan));
		// A plan with no wave.0 fails as an IOException.
		Files.writeString(plan, "wave.1=a=8081=a.jar\n");
		assertThrows(IOException.class, () -> ServiceHost.readPlan(plan));
	}

	@Test
	void givesEachServiceItsPortNameConfigAndTimingDir() {
		ServiceHost.App app = new ServiceHost.App("orders", Path.of("orders.jar"), 9001);
		// With no config directory and no timing directory, only the port and the log level tag
		// are passed.
		assertEquals(List.of("--server.port=9001", "--logging.pattern.level=%5p [orders]"),
				ServiceHost.arguments(app, null, null));
		// A config directory adds an optional import of the shared application.yml and of a file
		// named after the service; the timing directory is passed absolute.
		assertEquals(List.of("--server.port=9001", "--logging.pattern.level=%5p [orders]",
				"--spring.config.import=optional:file:cfg/application.yml,optional:file:cfg/orders.yml",
				"--market.timing.dir=" + dir.toAbsolutePath()),
				ServiceHost.arguments(app, "cfg", dir));
	}

	@Test
	void stopsNewestFirstAndLeavesAServiceWithoutSpringBootToTheProcess() throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		// A loader that sees only platform classes cannot find Spring Boot, so each service is
		// reported as left to the process.
		try (URLClassLoader plain = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader())) {
			ServiceHost.forgetStarted();
			for (String name : List.of("first", "second", "third")) {
				ServiceHost.recordStarted(name, plain);
			}
			// Output is captured only after recording, so the log holds only what stopInOrder
			// printed.
			System.setOut(new PrintStream(said, true, StandardCharsets.UTF_8));
			ServiceHost.stopInOrder(1_000);
		} finally {
			// Restores stdout and clears the static list even when stopping throws.
			System.setOut(out);
			ServiceHost.forgetStarted();
		}
		String log = said.toString(StandardCharsets.UTF_8);
		assertTrue(log.contains("Stopping the services in order: third, second, first"), log);
		assertTrue(log.indexOf("third is left") < log.indexOf("second is left")
				&& log.indexOf("second is left") < log.indexOf("first is left"), log);
	}

	@Test
	void doesNotWaitForAServiceThatFailedToStart() throws IOException {
		// A recorded start failure is expected to make waitForHealth return false at once; the
		// five-second check proves it did not wait out the 30 it was given.
		ServiceHost.startFailed("broken", new IllegalStateException("boom"));
		try {
			long begun = System.currentTimeMillis();
			assertFalse(ServiceHost.waitForHealth(new ServiceHost.App("broken", Path.of("b.jar"), HostRunTest.freePort()), 30));
			assertTrue(System.currentTimeMillis() - begun < 5_000);
		} finally {
			// Clears the recorded failure so other tests do not see it.
			ServiceHost.forgetFailures();
		}
	}

	@Test
	void takesLivenessAndFallsBackToTheHealthBodyWhereItIsNotPublished() throws IOException {
		// One-element arrays let the handler lambda see values the test changes later.
		boolean[] liveness = {true};
		String[] health = {"{\"status\":\"UP\"}"};
		AtomicInteger livenessAsked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/actuator/health", exchange -> {
			// HttpServer contexts match by path prefix, so this one handler also serves
			// /actuator/health/liveness.
			boolean probe = exchange.getRequestURI().getPath().endsWith("/liveness");
			if (probe) {
				livenessAsked.incrementAndGet();
			}
			byte[] body = (probe ? "{\"status\":\"UP\"}" : health[0]).getBytes(StandardCharsets.UTF_8);
			if (probe && !liveness[0]) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		Set<Integer> noLiveness = new HashSet<>();
		try {
			health[0] = "{\"status\":\"DOWN\"}";
			// A liveness UP is enough even while the health body says DOWN.
			assertTrue(ServiceHost.looksAlive(port, noLiveness), "liveness UP is enough");
			assertTrue(noLiveness.isEmpty());

			liveness[0] = false;
			// After the 404 the port is added to noLiveness and the DOWN health body decides.
			assertFalse(ServiceHost.looksAlive(port, noLiveness), "no liveness, health DOWN");
			assertEquals(Set.of(port), noLiveness);
			health[0] = "{\"status\":\"UP\"}";
			int asked = livenessAsked.get();
			assertTrue(ServiceHost.looksAlive(port, noLiveness));
			// Once a port is in the set, liveness is not asked again, only health.
			assertEquals(asked, livenessAsked.get(), "liveness is not asked again once it answered 404");
		} finally {
			server.stop(0);
		}
		// Once the server has stopped, nothing listens on the port and the answer is false.
		assertFalse(ServiceHost.looksAlive(port, new HashSet<>()), "nothing serving");
	}
}
