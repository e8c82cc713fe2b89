package net.fabricmc.api;

/** Stand-in for the Fabric "server" entrypoint type. */
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
