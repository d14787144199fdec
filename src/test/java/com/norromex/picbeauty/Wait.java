/*
 * Test helper that runs the main looper while background work finishes.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

final class Wait {
	/** Runs the main looper until the condition holds, for work that other threads post to it. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 seconds, before the final assert fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
