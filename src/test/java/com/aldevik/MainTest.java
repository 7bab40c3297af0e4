/*
 * Starts the server as a separate java process, using the running JVM's java binary and classpath,
 * and waits on its output for the listening banner. It then drives the server over loopback
 * sockets, each sending one username line and reading the whole reply. Every started process is
 * recorded so the after-each hook kills it even when an assertion fails partway. Each test writes
 * the users file into its own temporary directory, with one space-separated entry and one
 * tab-separated entry.
 */
package com.aldevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs Main in a child JVM, as users start it, and talks to it over loopback sockets. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MainTest {
    @TempDir
    Path dir;

    /**
     * Holds every child started by run so that stop can force-kill the leftovers; otherwise a
     * failed test would leave servers running and holding their ports.
     */
    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        processes.forEach(Process::destroyForcibly);
    }

    private Process run(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.aldevik.Main"));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, so awaitLine and the help-case check see error messages as
        // well as the banner.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        return process;
    }

    private static BufferedReader output(Process process) {
        return new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Reads the server's output until a line containing text, and returns that line. */
    private static String awaitLine(BufferedReader out, String text) throws IOException {
        String line;
        // Earlier lines are read and dropped, so later calls on the same reader see only output
        // after the matched line; null means the stream has ended.
        while ((line = out.readLine()) != null) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("output ended before: " + text);
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port, and the socket closes on return so that the
        // child can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static String query(int port, String username) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write((username + "\n").getBytes(StandardCharsets.UTF_8));
            // readAllBytes blocks until the server closes the connection, so an unknown user
            // yields the empty string rather than a hang.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private Path usersFile() throws IOException {
        return Files.writeString(dir.resolve("users"), "alice 2027-01-31\nbob\t2026-12-31\n");
    }

    @Test
    void servesExpiryDatesFromTheUsersFile() throws IOException {
        int port = freePort();
        // The arguments are host:port first, then --file followed by its path.
        Process server = run("127.0.0.1:" + port, "--file", usersFile().toString());
        assertEquals("Java acc_expire_date_reporter starts listening on 127.0.0.1:" + port,
                awaitLine(output(server), "starts listening"));

        assertEquals("2027-01-31", query(port, "alice"));
        assertEquals("2026-12-31", query(port, "bob"));
        assertEquals("", query(port, "nobody"));

        // A client that sends no line is still closed, so it sees EOF and not a hang.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Half-closing sends EOF without a username, and the 5-second read timeout turns a
            // hang into a quick failure instead of waiting for the 60-second class timeout.
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void allowListRefusesOtherClientsAndVerboseLogsThem() throws IOException {
        String file = usersFile().toString();
        int port = freePort();
        BufferedReader out = output(run("127.0.0.1:" + port, "--file", file, "-v", "--allow", "127.0.0.2"));
        awaitLine(out, "starts listening");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertEquals(-1, socket.getInputStream().read());
        }
        // The client's port after the colon varies, so only the prefix is compared.
        assertTrue(awaitLine(out, "A connection from").startsWith("A connection from 127.0.0.1:"));
        assertEquals("Access denied from 127.0.0.1", awaitLine(out, "Access denied"));

        port = freePort();
        awaitLine(output(run("127.0.0.1:" + port, "--file", file, "--allow", "127.0.0.2, 127.0.0.1")),
                "starts listening");
        assertEquals("2027-01-31", query(port, "alice"));
    }

    @Test
    void helpAndBadArgumentsExitWithTheirMessage() throws Exception {
        // Each pair holds the expected message text and then the single argument: --help, a bare
        // word with no port, and --file with no path; each case must exit with status 1.
        String[][] cases = {
                {"--help : show this help", "--help"},
                {"Bad input", "port"},
                {"you must specify users file path after --file", "--file"},
        };
        for (String[] c : cases) {
            Process process = run(c[1]);
            // Reading to the end of the stream before waitFor keeps the child from blocking on a
            // full output pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(1, process.waitFor(), c[1]);
            assertTrue(output.contains(c[0]), output);
        }
    }
}
