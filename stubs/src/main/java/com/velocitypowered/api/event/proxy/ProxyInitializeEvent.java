package com.velocitypowered.api.event.proxy;

/** Stand-in for the event fired once the proxy has loaded its plugins. */
public final class ProxyInitializeEvent {
}
