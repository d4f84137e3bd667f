package bg.market.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * One Spring Boot jar, exploded to disk so it can run in-process.
 *
 * The classes are unpacked into a folder per app; the dependency jars go into
 * one lib pool shared by all apps, where a jar that already matches by
 * name+size+crc is not copied again. Each lies in a folder named by its crc,
 * so jars of one name that differ never share a file, and a pool file an app
 * may be running from is never replaced.
 */
final class ExplodedApp {

    private final String name;
    private final Path jar;
    private final Path root;     // holds classes, libs.txt and the stamp; lib jars are pooled higher up
    private final Path libPool;  // shared across all apps
    private final Path externalLibDir; // folder beside the jar for idx-only libraries, or null

    /**
     * The plan file's content hash goes in, so anything that compares it can tell whether the plan
     * changed since this process started.
     */
    ExplodedApp(String name, Path jar, Path cacheDir) {
        this.name = name;
        this.jar = jar;
        this.root = cacheDir.resolve(name);
        this.libPool = cacheDir.resolve("lib");
        // getParent is null only for a path with nothing above it, such as a filesystem root. The
        // external folder is then null, and every idx-only library fails in writeFromExternal.
        Path parent = jar.toAbsolutePath().getParent();
        this.externalLibDir = parent == null ? null : parent.resolve("lib");
    }

    String name() {
        return name;
    }

