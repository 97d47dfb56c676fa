/*
 * Common contract for the SMS, Samsung and market billing purchase managers. A caller starts a
 * manager with a listener and key, queues purchases, finishes reported transactions and stops it.
 */
package com.jalrorel.abilling;

/**
 * Outcomes arrive later through the listener given to start. The boolean returns only say whether
 * a call was accepted.
 */
public interface IPurchaseManager {
	
	/**
	 * Initializes and activate of IPurchaseManager
	 * @param purchaseEventListener callback
	 * @return true if purchase is ready to start
	 */
	boolean start(IPurchaseEventListener purchaseEventListener, String key);
	
	/**
	 * Uninitialize IPurchaseManager
	 */
	void stop();
	
	/**
	 * Return if start was called successfully 
	 * @return true started
	 */
	boolean isStarted();
	
	/**
	 * Add new purchase to queue
	 * 
	 * @param productId Id of purchase produced
	 * @param quantity of product
	 * @return true if the purchase accepted
	 */
	boolean addPurchase(String productId, int quantity);
	
	/**
	 * After onPurchaseStateChanged is got this function must be called
	 * 
	 * @param transaction instance of Transaction object
	 */
	void finishTransaction(Object transaction);
}
