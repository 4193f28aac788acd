/*
 * Stand-in for the serial/USB card reader behind ReaderJni (tests only): replaces the
 * two native libraries. The reader holds cards keyed by (vender, card_type), each the hex text of
 * its image; a read gives the text NUL-padded, a write of text as long as the card's image
 * replaces it. Codes: 0 OK, -1 no reader, -2 not opened or no such card, -3 buffer too small,
 * -4 data of another length.
 */
package com.syrerel.host;

import android.app.Activity;

import com.mireto.lib.ReaderJni;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReaderJni.class)
public class SerialReader {
	public static boolean present = true;
	private static boolean open = false;
	public static final Map<String, String> cards = new HashMap<String, String>();

	public static void reset() {
		present = true;
		open = false;
		cards.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int ic_init(Activity activity, int port, long baudrate) {
		open = present;
		return open ? 0 : -1;
	}

	@Implementation
	protected int rq_read_card_data(int vender, int cardType, byte[] buf) {
		String s = open ? cards.get(vender + "/" + cardType) : null;
		if (s == null) {
			return -2;
		}
		if (s.length() > buf.length) {
			return -3;
		}
		System.arraycopy(s.getBytes(), 0, buf, 0, s.length());
		return 0;
	}

	@Implementation
	protected int rq_wrtite_card_data(int vender, int cardType, byte[] data) {
		String s = open ? cards.get(vender + "/" + cardType) : null;
		if (s == null) {
			return -2;
		}
		if (s.length() != data.length) {
			return -4;
		}
		cards.put(vender + "/" + cardType, new String(data));
		return 0;
	}
}
