/*
 * Bridges the Plasma library to IPurchaseManager. start creates Plasma with the key and registers
 * this class as its listener. addPurchase takes a new request id, records the product under it and
 * issues the request on the UI thread while the caller waits. onPurchaseItemFinished maps the id
 * back to its product and reports purchased or failed. isStarted gates both addPurchase and the
 * callback.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.jalrorel.hcsdk.Game;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import java.util.ArrayList;
import java.util.Hashtable;

public class SamsungPurchaseManager 
		implements PlasmaListener, IPurchaseManager {
	
	/**
	 * Static, so request ids keep rising across instances and restarts, starting at 0.
	 */
	private static volatile int transactionId = 0;
	private Plasma plasma;
	private IPurchaseEventListener purchaseEventListener;
	/**
	 * Maps each request id to its product id from addPurchase until onPurchaseItemFinished removes
	 * it.
	 */
	private Hashtable<Integer, String> requests = new Hashtable<Integer, String>();
	private boolean isStarted = false;
	
	/**
	 * Thread class should be used for UI queries to Samsung purchase manager
	 *
	 */
	private final class PurchaseRequestThread implements Runnable {
		private static final int STATE_WAIT = 0;
		private static final int STATE_OK = 1;
		private static final int STATE_FAIL = 2;
		private volatile int state = STATE_WAIT;
		private volatile String currentProduct = null;
		private volatile int currentRequestId = -1;
		
		/**
		 * Posts run to the UI thread and polls every 10 ms until run moves the state off
		 * STATE_WAIT, so the caller gets Plasma's accept or reject answer. A null productId
		 * returns false without posting anything.
		 */
		public boolean requestPurchase(int requestId, String productId) {
			boolean res = false;
			if (productId != null) {
				currentProduct = productId;
				currentRequestId = requestId;
				state = STATE_WAIT;
				
				Game.getActivity().runOnUiThread(this);
				while(state == STATE_WAIT) {
					try {Thread.sleep(10);} catch (Exception e) {}
				}
				res = state==STATE_OK;
			}
			return res;
		}
		
		@Override
		public void run() {
			// A true return only means Plasma accepted the request; the purchase outcome arrives
			// in onPurchaseItemFinished.
			state =(plasma.requestPurchaseItem(currentRequestId, currentProduct))? STATE_OK : STATE_FAIL;
		}
		
	};


	/*
	 * Callbacks from Plasma
	 * 
	 * @see com.samsungapps.plasma.PlasmaListener#onPurchaseItemFinished
	 */
	
	@Override
	public void onPurchasedItemInformationListReceived(int requestId, int result,
			ArrayList<PurchasedItemInformation> items) {
		
	}

	@Override
	public void onItemInformationListReceived(int requestId, int result,
			ArrayList<ItemInformation> items) {
		
	}

	@Override
	/**
	 * This callback is called after purchase request processed 
	 * 
	 * @param requestId Id of purchase request
	 * @param Result code result
	 * @param item PurchasedItemInformation
	 */
	public void onPurchaseItemFinished(int requestId, int result,
			PurchasedItemInformation item) {
		if (isStarted) {
			// The entry is removed, so a second callback for the same id finds null and falls
			// through to the failed report.
			String productId = requests.remove(Integer.valueOf(requestId));
			Log.v(getClass().getName(), "onPurchaseItemFinished ("+requestId+", "+result+", "+productId+")");
			// Only result 0 with a known product is reported as purchased. The state info in both
			// cases is the request id as an Integer.
			switch (result) {
				case 0:
					if (productId != null) {
						this.purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG,
							productId, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, new Integer(requestId));				
						break;
					}
					// the request id was not issued by addPurchase: report it as failed
				default:
					this.purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, 
						productId, 1, Const.ABILLING_PURCHASE_STATE_FAILED, new Integer(requestId));				
			}
		} else {
			Log.w(getClass().getName(), "Get a purchase event notification on stopped purchase manager");
		}
	}

	@Override
	public boolean start(IPurchaseEventListener purchaseEventListener,
			String key) {
		boolean res = false;
		if (key == null) {
			Log.e(getClass().getName(), "Start failed. The billing key argument is null but Samsung plasma requires it");			
		} else {
			this.purchaseEventListener = purchaseEventListener;
			// Only a null key is rejected; an empty key still creates Plasma.
			plasma = new Plasma(key, Game.getActivity());
			plasma.setPlasmaListener(this);
			isStarted = true;
			res = isStarted;
		}
		return res;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void stop() {
		// Callbacks that arrive after this are only logged, because isStarted is false.
		plasma = null;
		isStarted = false;
	}
	
	@Override
	public boolean addPurchase(String productId, int quantity) {
		boolean result = false;
		if (isStarted) {
			int transId = transactionId++;
			// The id is recorded before the request is issued, so onPurchaseItemFinished can map
			// it back to the product.
			requests.put(transId, productId);
			result = (new PurchaseRequestThread()).requestPurchase(transId, productId);
		} else {
			Log.e(getClass().getName(), "Call addPurchase while Samsung plasma is not started");
		}
		return result;
	}

	/**
	 * Nothing to confirm; each Samsung purchase is reported once, in onPurchaseItemFinished.
	 */
	@Override
	public void finishTransaction(Object transaction) {
		
		
	}

}
