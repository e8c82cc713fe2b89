package io.papermc.paper.threadedregions;

/**
 * Stand-in marker for a Folia server. It is packed apart, in dalvovik-stubs-folia.jar: a server
 * started with that jar on its class path runs in Folia mode.
 */
public final class RegionizedServer {
    private RegionizedServer() {
    }
}
