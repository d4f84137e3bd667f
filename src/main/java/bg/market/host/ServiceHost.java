package bg.market.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the services named in a plan inside ONE JVM.
 *
 * <p>Each service starts the way its own {@code main} would, on its own class loader over
 * its own {@link ExplodedApp} layout. The plan groups the services into waves: a wave is
 * started, and the next one only once every service in it reports healthy. Once all are
 * up they are watched, and the process ends if one stops answering.
 *
 * <p>With {@code --prepare} the services are only laid out ahead of time, and the process exits.
 */
public final class ServiceHost {

	private ServiceHost() {
	}

	/** One service to run: its name, its jar and its port. */
	record App(String name, Path jar, int port) {
	}

	/** A service that has started, and the class loader it started on. */
	record Started(String name, ClassLoader loader) {
	}

	/** Which of the services have started, in the ORDER they started. */
	private static final List<Started> STARTED = new CopyOnWriteArrayList<>();

	/** Set once an ordered stop has begun - so that can never be mistaken for a crash. */
	private static volatile boolean stopping;

	/**
	 * Services whose {@code main} threw before they ever came up - cause recorded per service.
	 *
	 * <p>The health wait checks this, so a broken service is given up on as soon as it fails
	 * rather than holding every later one until its deadline.
	 */
	private static final Map<String, Throwable> FAILED = new ConcurrentHashMap<>();

	/** How long a just-woken machine is given to catch up before the watch may take anyone down. */
	private static final int WAKE_GRACE_MINUTES = 3;

	public static void main(String[] args) throws Exception {
		// Prepare mode is taken only when the plan path follows the flag; System.exit never
		// returns, so the return only ends the method for the compiler.
		if (args.length >= 2 && "--prepare".equals(args[0])) {
			System.exit(prepare(Path.of(args[1])));
			return;
		}
		if (args.length < 1) {
			throw new IllegalArgumentException("Usage: service-host <plan.properties> | service-host --prepare <plan.properties>");
		}
		Path planFile = Path.of(args[0]);
		List<List<App>> waves = readPlan(planFile);
		String configRepo = readConfigRepo(planFile);
		Path cache = cacheDir(planFile);
		Files.createDirectories(cache);
		Path timingDir = timingDir(planFile);

		String priority = System.getProperty("host.priority", "");
		if (!priority.isBlank()) {
			log("priority " + priority + (WindowsPriority.set(priority) ? "" : " - not set"));
		}
		// The control port is open before any service starts, so a stop can arrive mid-wave; that
		// is why the health wait below checks stopping.
		listenForTheLauncher(planFile, waves);
		long started = System.currentTimeMillis();
		for (List<App> wave : waves) {
			// One count per service in the wave; each start thread counts down when its main
			// returns or throws, so await() cannot hang on a failed main.
			CountDownLatch inWave = new CountDownLatch(wave.size());
			for (App app : wave) {
				start(app, cache, configRepo, timingDir, inWave);
			}
			inWave.await();
			for (App app : wave) {
				// The timeout applies to each service in turn, not to the wave: three services
				// that never answer hold the start for up to 3 x 180 s.
				if (!waitForHealth(app, Integer.getInteger("host.healthTimeoutSeconds", 180))) {
					if (stopping) {
						// a stop was ordered while waiting - ending on a failure now would
						// report a crash for an ordered stop
						return;
					}
					log(app.name() + " did not report healthy - see the log above for what it said.");
					System.exit(1);
				}
			}
		}
		log("All " + waves.stream().mapToInt(List::size).sum() + " services are up in one process ("
				+ (System.currentTimeMillis() - started) / 1000 + "s).");
		// Flattened in plan order, so the watch's miss counters line up by index with this list.
		watchThemAll(waves.stream().flatMap(List::stream).toList());
	}

	/** The caches belong next to the plan unless {@code host.cacheDir} says otherwise. */
	static Path cacheDir(Path planFile) {
		// Defaults to a host-cache directory beside the plan file.
		return Path.of(System.getProperty("host.cacheDir",
				planFile.toAbsolutePath().getParent().resolve("host-cache").toString()));
	}

