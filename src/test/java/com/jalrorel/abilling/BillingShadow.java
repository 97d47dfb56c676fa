/*
 * Replaces the native purchase event handler with recording into shared lists that tests read, and
 * offers a polling wait that keeps the main looper running.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The native engine's purchase event handler: records each event as "purchaser product quantity state". */
@Implements(s4eAndroidBilling.class)
public class BillingShadow {
	/**
	 * Copy-on-write lists let the delivering thread append while the test thread iterates; tests
	 * clear events in their setup.
	 */
	public static final List<String> events = new CopyOnWriteArrayList<String>();
	public static final List<Object> infos = new CopyOnWriteArrayList<Object>();

	@Implementation
	public void s4eABillingHandlePurchaseEvent(int purchaser, String productId, int quantity, int state,
			Object info) {
		events.add(purchaser + " " + productId + " " + quantity + " " + state);
		infos.add(info == null ? "" : info);
	}

	/** Lets the main thread work until done holds; fails after ten seconds. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each idle, so one already true returns at once without
		// idling.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
