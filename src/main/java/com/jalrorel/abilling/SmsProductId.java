/*
 * Parses the engine's product text into named SMS purchase fields and checks whether a purchase
 * can be offered. Each line is split at its first colon with key and value trimmed; lines without
 * a colon, or starting with one, are ignored, and a repeated key keeps its last value. isValid()
 * always needs the base fields and needs the four confirmation fields only when a URL is given.
 */
package com.jalrorel.abilling;

import java.util.Hashtable;

/**
 * The SMS product that the engine passes as productId: one "name: value" a line, guiYesNo holding
 * both button labels as "Yes|No". The smsConfirmOnline lines are given only for a product that the
 * server confirms.
 */
public class SmsProductId {
	public final String productId;
	public final String smsNumber;
	public final String smsText;
	public final String guiTitle;
	public final String guiMessage;
	public final String[] guiYesNo;
	public final String guiError;
	public final String smsConfirmOnlineURL;
	public final String smsConfirmOnlineCRC;
	public final String smsConfirmOnlineConnFailText;
	public final String smsConfirmOnlineFailText;
	public final String smsConfirmOnlineTryAgainText;

	public SmsProductId(String text) {
		Hashtable<String, String> values = new Hashtable<String, String>();
		if (text != null) {
			// Only \n splits lines, and a trailing \r on a value is removed by trim().
			for (String line : text.split("\n")) {
				int i = line.indexOf(':');
				if (i > 0) {
					values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		}
		productId = values.get("productId");
		smsNumber = values.get("smsNumber");
		smsText = values.get("smsText");
		guiTitle = values.get("guiTitle");
		guiMessage = values.get("guiMessage");
		String yesNo = values.get("guiYesNo");
		// The -1 limit keeps empty labels, so "Yes|" gives two entries and passes the length
		// check, while "Yes|No|Maybe" gives three and fails it.
		guiYesNo = (yesNo == null) ? null : yesNo.split("\\|", -1);
		guiError = values.get("guiError");
		smsConfirmOnlineURL = values.get("smsConfirmOnlineURL");
		smsConfirmOnlineCRC = values.get("smsConfirmOnlineCRC");
		smsConfirmOnlineConnFailText = values.get("smsConfirmOnlineConnFailText");
		smsConfirmOnlineFailText = values.get("smsConfirmOnlineFailText");
		smsConfirmOnlineTryAgainText = values.get("smsConfirmOnlineTryAgainText");
	}

	public boolean useOnlineConfirmation() {
		return smsConfirmOnlineURL != null;
	}

	public boolean isValid() {
		return productId != null && smsNumber != null && smsText != null && guiTitle != null
				&& guiMessage != null && guiYesNo != null && guiYesNo.length == 2 && guiError != null
				&& (!useOnlineConfirmation() || (smsConfirmOnlineCRC != null
						&& smsConfirmOnlineConnFailText != null && smsConfirmOnlineFailText != null
						&& smsConfirmOnlineTryAgainText != null));
	}
}