	/**
	 * Opens the control port the launcher talks to ({@code hello}, {@code stop},
	 * {@code priority}) and writes the pid file that tells the launcher where to find it.
	 */
	private static void listenForTheLauncher(Path planFile, List<List<App>> waves) throws IOException {
		// Without a token from the environment a fresh one is made; the pid file carries it to the
		// launcher either way.
		String token = System.getenv("HOST_CONTROL_TOKEN");
		if (token == null || token.isBlank()) {
			token = HostControl.newToken();
		}
		String version = System.getProperty("host.version", "");
		long pid = ProcessHandle.current().pid();
		HostControl control = new HostControl(token, new HostControl.Commands() {
			@Override
			public String hello() {
				return pid + " " + (version.isBlank() ? "-" : version);
			}

			@Override
			public void stop() {
				// The setting is in seconds per service; the default 30 gives 30 000 ms, so five
				// services may take up to 150 s to stop.
				stopInOrder(Long.getLong("host.stopSecondsPerService", 30) * 1000);
				// Exiting also runs the shutdown hook that removes the pid file.
				System.exit(0);
			}

			@Override
			public boolean priority(String level) {
				boolean done = WindowsPriority.set(level);
				log("priority " + level + (done ? "" : " - not set"));
				return done;
			}
		});
		int port = control.start(Integer.getInteger("host.controlPort", 0));
		Path pidFile = Path.of(System.getProperty("host.pidFile",
				planFile.toAbsolutePath().getParent().resolve("host.pid").toString()));
		// 0 when the platform cannot report when this process started.
		long startedAt = ProcessHandle.current().info().startInstant()
				.map(Instant::toEpochMilli).orElse(0L);
		List<Integer> ports = waves.stream().flatMap(List::stream).map(App::port).toList();
		HostPidFile.write(pidFile, pid, startedAt, port, token, version, planFile, ports);
		// Runs on every normal exit, including the System.exit calls in this class.
		Runtime.getRuntime().addShutdownHook(new Thread(
				() -> HostPidFile.deleteIfOurs(pidFile, pid), "host-pid"));
		log("control port 127.0.0.1:" + port + " (" + pidFile.getFileName() + ")");
	}

	/**
	 * The order a stop takes the services in: the OPPOSITE of the order they started in.
	 *
	 * <p>A service is started after what it depends on, so it is asked to stop before it.
	 */
	static List<String> stopOrder(List<String> startOrder) {
		// A new list, so the caller's start order is left as it was.
		List<String> order = new ArrayList<>(startOrder);
		Collections.reverse(order);
		return order;
	}

	/**
	 * Asks each service to stop, newest first, giving each up to {@code perServiceMillis}.
	 *
	 * <p>A service that does not finish in time is left to end with the process, and the
	 * next one is asked anyway.
	 */
	static void stopInOrder(long perServiceMillis) {
		// Set first, so the start loop and the watch both see the stop before any service goes
		// down.
		stopping = true;
		// A copy, so reversing it leaves the shared start record untouched.
		List<Started> started = new ArrayList<>(STARTED);
		Collections.reverse(started);
		log("Stopping the services in order: " + String.join(", ",
				started.stream().map(Started::name).toList()));
		long begun = System.currentTimeMillis();
		for (Started service : started) {
			long one = System.currentTimeMillis();
			boolean closed = SpringCloser.close(service.name(), service.loader(), perServiceMillis);
			// the one a deadline lands on is still stopping when this returns - say so, so a
			// long count is never mistaken for a hang
			log(service.name() + (closed ? " stopped" : " is left for the end of the process")
					+ " (" + (System.currentTimeMillis() - one) + " ms).");
		}
		log("All services stopped in order (" + (System.currentTimeMillis() - begun) / 1000 + "s).");
	}

	/** Called once a service's class loader is made - the stop order is only ever over these. */
	static void recordStarted(String name, ClassLoader loader) {
		// Called before the service's main runs, so a service whose main later throws is still in
		// the stop order.
		STARTED.add(new Started(name, loader));
	}

