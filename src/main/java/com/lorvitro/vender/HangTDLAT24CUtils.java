package com.lorvitro.vender;

import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

/**
 * Vendor 2 when the last reset found an AT24C card (128 bytes, no PIN). The image is the 128 bytes
 * as hex text; a write takes hex text whose first 128 bytes are written (so the MH text of up to
 * 131 bytes, BusinessCard chars 0-256, also fits).
 *
 * AT24C commands (class FF A6, chosen here; the reader stand-in answers them):
 * read  00 08 FF A6 30 00 80       -> 128 bytes ‖ 90 00 (index 1027)
 * write 00 88 FF A6 38 00 80 +128  -> 90 00 (index 1028)
 */
public class HangTDLAT24CUtils {
	private static final int OUT_TIME = 20000; // 操作超时时间

	public static byte[][] command = {
			{ 0x00, 0x08, (byte) 0xFF, (byte) 0xA6, 0x30, 0x00, (byte) 0x80 },// 读128字节
			{ 0x00, (byte) 0x88, (byte) 0xFF, (byte) 0xA6, 0x38, 0x00, (byte) 0x80 },// 写128字节
	};

	/**
	 * Set by the reply handler for indexes 1027 and 1028; each operation clears its flag before it
	 * sends. aT24CData holds the 128 bytes of the last good read.
	 */
	public static boolean isReadAT24CSuccess = false;
	public static byte[] aT24CData;
	public static boolean isWriteAT24CSuccess = false;

	/**
	 * Returns the 128 bytes as hex text bytes, or null after about 20 s or three failed sends.
	 */
	public static byte[] readAT24C(int vender, int cardType) {
		LogUtils.i("开始读AT24C卡128字节！");

		CardUtils.sendNum = 0; // 设置读写重发的次数
		isReadAT24CSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_AT24C_128;
		CardUtils.sendComm(command[0]);

		int count = 0;
		while (!isReadAT24CSuccess) {
			if (count > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读AT24C卡128字节超时：sendNum = " + CardUtils.sendNum);
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读AT24C卡128字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_AT24C_128;
				CardUtils.sendComm(command[0]);
			}
			count += 50;
			Utils.delayM(50);
		}

		return Utils.byteToHexStringWOT(aT24CData).getBytes();
	}

	/**
	 * Returns 0 on success and -1 on failure. Input shorter than 128 bytes throws in arraycopy.
	 */
	public static int writeAT24C(int vender, int cardtype, byte[] data) {
		LogUtils.i("写AT24C卡-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写AT24C卡-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null == tempW) {
			LogUtils.i("写AT24C卡-要写入的字符串不合法！tempW = null");
			return -1;
		}

		byte[] frame = new byte[command[1].length + 128];
		System.arraycopy(command[1], 0, frame, 0, command[1].length);
		System.arraycopy(tempW, 0, frame, command[1].length, 128);

		CardUtils.sendNum = 0; // 设置读写重发的次数
		isWriteAT24CSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_AT24C_128;
		CardUtils.sendComm(frame);

		int count = 0;
		while (!isWriteAT24CSuccess) {
			if (count > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写AT24C卡128字节超时：sendNum = " + CardUtils.sendNum);
				return -1;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写AT24C卡128字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_AT24C_128;
				CardUtils.sendComm(frame);
			}
			count += 50;
			Utils.delayM(50);
		}

		if (!isWriteAT24CSuccess) {
			LogUtils.i("写AT24C卡失败！");
			return -1;
		}
		LogUtils.i("写AT24C卡成功！");
		return 0;
	}
}
