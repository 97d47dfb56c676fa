/*
 * Sends a text message through SmsManager and tracks the sent broadcast for each part. sendSms
 * registers a fresh receiver for the sent action, splits the message and attaches one pending
 * intent per part. onReceive counts the parts down and settles the status to OK or FAIL, then
 * unregisters and notifies the optional listener. The three-argument sendMessage polls that
 * status. The listener form returns at once and reports later through the callback.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;

import com.jalrorel.hcsdk.Game;

import java.util.ArrayList;

public class SmsHandler extends BroadcastReceiver {

	public static final boolean SMS_ENABLED = true;
	
	
	// ---sent SMS---
		private static String ACTION_SENT = "SMS_SENT";
		private SmsHandler() {
			super();
		}

		private volatile OnMessageSendResultListener resultListener = null;
		/**
		 * Number of message parts still waiting for a sent result; set from the size of
		 * divideMessage's list.
		 */
		private volatile int parts2send = 0;
		
		private final static int STATUS_OK = 1;
		private final static int STATUS_FAIL = 2;
		private final static int STATUS_WAIT = 0;
		
		/**
		 * Stays STATUS_WAIT until every part succeeds or any part fails. It is volatile because
		 * onReceive writes it and the polling sender reads it.
		 */
		private volatile int status = STATUS_WAIT;
		private volatile Object metadata = null;
		
		public static final boolean isSupported() {
			return SMS_ENABLED;
		}
		
		public static boolean sendMessage(final Context context, final String number, final String msg) {
			boolean res = true;
			
			try {
				SmsHandler receiver=sendSms(context, number, msg);
				
				// onReceive unregisters the receiver once the status leaves STATUS_WAIT
				while(receiver.status == STATUS_WAIT) {
					SystemClock.sleep(40);
				}
				res = (receiver.status == STATUS_OK);
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
			
			return res;
		}
		
		
		public static boolean sendMessage(final Context context, final String number, final String msg, OnMessageSendResultListener resultListener, Object metadata) {
			boolean res = true;
			try {
				SmsHandler receiver=sendSms(context, number, msg);
				receiver.setMetadata(metadata);
				receiver.setMessageSendResultListener(resultListener);
				
				// Does not wait: status is read right after sending, so the return reflects only a
				// result that has already arrived. The real outcome comes through
				// onMessageSendResult.
				res = (receiver.status == STATUS_OK);
			} catch (Exception e) {
				e.printStackTrace();
				res = false;
			}
			
			return res;
		}
		
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
				synchronized (this) {
					
					// Any code other than RESULT_OK fails the whole message at once. A three-part
					// message needs three OK broadcasts, taking parts2send from 3 to 2 to 1 to 0
					// before the status becomes OK.
					switch (getResultCode()) {
						case Activity.RESULT_OK:
							if (--parts2send <= 0) {
								status = STATUS_OK;
							}
							break;
						default:
							status = STATUS_FAIL;
					}
					
					// Unregistering once the status is settled stops later broadcasts for this
					// action from reaching the receiver. The listener is then called exactly once.
					if (status != STATUS_WAIT) {
						context.unregisterReceiver(this);
						if (resultListener != null) {
							resultListener.onMessageSendResult(status==STATUS_OK, metadata);
						}
					}
				}
			
		
		}


		/**
		 * Request sending the message. 
		 * Result (in case of error) could be obtained by work method onReceive
		 */
		private static SmsHandler sendSms(final Context context, final String number, final String msg) {
			SmsHandler receiver;
			
			receiver = new SmsHandler();
			
			context.registerReceiver(receiver, new IntentFilter(ACTION_SENT));
			
			// One pending intent with request code 0 serves every part, so each part's result
			// arrives as the same broadcast action.
			PendingIntent piSent = PendingIntent.getBroadcast(Game.getActivity(), 0, new Intent(ACTION_SENT), 0); 
			
			SmsManager sm = SmsManager.getDefault();
			ArrayList<String> parts = sm.divideMessage(msg);
			receiver.parts2send = parts.size(); 

			ArrayList<PendingIntent> si = new ArrayList<PendingIntent>();
			for (int i=0; i<receiver.parts2send; i++) {
				si.add(piSent);
			}
			
			// Delivery intents are null, so only the send step is reported, not delivery to the
			// recipient.
			sm.sendMultipartTextMessage(number, null, parts, si, null);
			return receiver;
		}


		private void setMessageSendResultListener(
				OnMessageSendResultListener resultListener) {
			this.resultListener = resultListener;
		}


		private void setMetadata(Object metadata) {
			this.metadata = metadata;
		}


		/**
		 * Interface OnMessageSendResultListener implements by caller
		 */
		public interface OnMessageSendResultListener  {
			/**
			 * onMessageSendResult called after sending message will be completed. 
			 *  If boolean result equals TRUE message was delivered successfully or FALSE otherwise
			 * 
			 * @param sent delivery result
			 * @param metaData specific to caller information
			 */
			public void onMessageSendResult(boolean sent, Object metaData);
		}
	
}
