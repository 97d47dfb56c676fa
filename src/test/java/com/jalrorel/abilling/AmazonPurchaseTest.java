/*
 * Drives Amazon purchases through s4eAndroidBilling as the engine does, with PurchasingManager
 * controlling whether the next purchase or update request succeeds and BillingShadow recording
 * each purchase event. Calls go through asEngine() on a separate thread while the test thread
 * keeps the main looper running, and helpers wait for the purchase form or a new event. The last
 * test checks that AmazonAppstoreQueue keeps undelivered answers apart per user.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.jalrorel.hcsdk.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingShadow.class)
public class AmazonPurchaseTest {
	private final s4eAndroidBilling billing = new s4eAndroidBilling();

	@Before
	public void startGame() {
		Robolectric.buildActivity(Game.class).setup();
		BillingShadow.events.clear();
	}

	@After
	public void stopBilling() {
		// Runs after every test, even a failing one, so the next test's start() begins without a
		// running Amazon purchaser.
		billing.s4eABillingStop(Const.ABILLING_TYPE_AMAZON);
	}

	/** Runs the call on a thread of its own, as the engine does, while the main thread works. */
	private static boolean asEngine(Callable<Boolean> call) throws Exception {
		// until() idles the main looper from this thread while the call runs, so work the call
		// posts to the main thread can proceed before it returns.
		FutureTask<Boolean> task = new FutureTask<Boolean>(call);
		new Thread(task).start();
		BillingShadow.until(task::isDone);
		return task.get();
	}

	private boolean start() throws Exception {
		return asEngine(() -> billing.s4eABillingStart(Const.ABILLING_TYPE_AMAZON, "any"));
	}

	private static void settle() throws Exception {
		// Sixty rounds of idling and 10 ms sleeps give at least 600 ms for store answers when
		// there is no event to wait for.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Asks for the sku and waits for the purchase form. */
	private AlertDialog form(String sku) throws Exception {
		assertTrue(asEngine(() -> billing.s4eABillingAddPayment(Const.ABILLING_TYPE_AMAZON, sku, 1)));
		BillingShadow.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			Button buy = (d == null) ? null : d.getButton(DialogInterface.BUTTON_POSITIVE);
			// A showing dialog whose positive button reads "Buy" marks the purchase form; any
			// other latest dialog keeps the wait going.
			return buy != null && "Buy".equals(buy.getText().toString()) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void buy(String sku) throws Exception {
		form(sku).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The count is taken after the click, and the wait needs at least one event beyond it.
		int before = BillingShadow.events.size();
		BillingShadow.until(() -> BillingShadow.events.size() > before);
	}

	private static List<String> eventsOf(String... skus) {
		List<String> mine = new ArrayList<String>();
		for (String e : BillingShadow.events) {
			// Field 1 of an event string is the product id.
			if (Arrays.asList(skus).contains(e.split(" ")[1])) {
				mine.add(e);
			}
		}
		return mine;
	}

	private static void texts(View v, List<String> out) {
		// Texts are gathered depth first in child order, which gives the order asserted on the
		// form.
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void theFormBuysWhatTheStoreAnswers() throws Exception {
		// Before start() a payment is refused; after it a null sku is still refused.
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_AMAZON, "sword", 1));
		assertTrue(start());
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_AMAZON, null, 1));

		AlertDialog form = form("sword");
		List<String> shown = new ArrayList<String>();
		texts(shadowOf(form).getView(), shown);
		assertEquals(Arrays.asList("sword", "\nIn-app item sword\n", "Price: 0.99"), shown);
		form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(eventsOf("sword").isEmpty());

		// Without payNext() sword ends in state 2; payNext() makes the next purchase, shield, end
		// in state 1.
		buy("sword");
		PurchasingManager.payNext();
		buy("shield");
		assertEquals(Arrays.asList("3 sword 1 2", "3 shield 1 1"), eventsOf("sword", "shield"));
	}

	@Test
	public void restoreReportsEachNewReceiptOnce() throws Exception {
		assertTrue(start());
		PurchasingManager.payNext();
		buy("crown");
		PurchasingManager.payNext();
		buy("ring");
		billing.s4eABillingStop(Const.ABILLING_TYPE_AMAZON);

		// Restarting reports both earlier receipts again, four events in all.
		assertTrue(start());
		settle();
		assertEquals(Arrays.asList("3 crown 1 1", "3 ring 1 1", "3 crown 1 1", "3 ring 1 1"),
				eventsOf("crown", "ring"));
		billing.s4eABillingStop(Const.ABILLING_TYPE_AMAZON);

		// A further restart adds nothing for crown and ring, while orb, bought after it, is
		// reported at purchase and once more on the next start only.
		assertTrue(start());
		settle();
		assertEquals(4, eventsOf("crown", "ring").size());
		PurchasingManager.payNext();
		buy("orb");
		billing.s4eABillingStop(Const.ABILLING_TYPE_AMAZON);

		assertTrue(start());
		settle();
		assertEquals(4, eventsOf("crown", "ring").size());
		assertEquals(Collections.nCopies(2, "3 orb 1 1"), eventsOf("orb"));
	}

	@Test
	public void aFailedRestoreIsStillSaved() throws Exception {
		// Even when the update request fails, the start leaves a private file with this name.
		PurchasingManager.failNextUpdates();
		assertTrue(start());
		settle();
		assertTrue(Arrays.asList(Game.getActivity().fileList()).contains("j681nfnl"));
	}

	@Test
	public void theQueueKeepsUntakenAnswersPerUser() {
		AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
		// Answers saved under u1 must not reach a callback whose queue was initialised for u2.
		queue.init("u1");
		queue.addProduct("gem", 0, 3);
		queue.save();

		final List<String> taken = new ArrayList<String>();
		AmazonAppstoreQueue.Callback callback = (id, status, result) -> taken.add(id + " " + status + " " + result);
		AmazonAppstoreQueue other = new AmazonAppstoreQueue();
		other.setCallback(callback);
		other.init("u2");
		assertTrue(taken.isEmpty());

		AmazonAppstoreQueue again = new AmazonAppstoreQueue();
		// init() runs before a callback exists, so the gem answer waits until setCallback() hands
		// it over; the later invokeCallback() finds the queue empty, leaving one entry.
		again.init("u1");
		again.setCallback(callback);
		again.invokeCallback();
		assertEquals(Arrays.asList("gem 0 3"), taken);
	}
}
