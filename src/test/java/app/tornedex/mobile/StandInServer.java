package app.tornedex.mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs stubs/stand_in_server.py for one test and keeps the lines it prints. */
final class StandInServer implements AutoCloseable {
    /**
     * Appended to by the reader thread while test threads iterate it, which a copy-on-write list
     * allows without locking.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();
    private final Process process;

    StandInServer(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                "python3", "stubs/stand_in_server.py", "--certificate-dir", "target/stubs"));
        command.addAll(Arrays.asList(arguments));
        // Merging stderr into stdout puts Python errors into lines, so a failed start shows them
        // in the assertion message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = output.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a reader blocked on output never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        awaitLine("listening on ");
    }

    /** The first line the server printed that starts with the prefix, waiting up to 10 s. */
    String awaitLine(String prefix) throws Exception {
        // Polls every 20 ms until 10 000 ms have passed.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; ) {
            for (String line : lines) if (line.startsWith(prefix)) return line;
            // Once the process has exited no new lines can arrive, so it stops waiting early.
            if (!process.isAlive()) break;
            Thread.sleep(20);
        }
        throw new AssertionError("stand-in printed no " + prefix + ": " + lines);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for exit lets the process release its port before another test starts a server
        // on the same one.
        process.waitFor();
    }
}
