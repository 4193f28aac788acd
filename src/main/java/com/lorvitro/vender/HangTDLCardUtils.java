package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

import java.util.Arrays;

/**
 * Vendor 2 when the last reset found a 4442 card. The image is the card's 256 bytes. A write takes
 * hex text in the image layout: bytes 32 to 255 are written, bytes 257..259 are PIN1 (the PSC) and
 * bytes 260..262, when present, PIN2, the PSC to change to (the MH layout, BusinessCard chars
 * 64-512, 514-520 and 520-526).
 */
public class HangTDLCardUtils {
	public static byte[] readHangTDL(int vender, int cardType) {
		byte[] htRead = null;

		htRead = Card442Utils.read442Data();
		if (htRead != null) {
			return Utils.byteToHexStringWOT(htRead).getBytes();
		}

		return htRead;
	}

	/**
	 * Returns 0 on success and -1 on failure. Input shorter than 260 bytes throws in arraycopy.
	 */
	public static int writeHangTDL(int vender, int cardtype, byte[] data) {
		int writeHTResult = -1;

		LogUtils.i("写4442卡(2)-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写4442卡(2)-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null == tempW) {
			LogUtils.i("写4442卡(2)-要写入的字符串不合法！tempW = null");
			return writeHTResult;
		}

		byte[] key1 = new byte[3]; // 密码1
		byte[] key2 = new byte[3]; // 密码2，没有时同密码1
		System.arraycopy(tempW, 257, key1, 0, key1.length);
		if (tempW.length >= 263) {
			System.arraycopy(tempW, 260, key2, 0, key2.length);
		} else {
			System.arraycopy(key1, 0, key2, 0, key2.length);
		}
		LogUtils.i("写4442卡(2)-key1 = " + Utils.byteToHexString(key1));
		LogUtils.i("写4442卡(2)-key2 = " + Utils.byteToHexString(key2));

		Card442Utils.command[0][Card442Utils.command[0].length - 3] = key1[0];
		Card442Utils.command[0][Card442Utils.command[0].length - 2] = key1[1];
		Card442Utils.command[0][Card442Utils.command[0].length - 1] = key1[2];

		byte[] writeHTData = new byte[224]; // 32-255字节
		System.arraycopy(tempW, 32, writeHTData, 0, writeHTData.length);
		boolean isWHT = XianFengCardUtils.writeXianF224Data(writeHTData);
		if (!isWHT) {
			LogUtils.i("写4442卡(2)失败！");
			return writeHTResult;
		}

		// The PSC changes only after the data is written; a failed change still returns -1.
		if (!Arrays.equals(key1, key2)) {
			LogUtils.i("写4442卡(2)-key1 != key2 ,需要修改密码!");
			Card442Utils.command[6][Card442Utils.command[6].length - 3] = key2[0];
			Card442Utils.command[6][Card442Utils.command[6].length - 2] = key2[1];
			Card442Utils.command[6][Card442Utils.command[6].length - 1] = key2[2];

			if (!Card442Utils.change442Password()) {
				LogUtils.i("写4442卡(2),修改密码失败！");
				return writeHTResult;
			}
			LogUtils.i("写4442卡(2),修改密码成功！");
		}

		LogUtils.i("写4442卡(2)--成功！");
		writeHTResult = 0;

		return writeHTResult;
	}
}
