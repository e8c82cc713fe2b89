package net.minecraft.util.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the server thread's task queue: each task runs in order on "Server thread". */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread serverThread = new Thread(task, "Server thread");
        serverThread.setDaemon(true);
        return serverThread;
    });

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
