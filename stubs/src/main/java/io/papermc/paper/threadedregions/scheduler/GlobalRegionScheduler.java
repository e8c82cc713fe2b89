package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in for Folia's global region scheduler: runs each task on the global region thread. */
public final class GlobalRegionScheduler {
    private final Executor globalRegion;

    public GlobalRegionScheduler(Executor globalRegion) {
        this.globalRegion = globalRegion;
    }

    /** The task receives its scheduled-task handle, which this stand-in does not have (null). */
    public void run(Plugin plugin, Consumer<Object> task) {
        globalRegion.execute(() -> task.accept(null));
    }
}
