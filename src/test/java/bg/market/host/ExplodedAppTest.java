/*
 * Tests ExplodedApp, which unpacks a Spring Boot-shaped jar into a cache directory and builds a
 * class path from it. The jar helper writes a manifest plus the given entries, and bootJar
 * supplies a classes entry, two nested libs and a classpath.idx that also names a third lib kept
 * beside the jar in lib/. The first test follows staleness, the layout, index order, the shared
 * lib pool under cache/lib and its reuse between apps. The second checks that an entry escaping
 * the cache and a jar without Start-Class both end in IOException.
 */
package bg.market.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExplodedAppTest {

    /**
     * JUnit injects a fresh temporary directory for each test, so every jar, lib and cache below
     * lives under it and nothing carries over between tests.
     */
    @TempDir
    Path dir;

    /** A Boot-shaped jar with the given entries; no Start-Class when startClass is null. */
    static Path jar(Path file, String startClass, Map<String, String> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Start-Class is the header that startClass() is expected to return; passing null builds
        // the jar the refusal test needs.
        if (startClass != null) manifest.getMainAttributes().putValue("Start-Class", startClass);
        // Creates missing parents such as app/ or other/; the helper is also called again on an
        // existing path to rewrite a jar in place.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // Entry names are written exactly as given, including "..", which the escape test
                // depends on.
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                jar.closeEntry();
            }
        }
        return file;
    }

    /**
     * The class entry holds plain text rather than bytecode so the test can read it back. The
     * index order two, three, one differs from the entry order, and three.jar is not in the jar at
     * all, so slot positions prove that the index decides the order.
     */
    static Map<String, String> bootJar(String mainClassBytes) {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("BOOT-INF/classes/demo/Main.class", mainClassBytes);
        entries.put("BOOT-INF/lib/one.jar", "one");
        entries.put("BOOT-INF/lib/two.jar", "two");
        entries.put("BOOT-INF/classpath.idx",
                "- \"BOOT-INF/lib/two.jar\"\n- \"BOOT-INF/lib/three.jar\"\n- \"BOOT-INF/lib/one.jar\"\n");
        return entries;
    }

    /**
     * Turns a file: URL from the class path back into a path and returns its text, so each class
     * path slot can be identified by its content.
     */
    static String read(URL url) throws Exception {
        return Files.readString(Path.of(url.toURI()));
    }

    @Test
    void laysOutClassesAndSharedLibsInIndexOrder() throws Exception {
        Path jar = jar(dir.resolve("app/app.jar"), "demo.Main", bootJar("main"));
        // Supplies three.jar in app/lib, next to app.jar, for the index entry the jar itself
        // lacks.
        Files.writeString(Files.createDirectories(dir.resolve("app/lib")).resolve("three.jar"), "three");
        Path cache = dir.resolve("cache");
        ExplodedApp app = new ExplodedApp("a", jar, cache);
        // A cache that has never been filled counts as stale.
        assertTrue(app.isStale());
        app.explode();

        assertFalse(app.isStale());
        assertEquals("demo.Main", app.startClass());
        assertEquals("main", Files.readString(cache.resolve("a/classes/demo/Main.class")));
        URL[] classpath = app.classpath();
        // The classes directory comes first, then the libs in slots 1 to 3 in index order: two,
        // three, one.
        assertEquals(cache.resolve("a/classes").toUri().toURL(), classpath[0]);
        assertEquals(List.of("two", "three", "one"), List.of(read(classpath[1]), read(classpath[2]), read(classpath[3])));
        // Libs go to a pool shared by every app under cache/lib, not into the app's own a/
        // directory.
        assertTrue(Path.of(classpath[3].toURI()).startsWith(cache.resolve("lib")));

        // an unchanged lib already in the pool is not copied again
        FileTime old = FileTime.fromMillis(1_000_000);
        // Sets a known old time on pooled three.jar and one.jar; if exploding "b" rewrote them,
        // their modification times would change and the asserts below would fail.
        for (URL lib : new URL[]{classpath[2], classpath[3]}) Files.setLastModifiedTime(Path.of(lib.toURI()), old);
        new ExplodedApp("b", jar, cache).explode();
        assertEquals(old, Files.getLastModifiedTime(Path.of(classpath[3].toURI())));
        assertEquals(old, Files.getLastModifiedTime(Path.of(classpath[2].toURI())));

        // a differing lib of the same name gets a file of its own; a's is left as it was
        Map<String, String> other = bootJar("main");
        // Same lib name, different content, and with no index; the test expects one.jar, the first
        // lib entry, in slot 1.
        other.put("BOOT-INF/lib/one.jar", "another one");
        other.remove("BOOT-INF/classpath.idx");
        ExplodedApp d = new ExplodedApp("d", jar(dir.resolve("other/app.jar"), "demo.Main", other), cache);
        d.explode();
        assertEquals("another one", read(d.classpath()[1]));
        // The pool keeps a's one.jar beside d's differing copy rather than overwriting it.
        assertEquals("one", read(app.classpath()[3]));

        // Rewrites a's jar in place with changed class content.
        jar(jar, "demo.Main", bootJar("main, changed"));
        assertTrue(app.isStale(), "a changed jar is laid out again");

        // Removing the lib that only the index names must make explode fail, with a message that
        // names it.
        Files.delete(dir.resolve("app/lib/three.jar"));
        IOException missing = assertThrows(IOException.class, () -> new ExplodedApp("c", jar, cache).explode());
        assertTrue(missing.getMessage().contains("three.jar"), missing.getMessage());
    }

    @Test
    void refusesAnEntryOutsideTheCacheAndAJarWithoutStartClass() throws IOException {
        Path cache = dir.resolve("cache");
        // From cache/e/classes, three ".." steps climb to the temp directory itself, which is why
        // the check below looks for dir/evil.class.
        Path escaping = jar(dir.resolve("escaping.jar"), "demo.Main", Map.of("BOOT-INF/classes/../../../evil.class", "x"));
        IOException outside = assertThrows(IOException.class, () -> new ExplodedApp("e", escaping, cache).explode());
        assertTrue(outside.getMessage().contains("points outside"), outside.getMessage());
        assertFalse(Files.exists(dir.resolve("evil.class")));

        Path plain = jar(dir.resolve("plain.jar"), null, Map.of("Main.class", "x"));
        // Without the header, startClass() alone throws, with no explode first.
        assertThrows(IOException.class, () -> new ExplodedApp("p", plain, cache).startClass());
    }
}