	/** Forgets what was started, so a later stopInOrder sees only what started after it. */
	static void forgetStarted() {
		// Also clears the stopping flag, so the next run's exits are read as crashes again.
		STARTED.clear();
		stopping = false;
	}

	/**
	 * Lays every service out ahead of time, and exits.
	 *
	 * <p>Run at background priority by default, so the host's own start later finds every
	 * layout already done. Returns the exit code: 0 when prepared, 1 when it failed.
	 */
	static int prepare(Path planFile) {
		try {
			// Background unless host.priority names another level; on other systems set() returns
			// false and the log says not available.
			log("Preparing " + planFile + " (background priority"
					+ (WindowsPriority.set(System.getProperty("host.priority", "background")) ? "" : " not available") + ") ...");
			List<List<App>> waves = readPlan(planFile);
			Path cache = cacheDir(planFile);
			Files.createDirectories(cache);
			long begun = System.currentTimeMillis();
			int laidOut = 0;
			for (App app : waves.stream().flatMap(List::stream).toList()) {
				ExplodedApp exploded = new ExplodedApp(app.name(), app.jar(), cache);
				// Only stale layouts are redone, so a second prepare right after the first lays
				// out 0.
				if (exploded.isStale()) {
					log("Laying out " + app.name() + " ...");
					exploded.explode();
					laidOut++;
				}
			}
			log("Prepared: " + laidOut + " laid out in " + cache + " ("
					+ (System.currentTimeMillis() - begun) / 1000 + "s).");
			return 0;
		} catch (IOException | RuntimeException e) {
			log("Prepare failed: " + e);
			return 1;
		}
	}

	/**
	 * Watches the services once they are all up, and ends the process when one has not
	 * answered too many times in a row - so it is started again whole.
	 *
	 * <p>After the machine has slept, the services get a grace period with three times the
	 * allowed misses.
	 */
	private static void watchThemAll(List<App> apps) throws InterruptedException {
		int everySeconds = Integer.getInteger("host.watchEverySeconds", 15);
		int missesAllowed = Integer.getInteger("host.watchMisses", 4);
		// Zero or less turns watching off; joining the current thread waits forever.
		if (everySeconds <= 0) {
			// watching is turned off - just keep running
			Thread.currentThread().join();
			return;
		}
		int[] missed = new int[apps.size()];
		Set<Integer> noLiveness = new HashSet<>();
		long lastLook = System.currentTimeMillis();
		long graceUntil = 0;
		while (true) {
			// Multiplied as long, so a large interval cannot overflow int.
			Thread.sleep(everySeconds * 1000L);
			// The join never returns; the stop command's System.exit ends the process.
			if (stopping) {
				// an ordered stop is under way - stop counting, so an exit here cannot be
				// mistaken for a crash
				Thread.currentThread().join();
			}
			long now = System.currentTimeMillis();
			// A gap over three intervals counts as sleep: with 15 s, anything over 45 s.
			if (now - lastLook > everySeconds * 3000L) {
				// far longer than one sleep has passed - the machine was asleep
				log("The computer was asleep for " + (now - lastLook) / 60000 + " min - the services get "
						+ WAKE_GRACE_MINUTES + " min to catch up before any is taken for down.");
				graceUntil = now + WAKE_GRACE_MINUTES * 60_000L;
				// Misses from before the sleep are dropped, so the grace period starts every
				// service from zero.
				Arrays.fill(missed, 0);
			}
			lastLook = now;
			// With the defaults, 4 misses (about 60 s) normally, 12 for the 3 minutes after a
			// wake.
			int allowed = now < graceUntil ? missesAllowed * 3 : missesAllowed;
			for (int i = 0; i < apps.size(); i++) {
				App app = apps.get(i);
				if (looksAlive(app.port(), noLiveness)) {
					if (missed[i] > 0) {
						// reported as it clears too, so separate misses are not read as one outage
						log(app.name() + " is answering again.");
						missed[i] = 0;
					}
					continue;
				}
				missed[i]++;
				log(app.name() + " did not answer (" + missed[i] + " of " + allowed + ").");
				if (missed[i] >= allowed) {
					log(app.name() + " has been down for " + missed[i] * everySeconds
							+ "s - ending the process so it is started again whole.");
					System.exit(2);
				}
			}
		}
	}

