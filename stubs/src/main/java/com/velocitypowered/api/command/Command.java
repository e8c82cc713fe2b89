package com.velocitypowered.api.command;

/** Stand-in for Velocity's command marker type. */
public interface Command {
}
