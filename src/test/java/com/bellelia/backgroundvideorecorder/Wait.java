package com.bellelia.backgroundvideorecorder;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, 10 ms a step, until a condition that delays or background threads lead to holds. */
public final class Wait {
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idleFor(10);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
