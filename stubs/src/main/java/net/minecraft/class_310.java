/* Stand-in for the Minecraft client, class_310: its run folder, its integrated server, the local player, chat and its own thread. */
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static volatile class_310 instance;

    public final File field_1697;
    public volatile class_746 field_1724;
    private final class_1132 server;
    private final class_7594 messages = new class_7594();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread render = new Thread(task, "Render thread");
        render.setDaemon(true);
        return render;
    });

    public class_310(File runFolder, class_1132 server, class_746 player) {
        this.field_1697 = runFolder;
        this.server = server;
        this.field_1724 = player;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1132 method_1576() {
        return server;
    }

    public class_7594 method_44714() {
        return messages;
    }

    /**
     * Tasks run in order on a daemon thread that the stub starts and names Render thread, not on
     * the client's own game loop.
     */
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
