/*
 * init(userId) must run before save(), which does nothing while no file name is set. Answers enter
 * through addProduct() and leave through invokeCallback(), which setCallback() and init() also
 * trigger. The request-to-product pairs live only in memory and are never written out.
 */
package com.jalrorel.abilling;

import android.content.Context;
import android.util.Log;

import com.jalrorel.hcsdk.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Maps the store's request ids to products and queues the answers until a callback takes them.
 * Answers still waiting are kept per user in the app's private files.
 */
public class AmazonAppstoreQueue {

	public interface Callback {
		void onPurchaseResponse(String id, int status, int resultCode);
	}

	private static class Entry {
		final String productId;
		final int status;
		final int result;

		Entry(String productId, int status, int result) {
			this.productId = productId;
			this.status = status;
			this.result = result;
		}
	}

	/**
	 * lookupRequest() removes the pair it returns, so a second lookup of the same id gives null.
	 */
	private final Hashtable<String, String> requests = new Hashtable<String, String>();
	private final ArrayList<Entry> entries = new ArrayList<Entry>();
	private volatile Callback callback;
	private String fileName;

	public void setCallback(Callback callback) {
		this.callback = callback;
		invokeCallback();
	}

	public void addRequest(String requestId, String productId) {
		requests.put(requestId, productId);
	}

	public String lookupRequest(String requestId) {
		return requests.remove(requestId);
	}

	public synchronized void addProduct(String productId, int status, int result) {
		entries.add(new Entry(productId, status, result));
	}

	/**
	 * Hands every queued answer to the callback and drops it. Without a callback they wait.
	 */
	public synchronized void invokeCallback() {
		Callback cb = callback;
		if (cb != null) {
			// Entries are cleared only after all were delivered, so an exception from the callback
			// leaves every entry queued, including those already handed over.
			for (Entry e : entries) {
				cb.onPurchaseResponse(e.productId, e.status, e.result);
			}
			entries.clear();
		}
	}

	/**
	 * Loads the answers kept for this user and hands them on.
	 */
	public synchronized void init(String userId) {
		// Loaded records are appended to what the queue already holds, and a read that fails
		// partway keeps the records read so far.
		fileName = "amazon_queue_" + userId;
		DataInputStream in = null;
		try {
			in = new DataInputStream(Game.getActivity().openFileInput(fileName));
			// The layout matches save(): a count, then per entry a writeUTF product id and two
			// ints; one entry "gem", 0, 3 is stored as 1, "gem", 0, 3.
			for (int n = in.readInt(); n > 0; n--) {
				entries.add(new Entry(in.readUTF(), in.readInt(), in.readInt()));
			}
		} catch (Exception e) {
			Log.d("AmazonAppstoreQueue", "init(): nothing kept for " + userId);
		} finally {
			try {
				// If the file never opened, in is still null and this throws, which the empty
				// catch absorbs.
				in.close();
			} catch (Exception e) {
			}
		}
		invokeCallback();
	}

	public synchronized void save() {
		if (fileName == null) {
			return;
		}
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(Game.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE));
			// The whole queue is rewritten each time, so an empty queue leaves a file holding only
			// the count 0.
			out.writeInt(entries.size());
			for (Entry e : entries) {
				out.writeUTF(e.productId);
				out.writeInt(e.status);
				out.writeInt(e.result);
			}
		} catch (Exception e) {
			Log.e("AmazonAppstoreQueue", "save() failed", e);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}
}
