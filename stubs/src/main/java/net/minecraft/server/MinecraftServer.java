/*
 * Stand-in for Minecraft's server, under Fabric's intermediary names and Forge 1.16's SRG names:
 * its thread, its players and worlds, saving, and its port. The hosts in stubs/hosts use the rest:
 * listening on the port, players joining and leaving, and halting. Every 5 seconds it autosaves,
 * and says so when saving is off.
 */
package net.minecraft.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread server = new Thread(task, "Server thread");
        server.setDaemon(true);
        return server;
    });
    private final class_3324 players = new class_3324();
    private final List<class_3218> worlds = List.of(new class_3218("world"));
    private final boolean dedicated;
    private volatile int port = -1;
    private ServerSocket socket;

    protected MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        thread.scheduleAtFixedRate(() -> {
            for (class_3218 world : worlds) {
                if (world.field_13957 || world.field_73058_d) System.out.println("Autosave skipped: saving is off for the " + world);
            }
        }, 5, 5, TimeUnit.SECONDS);
    }

    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        });
    }

    /** The player list. */
    public class_3324 method_3760() {
        return players;
    }

    /** Saves every world. */
    public boolean method_3723(boolean suppressLogs, boolean flush, boolean force) {
        for (class_3218 world : worlds) System.out.println("Saved the " + world);
        return true;
    }

    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    public boolean func_71262_S() {
        return dedicated;
    }

    public int func_71215_F() {
        return port;
    }

    public class_3324 func_184103_al() {
        return players;
    }

    public boolean func_213211_a(boolean suppressLogs, boolean flush, boolean force) {
        return method_3723(suppressLogs, flush, force);
    }

    public Iterable<class_3218> func_212370_w() {
        return worlds;
    }

    /** Accepts and closes connections on the port, so it answers as a server's does. */
    public synchronized void listen(int port) throws IOException {
        if (port == this.port) return;
        halt();
        socket = answer(new ServerSocket(port));
        this.port = port;
        System.out.println("Listening on port " + port);
    }

    /** Accepts and closes the socket's connections on a thread of their own until it is closed. */
    public static ServerSocket answer(ServerSocket socket) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket ignored = socket.accept()) {
                    // A status ping would be answered here.
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Server listener");
        acceptor.setDaemon(true);
        acceptor.start();
        return socket;
    }

    /** Stops listening. */
    public synchronized void halt() throws IOException {
        if (socket != null) socket.close();
        socket = null;
        port = -1;
    }

    public class_3222 join(String name) {
        class_3222 player = new class_3222(players, name);
        players.method_14571().add(player);
        System.out.println(name + " joined the game");
        return player;
    }

    public void leave(String name) {
        if (players.method_14571().removeIf(player -> player.name.equals(name))) System.out.println(name + " left the game");
    }
}
