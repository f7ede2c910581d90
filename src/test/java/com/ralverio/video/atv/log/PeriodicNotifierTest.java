/*
 * Checks that a PeriodicNotifier keeps ticking when a listener is added from another thread during
 * a tick. The first listener blocks inside its tick until the test thread has added a second
 * listener, and only then counts the tick. If the add broke the running tick, later ticks would
 * stop and the three-tick wait would time out after five seconds.
 */
package com.ralverio.video.atv.log;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PeriodicNotifierTest {

    @Test
    public void aListenerAddedDuringATickLeavesTheClockTicking() throws Exception {
        PeriodicNotifier clock = new PeriodicNotifier("tick", 10);
        CountDownLatch inTick = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        CountDownLatch ticks = new CountDownLatch(3);
        clock.addListener(message -> {
            inTick.countDown();
            try {
                added.await();
            } catch (InterruptedException e) {
                return;
            }
            ticks.countDown();
        });
        clock.start();
        try {
            // the app thread adds a listener while the timer thread is in a tick
            assertTrue(inTick.await(5, TimeUnit.SECONDS));
            clock.addListener(message -> { });
            added.countDown();
            assertTrue(ticks.await(5, TimeUnit.SECONDS));
        } finally {
            clock.stop();
        }
    }
}