	/** The arguments a service's own main is given, pointed at this process's settings. */
	static List<String> arguments(App app, String configRepo, Path timingDir) {
		// Spring Boot reads these as command-line properties.
		List<String> arguments = new ArrayList<>(List.of(
				"--server.port=" + app.port(),
				// every log line says which service wrote it - they all share one output
				"--logging.pattern.level=%5p [" + app.name() + "]"));
		if (configRepo != null) {
			// Both imports are optional, so a missing shared or per-service file does not stop the
			// service from starting.
			arguments.add("--spring.config.import=optional:file:" + configRepo + "/application.yml,optional:file:"
					+ configRepo + "/" + app.name() + ".yml");
		}
		if (timingDir != null) {
			arguments.add("--market.timing.dir=" + timingDir.toAbsolutePath());
		}
		return arguments;
	}

	/** Where the services write their timing, next to the plan unless {@code host.timingDir} says otherwise. */
	static Path timingDir(Path planFile) {
		return Path.of(System.getProperty("host.timingDir",
				planFile.toAbsolutePath().getParent().resolve("timing").toString()));
	}

	private static void start(App app, Path cache, String configRepo, Path timingDir, CountDownLatch done)
			throws IOException {
		ExplodedApp exploded = new ExplodedApp(app.name(), app.jar(), cache);
		if (exploded.isStale()) {
			log("Laying out " + app.name() + " (first start after an update)...");
			exploded.explode();
		}
		String startClass = exploded.startClass();
		// one loader per service, over its own layout and the platform classes only
		URLClassLoader loader = new URLClassLoader(app.name(), exploded.classpath(), ClassLoader.getPlatformClassLoader());
		// Recorded before main runs, so the stop order matches the order the loaders were made.
		recordStarted(app.name(), loader);
		Thread thread = new Thread(() -> {
			try {
				// Set before any service code runs, since libraries that load through the context
				// loader must find this service's classes.
				Thread.currentThread().setContextClassLoader(loader);
				keepTomcatOffTheGlobalUrlFactory(loader);
				Class<?> main = Class.forName(startClass, false, loader);
				List<String> arguments = arguments(app, configRepo, timingDir);
				main.getMethod("main", String[].class)
						.invoke(null, (Object) arguments.toArray(new String[0]));
			} catch (ReflectiveOperationException e) {
				// invoke wraps what main throws, so the cause is the service's own exception.
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				startFailed(app.name(), cause);
				log(app.name() + " failed to start: " + cause);
				cause.printStackTrace(System.out);
			} finally {
				// ALWAYS - a service that throws before it is up must not hold the wave
				done.countDown();
			}
		}, app.name());
		// Not a daemon, so a service's thread keeps the JVM alive until the process is told to
		// end.
		thread.setDaemon(false);
		thread.start();
	}

	/**
	 * Turns Tomcat's JVM-wide URL stream handler factory off, if the service carries Tomcat.
	 *
	 * <p>The factory is registered once for the whole JVM, and with several services in one
	 * process it must not be bound to the one that happened to register it.
	 */
	private static void keepTomcatOffTheGlobalUrlFactory(ClassLoader loader) {
		try {
			Class<?> factory = Class.forName("org.apache.catalina.webresources.TomcatURLStreamHandlerFactory",
					true, loader);
			factory.getMethod("disable").invoke(null);
		} catch (ClassNotFoundException notTomcat) {
			// no Tomcat in this service - nothing to disable
		} catch (ReflectiveOperationException unreachable) {
			log("Could not disable Tomcat's URL factory: " + unreachable);
		}
	}

