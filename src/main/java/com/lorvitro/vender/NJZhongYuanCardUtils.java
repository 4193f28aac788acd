package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

import java.util.Arrays;

/**
 * Vendor 16, a 4442 card. The image is the card's 256 bytes. A write takes hex text whose bytes 0
 * to 79 are written, bytes 81..83 are PIN1 (the PSC) and bytes 84..86, when present, PIN2, the PSC
 * to change to (the MH layout, BusinessCard chars 0-160, 162-168 and 168-174).
 */
public class NJZhongYuanCardUtils {

	/**
	 * Set by the reply handler for index 407; writeNJZY80 clears it before sending.
	 */
	public static boolean isWriteNJZY80Success = false;

	public static byte[] readNJZhongY(int vender, int cardType) {
		byte[] njzyRead = null;

		njzyRead = Card442Utils.read442Data();
		if (njzyRead != null) {
			return Utils.byteToHexStringWOT(njzyRead).getBytes();
		}

		return njzyRead;
	}

	/**
	 * Returns 0 on success and -1 on failure. Input shorter than 84 bytes throws in arraycopy.
	 */
	public static int writeNJZhongY(int vender, int cardtype, byte[] data) {
		int writeNJZYResult = -1;

		LogUtils.i("写4442卡(16)-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写4442卡(16)-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null == tempW) {
			LogUtils.i("写4442卡(16)-要写入的字符串不合法！tempW = null");
			return writeNJZYResult;
		}

		byte[] key1 = new byte[3]; // 密码1
		byte[] key2 = new byte[3]; // 密码2，没有时同密码1
		System.arraycopy(tempW, 81, key1, 0, key1.length);
		if (tempW.length >= 87) {
			System.arraycopy(tempW, 84, key2, 0, key2.length);
		} else {
			System.arraycopy(key1, 0, key2, 0, key2.length);
		}
		LogUtils.i("写4442卡(16)-key1 = " + Utils.byteToHexString(key1));
		LogUtils.i("写4442卡(16)-key2 = " + Utils.byteToHexString(key2));

		Card442Utils.command[0][Card442Utils.command[0].length - 3] = key1[0];
		Card442Utils.command[0][Card442Utils.command[0].length - 2] = key1[1];
		Card442Utils.command[0][Card442Utils.command[0].length - 1] = key1[2];

		byte[] data80 = new byte[80]; // 0-79字节
		System.arraycopy(tempW, 0, data80, 0, data80.length);
		boolean isWNJZY = writeNJZY80(data80);
		if (!isWNJZY) {
			LogUtils.i("写4442卡(16)失败！");
			return writeNJZYResult;
		}

		if (!Arrays.equals(key1, key2)) {
			LogUtils.i("写4442卡(16)-key1 != key2 ,需要修改密码!");
			Card442Utils.command[6][Card442Utils.command[6].length - 3] = key2[0];
			Card442Utils.command[6][Card442Utils.command[6].length - 2] = key2[1];
			Card442Utils.command[6][Card442Utils.command[6].length - 1] = key2[2];

			if (!Card442Utils.change442Password()) {
				LogUtils.i("写4442卡(16),修改密码失败！");
				return writeNJZYResult;
			}
			LogUtils.i("写4442卡(16),修改密码成功！");
		}

		LogUtils.i("写4442卡(16)--成功！");
		writeNJZYResult = 0;

		return writeNJZYResult;
	}

	/**
	 * Checks the PSC, then writes bytes 0 to 79 with index 407. Returns false when the check fails,
	 * on timeout, or when a resend is requested after two resends.
	 */
	public static boolean writeNJZY80(byte[] data) {
		boolean result = false;
		boolean isPWS = Card442Utils.card442PasswordCheck();
		if (isPWS) {
			LogUtils.i("密码核对成功！");
			LogUtils.i("开始写4442卡0-80字节！");
			CardUtils.sendNum = 0;// 复位发送次数
			isWriteNJZY80Success = false;
			CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_NJZY_80;
			CardUtils.sendComm(Card442Utils.toWriteFrame(4, data));

			int time = 0;
			while (!isWriteNJZY80Success) {
				if (time > 20000) {
					LogUtils.i("操作时间超时!");
					break;
				}
				if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
					LogUtils.i("写4442卡0-80字节超时：sendNum = " + CardUtils.sendNum);
					return result;
				} else if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
					CardUtils.sendNum += 1;
					LogUtils.i("写4442卡0-80字节命令第-" + CardUtils.sendNum + "-次重发!");
					CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_NJZY_80;
					CardUtils.sendComm(Card442Utils.toWriteFrame(4, data));
				}
				time += 50;
				Utils.delayM(50);
			}
			result = isWriteNJZY80Success;
		} else {
			LogUtils.i("密码核对失败！");
		}
		return result;
	}
}
