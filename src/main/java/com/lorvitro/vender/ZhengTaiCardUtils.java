/*
 * Handles the same 442-type card as XianFengCardUtils, but with one three-byte password taken from
 * the end of the input and no password change. The 224-byte write is delegated to
 * XianFengCardUtils.writeXianF224Data and shares its retry loop and success flag.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

public class ZhengTaiCardUtils {
	public static byte[] readZhengT(int vender, int cardType) {
		byte[] ztRead = null;

		ztRead = Card442Utils.read442Data();
		if (ztRead!=null) {
			return Utils.byteToHexStringWOT(ztRead).getBytes();
		}

		return ztRead;
	}

	/**
	 * Returns 0 or -1. It needs at least 256 converted bytes, writes bytes 32..255 and puts the
	 * last three bytes into the end of Card442Utils.command[0] before the write.
	 */
	public static int writeZhangT(int vender, int cardtype, byte[] data) {
		int writeZTResult = -1;
		
		LogUtils.i("写正泰卡-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写正泰卡-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null==tempW) {
			LogUtils.i("写正泰卡-要写入的字符串不合法！tempW = null");
			return writeZTResult;
		}

		byte[] key = new byte[3]; // 密码
		System.arraycopy(tempW, tempW.length - key.length, key, 0, key.length);
		LogUtils.i("写正泰卡-key = " + Utils.byteToHexString(key));

		Card442Utils.command[0][Card442Utils.command[0].length-3] = key[0];
		Card442Utils.command[0][Card442Utils.command[0].length-2] = key[1];
		Card442Utils.command[0][Card442Utils.command[0].length-1] = key[2];

		byte[] dataAll = new byte[256]; // 要写入的字符串
		System.arraycopy(tempW, 0, dataAll, 0, dataAll.length);
		byte[] writeZTData = new byte[224]; // 合法的写入数据
		System.arraycopy(dataAll, dataAll.length-writeZTData.length, writeZTData, 0, writeZTData.length);
		boolean isWXF = ZhengTaiCardUtils.writeZhengT224Data(writeZTData);
		if (!isWXF) {
			LogUtils.i("tester20141213-写正泰卡失败！");
			return writeZTResult;
		}

		LogUtils.i("tester20141213-写正泰卡成功！");
		writeZTResult = 0;
		
		return writeZTResult;
	}
	
	private static boolean writeZhengT224Data(byte[] data) {
		return XianFengCardUtils.writeXianF224Data(data);
	}
}