	/** Recorded where {@code main} threw - the wait below checks this before anything else. */
	static void startFailed(String name, Throwable cause) {
		FAILED.put(name, cause);
	}

	/** Forgets the recorded failures, so a later start is not judged by them. */
	static void forgetFailures() {
		FAILED.clear();
	}

	/** Waits up to {@code seconds} for the service's health to answer UP; false when it does not or it failed to start. */
	static boolean waitForHealth(App app, int seconds) {
		String url = "http://localhost:" + app.port() + "/actuator/health";
		// Each round may also spend up to 3 s on the request, so the real wait can run past
		// seconds.
		for (int i = 0; i < seconds; i++) {
			if (FAILED.containsKey(app.name())) {
				// a service that threw before it came up will never be up - do not wait out
				// the rest of the deadline on it
				log(app.name() + " failed to start - not waited for (" + FAILED.get(app.name()) + ").");
				return false;
			}
			if (answersUp(url)) {
				log(app.name() + " is up.");
				return true;
			}
			try {
				Thread.sleep(1_000);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the caller can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	/**
	 * Whether the service on {@code port} answers UP on its liveness probe.
	 *
	 * <p>A port whose liveness probe answers 404 is remembered in {@code noLiveness}, and from
	 * then on its health body is asked instead.
	 */
	static boolean looksAlive(int port, Set<Integer> noLiveness) {
		String base = "http://localhost:" + port + "/actuator/health";
		// Keyed by port and shared by the whole watch, so one 404 switches that port over for
		// good.
		if (noLiveness.contains(port)) {
			return answersUp(base);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(base + "/liveness")
					.toURL().openConnection();
			connection.setConnectTimeout(1_000);
			connection.setReadTimeout(2_000);
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND) {
				// the liveness probe is not published - watch the health body from now on
				connection.disconnect();
				noLiveness.add(port);
				return answersUp(base);
			}
			// Any other non-200 code counts as a miss.
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			connection.disconnect();
			// Matches only the compact form with no spaces around the colon.
			return body.contains("\"status\":\"UP\"");
		} catch (IOException e) {
			return false; // nothing is serving
		}
	}

	/** Answers something that says UP - not merely something. */
	private static boolean answersUp(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			// At most about 3 s per check: 1 s to connect, 2 s to read.
			connection.setConnectTimeout(1_000);
			connection.setReadTimeout(2_000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			connection.disconnect();
			return body.contains("\"status\":\"UP\"");
		} catch (IOException e) {
			return false;
		}
	}

	/** The directory holding {@code application.yml} and the per-service files, or null when the plan names none. */
	static String readConfigRepo(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		String repo = properties.getProperty("configRepo", "").trim();
		// Null makes arguments() leave out the config import.
		return repo.isEmpty() ? null : repo;
	}

	static List<List<App>> readPlan(Path file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		List<List<App>> waves = new ArrayList<>();
		// Waves are read from wave.0 upward and stop at the first missing number: with wave.0 and
		// wave.2, only wave.0 runs.
		for (int wave = 0; properties.containsKey("wave." + wave); wave++) {
			List<App> apps = new ArrayList<>();
			// For example wave.0=a=8081=a.jar|b=8082=b.jar gives two services; a wave of only
			// blank entries becomes an empty wave, and its latch opens at once.
			for (String entry : properties.getProperty("wave." + wave).split("\\|")) {
				if (entry.isBlank()) {
					continue;
				}
				// name=port=jar
				String[] parts = entry.split("=", 3);
				if (parts.length != 3) {
					throw new UncheckedIOException(new IOException("Bad plan entry: " + entry));
				}
				// A non-numeric port throws NumberFormatException here.
				apps.add(new App(parts[0].trim(), Path.of(parts[2].trim()), Integer.parseInt(parts[1].trim())));
			}
			waves.add(List.copyOf(apps));
		}
		if (waves.isEmpty()) {
			throw new IOException("The plan " + file + " names no services.");
		}
		return List.copyOf(waves);
	}

	static void log(String message) {
		System.out.println("[host] " + message);
	}
}
