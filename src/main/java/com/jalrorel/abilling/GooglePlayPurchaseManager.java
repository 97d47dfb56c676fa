/*
 * Adapts the market billing library to IPurchaseManager. start stores the public key and creates
 * the billing object with this class as its callback, and addPurchase asks that object to buy.
 * onPurchaseStateChanged wraps each notification in a Transaction, records it and forwards it to
 * the listener. finishTransaction confirms the notification and drops the record. Every call
 * except start and isStarted needs a successful start first.
 */
package com.jalrorel.abilling;

import android.util.Log;

import java.util.ArrayList;

import javax.microedition.marketbilling.AndroidMarketBilling;
import javax.microedition.marketbilling.AndroidMarketBillingBase;
import javax.microedition.marketbilling.BillingConsts;

public class GooglePlayPurchaseManager 
		implements IPurchaseManager, AndroidMarketBilling.Callback {
	
	/**
	 * Class contains information about transaction
	 */
	class Transaction {
		public String transactionId;
		/**
		 * Filled from the callback's userDate argument; finishTransaction passes it to
		 * confirmRequest.
		 */
		public String notificationId;
		/**
		 * Once true, finishTransaction no longer calls confirmRequest, so finishing the same
		 * transaction twice confirms it only once.
		 */
		public boolean finished;
	}
	
	private IPurchaseEventListener purchaseEventListener;
	private AndroidMarketBilling amBilling;
	/**
	 * Holds each Transaction from onPurchaseStateChanged until finishTransaction removes it.
	 */
	private ArrayList<Transaction> transactionsToFinish = new ArrayList<Transaction>();
	
	@Override
	public boolean start(IPurchaseEventListener purchaseEventListener, String key) {
		boolean started = false;
		if (key==null || key.length() == 0) {
			Log.e(this.getClass().getName(), "Start failed. The billing key argument is EMPTY but GooglePlay requires it");
		} else {
			this.purchaseEventListener = purchaseEventListener;
			// The key goes into a static field, so one key applies to every billing object in the
			// process.
			BillingConsts.amBase64PublicKey = key;
			AndroidMarketBillingBase.onCreate();
			amBilling = AndroidMarketBillingBase.getAndroidMarketBilling(this);
			started = (amBilling != null);
		}
		return started;
	}

	@Override
	public void stop() {
		if (amBilling != null) {
			amBilling.destroy();
		}
		AndroidMarketBillingBase.onDestroy();
		amBilling = null;
	}

	@Override
	public boolean isStarted() {
		return (amBilling != null);
	}

	@Override
	public boolean addPurchase(String productId, int quantity) {
		// Ignores quantity and sends no payload. Only a return of 0 from purchase counts as
		// accepted, and the method returns false before start.
		boolean result = ((amBilling != null) && amBilling.purchase(productId, null) == 0);
		return result;
	}

	@Override
	public void finishTransaction(Object transaction) {
		// Expects the Transaction handed out through handlePurchaseEvent; any other object fails
		// the cast.
		Transaction tr = (Transaction) transaction;
		if (tr != null) {
			if (!tr.finished && tr.notificationId != null) {
				Log.v("GooglePlayPurchaseManager", "Confirm request notifyId: " + tr.notificationId);
				amBilling.confirmRequest(tr.notificationId);
			}
			tr.finished = true;
			transactionsToFinish.remove(tr);
		} else {
			Log.v("GooglePlayPurchaseManager", "Finish NULL transaction");
		}
	}

	@Override
	/**
	 * This method called when the purchase state changed
	 */
	public boolean onPurchaseStateChanged(int state, String itemId,
			String orderId, long purchaseTime, String developerPayload,
			String userDate) {
		Transaction transaction = new Transaction();
		transaction.transactionId = orderId;
		transaction.notificationId = userDate;
		// only a purchased (state 0) transaction waits for an explicit confirmation
		transaction.finished = (state != 0);
		
		transactionsToFinish.add(transaction);
		// Library state 0 maps to purchased, 2 to refunded and anything else to failed. Quantity
		// is always 1, and the Transaction goes out as state info so the caller can pass it back
		// to finishTransaction.
		purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_GOOGLEPLAY,
				itemId, 1, (state == 0) ?
						Const.ABILLING_PURCHASE_STATE_PURCHASED : 
							(state == 2) ?
									Const.ABILLING_PURCHASE_STATE_REFUNDED : Const.ABILLING_PURCHASE_STATE_FAILED,
				transaction);
		// Returns true for every state except 0, that is, when no confirmation is still owed.
		return transaction.finished;
	}

}
