/*
 * Stand-in for the device's SMS service (tests only): the host has none, so SmsManager.divideMessage
 * fails there. Splits a text into parts of 70 characters, as for a text outside the GSM alphabet;
 * sending stays with Robolectric's ShadowSmsManager, which keeps the last message sent.
 */
package com.syrerel.host;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsRadio extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += 70) {
			parts.add(text.substring(i, Math.min(text.length(), i + 70)));
		}
		return parts;
	}
}
