package net.minecraft;

import net.minecraft.util.thread.BlockableEventLoop;

/** Stand-in for the server thread executor (intermediary name). */
public abstract class class_1255 extends BlockableEventLoop<Runnable> {
}
