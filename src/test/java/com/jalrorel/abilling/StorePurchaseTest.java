/*
 * Drives s4eAndroidBilling through the Samsung and Google Play store stubs and checks the reports
 * it makes through BillingShadow, whose events and infos lists hold one string and one info object
 * per answer at matching indexes. Those lists and AndroidMarketBilling.confirmed are static, so
 * each test empties them after starting a Game activity. A stub purchase is paid only when
 * payNext() was called just before it; otherwise it is canceled.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorel.hcsdk.Game;
import com.samsungapps.plasma.Plasma;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.microedition.marketbilling.AndroidMarketBilling;
import javax.microedition.marketbilling.BillingConsts;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingShadow.class)
public class StorePurchaseTest {
	private final s4eAndroidBilling billing = new s4eAndroidBilling();

	@Before
	public void start() {
		Robolectric.buildActivity(Game.class).setup();
		BillingShadow.events.clear();
		BillingShadow.infos.clear();
		AndroidMarketBilling.confirmed.clear();
	}

	private static void storeAnswers() {
		// Runs the tasks queued on the main looper, where the Plasma stub posts its answers; until
		// this runs, no Samsung answer arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void samsungReportsWhatTheStoreAnswered() {
		// Start needs an item group, and a payment made before a successful start is refused.
		assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_SAMSUNG, null));
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SAMSUNG, "sword", 1));
		assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_SAMSUNG, "group1"));

		// No payNext() has been called yet, so sword comes back canceled; shield, requested after
		// payNext(), is paid.
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SAMSUNG, "sword", 1));
		storeAnswers();
		Plasma.payNext();
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SAMSUNG, "shield", 1));
		storeAnswers();
		assertEquals(Arrays.asList("2 sword 1 2", "2 shield 1 1"), BillingShadow.events);
		assertTrue(BillingShadow.infos.get(1) instanceof Integer);

		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SAMSUNG, "sword", 1));
		// Stopping before the looper runs must drop the queued answer, so no third event appears.
		billing.s4eABillingStop(Const.ABILLING_TYPE_SAMSUNG);
		storeAnswers();
		assertEquals(2, BillingShadow.events.size());
	}

	@Test
	public void googlePlayPurchaseIsConfirmedOnceWhenFinished() throws Exception {
		assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_GOOGLEPLAY, ""));
		assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_GOOGLEPLAY, null));
		assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_GOOGLEPLAY, "PUBLICKEY"));
		assertEquals("PUBLICKEY", BillingConsts.amBase64PublicKey);

		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_GOOGLEPLAY, "gold", 1));
		AndroidMarketBilling.payNext();
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_GOOGLEPLAY, "gems", 1));
		// Google Play answers come from separate threads in any order, hence the wait and the set
		// comparison.
		BillingShadow.until(() -> BillingShadow.events.size() == 2);
		assertEquals(new HashSet<String>(Arrays.asList("4 gems 1 1", "4 gold 1 2")),
				new HashSet<String>(BillingShadow.events));

		int gems = BillingShadow.events.indexOf("4 gems 1 1");
		GooglePlayPurchaseManager.Transaction paid = (GooglePlayPurchaseManager.Transaction) BillingShadow.infos.get(gems);
		// There are two reports, so the other index is 1 - gems; gems at 0 puts gold at 1.
		GooglePlayPurchaseManager.Transaction canceled = (GooglePlayPurchaseManager.Transaction) BillingShadow.infos.get(1 - gems);
		billing.s4eABillingFinishTransaction(Const.ABILLING_TYPE_GOOGLEPLAY, canceled);
		assertTrue(AndroidMarketBilling.confirmed.isEmpty());
		billing.s4eABillingFinishTransaction(Const.ABILLING_TYPE_GOOGLEPLAY, paid);
		// A second finish of the paid transaction must not confirm its notification id again.
		billing.s4eABillingFinishTransaction(Const.ABILLING_TYPE_GOOGLEPLAY, paid);
		assertEquals(Collections.singletonList(paid.notificationId), AndroidMarketBilling.confirmed);

		billing.s4eABillingStop(Const.ABILLING_TYPE_GOOGLEPLAY);
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_GOOGLEPLAY, "gold", 1));
	}

	@Test
	public void googlePlayRefundIsReportedAndNeedsNoConfirmation() {
		GooglePlayPurchaseManager market = new GooglePlayPurchaseManager();
		assertTrue(market.start(billing, "PUBLICKEY"));
		// Calls the callback directly with state 2, which the AndroidMarketBilling stub never
		// sends, so the report is made synchronously.
		assertTrue(market.onPurchaseStateChanged(2, "gold", "order9", 0, null, "notify9"));
		assertEquals(Arrays.asList("4 gold 1 4"), BillingShadow.events);
		market.finishTransaction(BillingShadow.infos.get(0));
		assertTrue(AndroidMarketBilling.confirmed.isEmpty());
	}
}
