/*
 * Runs the Java side of the game against shadows that print what the native engine would receive,
 * logging system properties, device info, timer ticks and an SMS purchase dialog. It asserts
 * nothing; its output is meant to be read. The shadowed timer callback and purchase handler route
 * calls meant for the engine to println.
 */
package com.jalrorel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.jalrorel.abilling.Const;
import com.jalrorel.hcsdk.Game;
import com.jalrorel.hcsdk.hcGameEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Plays the native engine's part on Robolectric's device: run it with
 * mvn -B test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineExample.Engine.class, EngineExample.EngineBilling.class })
public class EngineExample {

	/** The engine's native timer callback. */
	@Implements(hcGameEngine.class)
	public static class Engine {
		@Implementation
		public static boolean handleTimer(int id) {
			System.out.println("engine: timer " + id + " ticked");
			return true;
		}
	}

	/** The engine's native purchase event handler. */
	@Implements(className = "com.jalrorel.abilling.s4eAndroidBilling")
	public static class EngineBilling {
		@Implementation
		public void s4eABillingHandlePurchaseEvent(int purchaser, String productId, int quantity, int state,
				Object info) {
			System.out.println("engine: purchase " + productId + " state " + state);
		}
	}

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(Game.class).setup();

		// The call's return value is printed, then each property it is expected to set is read
		// back; an unset one prints null.
		System.out.println("setSystemProperties: " + hcGameEngine.setSystemProperties());
		for (String key : new String[] { "game.working_directory", "game.apk_full_path", "game.apk_name",
				"game.apk_directory_path", "game.device.id", "wireless.messaging.sms.smsc", "hardware.sdcard.path" }) {
			System.out.println("  " + key + " = " + System.getProperty(key));
		}

		s4eDeviceInfo device = new s4eDeviceInfo();
		System.out.println("screen: " + device.s4eDeviceGetRealWidth() + " x " + device.s4eDeviceGetRealHeight());
		System.out.println("sd card: " + device.s4eDeviceGetSdCardPath() + ", free " + device.s4eDeviceGetFreeSpace(true)
				+ ", internal free " + device.s4eDeviceGetFreeSpace(false));
		System.out.println("package: " + device.s4eDeviceGetPackageName() + ", system: " + device.s4eDeviceGetSysId()
				+ ", internet: " + device.s4eDeviceCheckInternetConnection());

		// Timer 1 runs for 250 ms so the shadowed handleTimer can print its ticks, then is
		// stopped.
		hcGameEngine.startTimer(1, 100);
		Thread.sleep(250);
		hcGameEngine.stopTimer(1);

		// The engine reaches the billing class through JNI, which ignores Java access.
		Class<?> billingClass = Class.forName("com.jalrorel.abilling.s4eAndroidBilling");
		// getDeclaredConstructor finds the constructor whatever its access, and setAccessible lets
		// newInstance call it from this package.
		Constructor<?> create = billingClass.getDeclaredConstructor();
		create.setAccessible(true);
		Object billing = create.newInstance();
		Method start = billingClass.getMethod("s4eABillingStart", int.class, String.class);
		Method addPayment = billingClass.getMethod("s4eABillingAddPayment", int.class, String.class, int.class);
		start.setAccessible(true);
		addPayment.setAccessible(true);

		// The dialog texts come from the same strings.dat asset that BillingTest reads.
		Hashtable<String, String> strings = Const.loadStringManager("strings.dat", ':');
		// Each line is a "name: value" pair as SmsProductId parses it; guiYesNo must split into
		// exactly two labels for the product to be valid.
		String product = "productId: coins100\nsmsNumber: 4321\nsmsText: COINS 100\n"
				+ "guiTitle: " + strings.get("buy.title") + "\nguiMessage: " + strings.get("buy.message")
				+ "\nguiYesNo: " + strings.get("buy.yesno") + "\nguiError: " + strings.get("buy.error") + "\n";
		// The printed addPayment result is followed by the dialog it opened, read from
		// ShadowAlertDialog.
		System.out.println("SMS start: " + start.invoke(billing, Const.ABILLING_TYPE_SMS, ""));
		System.out.println("SMS addPayment: " + addPayment.invoke(billing, Const.ABILLING_TYPE_SMS, product, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog shown: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
				+ " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
				+ dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
	}
}
