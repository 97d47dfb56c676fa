/*
 * Drives SMS purchases from the confirmation dialog to the device's per-part send reports, plus
 * the optional server confirmation. Each test starts Game and the SMS purchaser, then a server on
 * a free loopback port whose /confirm handler counts requests and replies with answer. Events read
 * "1 coins100 quantity state", with state 1 after a confirmed send and 2 after a failure or
 * refusal.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.jalrorel.hcsdk.Game;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingShadow.class)
public class SmsPurchaseTest {

	/**
	 * String.format fills %s with the smsText; without the confirmation lines a send needs no
	 * server.
	 */
	private static final String PRODUCT = "productId: coins100\nsmsNumber: 4321\nsmsText: %s\n"
			+ "guiTitle: Buy coins\nguiMessage: Buy 100 coins?\nguiYesNo: Yes|No\nguiError: Not sent\n";

	private final s4eAndroidBilling billing = new s4eAndroidBilling();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile String answer;
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void start() throws Exception {
		Robolectric.buildActivity(Game.class).setup();
		BillingShadow.events.clear();
		assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_SMS, "any"));
		// Port 0 lets the system choose a free port, read back in serverUrl().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/confirm", exchange -> {
			requests.incrementAndGet();
			// chunked, the body a moment after the headers: nothing is available when they are read
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			// Closing the exchange ends the chunked body, so a reader that reads to the end gets
			// all of answer.
			exchange.getResponseBody().write(answer.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String confirmedProduct(String url) {
		// CRC 12345 is the value the server must return for the purchase to be confirmed.
		return String.format(PRODUCT, "COINS") + "smsConfirmOnlineURL: " + url + "\nsmsConfirmOnlineCRC: 12345\n"
				+ "smsConfirmOnlineConnFailText: No connection.\nsmsConfirmOnlineFailText: Not confirmed.\n"
				+ "smsConfirmOnlineTryAgainText: Try again?\n";
	}

	private String serverUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/confirm";
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread before the test looks at
		// dialogs or events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String messageOf(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Answers Yes on the confirmation dialog and returns the sent intents of the SMS parts. */
	private List<PendingIntent> confirmAndSend(String product, int quantity) {
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, product, quantity));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		SmsManager sms = SmsManager.getDefault();
		// The sent intents, one per SMS part, let the tests play the device's send results back.
		return shadowOf(sms).getLastSentMultipartTextMessageParams().getSentIntents();
	}

	private static void deviceReports(List<PendingIntent> parts, int... results) throws Exception {
		for (int i = 0; i < parts.size(); i++) {
			// results[i] goes with part i, so callers pass one result per part.
			parts.get(i).send(Game.getActivity(), results[i], null);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void yesSendsTheSmsAndEveryPartSentIsPurchased() throws Exception {
		// Forty "COINS" joined by spaces make 239 characters, more than one 160-character SMS, so
		// the text goes out in two parts.
		String text = String.join(" ", Collections.nCopies(40, "COINS"));
		List<PendingIntent> parts = confirmAndSend(String.format(PRODUCT, text), 2);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Buy coins", shadowOf(asked).getTitle().toString());
		assertEquals("Buy 100 coins?", messageOf(asked));
		assertEquals("No", asked.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault())
				.getLastSentMultipartTextMessageParams();
		assertEquals("4321", sent.getDestinationAddress());
		assertEquals(text, String.join("", sent.getParts()));
		assertEquals(2, parts.size());

		// The purchase is reported only once every part has come back; one OK part out of two
		// gives no event yet.
		deviceReports(parts.subList(0, 1), Activity.RESULT_OK);
		assertTrue(BillingShadow.events.isEmpty());
		deviceReports(parts.subList(1, 2), Activity.RESULT_OK);
		// Quantity 2 from addPayment is passed through with state 1.
		assertEquals(Arrays.asList("1 coins100 2 1"), BillingShadow.events);
	}

	@Test
	public void aFailedPartShowsTheErrorAndFails() throws Exception {
		// A single failed part shows guiError and reports state 2.
		deviceReports(confirmAndSend(String.format(PRODUCT, "COINS"), 1), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("Not sent", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(Arrays.asList("1 coins100 1 2"), BillingShadow.events);
	}

	@Test
	public void noFailsWithoutSending() {
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		// Earlier sent params are cleared so the null check proves No sent nothing.
		assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, String.format(PRODUCT, "COINS"), 1));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertEquals(Arrays.asList("1 coins100 1 2"), BillingShadow.events);
	}

	@Test
	public void anInvalidProductOrAStoppedPurchaserShowsNothing() throws Exception {
		// This product lacks smsText and the dialog fields, so it is refused and nothing is shown.
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, "productId: coins100\nsmsNumber: 4321", 1));
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, null, 1));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		List<PendingIntent> parts = confirmAndSend(String.format(PRODUCT, "COINS"), 1);
		// After stop, send reports of an earlier purchase raise no event, and new payments are
		// refused.
		billing.s4eABillingStop(Const.ABILLING_TYPE_SMS);
		deviceReports(parts, Activity.RESULT_OK);
		assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, String.format(PRODUCT, "COINS"), 1));
		assertTrue(BillingShadow.events.isEmpty());
	}

	@Test
	public void theServerConfirmsTheProductCrc() throws Exception {
		answer = "12345";
		deviceReports(confirmAndSend(confirmedProduct(serverUrl()), 1), Activity.RESULT_OK);
		// One request answered with the expected CRC confirms the purchase.
		assertEquals(1, requests.get());
		assertEquals(Arrays.asList("1 coins100 1 1"), BillingShadow.events);
	}

	@Test
	public void aWrongAnswerOrNoServerAsksToTryAgain() throws Exception {
		answer = "999";
		deviceReports(confirmAndSend(confirmedProduct(serverUrl()), 1), Activity.RESULT_OK);
		// A wrong answer leads to three requests before the retry dialog, whose message joins the
		// fail text and the try-again text with a space.
		assertEquals(3, requests.get());
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not confirmed. Try again?", messageOf(retry));
		assertTrue(BillingShadow.events.isEmpty());

		answer = "12345";
		click(retry, DialogInterface.BUTTON_POSITIVE);
		// Yes on the retry dialog makes a fourth request, which now confirms.
		assertEquals(4, requests.get());
		assertEquals(Arrays.asList("1 coins100 1 1"), BillingShadow.events);

		BillingShadow.events.clear();
		// With the server stopped the connection itself fails, showing the connection-failure
		// text, and No then reports state 2.
		server.stop(0);
		deviceReports(confirmAndSend(confirmedProduct(serverUrl()), 1), Activity.RESULT_OK);
		retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No connection. Try again?", messageOf(retry));
		click(retry, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("1 coins100 1 2"), BillingShadow.events);
	}
}
