/*
 * Seven named lifecycle phases for the connector, from STOPPED to SHUTDOWN.
 */
package gg.dalvovik.minecraft.core;

/** Connector lifecycle states. */
public enum ConnectorState {
    STOPPED,
    PULLING,
    WAITING,
    DISPATCHING,
    CALLBACK,
    BACKOFF,
    SHUTDOWN
}
