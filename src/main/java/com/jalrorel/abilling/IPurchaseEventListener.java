/*
 * Receives purchase state changes from every purchase manager, tagged with its purchaser type
 * code.
 */
package com.jalrorel.abilling;

public interface IPurchaseEventListener {

	/**
	 * Called when the state of a purchase changes
	 *
	 */

	void handlePurchaseEvent(int purchaser, String productId, int quantity, int state, Object stateinfo);

	
}
