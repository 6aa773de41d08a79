/*
 * Runs AgentProcess against short shell scripts written in place of the bridge binary. The tests
 * check the arguments and environment the script is started with, how each JSON event line on its
 * output becomes a listener call, that send() reaches its input, and how stop() relates to
 * stopping(), isRunning() and the exit event. The listener turns each call into one text line on a
 * blocking queue, and next() takes them with a timeout, so every assertion checks both what
 * arrived and in which order.
 */
package com.ralviro.bridge.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentProcessTest {
    @TempDir
    Path dir;
    /**
     * Filled from the thread that reads the process output and drained by the test thread, so it
     * has to be a thread-safe queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Writes each event the listener gets as one line. */
    private final AgentListener listener = new AgentListener() {
        public void onClaim(String url, String code) { events.add("claim " + url + " " + code); }
        public void onConnected(String address, List<Endpoint> endpoints) {
            StringBuilder line = new StringBuilder("connected " + address);
            // Endpoints print as label=local>public, so a wrong value in any of the three fields
            // changes the string.
            for (Endpoint e : endpoints) line.append(" ").append(e.label()).append("=").append(e.local).append(">").append(e.publicAddress);
            events.add(line.toString());
        }
        public void onLocal(Endpoint endpoint, boolean listening) { events.add("local " + endpoint.label() + " " + listening); }
        public void onError(String message) { events.add("error " + message); }
        public void onLog(String line) { events.add("log " + line); }
        public void onExit(int code) { events.add("exit " + code); }
        public void onMoveProposed(String move, String code, String url) { events.add("proposed " + move + " " + code + " " + url); }
        public void onMoveStop(String move, String address) { events.add("stop " + move + " " + address); }
        public void onMoveResume(String move) { events.add("resume " + move); }
        public void onRetired(String address, String message) { events.add("retired " + address + " " + message); }
    };

    /**
     * Each call rewrites the same bridge file in the temp folder; the state folder and ports are
     * fixed, 25565 for Java and 19132 for Bedrock, and the first echoed line checks them.
     */
    private AgentProcess program(String script) throws Exception {
        Path binary = dir.resolve("bridge");
        Files.writeString(binary, "#!/bin/sh\n" + script);
        binary.toFile().setExecutable(true);
        return new AgentProcess(binary, dir.resolve("state"), AgentProcess.PLUGIN, 25565, 19132, listener);
    }

    private String next() throws InterruptedException {
        // A timeout returns the word nothing, so a missing event fails as a plain mismatch in
        // assertEquals.
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "nothing" : event;
    }

    @Test
    void eventsReachTheListenerAndLinesReachTheProgram() throws Exception {
        // The script first echoes its first five arguments, BRIDGE_PARENT, and the last folder
        // names of BRIDGE_HOME and its working directory; then it prints one event per line, reads
        // one input line, echoes it back and exits with 3.
        AgentProcess process = program(String.join("\n",
                "echo \"$1 $2 $3 $4 $5 $BRIDGE_PARENT $(basename \"$BRIDGE_HOME\") $(basename \"$PWD\")\"",
                "echo '{\"event\":\"claim\",\"url\":\"https://claim\",\"code\":\"AB12\"}'",
                "echo '{\"event\":\"connected\",\"address\":\"mc.example\",\"proxies\":[{\"name\":\"minecraft.java\",\"type\":\"tcp\",\"local\":\"127.0.0.1:25565\",\"public\":\"p:1\"}]}'",
                "echo '{\"event\":\"local\",\"proxy\":\"minecraft.java\",\"local\":\"127.0.0.1:25565\"}'",
                "echo '{\"event\":\"move_proposed\",\"move\":\"m1\",\"code\":\"c\",\"url\":\"https://move\"}'",
                "echo '{\"event\":\"move_stop\",\"move\":\"m1\",\"address\":\"mc.example\"}'",
                "echo '{\"event\":\"move_resume\",\"move\":\"m1\"}'",
                "echo '{\"event\":\"retired\",\"address\":\"mc.example\",\"message\":\"moved\"}'",
                "echo '{\"event\":\"fatal\",\"message\":\"broken\"}'",
                "echo '{\"event\":\"claim\",\"url\":{}}'",
                "read line",
                "echo \"got $line\"",
                "exit 3"));
        process.start();
        // A line that is not JSON arrives as a log event; the PLUGIN kind gives a parent of
        // plugin, and both the home and the working folder end in state.
        assertEquals("log --events --java-port 25565 --bedrock-port 19132 plugin state state", next());
        assertEquals("claim https://claim AB12", next());
        // The proxy named minecraft.java is reported with the label java, keeping its local and
        // public addresses.
        assertEquals("connected mc.example java=127.0.0.1:25565>p:1", next());
        // The local event carries no listening field, and listening comes through as false.
        assertEquals("local java false", next());
        assertEquals("proposed m1 c https://move", next());
        assertEquals("stop m1 mc.example", next());
        assertEquals("resume m1", next());
        assertEquals("retired mc.example moved", next());
        // A fatal event reaches onError with its message.
        assertEquals("error broken", next());
        // A field of the wrong type shows the raw line.
        assertEquals("log {\"event\":\"claim\",\"url\":{}}", next());
        // The line goes to the script's standard input for read to consume; the reply comes back
        // as a log event.
        process.send("hello");
        assertEquals("log got hello", next());
        // The script's own exit code reaches onExit, and stopping() stays false because nothing
        // asked the process to stop.
        assertEquals("exit 3", next());
        assertFalse(process.stopping());
    }

    @Test
    void stopEndsTheProgram() throws Exception {
        // exec replaces the shell with sleep, so the process stop() ends is the sleeping one.
        AgentProcess process = program("echo started\nexec sleep 60\n");
        process.start();
        assertEquals("log started", next());
        assertTrue(process.isRunning());
        process.stop();
        // stopping() is true and isRunning() false as soon as stop() returns, before the exit
        // event is read.
        assertTrue(process.stopping());
        assertFalse(process.isRunning());
        // A killed process has no fixed exit code, so only the prefix is checked.
        assertTrue(next().startsWith("exit "));
    }
}
