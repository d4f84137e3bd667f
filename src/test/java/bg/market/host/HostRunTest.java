/*
 * Runs ServiceHost end to end as a child java process, using the demo service jar built from
 * stubs/demo-service, and checks its merged output. Host starts the process, a daemon thread
 * appends each output line to a shared buffer, await polls that buffer, and exit waits for the
 * exit code. Plans hold waves as "wave.N=name=port=jar", with the services of one wave separated
 * by "|". The tests cover a full run stopped over the control port, --prepare laying services out
 * only once, exit 1 when a service fails to start and exit 2 when a watched service stops
 * answering.
 */
package bg.market.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, each through the host started as users start it, over the stand-in service in stubs/. */
class HostRunTest {

	/**
	 * Made absolute so plan lines that embed it name the same file whatever directory the host
	 * resolves them against.
	 */
	static final Path STAND_IN = Path.of("stubs/demo-service/target/demo-service.jar").toAbsolutePath();
	static final HttpClient HTTP = HttpClient.newHttpClient();

	@TempDir
	Path dir;

	@BeforeAll
	static void standInIsBuilt() {
		// Fails every test early, naming the build command, when the jar has not been built.
		assertTrue(Files.isRegularFile(STAND_IN), STAND_IN + " is missing - mvn -B -f stubs/demo-service/pom.xml package");
	}

	/**
	 * Binds an ephemeral loopback port, closes it and returns its number for a plan line.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** The host in its own {@code java} process on this test's class path, its output collected. */
	static final class Host implements AutoCloseable {
		final Process process;
		/**
		 * StringBuffer is synchronized, and it is written by the reader thread while the test
		 * thread reads it.
		 */
		final StringBuffer out = new StringBuffer();
		final Thread reader;

