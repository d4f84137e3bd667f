package bg.market.host;

import java.lang.reflect.Field;

/**
 * Stops one service's Spring context by running that service's own Spring Boot shutdown hook.
 *
 * <p>Spring Boot keeps its shutdown hook in a static field of {@code SpringApplication}, and
 * each service has its own class loader and with it its own copy - so running it stops that
 * service and no other. The hook is reached by reflection; when it cannot be found, the
 * service is left to end with the process. The hook runs on its own thread with a bounded
 * join, so one that never returns cannot hold the stop forever.
 */
final class SpringCloser {

	private SpringCloser() {
	}

	/**
	 * Asks {@code name} to stop, and waits up to {@code timeoutMillis} for it.
	 *
	 * <p>True when it finished in time. False when it is still stopping at the deadline, or
	 * when there is no hook to run at all - then it simply goes when the process exits.
	 */
	static boolean close(String name, ClassLoader loader, long timeoutMillis) {
		Runnable hook;
		try {
			// Loaded through the service's own loader, so the field read is that service's copy.
			Class<?> application = Class.forName("org.springframework.boot.SpringApplication", false, loader);
			Field field = application.getDeclaredField("shutdownHook");
			field.setAccessible(true);
			// A null field, meaning no hook was registered, also fails this test and is treated as
			// no hook.
			if (!(field.get(null) instanceof Runnable runnable)) {
				throw new IllegalStateException("SpringApplication.shutdownHook is not a Runnable");
			}
			hook = () -> {
				try {
					runnable.run();
				} catch (RuntimeException e) {
					// logged only - the stop goes on to the next service
					ServiceHost.log(name + " did not close cleanly: " + e);
				}
			};
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			ServiceHost.log(name + ": no Spring Boot shutdown hook to run (" + e + ") - it ends with the process");
			return false;
		}
		Thread thread = new Thread(() -> {
			Thread.currentThread().setContextClassLoader(loader);
			hook.run();
		}, "stop-" + name);
		// A daemon, so a hook still running past the deadline cannot keep the process alive.
		thread.setDaemon(true);
		thread.start();
		try {
			// A timeout of 0 waits without a limit, as Thread.join defines.
			thread.join(timeoutMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !thread.isAlive();
	}
}
