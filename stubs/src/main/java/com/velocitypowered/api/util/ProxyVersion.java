package com.velocitypowered.api.util;

/** Stand-in for the proxy's version. */
public final class ProxyVersion {
    private final String version;

    /**
     * Keeps only the version; Velocity's ProxyVersion also holds a name and a vendor.
     */
    public ProxyVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
