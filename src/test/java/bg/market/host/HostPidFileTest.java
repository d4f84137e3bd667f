/*
 * Tests HostPidFile, which writes the host's run details as a properties file and deletes it only
 * for the pid that wrote it. The file is written with a token Latin-1 cannot hold, a null version
 * and two ports, read back as Latin-1 properties, checked key by key, then deleted first with a
 * foreign pid and then with its own.
 */
package bg.market.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostPidFileTest {

    @TempDir
    Path dir;

    @Test
    void writesEveryKeyAndIsDeletedOnlyByItsOwnPid() throws IOException {
        // The plan's content only matters for its planSha digest.
        Path plan = Files.writeString(dir.resolve("plan.properties"), "wave.0=a=1=a.jar\n");
        // run/ does not exist yet, so write has to create it.
        Path file = dir.resolve("run/host.pid");
        // a token (or plan path) that Latin-1 cannot hold is written escaped
        HostPidFile.write(file, 4242, 1700000000000L, 5555, "таен-secret", null, plan, List.of(8081, 8082));

        Properties values = new Properties();
        // Properties.load over a Latin-1 reader turns escape sequences back into the original
        // characters.
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            values.load(in);
        }
        assertEquals("4242", values.getProperty("pid"));
        assertEquals("1700000000000", values.getProperty("started"));
        assertEquals("5555", values.getProperty("controlPort"));
        assertEquals("таен-secret", values.getProperty("token"));
        // A null version is written as an empty value.
        assertEquals("", values.getProperty("version"));
        assertEquals(plan.toAbsolutePath().toString(), values.getProperty("plan"));
        assertEquals(HostPidFile.sha256(plan), values.getProperty("planSha"));
        // Ports are joined by commas with no spaces.
        assertEquals("8081,8082", values.getProperty("ports"));

        // 4243 differs from the recorded pid 4242, so the file must stay.
        HostPidFile.deleteIfOurs(file, 4243);
        assertTrue(Files.exists(file), "another host's file is left alone");
        HostPidFile.deleteIfOurs(file, 4242);
        assertFalse(Files.exists(file));
    }
}
