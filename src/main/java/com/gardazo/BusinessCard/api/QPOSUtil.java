package com.gardazo.BusinessCard.api;

/**
 * Hex and number conversions for the texts BusinessCard exchanges with the reader.
 */
public class QPOSUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Upper-case hex without separators: {0x3B, 0x0A} gives "3B0A".
	 */
	public static String byteArray2Hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * One byte: 5 gives {0x05}, so byteArray2Hex(IntToHex(5)) is "05".
	 */
	public static byte[] IntToHex(int value) {
		return new byte[] { (byte) value };
	}

	/**
	 * Four bytes, big-endian: 2500 gives {0x00, 0x00, 0x09, 0xC4}.
	 */
	public static byte[] IntToHex4(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16),
				(byte) (value >> 8), (byte) value };
	}

	/**
	 * Hex text (either case) to bytes; a character that is not a hex digit throws
	 * NumberFormatException.
	 */
	public static byte[] HexStringToByteArray(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