    /** The spring-boot launcher entry recorded in the manifest - the real main class. */
    String startClass() throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String startClass = manifest == null ? null : manifest.getMainAttributes().getValue("Start-Class");
            if (startClass == null || startClass.isBlank()) {
                throw new IOException(jar + " has no Start-Class in its manifest - is it a Spring Boot jar?");
            }
            return startClass;
        }
    }

    private Path marker() {
        return root.resolve(".jar-stamp");
    }

    /** Never exploded, or the jar changed since - explode it again. */
    boolean isStale() throws IOException {
        if (!Files.exists(marker())) return true;
        // The marker is written with no newline; trim also accepts one added by hand.
        return !Files.readString(marker()).trim().equals(stamp());
    }

    private String stamp() throws IOException {
        // Shaped as size@modifiedMillis@sha256hex. A change in any of the three parts marks the
        // app stale, so a jar touched without a change is exploded again.
        return Files.size(jar) + "@" + Files.getLastModifiedTime(jar).toMillis() + "@" + contentHash(jar);
    }

    /** A sha256 fingerprint of what is inside a jar - name, size, and crc of each entry. */
    static String contentHash(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The names, sizes and crcs come from the jar's directory, so no entry data is
                // read. A -1 size or crc (unknown) is hashed as is, and reordering the entries
                // changes the hash.
                digest.update((entry.getName() + "|" + entry.getSize() + "|" + entry.getCrc() + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Crcs already computed for pool files, keyed by path, size and modification time. */
    private static final Map<String, Long> POOL_CRC = new ConcurrentHashMap<>();

    /** The crc of a pool file, cached for the life of the run - a pool file rewritten
     *  in place has its entry dropped through forgetCrc(). */
    static long crcOf(Path file) throws IOException {
        // Size and modification time are part of the key, so a rewrite that changes either misses
        // the cache. A rewrite that keeps both still matches the old key until forgetCrc drops it.
        String key = file.toAbsolutePath() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        Long known = POOL_CRC.get(key);
        if (known != null) return known;
        CRC32 crc = new CRC32();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) crc.update(buffer, 0, n);
        }
        // Two threads may compute the same file at once; both put the same value.
        POOL_CRC.put(key, crc.getValue());
        return crc.getValue();
    }

    /** Whether the pool file already holds this exact entry - the shared-lib key is
     *  name+size+crc, so an unchanged dependency is not copied a second time. */
    static boolean poolHolds(Path target, ZipEntry entry) throws IOException {
        // The size check comes first, so a mismatch costs no read of the file.
        if (!Files.exists(target) || Files.size(target) != entry.getSize()) return false;
        /* with the crc unknown the entry cannot be matched, so it is copied again */
        return entry.getCrc() != -1L && crcOf(target) == entry.getCrc();
    }

    void explode() throws IOException {
        /* Always a fresh tree for the classes: an exploded app is never patched
         * in place, so a damaged or half-written one cannot survive into the next boot. */
        deleteTree(root.resolve("classes"));
        Files.createDirectories(root.resolve("classes"));
        Files.createDirectories(libPool);

        // The list comes from two places: lib/ jars found inside the jar, and
        // BOOT-INF/classpath.idx, which takes precedence when present. When the
        // idx names a jar the jar does not carry, it is taken from the folder
        // next to the jar.
        List<String> encounterOrder = new ArrayList<>();
        Map<String, ZipEntry> embeddedLibs = new LinkedHashMap<>();

        try (JarFile file = new JarFile(jar.toFile())) {
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryPath = entry.getName();
                if (entry.isDirectory()) continue;

                // Names go through within, so an entry like BOOT-INF/classes/../x is refused
                // rather than written outside the classes folder.
                if (entryPath.startsWith("BOOT-INF/classes/")) {
                    write(file, entry, within(root.resolve("classes"), entryPath.substring("BOOT-INF/classes/".length())));
                } else if (entryPath.startsWith("BOOT-INF/lib/") && entryPath.endsWith(".jar")) {
                    String libName = entryPath.substring("BOOT-INF/lib/".length());
                    encounterOrder.add(libName);
                    embeddedLibs.put(libName, entry);
                }
            }

            List<String> idx = classpathIdxNames(file);
            // An idx that is present but lists nothing gives no libraries at all, even if the jar
            // carries lib jars.
            List<String> libs = idx != null ? idx : encounterOrder;

            List<String> pooled = new ArrayList<>();
            for (String libName : libs) {
                ZipEntry entry = embeddedLibs.get(libName);
                if (entry != null) {
                    // The folder is the crc in lowercase hex with no leading zeros, e.g. crc
                    // 0x0A2B3C4D gives "a2b3c4d". An unknown crc (-1) gives "ffffffffffffffff",
                    // and poolHolds never matches it.
                    String key = Long.toHexString(entry.getCrc());
                    Path target = within(libPool.resolve(key), libName);  // already shared across services
                    if (!poolHolds(target, entry)) {
                        // The cached crc for this path described the old bytes, so it is dropped
                        // right after the rewrite.
                        write(file, entry, target);
                        forgetCrc(target);
                    }
                    // Paths are relative to libPool, as "crc/name"; classpath() resolves them back
                    // the same way.
                    pooled.add(key + "/" + libName);
                } else {
                    pooled.add(writeFromExternal(libName));
                }
            }
            // No trailing newline; classpath() skips blank lines either way.
            Files.writeString(root.resolve("libs.txt"), String.join("\n", pooled));
        }
        /* the marker goes last, so a crash mid-explode just explodes again next boot. */
        Files.writeString(marker(), stamp());
    }

    /** The lib/ jar names BOOT-INF/classpath.idx lists, or null when the index is absent. */
    private static List<String> classpathIdxNames(JarFile file) throws IOException {
        ZipEntry idx = file.getEntry("BOOT-INF/classpath.idx");
        if (idx == null) return null;
        List<String> names = new ArrayList<>();
        String prefix = "BOOT-INF/lib/";
        try (InputStream in = file.getInputStream(idx)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // lines look like: - "BOOT-INF/lib/jakarta.annotation-api-3.0.0.jar"
                int at = line.indexOf(prefix);
                if (at < 0) continue;
                // For the line - "BOOT-INF/lib/jakarta.annotation-api-3.0.0.jar" the name runs
                // from after the prefix to the next quote, giving
                // jakarta.annotation-api-3.0.0.jar. A trailing \r left by the split lies outside
                // the quotes.
                int start = at + prefix.length();
                int end = line.indexOf('"', start);
                // end is -1 when there is no closing quote, and equals start for an empty name;
                // both are skipped.
                if (end > start) names.add(line.substring(start, end));
            }
        }
        return names;
    }

    /** Same size+crc rule as the embedded path, compared against the external file. */
    private static boolean poolHoldsExternal(Path target, Path source) throws IOException {
        if (!Files.exists(target) || Files.size(target) != Files.size(source)) return false;
        return crcOf(target) == crcOf(source);
    }

    /** Returns the jar's name in the pool. */
    private String writeFromExternal(String libName) throws IOException {
        Path source = externalLibDir == null ? null : within(externalLibDir, libName);
        if (source == null || !Files.isRegularFile(source)) {
            throw new IOException(name + " needs " + libName
                    + " (BOOT-INF/classpath.idx) but the jar does not carry it and "
                    + (externalLibDir == null ? "it has no folder beside it" : externalLibDir)
                    + " does not have it either");
        }
        // The crc of the file bytes is the same value a jar entry records for its uncompressed
        // data. An external jar therefore lands in the same folder as an identical embedded one.
        String key = Long.toHexString(crcOf(source));
        Path target = within(libPool.resolve(key), libName);
        if (!poolHoldsExternal(target, source)) {
            Files.createDirectories(target.getParent());
            // REPLACE_EXISTING is needed only when a file of this name and crc folder exists with
            // a different size or crc.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            forgetCrc(target);
        }
        return key + "/" + libName;
    }

    /** The CRC cache keys on the pool path; a file rewritten in place must not
     *  answer for bytes it no longer holds. */
    private static void forgetCrc(Path target) {
        // Every cached key for this path goes, whatever size and time it was cached under.
        POOL_CRC.keySet().removeIf(key -> key.startsWith(target.toAbsolutePath() + "|"));
    }

    /** Classes first, then each shared dependency in libs.txt order. */
    URL[] classpath() throws IOException {
        List<URL> urls = new ArrayList<>();
        // URLs are searched in order, so an app class shadows a library class of the same name.
        urls.add(toUrl(root.resolve("classes")));
        for (String lib : Files.readAllLines(root.resolve("libs.txt"))) {
            if (lib.isBlank()) continue;
            urls.add(toUrl(within(libPool, lib.trim())));
        }
        return urls.toArray(new URL[0]);
    }

    /** A name from the jar resolved under base; a name that leads outside base is refused. */
    private static Path within(Path base, String relative) throws IOException {
        Path baseDir = base.toAbsolutePath().normalize();
        Path resolved = baseDir.resolve(relative).normalize();
        // An empty or "." name resolves to base itself and is refused too.
        if (!resolved.startsWith(baseDir) || resolved.equals(baseDir)) {
            throw new IOException("entry " + relative + " points outside " + base);
        }
        return base.resolve(relative);
    }

    private static URL toUrl(Path path) throws MalformedURLException {
        return path.toUri().toURL();
    }

    private static void write(JarFile file, ZipEntry entry, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try (InputStream in = file.getInputStream(entry)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path path) throws IOException {
        // A missing tree is not an error; explode() calls this before the first explode too.
        if (!Files.exists(path)) return;
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
                // Runs after the directory's contents are gone, so the directory is empty by then.
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
