// Stand-in for Minecraft's BlockableEventLoop (one named thread running queued tasks in order).
package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/**
 * {@link #execute}/{@link #submit} queue work for the loop's thread, or run it at once when already on it.
 */
public abstract class BlockableEventLoop {
    private static final Runnable STOP = () -> {};
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;

    protected BlockableEventLoop(String name) {
        thread = new Thread(this::runTasks, name);
    }

    protected void startLoop() {
        thread.start();
    }

    /** Reports a task that threw; the loop goes on. */
    protected abstract void onTaskFailed(RuntimeException e);

    private void runTasks() {
        while (true) {
            Runnable task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            if (task == STOP) return;
            try {
                task.run();
            } catch (RuntimeException e) {
                onTaskFailed(e);
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        if (isSameThread()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        CompletableFuture<T> future = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /** Lets the queued tasks finish, then ends the thread (waiting for it when asked and not on it). */
    protected void stopLoop(boolean waitForShutdown) {
        tasks.add(STOP);
        if (waitForShutdown && !isSameThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
