package bg.market.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's control port.
 *
 * Bound to loopback only. Every command must carry the secret token, so other
 * local processes that do not know it are answered DENIED.
 *
 * Protocol is one text line each way - "&lt;command&gt; &lt;token&gt; [args]" in,
 * "OK", "OK &lt;data&gt;", "ERR" or "DENIED" out.
 */
final class HostControl {

    private final String token;
    private final Commands commands;

    /**
     * Connections are short-lived, one command each, and each gets its own thread;
     * the number of connections handled at once is capped so that clients connecting
     * in a loop cannot exhaust threads. Connections over the cap are closed at once.
     */
    static final int MAX_CONNECTIONS = 8;
    private final Semaphore slots = new Semaphore(MAX_CONNECTIONS);

    private final AtomicBoolean stopRequested = new AtomicBoolean();
    private ServerSocket server;

    HostControl(String token, Commands commands) {
        this.token = token;
        this.commands = commands;
    }

    interface Commands {
        /** The data sent back after "OK " in answer to HELLO. */
        String hello();
        /** Stop the whole fleet. Called on its own thread after the answer has gone out. */
        void stop();
        /** A re-prioritization: false answers ERR. */
        boolean priority(String level);
    }

    static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** 0 asks the OS for a free port; returns the port actually bound. */
    int start(int port) throws IOException {
        // Backlog 8 matches MAX_CONNECTIONS. Loopback only, so no other host can connect at all.
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "host-control");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    void close() throws IOException {
        if (server != null) server.close();
    }

    private void acceptLoop() {
        // close() makes accept() throw and isClosed() true, which ends the loop.
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                // Once the socket is closed, the exception from accept() is expected and is not
                // logged.
                if (!server.isClosed()) ServiceHost.log("control port: " + e.getMessage());
                continue;
            }
            /* over the cap: hang up rather than queue. */
            if (!slots.tryAcquire()) {
                closeQuietly(socket);
                continue;
            }
            Thread connection = new Thread(() -> {
                /* one socket per answer, closed once it has been handled. */
                try (socket) {
                    handle(socket);
                } catch (IOException e) {
                    if (!server.isClosed()) ServiceHost.log("control port: " + e.getMessage());
                } finally {
                    // Released in finally, so a handler that throws still frees its slot.
                    slots.release();
                }
            }, "host-control-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }

    private static void closeQuietly(Socket socket) {
        try { socket.close(); } catch (IOException ignored) { }
    }

    private void handle(Socket socket) throws IOException {
        socket.setSoTimeout(3000);  // a connection that says nothing must not pin a thread
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        OutputStream out = socket.getOutputStream();
        String line = readLine(in);
        String answer = answer(line);
        out.write((answer + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        /* the answer is out - only now does the stop begin, and only once. */
        if (answer.equals("OK") && line != null && line.trim().toUpperCase(Locale.ROOT).startsWith("STOP ")
                && stopRequested.compareAndSet(false, true)) {
            Thread stop = new Thread(commands::stop, "host-stop");
            // Not a daemon, so the JVM does not exit before the stop has finished, even if every
            // other thread is a daemon.
            stop.setDaemon(false);
            stop.start();
        }
    }

    /** The whole protocol, line in -> line out: the token is checked first and only then the
     * verb is looked at - so an unknown verb answers ERR and a bad token answers DENIED,
     * instead of an unknown verb being reported to someone who proved nothing. */
    String answer(String line) {
        if (line == null) return "ERR";
        // "priority <token> high" splits into [priority, <token>, high]. Verbs are
        // case-insensitive, the token is not.
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2 || !matches(parts[1])) return "DENIED";
        return switch (parts[0].toUpperCase(Locale.ROOT)) {
            case "HELLO" -> "OK " + commands.hello();
            // Only the third word is passed on; anything after it is ignored.
            case "PRIORITY" -> parts.length > 2 && commands.priority(parts[2]) ? "OK" : "ERR";
            // STOP only answers here; handle() starts the stop once this answer has been written.
            case "STOP" -> "OK";
            default -> "ERR";
        };
    }

    private boolean matches(String given) {
        // Compares without returning early at the first differing byte.
        return MessageDigest.isEqual(
                given.getBytes(StandardCharsets.US_ASCII),
                token.getBytes(StandardCharsets.US_ASCII));
    }

    /** One line off the stream - ended by \n only, not via BufferedReader.readLine, which also
     *  takes a lone \r as a terminator; any \r is dropped from the line. */
    private static String readLine(BufferedReader in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            // A line over 256 characters gives null, which answers ERR.
            if (line.length() >= 256) return null;  // a client that never sends a newline
            if (c != '\r') line.append((char) c);
        }
        // End of stream with nothing read gives null. A partial line before end of stream is still
        // returned and answered.
        return c == -1 && line.isEmpty() ? null : line.toString();
    }
}
