/*
 * Stand-in for the native password derivation of the 102 cards of vendors 1801 and 1901 (the
 * original is a native library). The simulated cards (QPOSService here, the audio reader stand-in
 * in stubs/host) give their cards the security code this class derives, so both readers agree.
 *
 * Input: hex text (either case) of 20 bytes, issuer zone IZ (bytes 0..7) ‖ 4 bytes (FF FF FF FF
 * from both readers, not used) ‖ code protected zone CPZ (bytes 12..19). Anything else fails (-1).
 *
 * Code: h = 0x3C5A; for each byte b of IZ then CPZ, h = rotl16(h, 5) ^ b; a result of 0 becomes
 * 0x3C5A, so no code is 0000. pw[0] = h >> 8, pw[1] = h & 0xFF.
 *
 * Change due (result 1): a card whose IZ ends in FF (not yet given its own code) carries the code
 * of its zones as they are and must change to the code of the same zones with that last IZ byte
 * 00, put in pw[3], pw[4]. The write that changes the code also writes the IZ with that byte 00
 * (the page's job), after which the card derives its new code and the result is 0.
 * pw[2] and pw[5] are left as they are.
 */
package com.cdqckj.pwd;

public class ReadPassWord {

	public static int ReadPassWord(String hex, byte[] pw) {
		if (hex == null || hex.length() != 40) {
			return -1;
		}
		byte[] data = new byte[20];
		for (int i = 0; i < data.length; i++) {
			int h = Character.digit(hex.charAt(2 * i), 16);
			int l = Character.digit(hex.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0) {
				return -1;
			}
			data[i] = (byte) ((h << 4) | l);
		}
		int code = code(data);
		pw[0] = (byte) (code >> 8);
		pw[1] = (byte) code;
		if ((data[7] & 0xFF) != 0xFF) {
			return 0;
		}
		data[7] = 0x00;
		code = code(data);
		pw[3] = (byte) (code >> 8);
		pw[4] = (byte) code;
		return 1;
	}

	private static int code(byte[] data) {
		int h = 0x3C5A;
		for (int i = 0; i < 20; i++) {
			if (i >= 8 && i < 12) {
				continue;
			}
			h = (((h << 5) | (h >>> 11)) & 0xFFFF) ^ (data[i] & 0xFF);
		}
		return h == 0 ? 0x3C5A : h;
	}
}
