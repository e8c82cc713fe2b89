package com.velocitypowered.api.event.proxy;

/** Stand-in for the event fired when the proxy shuts down. */
public final class ProxyShutdownEvent {
}
