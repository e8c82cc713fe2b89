package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for a mod's fabric.mod.json metadata: its version. */
@FunctionalInterface
public interface ModMetadata {
    Version getVersion();
}
