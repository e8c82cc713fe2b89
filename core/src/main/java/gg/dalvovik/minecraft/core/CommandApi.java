package gg.dalvovik.minecraft.core;

import java.util.Set;

/** The queue service as the engine sees it: one call per protocol operation. */
interface CommandApi {
    ProtocolOutcome<ProtocolModels.PulledCommand> pull(Set<String> onlineIdentifiers);

    ProtocolOutcome<Void> done(long queueId);

    ProtocolOutcome<Void> fail(long queueId, String reason);
}
