package com.lorvitro.utils;

/**
 * Check of a received frame (format in Utils): reply ‖ X, X = XOR of all reply bytes.
 *
 * receiveCheck returns the bare reply, or null when the frame is too short, X does not match, or
 * the reply is shorter than the reply handler of the command in flight (CardUtils.COMMAND_NOW_INDEX)
 * copies: a data read needs its N data bytes plus the 2 status bytes, anything else at least 2
 * bytes. A null makes the handler ask for a resend instead of failing in arraycopy.
 */
public class Crc {

	public static byte[] receiveCheck(byte[] frame) {
		if (frame == null || frame.length < 3) {
			LogUtils.i("校验失败：帧过短！");
			return null;
		}
		int len = frame.length - 1;
		if (Utils.xor(frame, len) != frame[len]) {
			LogUtils.i("校验失败：校验字节不符！");
			return null;
		}
		if (len < minLength(CardUtils.COMMAND_NOW_INDEX)) {
			LogUtils.i("校验失败：应答长度不足！len = " + len);
			return null;
		}
		byte[] reply = new byte[len];
		System.arraycopy(frame, 0, reply, 0, len);
		return reply;
	}

	/**
	 * Shortest reply the handler accepts for a command index: copied data bytes + 90 00. The 102
	 * area indexes (1002 to 1012) are private to CardUtils, so they stand as numbers here.
	 */
	private static int minLength(int index) {
		switch (index) {
		case Card442Utils.READ_PART_ONE: // 4442 0-128
		case Card442Utils.READ_PART_TWO: // 4442 128-256
		case CardUtils.READ_AT24C_128:
			return 128 + 2;
		case 1002: // 102 一区 64
		case 1008: // 102 二区 64
			return 64 + 2;
		case 1010: // P 2
			return 2 + 2;
		case 1011: // 卡商代码 8
		case 1012: // 代码保护区 8
			return 8 + 2;
		case CardUtils.READ_22_NUMBER: // 公共区 22
			return 22 + 2;
		case CardUtils.READ_QINCHUAN_ONE_AREA: // 一区 70
			return 70 + 2;
		case CardUtils.READ_QINCHUAN_TWO_AREA: // 二区 68
			return 68 + 2;
		case CPUCardUtils.APDU_READ_CPU: // CPU卡读 57
			return 57 + 2;
		case CPUCardUtils.APDU_GAS_RESET: // CPU卡初始化 16
			return 16 + 2;
		default:
			return 2;
		}
	}
}
