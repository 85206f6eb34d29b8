// Stand-in for the Bukkit server API: the server's scheduler. One thread is the server's main
// thread, running 20 ticks a second; asynchronous tasks run on other threads.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final long MILLISECONDS_PER_TICK = 50;
    private volatile Thread primaryThread;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> primaryThread = new Thread(task, "Server thread"));
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        mainThread.schedule(reported(task), delay * MILLISECONDS_PER_TICK, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncThreads.execute(reported(task));
    }

    /** Whether the calling thread is the server's main thread. */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    /** Runs work on the main thread and waits for it, as the server does with a console line. */
    public <T> T callSync(Callable<T> work) throws InterruptedException, ExecutionException {
        return mainThread.submit(work).get();
    }

    /** Drops the tasks that are still waiting, and gives a running asynchronous one 10 seconds to end. */
    public void shutdown() throws InterruptedException {
        mainThread.shutdownNow();
        asyncThreads.shutdown();
        mainThread.awaitTermination(10, TimeUnit.SECONDS);
        asyncThreads.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** A task that throws is reported instead of being lost with its future. */
    private static Runnable reported(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        };
    }
}
