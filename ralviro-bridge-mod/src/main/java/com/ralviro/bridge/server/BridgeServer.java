package com.ralviro.bridge.server;

import com.ralviro.bridge.core.AgentInstaller;
import com.ralviro.bridge.core.AgentListener;
import com.ralviro.bridge.core.AgentProcess;
import com.ralviro.bridge.core.MovePause;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the RalviRo Bridge agent for a dedicated server and reports what it says to the log. A
 * move to RalviRo is driven through {@link MovePause}.
 */
public final class BridgeServer implements AgentListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");
    /**
     * There is one instance per JVM, and the static hooks forward to it, so state carries over
     * from one server start to the next.
     */
    private static final BridgeServer INSTANCE = new BridgeServer();

    /**
     * These fields are volatile because agent callbacks read them outside the synchronized
     * methods.
     */
    private volatile AgentProcess agent;
    private volatile MovePause pause;
    private volatile String joinAddress;
    /** The worker of the current start; stop clears it, so an earlier worker publishes nothing. */
    private Thread worker;

    private BridgeServer() {
    }

    /** Entry-point hook. Starts the agent for a dedicated server. */
    public static void started(int port, Path gameDir, MovePause.Server server) {
        INSTANCE.start(port, gameDir, server);
    }

    /** Entry-point hook. Stops the agent with the server. */
    public static void stopped() {
        INSTANCE.stop();
    }

    private synchronized void start(int port, Path gameDir, MovePause.Server server) {
        // Stopping first means a repeated start never leaves an earlier agent running. It also
        // clears the join address, so the new run logs its first address.
        stop();
        // The pause is kept across stop; once it is retired, later starts do nothing.
        MovePause done = this.pause;
        if (done != null && done.retired()) {
            // The server has already been moved; no agent is started again.
            return;
        }
        if (hostedOnRalviRo(gameDir)) {
            LOGGER.info("This server runs on RalviRo and already has a public address; RalviRo Bridge has nothing to do here.");
            return;
        }
        Path stateDir = gameDir.resolve("ralviro-bridge");
        // The sender looks up the agent for each line, so lines go to whichever agent is current
        // and are dropped while none is set.
        this.pause = new MovePause(server, new MovePause.Sender() {
            @Override
            public void send(String line) {
                AgentProcess running = running();
                if (running != null) {
                    running.send(line);
                }
            }
        });
        LOGGER.info("Getting a public address for this server...");
        // Installing and launching the agent happens off the server thread.
        this.worker = new Thread(() -> {
            try {
                Path binary = AgentInstaller.ensure(stateDir.resolve("bin"), AgentInstaller.DEFAULT_API);
                AgentProcess process = new AgentProcess(binary, stateDir.resolve("state"), AgentProcess.SERVER_MOD, port, 0, this);
                // The process is published under the lock and before start, so stop and onExit can
                // find it even if it ends at once. A start stopped meanwhile gets no agent.
                synchronized (BridgeServer.this) {
                    if (BridgeServer.this.worker != Thread.currentThread()) {
                        return;
                    }
                    BridgeServer.this.agent = process;
                }
                process.start();
                LOGGER.info("Bridge program started for the server on port {}", port);
            } catch (IOException e) {
                LOGGER.warn("Could not get a public address: {}", e.getMessage());
            }
        }, "RalviRo Bridge");
        // As a daemon, this thread never holds the JVM open at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    /** A {@code laplace-api} line in {@code server.properties} marks a server hosted on RalviRo;
     *  the value is not read. */
    static boolean hostedOnRalviRo(Path gameDir) {
        Path props = gameDir.resolve("server.properties");
        if (!Files.isRegularFile(props)) {
            return false;
        }
        try (BufferedReader reader = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Both spacings are accepted, but the key must start the line: "laplace-api = x"
                // matches, while "  laplace-api=x" and "#laplace-api=x" do not.
                if (line.startsWith("laplace-api=") || line.startsWith("laplace-api =")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // An unreadable properties file says nothing either way, so fall through to bridging.
        }
        return false;
    }

    private AgentProcess running() {
        return this.agent;
    }

    private synchronized void stop() {
        this.worker = null;
        if (this.agent != null) {
            this.agent.stop();
            this.agent = null;
            LOGGER.info("Bridge program stopped with the server");
        }
        this.joinAddress = null;
    }

    @Override
    public void onClaim(String url, String code) {
        LOGGER.warn("This server has no public address yet. Open {} and enter the code {} to claim one.", url, code);
    }

    @Override
    public void onConnected(String address, List<Endpoint> endpoints) {
        // A non-empty address wins; otherwise the first "java" endpoint is used. For example,
        // address "" with a java endpoint at "a:25565" gives "a:25565".
        String next = address != null && !address.isEmpty() ? address : null;
        for (Endpoint endpoint : endpoints) {
            if ("java".equals(endpoint.label()) && next == null) {
                next = endpoint.publicAddress;
            }
        }
        if (next == null || next.equals(this.joinAddress)) {
            // Only a changed address is logged.
            return;
        }
        this.joinAddress = next;
        LOGGER.info("Public address up. Players join at {}", next);
    }

    @Override
    public void onLocal(Endpoint endpoint, boolean listening) {
        // A server has no LAN socket of its own to report.
    }

    @Override
    public void onError(String message) {
        LOGGER.warn("Bridge: {}", message);
    }

    @Override
    public void onLog(String line) {
        LOGGER.info(line);
    }

    @Override
    public void onExit(int code) {
        MovePause done = this.pause;
        if (done != null && done.retired()) {
            // The agent ended after the move; nothing to report.
            return;
        }
        AgentProcess running;
        synchronized (this) {
            running = this.agent;
        }
        // No warning is logged when no agent is set or when the agent reports it is stopping.
        if (running != null && !running.stopping()) {
            LOGGER.warn("The bridge program ended; the public address is down until the server restarts.");
        }
    }

    @Override
    public void onMoveProposed(String move, String code, String url) {
        LOGGER.info("Open {} to move this server to RalviRo. Your address stays the same.", url);
    }

    @Override
    public void onMoveStop(String move, String address) {
        // Move events that arrive before the first start, when no pause exists, are dropped.
        MovePause paused = this.pause;
        if (paused != null) {
            paused.stop(move, address);
        }
    }

    @Override
    public void onMoveResume(String move) {
        MovePause paused = this.pause;
        if (paused != null) {
            paused.resume(move);
        }
    }

    @Override
    public void onRetired(String address, String message) {
        MovePause paused = this.pause;
        if (paused != null) {
            paused.retired(address, message);
        }
    }
}
