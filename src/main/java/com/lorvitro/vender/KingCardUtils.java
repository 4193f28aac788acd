package com.lorvitro.vender;

import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

/**
 * Vendor 15, a 102 card. The image is 78 bytes: area one bytes 1..54 followed by area two bytes
 * 2..25 (CardUtils.readPass); a write takes the same 78 bytes as hex text and writes them back
 * with the 54-byte and 24-byte area writes. The security code is derived from the code protected
 * area by calculateKingCardPW and verified by the init, before any read or write.
 *
 * The area-one write header (CardUtils command[9]) says LEN 0x3F and 0x37 (55) bytes, one more than
 * the 54 bytes sent: the reader stand-in writes the data the frame actually carries.
 */
public class KingCardUtils {

	public static byte[] readKingData(int vender, int cardType) {
		return CardUtils.readPass(vender, cardType);
	}

	/**
	 * Returns 0 on success and -1 on failure. Input shorter than 78 bytes throws in arraycopy.
	 */
	public static int writeKingData(int vender, int cardtype, byte[] data) {
		LogUtils.i("写102卡(15)-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写102卡(15)-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (null == tempW) {
			LogUtils.i("写102卡(15)-要写入的字符串不合法！tempW = null");
			return -1;
		}

		byte[] one = new byte[54]; // 一区1-54字节
		byte[] two = new byte[24]; // 二区2-25字节
		System.arraycopy(tempW, 0, one, 0, one.length);
		System.arraycopy(tempW, one.length, two, 0, two.length);

		if (!CardUtils.writeOneArea(one)) {
			LogUtils.i("写102卡(15)-写一区54字节失败！");
			return -1;
		}
		if (!CardUtils.writeTwoArea(two)) {
			LogUtils.i("写102卡(15)-写二区24字节失败！");
			return -1;
		}
		LogUtils.i("写102卡(15)--成功！");
		return 0;
	}

	/**
	 * Derives the two-byte security code from the 8-byte code protected area into pw[0..1] and
	 * returns 0, or returns -1 when the area is not a valid one. The rule (the one in
	 * BusinessCard.readPass, on unsigned nibbles): the high nibble of byte 0 is 1 or 2; byte 2
	 * equals ((b6 >> 4) + 4) * 16 + b6 % 16 + 3 and byte 3 equals ((b7 >> 4) + 2) * 16 + b7 % 16 + 1;
	 * the code is then byte 3 with its nibbles swapped, followed by byte 2. For example
	 * 10 00 78 36 00 00 35 15 gives 63 78.
	 */
	public static int calculateKingCardPW(byte[] code, int vender, int cardType, byte[] pw) {
		LogUtils.i("生成密码：vender = " + vender + ", cardType = " + cardType);
		if (((code[0] & 0xF0) == 0x10) || ((code[0] & 0xF0) == 0x20)) {
			int hnow = (code[6] & 0xFF) >> 4;
			byte check2 = (byte) (((hnow + 4) * 16) + (byte) (code[6] & 0x0F) + 3);
			hnow = (code[7] & 0xFF) >> 4;
			byte check3 = (byte) (((hnow + 2) * 16) + (code[7] & 0x0F) + 1);

			if ((code[2] == check2) && (code[3] == check3)) {
				pw[0] = (byte) (((code[3] >> 4) & 0x0F) + ((code[3] << 4) & 0xF0));
				pw[1] = code[2];
				return 0;
			}
		}
		return -1;
	}
}
