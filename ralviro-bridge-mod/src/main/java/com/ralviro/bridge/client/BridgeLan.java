package com.ralviro.bridge.client;

import com.ralviro.bridge.core.AgentInstaller;
import com.ralviro.bridge.core.AgentListener;
import com.ralviro.bridge.core.AgentProcess;
import com.ralviro.bridge.core.MovePause;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1132;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the RalviRo Bridge agent for a single-player LAN world, so "Open to LAN" gets a public RalviRo address.
 *
 * <p>The agent is started when the integrated server opens to LAN on a port and stopped when the world closes.
 */
public final class BridgeLan implements AgentListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("RalviRoBridge");
    private static final BridgeLan INSTANCE = new BridgeLan();

    private BridgeLan() { }

    /** Called when the integrated server opens to LAN on {@code port}. */
    public static void opened(int port) {
        INSTANCE.start(port);
    }

    /** Called when the world closes or the LAN share stops; tears the agent down. */
    public static void closed() {
        INSTANCE.stop();
    }

    private volatile AgentProcess agent;
    private int activePort = -1;
    private volatile String claimUrl;
    private volatile String claimCode;
    private volatile String joinAddress;
    /** Pauses the integrated server during a move; null when there is no integrated server or no share. */
    private volatile MovePause pause;
    /** The worker of the current share; stop() clears it, so an earlier worker publishes nothing. */
    private Thread worker;

    private synchronized void start(int port) {
        // A retired bridge is not started again.
        MovePause current = pause;
        // Once the move pause reports retired, later opens return here and no agent is started
        // again for this world.
        if (current != null && current.retired()) return;
        // Reopening on the port already bridged keeps the running agent. Any other port, or no
        // agent yet, goes through stop() first, so the claim and join state from the previous
        // share is cleared.
        if (agent != null && activePort == port) return; // already bridging this port
        stop();
        activePort = port;

        Path dir = class_310.method_1551().field_1697.toPath().resolve("ralviro-bridge");
        class_1132 integratedServer = class_310.method_1551().method_1576();
        // The sender reads the agent at send time. Lines sent before the worker publishes the
        // agent, or after stop(), are dropped.
        pause = integratedServer == null ? null : new MovePause(new LanPause(integratedServer), new MovePause.Sender() {
            @Override
            public void send(String line) {
                AgentProcess running = agent;
                if (running != null) running.send(line);
            }
        });
        say(plain("Getting a public address for this world...", class_124.field_1080));

        // Download and start the agent off the client thread; chat lines are posted back through say().
        worker = new Thread(() -> {
            try {
                Path binary = AgentInstaller.ensure(dir.resolve("bin"), AgentInstaller.DEFAULT_API);
                AgentProcess process = new AgentProcess(binary, dir.resolve("state"), AgentProcess.CLIENT_MOD, port, 0, this);
                synchronized (BridgeLan.this) {
                    // Publishing under the monitor pairs with stop() and onExit(), which read and
                    // clear the agent under the same lock. A share closed or replaced meanwhile gets
                    // no agent.
                    if (worker != Thread.currentThread()) return;
                    agent = process;
                }
                // The process starts outside the lock, so start() and stop() on the client thread
                // do not wait for it.
                process.start();
                LOGGER.info("Bridge program started for the LAN world on port {}", port);
            } catch (IOException e) {
                LOGGER.warn("Could not start the bridge program: {}", e.getMessage());
                say(plain("Could not get a public address: " + e.getMessage(), class_124.field_1061));
            }
        }, "RalviRo Bridge");
        // A daemon thread does not keep the JVM alive if the game exits while the download is
        // still running.
        worker.setDaemon(true);
        worker.start();
    }

    private synchronized void stop() {
        activePort = -1;
        worker = null;
        if (agent != null) {
            agent.stop();
            agent = null;
            LOGGER.info("Bridge program stopped with the LAN world");
        }
        // Clearing the join address lets the next share post its address again, even when it is
        // the same one, because onConnected() only posts on a change.
        claimUrl = null;
        claimCode = null;
        joinAddress = null;
        // A retired pause belongs to the world that moved; the next world starts without one.
        pause = null;
    }

    @Override
    public void onClaim(String url, String code) {
        claimUrl = url;
        claimCode = code;
        class_5250 line = plain("This world has no public address yet. ", class_124.field_1068)
            .method_10852(link("Claim it", url))
            .method_10852(plain(" with the code ", class_124.field_1068))
            .method_10852(plain(code, class_124.field_1054));
        say(line);
    }

    @Override
    public void onConnected(String address, List<Endpoint> endpoints) {
        claimUrl = null;
        claimCode = null;
        // A null or empty address falls back to the first endpoint labelled "java". Later "java"
        // endpoints do not replace it, since next is no longer null.
        String next = address != null && !address.isEmpty() ? address : null;
        for (Endpoint endpoint : endpoints) {
            if ("java".equals(endpoint.label()) && next == null) next = endpoint.publicAddress;
        }
        // Repeated reports of the same address do not post another chat line.
        if (next == null || next.equals(joinAddress)) return;
        joinAddress = next;
        class_5250 line = plain("Friends join this world at ", class_124.field_1068)
            .method_10852(copyable(next)).method_10852(plain(" (click to copy)", class_124.field_1080));
        say(line);
    }

    @Override
    public void onLocal(Endpoint endpoint, boolean listening) {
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
        // Only a problem if the world is still open and we didn't stop the agent ourselves.
        AgentProcess running;
        synchronized (this) { running = agent; }
        // After stop() the agent is null, and a stopping agent is one this class ended. Both stay
        // silent, as does the end after a move, so only an unexpected exit is reported.
        MovePause done = pause;
        if (running != null && !running.stopping() && (done == null || !done.retired())) {
            say(plain("The bridge program ended; the public address is down until the world is opened again.", class_124.field_1061));
        }
    }

    @Override
    public void onMoveProposed(String move, String code, String url) {
        say(plain("Open ", class_124.field_1068).method_10852(link(url, url))
            .method_10852(plain(" to move this server to RalviRo. Your address stays the same.", class_124.field_1068)));
    }

    @Override
    public void onMoveStop(String move, String address) {
        // Without an integrated server the pause is null and move callbacks are ignored.
        MovePause paused = pause;
        if (paused != null) paused.stop(move, address);
    }

    @Override
    public void onMoveResume(String move) {
        MovePause paused = pause;
        if (paused != null) paused.resume(move);
    }

    @Override
    public void onRetired(String address, String message) {
        MovePause paused = pause;
        if (paused != null) paused.retired(address, message);
    }

    /** Keeps the LAN host in the world during a move and reports pause messages in chat. */
    private final class LanPause extends MinecraftPause {
        LanPause(MinecraftServer server) {
            super(server);
        }

        @Override
        protected boolean stays(class_3222 player) {
            var minecraft = class_310.method_1551();
            // Only the player whose method_5667 matches the local player's stays. With no local
            // player, nobody stays.
            return minecraft.field_1724 != null && minecraft.field_1724.method_5667().equals(player.method_5667());
        }

        @Override
        public void log(String line) {
            LOGGER.info(line);
            // Pause messages go to the log and are also echoed to chat.
            BridgeLan.say(BridgeLan.plain(line, class_124.field_1068));
        }

        @Override
        public void tellHost(String line) {
            BridgeLan.say(BridgeLan.plain(line, class_124.field_1054));
        }
    }

    private static class_5250 plain(String text, class_124 color) {
        return class_2561.method_43470(text).method_27692(color);
    }

    /** A clickable chat link that opens a URL. */
    private static class_5250 link(String text, String url) {
        return class_2561.method_43470(text).method_27696(class_2583.field_24360.method_10977(class_124.field_1075).method_30938(true)
            .method_10958(new class_2558.class_10608(URI.create(url))));
    }

    /** A chat link that copies its text to the clipboard. */
    private static class_5250 copyable(String text) {
        return class_2561.method_43470(text).method_27696(class_2583.field_24360.method_10977(class_124.field_1060)
            .method_10958(new class_2558.class_10606(text)));
    }

    private static final String PREFIX = "[Bridge] ";

    /**
     * Posts a "[Bridge] ..." line to chat on the client thread, or through the client's message handler when no
     * player is in the world.
     */
    private static void say(class_2561 line) {
        var minecraft = class_310.method_1551();
        // say() is called from the worker and from agent callbacks, so the message is built and
        // posted inside minecraft.execute.
        minecraft.execute(() -> {
            class_2561 message = class_2561.method_43470(PREFIX).method_27692(class_124.field_1075).method_10852(line);
            if (minecraft.field_1724 != null) minecraft.field_1724.method_7353(message, false);
            else minecraft.method_44714().method_44736(message, false);
        });
    }
}
