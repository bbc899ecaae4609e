/*
 * Each factory starts a child JVM and blocks until the child prints its ready line; tests then
 * write console lines with send or run and match the output with the await methods. A daemon
 * thread copies every output line into a list, and the await methods scan that list under the same
 * lock, woken by notifyAll. The read index makes await consume lines in order, while
 * awaitSinceStart always searches from the first line. configure and awaitFile work only on files,
 * before a start or beside a running host; close sends stop and kills a host still alive 30
 * seconds later.
 */
package de.evmevex.blackhole;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in host (or server) of stubs/hosts run as its own process in a server folder, driven
 * through its console as a user would.
 */
public class HostProcess implements AutoCloseable {

    private final Process process;
    private final Writer input;
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line not yet consumed by await(regex); it only moves forward, and only
     * while the lines lock is held.
     */
    private int read;

    private HostProcess(Path folder, boolean withPluginClasses, String mainClass, List<String> jvmArgs, String... args) throws IOException {
        // The class path is the test classes plus the dependency list read from
        // target/classpath.txt, joined with ':' separators.
        String classpath = Paths.get("target/test-classes").toAbsolutePath() + ":" + Files.readString(Paths.get("target/classpath.txt")).trim();
        // Server and captcha hosts get the plug-in's compiled classes first on the class path; the
        // proxy host instead receives that folder as an argument.
        if (withPluginClasses)
            classpath = Paths.get("target/classes").toAbsolutePath() + ":" + classpath;
        // Uses the java binary of the JVM running the tests, and puts -Dbstats.relocatecheck=false
        // ahead of any caller JVM arguments.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dbstats.relocatecheck=false"));
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", classpath, mainClass));
        command.addAll(List.of(args));
        Files.createDirectories(folder);
        // Standard error is merged into standard output, so the single reader thread sees both in
        // one stream.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        input = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // A daemon thread, so a child that never closes its output cannot keep the test JVM alive.
        Thread reader = new Thread(() -> pump(process.getInputStream()));
        reader.setDaemon(true);
        reader.start();
    }

    public static HostProcess spigot(Path folder, String... jvmArgs) throws IOException {
        return new HostProcess(folder, true, "standin.SpigotHost", List.of(jvmArgs), ".").awaitStart("Done \\(stand-in server started\\)");
    }

    public static HostProcess proxy(Path folder, String... jvmArgs) throws IOException {
        return new HostProcess(folder, false, "standin.ProxyHost", List.of(jvmArgs), ".", Paths.get("target/classes").toAbsolutePath().toString())
                .awaitStart("Done \\(stand-in proxy started\\)");
    }

    public static HostProcess captcha(Path folder, int port) throws IOException {
        return new HostProcess(folder, true, "standin.CaptchaServer", List.of(), String.valueOf(port)).awaitStart("listening on");
    }

    /**
     * Blocks until the ready line appears; if it does not appear within 30 seconds, the test fails
     * with everything printed so far.
     */
    private HostProcess awaitStart(String regex) {
        await(regex);
        return this;
    }

    /**
     * Writes config.yml (or another file of the plug-in's folder) from the jar's, with the values at
     * the given dotted paths replaced.
     */
    @SuppressWarnings("unchecked")
    public static void configure(Path folder, String file, Map<String, Object> values) throws IOException {
        Path target = folder.resolve("plugins/EvmeVex").resolve(file);
        // Starts from the existing file if there is one, else from the bundled resource; the
        // messages/ prefix is stripped, so messages/messages_en.yml is read from
        // src/main/resources/messages_en.yml.
        Map<String, Object> root = new Yaml().load(Files.readString(Files.exists(target) ? target : Paths.get("src/main/resources", file.replace("messages/", ""))));
        values.forEach((path, value) -> {
            Map<Object, Object> map = (Map<Object, Object>) (Map<?, ?>) root;
            String[] keys = path.split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                // An intermediate key made only of digits becomes an Integer unless a string key
                // of that name already exists, matching how YAML loads unquoted numbers;
                // "limits.3.x" walks into key 3.
                Object key = map.containsKey(keys[i]) || !keys[i].matches("\\d+") ? keys[i] : Integer.valueOf(keys[i]);
                map = (Map<Object, Object>) map.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>());
            }
            // The final key is stored as the string given, without the numeric conversion used for
            // the keys before it.
            map.put(keys[keys.length - 1], value);
        });
        Files.createDirectories(target.getParent());
        // The whole tree is dumped anew, so comments and layout of the source file are not carried
        // over.
        Files.writeString(target, new Yaml().dump(root));
    }

    public static void configure(Path folder, Map<String, Object> values) throws IOException {
        configure(folder, "config.yml", values);
    }

    private void pump(InputStream stream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Setting the host.echo system property mirrors every child line to the test
                // output with a "> " prefix.
                if (System.getProperty("host.echo") != null)
                    System.out.println("> " + line);
                synchronized (lines) {
                    lines.add(line);
                    // Wakes any await blocked on the list so it rescans at once instead of waiting
                    // out its 200 ms.
                    lines.notifyAll();
                }
            }
        } catch (IOException ignored) {
        }
    }

    public HostProcess send(String line) {
        try {
            input.write(line + "\n");
            input.flush();
        } catch (IOException e) {
            // A failed write fails the test and shows everything the host has printed so far.
            fail("The host has ended: " + output());
        }
        return this;
    }

    /**
     * Waits for the next line, after those already awaited, that matches regex, and returns it.
     */
    public String await(String regex) {
        return await(regex, false);
    }

    /**
     * Waits for a line among all the host has printed that matches regex, for lines made on
     * another thread during start-up, which come before or after the start line.
     */
    public String awaitSinceStart(String regex) {
        return await(regex, true);
    }

    private String await(String regex, boolean sinceStart) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 30000;
        synchronized (lines) {
            while (System.currentTimeMillis() < end) {
                for (int line = sinceStart ? 0 : read; line < lines.size(); line++)
                    if (pattern.matcher(lines.get(line)).find()) {
                        if (!sinceStart)
                            read = line + 1;
                        return lines.get(line);
                    }
                // Once the child has died, the remaining wait is cut to at most one second, which
                // still lets the reader thread append lines left in the pipe.
                if (!process.isAlive())
                    end = Math.min(end, System.currentTimeMillis() + 1000);
                try {
                    // wait releases the lock so the reader can append; the 200 ms cap makes the
                    // loop recheck the deadline and liveness even when no line arrives.
                    lines.wait(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and goes on to the failure below.
                    break;
                }
            }
        }
        // fail throws AssertionFailedError, so no value is actually returned; the message lists
        // the whole output to show what came instead.
        return fail("No line matching " + regex + " in:\n" + output());
    }

    /**
     * Waits until file holds text, for what the plug-in writes on its own threads.
     */
    public static void awaitFile(Path file, String text) throws Exception {
        // Polls every 100 ms for up to 30 seconds; a file that exists but lacks the text keeps the
        // loop going.
        for (long end = System.currentTimeMillis() + 30000; !(Files.exists(file) && Files.readString(file).contains(text)); Thread.sleep(100))
            if (System.currentTimeMillis() > end)
                fail(file + " does not hold " + text);
    }

    /**
     * Sends a console line and waits for its answer.
     */
    public String run(String line, String regex) {
        return send(line).await(regex);
    }

    public String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() throws InterruptedException {
        // Only a running host is asked to stop, so a second close does nothing once the process
        // has exited.
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(30, TimeUnit.SECONDS))
                process.destroyForcibly();
        }
    }
}
