/*
 * Makes the shadowed SmsManager report subscription id 1 to every caller.
 */
package com.jalrorel.abilling;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The device's SMS service: a subscription to send from. Set for every test in
 * robolectric.properties, since SmsManager keeps one default instance.
 */
@Implements(SmsManager.class)
public class DeviceSms extends ShadowSmsManager {
	@Implementation
	protected int getSubscriptionId() {
		return 1;
	}
}
