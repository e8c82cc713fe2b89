/*
 * Polls a condition on the calling thread every 10 ms and fails the test if it is still false
 * after 10 seconds. The deadline uses nanoTime, so wall-clock changes cannot shorten or stretch
 * the wait.
 */
package gg.dalvovik.minecraft.core;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

final class Await {
    private Await() {
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }
}
