package bg.market.host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** The host's fingerprint, written ATOMICALLY so the launcher never reads a torn one. */
final class HostPidFile {

    private HostPidFile() {
    }

    /**
     * Written to a temp file and MOVED into place, never written in place: the launcher reads
     * this to decide whether it may adopt a host, and a file caught mid-write must not be read.
     *
     * @param plan the plan this process runs - its path and content hash are recorded.
     * @param ports every port the fleet used, joined with commas.
     * @param version the host version, recorded as empty when null.
     */
    static void write(Path file, long pid, long startedMillis, int controlPort, String token,
                      String version, Path plan, List<Integer> ports) throws IOException {
        Properties values = new Properties();
        values.setProperty("pid", String.valueOf(pid));
        values.setProperty("started", String.valueOf(startedMillis));
        values.setProperty("controlPort", String.valueOf(controlPort));
        values.setProperty("token", token);
        values.setProperty("version", version == null ? "" : version);
        values.setProperty("plan", plan.toAbsolutePath().toString());
        // Records the plan's content hash, so a plan edited after start no longer matches.
        values.setProperty("planSha", sha256(plan));
        values.setProperty("ports", ports.stream().map(String::valueOf).collect(Collectors.joining(",")));
        ByteArrayOutputStream text = new ByteArrayOutputStream(); // ISO-8859-1, what it cannot hold escaped
        values.store(text, "Written by the service host - the launcher adopts this process by it (see HostPidFile)");
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The pid is in the temp name, so two processes writing the same file never share a temp.
        // The temp is a sibling, so the move stays within one directory.
        Path temp = file.resolveSibling(file.getFileName() + "." + pid + ".tmp");
        Files.write(temp, text.toByteArray());
        // If the file system cannot move atomically, ATOMIC_MOVE throws and the old file stays as
        // it was.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Removes the file ONLY if it still names this pid, so a file written by another host
     * process is left alone.
     */
    static void deleteIfOurs(Path file, long pid) {
        try {
            if (!Files.isRegularFile(file)) return;
            Properties values = new Properties();
            // ISO-8859-1 is what Properties.store writes to a byte stream, so the values read back
            // as stored.
            try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
                values.load(in);
            }
            // A file with no pid, or another pid, is left in place.
            if (String.valueOf(pid).equals(values.getProperty("pid"))) Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
    }

    static String sha256(Path file) throws IOException {
        try {
            // The whole plan is read into memory to hash it.
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
