package com.lorvitro.utils;

/**
 * Byte, hex and frame helpers of the card-reader library.
 *
 * Frame on the audio link (the reader stand-in mirrors it):
 * - command out: getBufferWithFrame(cmd) = cmd ‖ X, where cmd already starts with its LEN(2) =
 *   cmd.length + 1, so LEN counts the whole frame, and X is the XOR of all cmd bytes;
 * - reply in: the reader sends reply ‖ X the same way (X = XOR of all reply bytes); the decoder
 *   hands over 3-byte units [b0, b1, bit16] and tranlateData joins them into that frame: a unit
 *   with bit16 = 0 carries b0 then b1, a unit with bit16 = 1 carries b0 only (b1 is filler), which
 *   is how a frame of odd length ends; Crc.receiveCheck then checks and strips X.
 * Hex text (byteToHexStringWOT) is upper case without separators.
 */
public class Utils {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Sleeps ms milliseconds; an interrupt only ends the sleep early.
	 */
	public static void delayM(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// 忽略中断
		}
	}

	/**
	 * Hex for the logs, bytes separated by a space ("3B 63 00"); "null" for null.
	 */
	public static String byteToHexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex without separators, upper case ("3B6300").
	 */
	public static String byteToHexStringWOT(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Hex text (either case, no separators) to bytes; null when the text is null, of odd length or
	 * holds a character that is not a hex digit.
	 */
	public static byte[] hexString2HexBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int h = Character.digit(hex.charAt(2 * i), 16);
			int l = Character.digit(hex.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0) {
				return null;
			}
			result[i] = (byte) ((h << 4) | l);
		}
		return result;
	}

	/**
	 * Four bytes, big-endian: 2500 gives 00 00 09 C4.
	 */
	public static byte[] intTo4hexBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16),
				(byte) (value >> 8), (byte) value };
	}

	/**
	 * The command followed by its check byte, the XOR of all command bytes.
	 */
	public static byte[] getBufferWithFrame(byte[] cmd) {
		byte[] frame = new byte[cmd.length + 1];
		System.arraycopy(cmd, 0, frame, 0, cmd.length);
		frame[cmd.length] = xor(cmd, cmd.length);
		return frame;
	}

	/**
	 * Joins the decoder's [b0, b1, bit16] units into the received frame: b0 and b1 when bit16 is
	 * 0, b0 alone when bit16 is 1. An incomplete last unit is dropped.
	 */
	public static byte[] tranlateData(byte[] units) {
		byte[] buf = new byte[units.length / 3 * 2];
		int n = 0;
		for (int i = 0; i + 2 < units.length; i += 3) {
			buf[n++] = units[i];
			if ((units[i + 2] & 0x01) == 0) {
				buf[n++] = units[i + 1];
			}
		}
		byte[] frame = new byte[n];
		System.arraycopy(buf, 0, frame, 0, n);
		return frame;
	}

	/**
	 * XOR of the first len bytes of data.
	 */
	static byte xor(byte[] data, int len) {
		byte x = 0;
		for (int i = 0; i < len; i++) {
			x ^= data[i];
		}
		return x;
	}
}
