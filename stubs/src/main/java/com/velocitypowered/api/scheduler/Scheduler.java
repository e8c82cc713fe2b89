package com.velocitypowered.api.scheduler;

/** Stand-in for the proxy scheduler: tasks run on its own threads. */
public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        void schedule();
    }
}
