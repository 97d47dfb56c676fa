package com.jalrorel.abilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The native engine's purchase event handler: records each event as "purchaser product quantity state". */
@Implements(s4eAndroidBilling.class)
public class BillingShadow {
	public static final List<String> events = new CopyOnWriteArrayList<String>();
	public static final List<Object> infos = new CopyOnWriteArrayList<Object>();

	@Implementation
	public void s4eABillingHandlePurchaseEvent(int purchaser, String productId, int quantity, int state,
			Object info) {
		events.add(purchaser + " " + productId + " " + quantity + " " + state);
		infos.add(info == null ? "" : info);
	}
}
