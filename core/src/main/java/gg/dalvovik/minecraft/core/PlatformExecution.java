package gg.dalvovik.minecraft.core;

import java.util.Collection;
import java.util.concurrent.CompletionStage;

/**
 * Server-thread adapter for platform operations. Implementations complete every stage
 * after executing their platform operation on the Minecraft server thread.
 */
public interface PlatformExecution {
    /**
     * Non-async dependent stages may run on the server thread that completes the stage.
     */
    CompletionStage<Collection<String>> onlineIdentifiers();

    CompletionStage<DispatchResult> dispatchConsoleCommand(String command);
}
