/* Stand-in for the Bukkit API's BukkitScheduler: the server's one main thread at 20 ticks a second, and other threads for async tasks. */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(
            task -> new Thread(task, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });

    public void runTask(Plugin plugin, Runnable task) {
        main.execute(guard(task));
    }

    public void runTaskLater(Plugin plugin, Runnable task, long ticks) {
        main.schedule(guard(task), ticks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guard(task));
    }

    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long ticks) {
        async.schedule(guard(task), ticks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Runs the task on the main thread and waits for it, as the console does with its commands. */
    public void runAndWait(Runnable task) throws Exception {
        main.submit(guard(task)).get();
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        };
    }
}
