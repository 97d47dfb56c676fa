/*
 * Connects the game to the Amazon in-app purchasing SDK. init registers this observer and asks for
 * the user ID, and a background thread waits for onGetUserIdResponse before it loads the saved
 * update state and requests purchase updates from the stored offset. showForm (item data) and
 * purchase record each request ID in the queue against its product. The SDK callbacks pass
 * responses to AsyncTasks, which look the product up again, show dialogs, add results to the queue
 * and invoke its callback. Purchase-update state is stored per user ID and written to a private
 * app file, so a page that matches the stored one is not reported again.
 */
package com.jalrorel.abilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AmazonAppstoreObserver extends BasePurchasingObserver {

	public final static int DIALOG_AMAZON_MESSAGE = 0;
	public final static int DIALOG_AMAZON_PURCHASE = 1;
	public final static int DIALOG_AMAZON_WAITING = 2;

	/**
	 * File name used by both openFileOutput in save and openFileInput in load.
	 */
	private static final String RMS_NAME = "j681nfnl";
	/**
	 * Held while a request is issued and its request ID is added to the queue, and also by the
	 * item-data and purchase response tasks, so a fast response cannot look up a request ID before
	 * it has been recorded.
	 */
	private final Object SYNCH_REQUEST = new Object();
	/**
	 * Becomes true only after a non-empty user ID has arrived, and deinit clears it again.
	 */
	private volatile boolean init = false;
	/**
	 * True while init's background thread is still waiting for the user ID; isInit spins on this
	 * flag.
	 */
	private volatile boolean bInitUserID = false;
	/**
	 * Cleared by onGetUserIdResponse to release the thread started in init.
	 */
	private volatile boolean bGetUserID = false;
	/**
	 * Stays empty unless the user ID response has result 3.
	 */
	private String userId = "";
	/**
	 * Maps a user ID to the last purchase-updates page stored for that user.
	 */
	private Hashtable<String, PersistUpdate> updates;
	/**
	 * Waiting dialog opened by showForm and dismissed in OnItemDataResponseTask.onPostExecute.
	 */
	private Dialog progressDialog = null;

	private AmazonAppstoreQueue queue;

	public AmazonAppstoreObserver(Context context) {
		super(context);
		updates = new Hashtable<String, PersistUpdate>();
		queue = new AmazonAppstoreQueue();
	}

	public void setCallback(AmazonAppstoreQueue.Callback callback) {
		queue.setCallback(callback);
	}

	public void init() {
		Log.d("AmazonAppstoreObserver", "init(): ...");

		PurchasingManager.registerObserver(this);

		// Both flags are set before the thread starts and before the user ID request is sent. If
		// they were set later, a fast response could clear bGetUserID first, and the thread would
		// then wait forever.
		bInitUserID = true;
		bGetUserID = true;
		new Thread() {
			@Override
			public void run() {
				Log.d("AmazonAppstoreObserver", "init(): wait get userId...");
				// Polls every 20 ms with no timeout, so this depends on onGetUserIdResponse being
				// called.
				while (bGetUserID) {
					SystemClock.sleep(20);
				}

				// Without a user ID, init stays false and isInit returns false once this branch
				// clears bInitUserID.
				if (userId == null || userId.length() == 0) {
					bInitUserID = false;
					showDialog(DIALOG_AMAZON_MESSAGE, "Couldn't get user ID. Ingame purchases will be disabled!");
					Thread.yield();
				} else {
					// init is set before bInitUserID is cleared, so a caller released from isInit
					// always sees true here.
					init = true;
					bInitUserID = false;
					queue.init(userId);
					load();
					PersistUpdate pu = updates.get(userId);
					// Resumes from the offset stored for this user, or from the beginning when
					// nothing was loaded for that user.
					Offset offset = Offset.BEGINNING;
					if (pu != null && pu.offset != null) {
						offset = pu.offset;
					}
					Log.d("AmazonAppstoreObserver", "init(): initiatePurchaseUpdatesRequest(): " + offset.toString());
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				}
			}
		}.start();

		// request user ID
		PurchasingManager.initiateGetUserIdRequest();
	}

	/**
	 * Blocks the caller while init is still waiting for the user ID, then reports whether a user
	 * ID was obtained.
	 */
	public boolean isInit() {
		while (bInitUserID)
			SystemClock.sleep(20);
		return init;
	}

	/**
	 * Writes both the queue state and the update table, so init can resume from them later.
	 */
	public void deinit() {
		init = false;
		queue.save();
		save();
	}

	public void purchase(String productId) {
		synchronized (SYNCH_REQUEST) {

			String requestId = PurchasingManager.initiatePurchaseRequest(productId);
			queue.addRequest(requestId, productId);
		}
	}

	/**
	 * Replaces any earlier waiting dialog with a new one, waits until it is shown, then requests
	 * data for this single product. The response ends in OnItemDataResponseTask.
	 */
	public void showForm(String productId) {
		synchronized (SYNCH_REQUEST) {

			hideDialog(progressDialog);
			progressDialog = showDialog(DIALOG_AMAZON_WAITING);
			Const.sleep(500);
			// request item data
			Set<String> ids = new HashSet<String>();
			ids.add(productId);
			final String requestId = PurchasingManager.initiateItemDataRequest(ids);

			queue.addRequest(requestId, productId);
		}
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse response) {
		final OnItemDataResponseTask task = new OnItemDataResponseTask();
		task.execute(response);
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		// bGetUserID is cleared on every response, so the waiting thread resumes even when no ID
		// was delivered.
		if (AmazonAppstoreBilling.getResult(getUserIdResponse.getUserIdRequestStatus()) == 3) {
			userId = getUserIdResponse.getUserId();
		}
		bGetUserID = false;
		Log.d("AmazonAppstoreObserver", "onGetUserIdResponse(): userId " + userId);
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.d("AmazonAppstoreObserver", "onSdkAvailable(): " + isSandboxMode);
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final OnPurchaseResponseTask task = new OnPurchaseResponseTask();
		task.execute(response);
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		final OnPurchaseUpdatesResponseTask task = new OnPurchaseUpdatesResponseTask();
		task.execute(response);
	}

	/**
	 * Builds a PersistUpdate from the response and compares it with the one stored for the current
	 * user. equals ignores offset, so only the user, the receipt tokens and the revoked SKUs must
	 * match, element by element in array order.
	 */
	private boolean isProcessedResponse(PurchaseUpdatesResponse response) {
		PersistUpdate pu1 = updates.get(userId);
		PersistUpdate pu2 = new PersistUpdate(null, response);
		return pu1 != null && pu1.equals(pu2);
	}

	/**
	 * Format: an int count, then for each entry its UTF key followed by the PersistUpdate fields.
	 * The bytes are built in memory first and then written in one call. Exceptions are dropped,
	 * and each stream is closed separately so that a null stream does not stop the others from
	 * closing.
	 */
	public void save() {
		ByteArrayOutputStream bsOut = null;
		FileOutputStream out = null;
		DataOutputStream dOut = null;
		try {
			bsOut = new ByteArrayOutputStream();
			dOut = new DataOutputStream(bsOut);
			Log.d("AmazonAppstoreObserver", "save(): updates.size() = " + updates.size());
			dOut.writeInt(updates.size());
			for (String key : updates.keySet()) {
				dOut.writeUTF(key);
				updates.get(key).onSave(dOut);
			}
			byte[] rawData = bsOut.toByteArray();

			out = Game.getActivity().openFileOutput(RMS_NAME, Context.MODE_PRIVATE);
			out.write(rawData);

		} catch (Exception ex) {
		} finally {
			try {
				dOut.close();
			} catch (Exception e) {
			}

			try {
				bsOut.close();
			} catch (Exception e) {
			}

			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the format written by save and puts entries over the ones already in updates. A
	 * missing or truncated file is logged, and any entries read before the failure are kept.
	 */
	public void load() {
		FileInputStream in = null;
		DataInputStream dIn = null;
		try {
			in = Game.getActivity().openFileInput(RMS_NAME);
			dIn = new DataInputStream(in);

			int n = dIn.readInt();
			Log.d("AmazonAppstoreObserver", "load(): n = " + n);

			for (int i = 0; i < n; i++) {
				String key = dIn.readUTF();
				PersistUpdate pu = new PersistUpdate();
				pu.onLoad(dIn);
				updates.put(key, pu);
			}
		} catch (Exception ex) {
			Log.d("AmazonAppstoreObserver", "RECORDS");
		} finally {
			try {
				dIn.close();
			} catch (Exception e) {
			}

			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fetches over the network on the calling thread and returns null on any failure.
	 */
	private Bitmap loadImageFromUrl(String imageUrl) {
		URL url;
		Bitmap bitmap = null;
		try {
			url = new URL(imageUrl);
			InputStream in = url.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Builds and shows the dialog on the UI thread while the calling thread polls every 15 ms
	 * until that runnable ends. The finally block clears the flag even if building throws, so the
	 * caller cannot spin forever. For a message, params[0] is the text; for a purchase, params are
	 * bitmap, title, description, price, Buy listener and Cancel listener. Returns null for an
	 * unknown id.
	 */
	@SuppressWarnings("deprecation")
	private Dialog showDialog(final int id, final Object... params) {
		final Dialog[] result = new Dialog[1];
		final AtomicBoolean waitDialogInit = new AtomicBoolean(true);

		Game.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					Dialog dialog = null;
					switch (id) {
						case DIALOG_AMAZON_MESSAGE: {
							dialog = new AlertDialog.Builder(Game.getActivity()).setTitle("Amazon Appstore")
									.setMessage((String) params[0]).setPositiveButton("OK", null)
									.setOnKeyListener(new DialogInterface.OnKeyListener() {

										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
											// Consuming every key, back included, leaves the OK
											// button as the only way to close the dialog.
											return true;
										}
									}).create();

							break;
						}
						case DIALOG_AMAZON_WAITING: {
							// Indeterminate; it stays until hideDialog dismisses it.
							dialog = ProgressDialog.show(Game.getActivity(), "Amazon Appstore", "Waiting...", true);

							break;
						}
						case DIALOG_AMAZON_PURCHASE: {
							AlertDialog.Builder builder = new AlertDialog.Builder(Game.getActivity());
							builder.setTitle("Amazon Appstore");

							LinearLayout layout = new LinearLayout(Game.getActivity());
							layout.setOrientation(LinearLayout.VERTICAL);

							LinearLayout l = new LinearLayout(Game.getActivity());
							l.setOrientation(LinearLayout.HORIZONTAL);
							ImageView image = new ImageView(Game.getActivity());
							image.setImageBitmap((Bitmap) params[0]);
							l.addView(image);

							TextView tv = new TextView(Game.getActivity());
							tv.setText((String) params[1]);
							l.addView(tv);
							layout.addView(l);

							tv = new TextView(Game.getActivity());
							tv.setText("\n" + (String) params[2] + "\n");
							layout.addView(tv);

							tv = new TextView(Game.getActivity());
							tv.setText("Price: " + (String) params[3]);
							layout.addView(tv);
							builder.setView(layout);

							builder.setPositiveButton("Buy", (DialogInterface.OnClickListener) params[4]);

							builder.setNegativeButton("Cancel", (DialogInterface.OnClickListener) params[5]);
							builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

								@Override
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									// Consumes every key, so only Buy or Cancel closes the form.
									return true;
								}
							});
							dialog = builder.create();
							break;
						}
					}

					if (dialog != null) {
						dialog.show();
						result[0] = dialog;
					}
				} finally {
					waitDialogInit.set(false);
				}
			}
		});

		Thread.yield();
		while (waitDialogInit.get()) {
			Const.sleep(15);
		}

		return result[0];
	}

	/**
	 * Posts the dismiss without waiting for it; a null dialog is ignored and dismiss errors are
	 * dropped.
	 */
	private final void hideDialog(final Dialog dialog) {
		if (dialog != null) {
			Game.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			});
			Thread.yield();
		}
	}

	// //////////////PERSIST/////////////
	public class PersistUpdate {
		/**
		 * Offset from which init resumes updates for this user.
		 */
		public Offset offset;
		private String userId;
		private String[] receiptTokens;
		private String[] revokedTokens;

		public PersistUpdate() {
		}

		/**
		 * Each receipt becomes one token made of SKU, purchase token and item type concatenated;
		 * for example, SKU "gem", token "t1" and type ENTITLED give "gemt1ENTITLED".
		 */
		public PersistUpdate(Offset offset, PurchaseUpdatesResponse response) {
			this.offset = offset;
			if (response != null) {
				// A failed response carries no sets, which are kept as empty ones.
				Set<Receipt> receipts = response.getReceipts();
				if (receipts == null) {
					receipts = new HashSet<Receipt>();
				}
				Receipt[] receiptsArray = receipts.toArray(new Receipt[receipts.size()]);
				receiptTokens = new String[receiptsArray.length];
				for (int i = 0; i < receiptsArray.length; i++) {
					receiptTokens[i] = receiptsArray[i].getSku() + receiptsArray[i].getPurchaseToken()
							+ receiptsArray[i].getItemType();
				}

				Set<String> revokedSkus = response.getRevokedSkus();
				if (revokedSkus == null) {
					revokedSkus = new HashSet<String>();
				}
				revokedTokens = revokedSkus.toArray(new String[revokedSkus.size()]);
				// With a null response, the tokens and userId stay null until onLoad fills them.
				userId = response.getUserId();
			}
		}

		@Override
		public boolean equals(Object o) {
			// Casts without a type check and leaves offset out of the comparison.
			PersistUpdate pu = (PersistUpdate) o;
			return userId.equals(pu.userId) && Arrays.equals(receiptTokens, pu.receiptTokens)
					&& Arrays.equals(revokedTokens, pu.revokedTokens);
		}

		/**
		 * The field order must match onLoad: offset string, user ID, receipt tokens, revoked
		 * tokens.
		 */
		public void onSave(DataOutputStream out) throws Exception {
			Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onSave(): " + userId);
			out.writeUTF(offset.toString());
			out.writeUTF(userId);
			saveArrayString(out, receiptTokens);
			saveArrayString(out, revokedTokens);
		}

		public void onLoad(DataInputStream in) throws Exception {
			Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onLoad()");
			offset = Offset.fromString(in.readUTF());
			userId = in.readUTF();
			receiptTokens = loadArrayString(in);
			revokedTokens = loadArrayString(in);
		}
	}

	/**
	 * Writes the length and then each element; ["a","b"] becomes int 2, "a", "b".
	 */
	void saveArrayString(DataOutputStream out, String[] a) throws Exception {
		int size = a.length;
		out.writeInt(size);

		Log.d("AmazonAppstoreObserver", "saveArrayString(): length = " + size);
		for (int i = 0; i < size; i++) {
			out.writeUTF(a[i]);
		}
	}

	/**
	 * Reads back what saveArrayString wrote; a length of 0 gives an empty array.
	 */
	String[] loadArrayString(DataInputStream in) throws Exception {
		int size = in.readInt();
		String[] result = new String[size];

		Log.d("AmazonAppstoreObserver", "loadArrayString(): length = " + size);
		for (int i = 0; i < size; i++) {
			result[i] = in.readUTF();
		}

		return result;
	}

	/*******************************************************
	 * ASYNC TASK FOR ITEMDATA RESPONSE
	 *******************************************************/
	private class OnItemDataResponseTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected void onPostExecute(final Void result) {
			hideDialog(progressDialog);
			progressDialog = null;
		}

		/**
		 * Shows the purchase form for the requested item, or an error message.
		 */
		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			synchronized (SYNCH_REQUEST) {

				final ItemDataResponse response = params[0];
				// Recovers the product that showForm recorded under this request ID.
				final String productId = queue.lookupRequest(response.getRequestId());

				final int result = AmazonAppstoreBilling.getResult(response.getItemDataRequestStatus());
				// With result 3 the purchase form is shown. Buy starts purchase for the product;
				// Cancel queues the product with status 1 and result -1 and fires the callback.
				// Any other result shows an error and queues status 0 with that result.
				if (result == 3) {
					Item item = response.getItemData().get(productId);
					// The icon is downloaded here on the background thread before the form opens.
					showDialog(DIALOG_AMAZON_PURCHASE, loadImageFromUrl(item.getSmallIconUrl()),
							new String(item.getTitle()), new String(item.getDescription()),
							new String(item.getPrice()), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									purchase(productId);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									queue.addProduct(productId, 1, -1);
									queue.invokeCallback();
								}
							});
				} else {
					showDialog(DIALOG_AMAZON_MESSAGE, "Error: " + result);
					queue.addProduct(productId, 0, result);
					queue.invokeCallback();
				}
				return null;
			}
		}
	}

	/*******************************************************
	 * ASYNC TASK FOR PURCHASE RESPONSE
	 *******************************************************/
	/**
	 * Purchase response handling
	 */
	private class OnPurchaseResponseTask extends AsyncTask<PurchaseResponse, Void, Void> {
		@Override
		protected Void doInBackground(PurchaseResponse... params) {
			synchronized (SYNCH_REQUEST) {
				final PurchaseResponse response = params[0];
				final int res = AmazonAppstoreBilling.getResult(response.getPurchaseRequestStatus());
				Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: res = " + res);
				// A result-3 response for a different user is dropped without a queue entry or
				// callback. Every other response is queued with status 0 and its result.
				if (res == 3 && !userId.equals(response.getUserId())) {
					Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: drop response because " + userId + " != " + response.getUserId());
				} else {
					final String productId = queue.lookupRequest(response.getRequestId());
					queue.addProduct(productId, 0, res);
					queue.invokeCallback();
				}
				return null;
			}
		}
	}

	/*******************************************************
	 * ASYNC TASK FOR PURCHASEUPDATE RESPONSE
	 *******************************************************/
	private class OnPurchaseUpdatesResponseTask extends AsyncTask<PurchaseUpdatesResponse, Void, Void> {
		@Override
		protected Void doInBackground(PurchaseUpdatesResponse... params) {
			// Runs without SYNCH_REQUEST.
			final PurchaseUpdatesResponse response = params[0];
			final int res = AmazonAppstoreBilling.getResult(response.getPurchaseUpdatesRequestStatus());
			Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: " + res);

			boolean callback = false;
			// Receipts are queued only for the current user, and only when this page differs from
			// the one stored.
			if (userId.equals(response.getUserId()) && !isProcessedResponse(response)) {
				Set<Receipt> receipts = response.getReceipts();
				if (receipts != null) {
					for (final Receipt receipt : receipts) {
						queue.addProduct(receipt.getSku(), 0, res);
					}
					callback = true;
				}
			}

			Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: isMore(): " + response.isMore());
			Offset offset = response.getOffset();
			// For a page with more to follow, the page is stored with its new offset, saved, and
			// the next page is requested. For the last page, the offset stored earlier (or
			// BEGINNING) is kept. For example, page 1 returns offset O1 with more to follow and
			// page 2 is last, so O1 stays stored and the next init resumes at O1.
			if (response.isMore()) {
				updates.put(userId, new PersistUpdate(offset, response));
				save();
				Log.d("AmazonAppstoreObserver",
						"OnPurchaseUpdatesResponseTask: initiatePurchaseUpdatesRequest(): " + offset.toString() + ", " + response.toString());
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				// the callback runs only once the last page has arrived
				callback = false;
			} else {
				PersistUpdate pu = updates.get(userId);
				if (pu != null) {
					offset = pu.offset;
				} else {
					offset = Offset.BEGINNING;
				}
				updates.put(userId, new PersistUpdate(offset, response));
				save();
			}

			if (callback) {
				queue.invokeCallback();
			}
			return null;
		}
	}
}
