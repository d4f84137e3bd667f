/*
 * Checks WindowsPriority.classesFor, which maps a level name to priority-class constants: the
 * below-normal spellings give background-end then below-normal, "normal" gives background-end then
 * normal, "background" gives background-begin alone, and an unknown level or null gives an empty
 * array.
 */
package bg.market.host;

import static bg.market.host.WindowsPriority.BACKGROUND_BEGIN;
import static bg.market.host.WindowsPriority.BACKGROUND_END;
import static bg.market.host.WindowsPriority.BELOW_NORMAL;
import static bg.market.host.WindowsPriority.NORMAL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class WindowsPriorityTest {

	@Test
	void mapsEachLevelToItsClassesAndAnUnknownOneToNone() {
		// A hyphenated name, a camel-case name and "low" all map to the same classes.
		for (String level : new String[]{"below-normal", "BelowNormal", "low"}) {
			assertArrayEquals(new int[]{BACKGROUND_END, BELOW_NORMAL}, WindowsPriority.classesFor(level), level);
		}
		assertArrayEquals(new int[]{BACKGROUND_END, NORMAL}, WindowsPriority.classesFor("normal"));
		assertArrayEquals(new int[]{BACKGROUND_BEGIN}, WindowsPriority.classesFor("background"));
		assertArrayEquals(new int[0], WindowsPriority.classesFor("realtime"));
		assertArrayEquals(new int[0], WindowsPriority.classesFor(null));
	}
}
