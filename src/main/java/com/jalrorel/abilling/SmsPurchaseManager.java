/*
 * Sells products by SMS. addPurchase builds an SmsProductId from the product string and asks the
 * user to confirm on the UI thread. If the user agrees, it sends the product's SMS through
 * SmsHandler with a PurchaseInfo as metadata. onMessageSendResult then reports purchased directly
 * or, for products using online confirmation, asks a URL for a value and compares it with the
 * product CRC before reporting. Failures show dialogs and report failed, and a retry dialog can
 * rerun the confirmation. isStarted gates both addPurchase and result handling.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.hcsdk.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

public class SmsPurchaseManager implements SmsHandler.OnMessageSendResultListener, IPurchaseManager {

	private boolean isStarted = false;
	private IPurchaseEventListener purchaseEventListener;
	
	@Override
	public boolean start(IPurchaseEventListener purchaseEventListener,
			String key) {
		//key at param not needed
		this.purchaseEventListener = purchaseEventListener;
		// The key is ignored, so start always succeeds.
		isStarted = true;
		return isStarted;
	}

	@Override
	public void stop() {
		isStarted = false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public boolean addPurchase(String productId, int quantity) {
		boolean res = false;
		if (!isStarted) {
			Log.e(getClass().getName(), "Call addPurchase while Sms purchase manager is not started");
		} else {
			Log.e(getClass().getName(), "addPurchase prodId:\n" + productId+"\n\n");
			// The dialog texts, SMS number and text, and the confirmation settings all come from
			// the SmsProductId built from this string.
			final SmsProductId prId = new SmsProductId(productId);
			if (!prId.isValid()) {
				Log.e(getClass().getName(), "addPurchase prodId is not valid\n" + productId);
			} else {
				final int quant = quantity;
				final Activity act = Game.getActivity();
				// Dialogs must be built on the UI thread. addPurchase returns once this is posted,
				// before the user answers.
				act.runOnUiThread(new Runnable(){
				    public void run(){
				        
				        AlertDialog.Builder builder = new AlertDialog.Builder(act);
				        builder.setTitle(prId.guiTitle);
				        builder.setMessage(prId.guiMessage)
				               .setCancelable(false)
				               .setOnKeyListener(new DialogInterface.OnKeyListener() {
				            	   @Override
				            	   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				            		   // Consumes a search key press that has no repeat count.
				            		   // Every other key gets default handling, and the dialog is
				            		   // not cancelable.
				            		   return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) ? true : false; 
				            	   }
				               })
				               .setPositiveButton(prId.guiYesNo[0], new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                	   // The purchase id is the current time in milliseconds as a
				                	   // decimal string; for example, a time of 1234567 ms gives
				                	   // "1234567".
				                	   PurchaseInfo purchaseInfo = new PurchaseInfo(prId, quant, Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
				                	   
				                	   // Does not block. The outcome comes back through
				                	   // onMessageSendResult with this PurchaseInfo as its
				                	   // metadata.
				                	   SmsHandler.sendMessage(act, prId.smsNumber, prId.smsText,
				                			   SmsPurchaseManager.this, purchaseInfo);
				                       dialog.dismiss();
				                   }
				               })
				               .setNegativeButton(prId.guiYesNo[1], new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                       // Declining reports failed with a fresh time string as
				                       // state info, because no PurchaseInfo exists yet.
				                       SmsPurchaseManager.this.purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SMS, prId.productId, quant, Const.ABILLING_PURCHASE_STATE_FAILED,
				                    		   GregorianCalendar.getInstance().getTime().getTime()+"");
				                	   dialog.dismiss();
				                   }
				               });
				        AlertDialog alert = builder.create();
				        alert.show();
						
				    }
				});
				
				// True only means the dialog was queued.
				res = true;
			}
		}
		return res;
	}

	@Override
	public void finishTransaction(Object transaction) {
		
	}

	@Override
	public void onMessageSendResult(boolean sent, Object metaData) {
		if (!isStarted) {
			Log.w(getClass().getName(), "Get a purchase event notification on stopped purchase manager");
		} else {
			// The metadata is the PurchaseInfo created in the positive-button handler of
			// addPurchase.
			PurchaseInfo purchaseInfo = (PurchaseInfo) metaData;
			if (sent) {
				if (purchaseInfo.prodId.useOnlineConfirmation()) {
					// With online confirmation, purchased is reported only after the server
					// returns a value equal to the product CRC.
					onlineConfirm(purchaseInfo);
				} else {
				
					purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SMS, 
							purchaseInfo.prodId.productId, purchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_PURCHASED,
							purchaseInfo.purchaseId);
				}
			} else {
				// The error dialog is posted to the UI thread, and the failure is reported right
				// away without waiting for the dialog.
				showErrorDialog(purchaseInfo.prodId.guiError);
				purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SMS, 
						purchaseInfo.prodId.productId, purchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
						purchaseInfo.purchaseId);
			}
		}
	}
	
	/**
	 * Requests the confirmation URL of the product (up to three attempts) and compares
	 * the returned value with the product CRC. Shows a retry dialog if the purchase
	 * could not be confirmed.
	 * 
	 * @param purchaseInfo purchase to confirm
	 */
	void onlineConfirm(PurchaseInfo purchaseInfo) {
		final PurchaseInfo fPurchaseInfo = purchaseInfo;
		boolean paySuccess = false;
		
		byte[] dataResp;
		
		String message = null;
		
		final SmsProductId prId = fPurchaseInfo.prodId;
		
		// Index 0 is shown when no response arrived, and index 1 when a response did not parse or
		// did not match. Both end with the try-again text.
		String [] smsConf = { prId.smsConfirmOnlineConnFailText + " " + prId.smsConfirmOnlineTryAgainText, 
				prId.smsConfirmOnlineFailText + " " + prId.smsConfirmOnlineTryAgainText};
		try {
			long serverCrc;
			// Makes up to three requests, and a matching CRC stops early. Otherwise message keeps
			// the text chosen after the last attempt; for example, no data and then a wrong number
			// leaves smsConf[1].
			for (int attempts = 0; attempts < 3; attempts++) {
				
				dataResp = null;
				try {
					dataResp = onlineRequest(prId.smsConfirmOnlineURL);
				} catch (Exception e) {}
			
				if (dataResp != null) {
					try {
						// The response body must be a decimal long. A parse failure counts like a
						// mismatch for that attempt.
						serverCrc = Long.parseLong(new String(dataResp));
						long productCrc = Long.parseLong(prId.smsConfirmOnlineCRC);
						
						Log.v(this.getClass().getName(), "Server CRC = " +serverCrc+"; "+ "CRC = " + productCrc +";" );
						
						if (serverCrc == productCrc) {
							try {
								purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SMS, 
										fPurchaseInfo.prodId.productId, fPurchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_PURCHASED,
										fPurchaseInfo.purchaseId);
								paySuccess = true;
								break;
							} catch (Exception e) {}
							// confirmed by the server even though the listener failed: no retry dialog
							paySuccess = true;
						}
					} catch (Exception e) {}
				}
				message = (dataResp == null) ? smsConf[0] : smsConf[1];
			}
			
			// The Yes button reruns the whole three-attempt confirmation, and the No button
			// reports failed with the same purchase id.
			if (!paySuccess) {
				final Activity act = Game.getActivity();
		        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		        builder.setTitle(prId.guiTitle);
		        builder.setMessage(message)
		               .setCancelable(false)
		               .setOnKeyListener(new DialogInterface.OnKeyListener() {
		            	   @Override
		            	   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            		   return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) ? true : false; 
		            	   }
		               })
		               .setPositiveButton(prId.guiYesNo[0], new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       dialog.dismiss();
		                       // Each retry can end in another dialog, so the user can keep
		                       // retrying until confirmation succeeds or they decline.
		                       onlineConfirm(fPurchaseInfo);
		                   }
		               })
		               .setNegativeButton(prId.guiYesNo[1], new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                       dialog.dismiss();
		                       SmsPurchaseManager.this.purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SMS, 
		                    		   fPurchaseInfo.prodId.productId, fPurchaseInfo.quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
		    							fPurchaseInfo.purchaseId);
		                   }
		               });
		        final AlertDialog alert = builder.create();
		        		
		        alert.show();
			}
		
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the body only for HTTP 200, and null for other codes or an IOException. When
	 * available() reports 0, the stream is read byte by byte to its end; otherwise one read of the
	 * available bytes is made.
	 */
	byte[] onlineRequest(final String httpUrl) {
		byte[] buffer = null;
		try {
            URL url = new URL(httpUrl);
            Log.v(this.getClass().getName(), "Performe http request ....");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // getResponseCode already connects and sends the request, so the later connect call
            // has no further effect.
            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Log.v(this.getClass().getName(), ".... responseCode = HTTP_OK");
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    int size = is.available();

                    if(size <= 0) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(bos);

                        int ch;

                        while((ch = is.read()) >= 0) {
                            dos.write(ch);
                        }

                        buffer = bos.toByteArray();
                    } else if(size >= 0) {
                        buffer = new byte[size];
                        is.read(buffer, 0, size);
                    } 

            } 
            else {
                    Log.v(this.getClass().getName(), ".... responseCode = ERROR");
            }
		} catch (IOException e) {
			
		}
		return buffer;
	}	
	
	/**
	 * Posts a one-button dialog to the UI thread and returns immediately.
	 */
	void showErrorDialog(final String message) {
		final Activity act = Game.getActivity();
		
		act.runOnUiThread(new Runnable() {
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.dismiss();
				           }
				       });
				final AlertDialog alert = builder.create();

				alert.show();
			}
		});
	}
	
	/**
	 * Carries one purchase from the confirm button through SmsHandler's metadata into
	 * onMessageSendResult and onlineConfirm. purchaseId is the time string taken at confirmation.
	 */
	private class PurchaseInfo {
		public final SmsProductId prodId;
		public int quantity;
		public String purchaseId;
		
		public PurchaseInfo(SmsProductId prodId, int quantity, String purchase) {
			this.prodId = prodId;
			this.quantity = quantity;
			this.purchaseId = purchase;
		}
	};
	
	
	
}
