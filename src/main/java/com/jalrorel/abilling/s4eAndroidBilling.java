/*
 * Sends the native side's billing calls to a purchase manager chosen by type code, and relays
 * every purchase event back through the native method.
 */
package com.jalrorel.abilling;

class s4eAndroidBilling implements IPurchaseEventListener {	

	/**
	 * Each index equals an ABILLING_TYPE code: 0 is null, 1 SmsPurchaseManager, 2
	 * SamsungPurchaseManager, 3 AmazonPurchaseManager and 4 GooglePlayPurchaseManager. A code
	 * outside 0–4 throws ArrayIndexOutOfBoundsException.
	 */
	private IPurchaseManager [] purchasers = {
			null, new SmsPurchaseManager(), new SamsungPurchaseManager(), new AmazonPurchaseManager(),
			new GooglePlayPurchaseManager()
			};
	
	
	/**
	 * Start purchase
	 * @param purchaserType one IPurchaseManager identifier
	 */
	public boolean s4eABillingStart(int purchaserType, String key){
		// Passes itself as the listener, so every manager's events reach handlePurchaseEvent.
		return (purchasers[purchaserType] != null) ? purchasers[purchaserType].start(this, key) : false;
	}

	public void s4eABillingStop(int purchaserType){
		if (purchasers[purchaserType] != null) {
			purchasers[purchaserType].stop();
		}
	}

	public boolean s4eABillingAddPayment (int purchaserType, final String productId, final int quant) {
		return (purchasers[purchaserType] == null) ? 
				false : 
					purchasers[purchaserType].addPurchase(productId, quant);
	}
	
	public void s4eABillingFinishTransaction(int purchaserType, Object transaction) {
		if (purchasers[purchaserType] != null) {
			purchasers[purchaserType].finishTransaction(transaction);
		}
	}
	
	@Override
	public void handlePurchaseEvent(int purchaser, String productId, int quantity, int state, Object stateinfo) {
		// Forwards the event unchanged. The state info is whatever the manager supplied: a
		// Transaction, an Integer request id, or a purchase-id String.
		s4eABillingHandlePurchaseEvent(purchaser, productId, quantity, state, stateinfo);
	}

	public native void s4eABillingHandlePurchaseEvent(int purchaser, String requestId, int quantity, int purchaseState, Object purchaseInfo);

}
