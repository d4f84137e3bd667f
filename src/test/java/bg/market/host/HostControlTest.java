/*
 * Tests HostControl, a loopback protocol in which each request is one ASCII line "VERB token
 * [argument]" and each answer is one line. A stub Commands counts stop calls and accepts only the
 * priority level "normal". A wrong or missing token answers DENIED even for an unknown verb, an
 * unknown verb or bad argument behind a good token answers ERR, and three STOP requests each
 * answer OK while stop runs once.
 */
package bg.market.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class HostControlTest {

    /** Sends one control line to the port on loopback and returns the one line answered. */
    static String send(int port, String line) throws IOException {
        // Each request uses a new connection, and only the first line of the answer is read.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A server that never answers fails the test after ten seconds instead of hanging it.
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    @Test
    void answersEachVerbBehindTheTokenAndStopsOnce() throws Exception {
        AtomicInteger stops = new AtomicInteger();
        HostControl control = new HostControl("secret", new HostControl.Commands() {
            @Override
            public String hello() {
                return "42 1.0";
            }

            @Override
            public void stop() {
                stops.incrementAndGet();
            }

            @Override
            public boolean priority(String level) {
                return level.equals("normal");
            }
        });
        // Port 0 asks for any free port; start returns the one actually bound.
        int port = control.start(0);
        try {
            assertEquals("DENIED", send(port, "HELLO wrong"));
            assertEquals("DENIED", send(port, "BOGUS wrong"));
            assertEquals("DENIED", send(port, "STOP"));
            assertEquals("ERR", send(port, "BOGUS secret"));
            // The verb is matched regardless of case, and the answer is OK followed by the text
            // from hello().
            assertEquals("OK 42 1.0", send(port, "hello secret"));
            assertEquals("OK", send(port, "PRIORITY secret normal"));
            assertEquals("ERR", send(port, "PRIORITY secret turbo"));
            assertEquals("ERR", send(port, "PRIORITY secret"));
            assertEquals(0, stops.get());
            for (int i = 0; i < 3; i++) {
                // The trailing carriage return is tolerated, so CRLF-terminated lines work.
                assertEquals("OK", send(port, "STOP secret\r"));
            }
            // Gives a stop that may run after its answer has been sent time to happen before the
            // count is checked.
            Thread.sleep(300);
            assertEquals(1, stops.get());
        } finally {
            control.close();
        }
    }
}
