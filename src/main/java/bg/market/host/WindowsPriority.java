package bg.market.host;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Locale;

/**
 * Sets this process's Windows priority class, so the host can be kept out of the way of
 * other work on the machine. Does nothing on other systems.
 */
final class WindowsPriority {

	/** {@code PROCESS_MODE_BACKGROUND_BEGIN}. */
	static final int BACKGROUND_BEGIN = 0x00100000;

	/** {@code PROCESS_MODE_BACKGROUND_END}. */
	static final int BACKGROUND_END = 0x00200000;

	/** {@code BELOW_NORMAL_PRIORITY_CLASS}. */
	static final int BELOW_NORMAL = 0x00004000;

	/** {@code NORMAL_PRIORITY_CLASS}. */
	static final int NORMAL = 0x00000020;

	private WindowsPriority() {
	}

	/**
	 * The classes to set, in order, for a level. Leaving background mode comes first for the
	 * levels above it. An unknown level sets nothing.
	 */
	static int[] classesFor(String level) {
		// Case-insensitive; null is treated as an unknown level.
		return switch (level == null ? "" : level.toLowerCase(Locale.ROOT)) {
			case "below-normal", "belownormal", "low" -> new int[]{BACKGROUND_END, BELOW_NORMAL};
			case "normal" -> new int[]{BACKGROUND_END, NORMAL};
			case "background" -> new int[]{BACKGROUND_BEGIN};
			default -> new int[0];
		};
	}

	static boolean set(String level) {
		int[] classes = classesFor(level);
		if (classes.length == 0) {
			return false;
		}
		// Callers log the false result as not set.
		if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
			return false;
		}
		try {
			// Any failure here, including a missing native library, is caught below.
			Kernel32 kernel = Native.load("kernel32", Kernel32.class);
			Pointer self = kernel.GetCurrentProcess();
			boolean ok = false;
			for (int priorityClass : classes) {
				// leaving background mode is only the step before the class asked for - the
				// result is the one of the class set after it
				boolean done = kernel.SetPriorityClass(self, priorityClass);
				// For normal: BACKGROUND_END then NORMAL, and only NORMAL's result is returned;
				// background returns its own.
				ok = priorityClass == BACKGROUND_END ? ok : done;
			}
			return ok;
		} catch (Throwable notAvailable) {
			ServiceHost.log("Could not set the priority to " + level + ": " + notAvailable);
			return false;
		}
	}

	interface Kernel32 extends Library {
		Pointer GetCurrentProcess();
		boolean SetPriorityClass(Pointer process, int priorityClass);
	}
}