		Host(String... args) throws IOException {
			// Uses the same Java installation and class path as the test, so ServiceHost's classes
			// are found.
			List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path")));
			command.addAll(List.of(args));
			// Merges stderr into stdout so one reader sees all output.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			reader = new Thread(() -> {
				try (BufferedReader in = process.inputReader()) {
					in.lines().forEach(line -> out.append(line).append('\n'));
				} catch (IOException | UncheckedIOException ended) {
					// the process is gone
				}
			});
			// A daemon reader cannot keep the test JVM alive if the stream never closes.
			reader.setDaemon(true);
			reader.start();
		}

		void await(String text, int seconds) throws InterruptedException {
			long deadline = System.currentTimeMillis() + seconds * 1000L;
			while (!out.toString().contains(text)) {
				// Fails at the deadline, or as soon as the reader has ended, since no further
				// output can come; the second contains check catches text that arrived just before
				// the reader ended.
				if (System.currentTimeMillis() > deadline || !reader.isAlive() && !out.toString().contains(text)) {
					fail("the host never said \"" + text + "\":\n" + out);
				}
				Thread.sleep(200);
			}
		}

		int exit(int seconds) throws InterruptedException {
			if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
				fail("the host did not end in " + seconds + "s:\n" + out);
			}
			// Waits for the reader to drain the remaining output, so out is complete when callers
			// read it.
			reader.join(5_000);
			return process.exitValue();
		}

		@Override
		public void close() {
			// Kills a host still running when a test fails partway; it does nothing to a process
			// that has already exited.
			process.destroyForcibly();
		}
	}

	Path plan(String... lines) throws IOException {
		// Each call overwrites the same plan.properties in the temp directory, one line per
		// argument.
		return Files.write(dir.resolve("plan.properties"), List.of(lines));
	}

	static HttpResponse<String> http(int port, String path, boolean post) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		// A POST with an empty body is what the actuator shutdown endpoint is sent.
		return HTTP.send(post ? request.POST(HttpRequest.BodyPublishers.noBody()).build() : request.build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void runsThePlanAndStopsNewestFirstOnStop() throws Exception {
		int first = freePort();
		int second = freePort();
		// Two waves: first in wave 0, second in wave 1.
		Path plan = plan("configRepo=" + Path.of("stubs/config").toAbsolutePath(),
				"wave.0=first=" + first + "=" + STAND_IN, "wave.1=second=" + second + "=" + STAND_IN);
		// host.version is expected to come back as the version in the HELLO answer, here "OK <pid>
		// 7.1".
		try (Host host = new Host("-Dhost.version=7.1", "bg.market.host.ServiceHost", plan.toString())) {
			host.await("All 2 services are up", 180);
			assertTrue(http(first, "/actuator/health", false).body().contains("\"status\":\"UP\""));
			// The test expects the timing directory to be a timing/ folder beside the plan file.
			assertTrue(http(second, "/actuator/env", false).body().contains(
					"\"market.timing.dir\":{\"value\":\"" + dir.toAbsolutePath().resolve("timing") + "\""));

			Properties pidFile = new Properties();
			// The host writes host.pid beside the plan, and the control port and token are read
			// from it.
			try (Reader in = Files.newBufferedReader(dir.resolve("host.pid"))) {
				pidFile.load(in);
			}
			int control = Integer.parseInt(pidFile.getProperty("controlPort"));
			String token = pidFile.getProperty("token");
			assertEquals("OK " + host.process.pid() + " 7.1", HostControlTest.send(control, "HELLO " + token));
			assertEquals("DENIED", HostControlTest.send(control, "HELLO not-" + token));
			// In this run the real host answers ERR to a priority change that the stub commands in
			// HostControlTest accept.
			assertEquals("ERR", HostControlTest.send(control, "PRIORITY " + token + " normal"));
			assertEquals("OK", HostControlTest.send(control, "STOP " + token));

			assertEquals(0, host.exit(60));
			String said = host.out.toString();
			// Stop order is the reverse of start order, so the wave-1 service stops before the
			// wave-0 one.
			assertTrue(said.contains("Stopping the services in order: second, first"), said);
			assertTrue(said.indexOf("second stopped") < said.indexOf("first stopped"), said);
			assertFalse(Files.exists(dir.resolve("host.pid")));
		}
	}

	@Test
	void preparesEachServiceOnceAndFailsOnAMissingJar() throws Exception {
		Path plan = plan("wave.0=a=" + freePort() + "=" + STAND_IN + "|b=" + freePort() + "=" + STAND_IN);
		// The first --prepare lays out both services; the second finds them already laid out and
		// reports 0.
		for (String laidOut : new String[]{"Prepared: 2 laid out", "Prepared: 0 laid out"}) {
			try (Host host = new Host("bg.market.host.ServiceHost", "--prepare", plan.toString())) {
				assertEquals(0, host.exit(120));
				// The process has already exited and the reader has been joined, so the output is
				// complete and five seconds is enough.
				host.await(laidOut, 5);
			}
		}
		plan("wave.0=a=" + freePort() + "=" + dir.resolve("missing.jar"));
		try (Host host = new Host("bg.market.host.ServiceHost", "--prepare", plan.toString())) {
			assertEquals(1, host.exit(60));
		}
	}

	@Test
	void endsAtOnceWhenAServiceFailsToStart() throws Exception {
		int port = freePort();
		// Both services share one port, so the second cannot bind it.
		Path plan = plan("wave.0=one=" + port + "=" + STAND_IN + "|two=" + port + "=" + STAND_IN);
		// A 600 s health timeout, far above the 120 s exit wait, shows that the host ends on the
		// failure itself and does not wait out the timeout.
		try (Host host = new Host("-Dhost.healthTimeoutSeconds=600", "bg.market.host.ServiceHost", plan.toString())) {
			assertEquals(1, host.exit(120));
			assertTrue(host.out.toString().contains("failed to start"), host.out.toString());
		}
	}

	@Test
	void endsWithTwoWhenAWatchedServiceStopsAnswering() throws Exception {
		Path config = Files.createDirectories(dir.resolve("config"));
		// Exposes the shutdown endpoint so the test can stop the service from outside the host.
		Files.writeString(config.resolve("application.yml"), "management.endpoints.web.exposure.include: health,shutdown\n"
				+ "management.endpoint.shutdown.access: unrestricted\n");
		int port = freePort();
		Path plan = plan("configRepo=" + config, "wave.0=watched=" + port + "=" + STAND_IN);
		// Checks every second and gives up after two misses, so the shutdown is noticed within a
		// few seconds.
		try (Host host = new Host("-Dhost.watchEverySeconds=1", "-Dhost.watchMisses=2", "bg.market.host.ServiceHost",
				plan.toString())) {
			host.await("All 1 services are up", 180);
			assertEquals(200, http(port, "/actuator/shutdown", true).statusCode());
			assertEquals(2, host.exit(60));
			assertTrue(host.out.toString().contains("watched has been down"), host.out.toString());
		}
	}
}
