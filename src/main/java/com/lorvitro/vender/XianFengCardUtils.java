/*
 * Reads and writes a 442-type card through Card442Utils. A read returns the card data as hex text,
 * or null. A write takes hex text whose last six bytes hold two three-byte passwords. The first
 * goes into Card442Utils.command[0] before the 224-byte write. The second is used only when the
 * two differ: it goes into command[6] and change442Password runs.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

import java.util.Arrays;

public class XianFengCardUtils {
	public static byte[] readXianFeng(int vender, int cardType) {
		byte[] xfRead = null;

		xfRead = Card442Utils.read442Data();
		if (xfRead!=null) {
			return Utils.byteToHexStringWOT(xfRead).getBytes();
		}

		return xfRead;
	}

	/**
	 * Returns 0 or -1. The converted input needs at least 256 bytes, and of its first 256 only
	 * bytes 32..255 are written. For example, with 262 bytes the key is 256..261, key1 is 256..258
	 * and key2 is 259..261.
	 */
	public static int writeXianFeng(int vender, int cardtype, byte[] data) {
		int writeXFResult = -1;

		LogUtils.i("写先锋卡-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写先锋卡-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null==tempW) {
			LogUtils.i("tester20141212-写先锋卡-要写入的字符串不合法！tempW = null");
			return writeXFResult;
		}

		byte[] key = new byte[6]; // 密码
		byte[] key1 = new byte[3]; // 密码1
		byte[] key2 = new byte[3]; // 密码2
		System.arraycopy(tempW, tempW.length - key.length, key, 0, key.length);
		System.arraycopy(key, 0, key1, 0, key1.length);
		System.arraycopy(key, key1.length, key2, 0, key2.length);
		LogUtils.i("tester20141212-写先锋卡-key1 = " + Utils.byteToHexString(key1));
		LogUtils.i("tester20141212-写先锋卡-key2 = " + Utils.byteToHexString(key2));

		Card442Utils.command[0][Card442Utils.command[0].length-3] = key1[0];
		Card442Utils.command[0][Card442Utils.command[0].length-2] = key1[1];
		Card442Utils.command[0][Card442Utils.command[0].length-1] = key1[2];

		byte[] dataAll = new byte[256]; // 要写入的字符串
		System.arraycopy(tempW, 0, dataAll, 0, dataAll.length);
		byte[] writeXFData = new byte[224]; // 合法的写入数据
		System.arraycopy(dataAll, dataAll.length-writeXFData.length, writeXFData, 0, writeXFData.length);
		boolean isWXF = writeXianF224Data(writeXFData);
		if (!isWXF) {
			LogUtils.i("tester20141213-写先锋卡失败！");
			return writeXFResult;
		}

		LogUtils.i("tester20141213-写先锋卡成功！");

		// The password changes only after the data write has succeeded, so a failed change returns
		// -1 although the new data has already been written.
		if (!Arrays.equals(key1, key2)) {
			LogUtils.i("tester20141212-写先锋卡-key1 != key2 ,需要修改密码!" + Utils.byteToHexString(key1) 
					+ " != " + Utils.byteToHexString(key2));
			Card442Utils.command[6][Card442Utils.command[6].length-3] = key2[0];
			Card442Utils.command[6][Card442Utils.command[6].length-2] = key2[1];
			Card442Utils.command[6][Card442Utils.command[6].length-1] = key2[2];
			
			boolean isChange442PWS = Card442Utils.change442Password();
			if (!isChange442PWS) {
				LogUtils.i("tester20141213-写先锋卡,修改密码失败！");
				return writeXFResult;
			}
			
			LogUtils.i("tester20141213-写先锋卡,修改密码成功！");
		}

		LogUtils.i("tester20141213-写先锋卡--成功！");
		writeXFResult = 0;
		
		return writeXFResult;
	}

	public static boolean isWriteXianF224Success = false;
	public static byte[] writeXianF224Data;
	/**
	 * Returns false if the password check fails. Otherwise it sends frame type 6 with the same 50
	 * ms polling, 20000 ms limit and at most two resends as the other card writes.
	 * ZhengTaiCardUtils shares this method and its success flag.
	 */
	public static boolean writeXianF224Data(byte[] dataW) {
		// 校验密码
		if (Card442Utils.card442PasswordCheck()) {
			LogUtils.i("密码核对成功！");
			LogUtils.i("开始写先锋卡224字节！");

			CardUtils.sendNum = 0;
			isWriteXianF224Success = false;
			CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_XIAN_FENG224;
			CardUtils.sendComm(Card442Utils.toWriteFrame(6,dataW));
			int timeCount = 0; // 计时

			while (!isWriteXianF224Success) {
				if (timeCount > 20000) {
					LogUtils.i("写先锋卡时间超时!");
					break;
				}

				// 如果重发，判断重发次数
				if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
					LogUtils.i("读卡商代码超时：sendNum = "+CardUtils.sendNum);
					return false;
				}

				// 重发
				if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
					CardUtils.sendNum++;
					LogUtils.i("读卡商代码命令第-"+CardUtils.sendNum+"-次重发!");
					CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_XIAN_FENG224;
					CardUtils.sendComm(Card442Utils.toWriteFrame(6,dataW));
				}

				timeCount += 50;
				Utils.delayM(50);
			}
			return isWriteXianF224Success;
		} else {
			LogUtils.i("密码核对失败！");
		}

		return false;
	}
}
