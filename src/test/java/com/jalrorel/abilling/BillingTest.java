/*
 * Checks the string table loaded from assets, and that an unknown purchaser type ignores every
 * billing call without raising events.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.hcsdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingShadow.class)
public class BillingTest {

	@Test
	public void stringTableReadsTheAssetsRecords() {
		Robolectric.buildActivity(Game.class).setup();
		// The '|' in buy.yesno survives loading, since SmsProductId later splits it into two
		// labels.
		Hashtable<String, String> table = Const.loadStringManager("strings.dat", ':');
		assertEquals("Buy coins", table.get("buy.title"));
		assertEquals("Yes|No", table.get("buy.yesno"));
		assertEquals(4, table.size());
		// A missing asset gives an empty table rather than an exception.
		assertTrue(Const.loadStringManager("missing.dat", ':').isEmpty());
	}

	@Test
	public void unknownPurchaserDoesNothing() {
		s4eAndroidBilling billing = new s4eAndroidBilling();
		// Events are cleared first because BillingShadow's list is static and shared with other
		// tests.
		BillingShadow.events.clear();
		assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_UNKNOWN, "key"));
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_UNKNOWN, "coins", 1));
		billing.s4eABillingFinishTransaction(Const.ABILLING_TYPE_UNKNOWN, "transaction");
		billing.s4eABillingStop(Const.ABILLING_TYPE_UNKNOWN);
		assertTrue(BillingShadow.events.isEmpty());
	}
}
