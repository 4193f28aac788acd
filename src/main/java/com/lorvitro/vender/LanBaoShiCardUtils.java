package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

import java.util.Arrays;

/**
 * Vendor 3, a 4442 card. The image is the card's 256 bytes. A write takes hex text whose bytes 0 to
 * 127 are written, bytes 129..131 are PIN1 (the PSC) and bytes 132..134, when present, PIN2, the
 * PSC to change to (the MH layout, BusinessCard chars 0-256, 258-264 and 264-270).
 */
public class LanBaoShiCardUtils {
	public static byte[] readLanBS(int vender, int cardType) {
		byte[] lbsRead = null;

		lbsRead = Card442Utils.read442Data();
		if (lbsRead != null) {
			return Utils.byteToHexStringWOT(lbsRead).getBytes();
		}

		return lbsRead;
	}

	/**
	 * Returns 0 on success and -1 on failure. Input shorter than 132 bytes throws in arraycopy.
	 */
	public static int writeLanBS(int vender, int cardtype, byte[] data) {
		int writeLBSResult = -1;

		LogUtils.i("写4442卡(3)-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写4442卡(3)-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null == tempW) {
			LogUtils.i("写4442卡(3)-要写入的字符串不合法！tempW = null");
			return writeLBSResult;
		}

		byte[] key1 = new byte[3]; // 密码1
		byte[] key2 = new byte[3]; // 密码2，没有时同密码1
		System.arraycopy(tempW, 129, key1, 0, key1.length);
		if (tempW.length >= 135) {
			System.arraycopy(tempW, 132, key2, 0, key2.length);
		} else {
			System.arraycopy(key1, 0, key2, 0, key2.length);
		}
		LogUtils.i("写4442卡(3)-key1 = " + Utils.byteToHexString(key1));
		LogUtils.i("写4442卡(3)-key2 = " + Utils.byteToHexString(key2));

		Card442Utils.command[0][Card442Utils.command[0].length - 3] = key1[0];
		Card442Utils.command[0][Card442Utils.command[0].length - 2] = key1[1];
		Card442Utils.command[0][Card442Utils.command[0].length - 1] = key1[2];

		byte[] writeLBSData = new byte[128]; // 0-127字节
		System.arraycopy(tempW, 0, writeLBSData, 0, writeLBSData.length);
		// write442PartOne checks the PSC, then writes bytes 0 to 127 (index 404).
		boolean isWLBS = Card442Utils.write442PartOne(writeLBSData);
		if (!isWLBS) {
			LogUtils.i("写4442卡(3)失败！");
			return writeLBSResult;
		}

		if (!Arrays.equals(key1, key2)) {
			LogUtils.i("写4442卡(3)-key1 != key2 ,需要修改密码!");
			Card442Utils.command[6][Card442Utils.command[6].length - 3] = key2[0];
			Card442Utils.command[6][Card442Utils.command[6].length - 2] = key2[1];
			Card442Utils.command[6][Card442Utils.command[6].length - 1] = key2[2];

			if (!Card442Utils.change442Password()) {
				LogUtils.i("写4442卡(3),修改密码失败！");
				return writeLBSResult;
			}
			LogUtils.i("写4442卡(3),修改密码成功！");
		}

		LogUtils.i("写4442卡(3)--成功！");
		writeLBSResult = 0;

		return writeLBSResult;
	}
}
