package com.ralviro.bridge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a host prints, read while it runs: a stand-in host started in a folder of its own, or this
 * JVM's own output when a host runs in it. Tests wait for the lines they expect, in order.
 */
public final class Console implements AutoCloseable {
    private static String feed;

    private final List<String> lines = new ArrayList<>();
    private final Process process;
    private int cursor;

    private Console(Process process) {
        this.process = process;
    }

    /** Starts a class of the test classpath as a console program in the folder: [-Dname=value...] main [args...]. */
    public static Console start(Path folder, String... java) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(java));
        Process process = new ProcessBuilder(command).directory(folder.toFile())
                .redirectErrorStream(true).start();
        Console console = new Console(process);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line);
            } catch (IOException ignored) {
                // The program has ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return console;
    }

    /** Reads what this JVM prints from now on. */
    public static Console capture() {
        Console console = new Console(null);
        PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b) {
                original.write(b);
                if (b != '\n') {
                    line.append((char) b);
                } else {
                    console.add(line.toString());
                    line.setLength(0);
                }
            }
        }, true, StandardCharsets.UTF_8));
        return console;
    }

    private synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    /** Types a console line. */
    public void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    /** Waits for the next line that the pattern is found in, and returns its match. */
    public Matcher await(String regex) throws InterruptedException {
        return await(regex, 20);
    }

    public synchronized Matcher await(String regex, int seconds) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        for (int i = cursor; ; i++) {
            while (i >= lines.size()) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) fail("no line matched " + regex + " after:\n" + String.join("\n", lines.subList(cursor, lines.size())));
                wait(left);
            }
            Matcher matcher = pattern.matcher(lines.get(i));
            if (matcher.find()) {
                cursor = i + 1;
                return matcher;
            }
        }
    }

    /** How many of the lines printed so far hold the pattern. */
    public synchronized long count(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return lines.stream().filter(line -> pattern.matcher(line).find()).count();
    }

    /** The bridge programs running under this test, which a test may end itself. */
    public static List<ProcessHandle> bridgePrograms() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains(File.separator + "bin" + File.separator + "bridge"))
                .toList();
    }

    /** Ends a started program's input, on which it stops as with its last console line. */
    @Override
    public void close() throws Exception {
        if (process == null) return;
        process.getOutputStream().close();
        if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly();
        process.descendants().forEach(ProcessHandle::destroyForcibly);
    }

    /** The stand-in release feed (stubs/feed), started once for all tests. */
    public static synchronized String feed() throws IOException {
        if (feed == null) {
            Process process = new ProcessBuilder("python3", System.getProperty("stubs") + "/feed").start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            feed = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
        return feed;
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Opens a page as a browser would, and returns the HTTP status. */
    public static int open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
