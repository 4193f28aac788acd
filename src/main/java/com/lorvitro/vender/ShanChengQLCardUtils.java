/*
 * Reads and writes a three-area card over the shared CardUtils command channel. A read puts a
 * 22-byte block and slices of the area-one and area-two reads into one 84-byte buffer and returns
 * it as hex text. A write takes hex text and moves its last two bytes into CardUtils.kingCheck.
 * After the password check it writes the 2-, 15- and 46-byte areas in that order. Each area write
 * sends a frame and polls a public static success flag, which the sending method itself never sets
 * to true.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

public class ShanChengQLCardUtils {
	// 写命令帧头：公共区2字节、一区15字节、二区46字节
	public static byte[][] command = {
		{ 0x00, 0x0A, (byte) 0xFF, (byte) 0xA5, 0x21, 0x00, 0x02 }
		,{ 0x00, 0x17, (byte) 0xFF, (byte) 0xA5, 0x24, 0x01, 0x0F }
		,{ 0x00, 0x36, (byte) 0xFF, (byte) 0xA5, 0x25, 0x02, 0x2E }
	};
	
	/**
	 * Returns null as soon as any of the three reads returns null, so a partly filled buffer is
	 * never returned.
	 */
	public static byte[] readShanChengQL84(int vender, int cardtype) {
		byte[] scqlRead = null;

		LogUtils.i("开始读山城气量卡84个字节!");
		
		byte[] scqlData84 = new byte[84];
		
		// 读22字节
		byte[] scqlData22 = QinChuanCardUtils.read22Number();
		if (null==scqlData22) {
			LogUtils.i("读22字节失败!");
			return scqlRead;
		} else {
			LogUtils.i("读22字节成功!");
			// These are bytes 0..21. The later offsets use scqlData22.length, so the layout
			// assumes this read yields 22 bytes.
			System.arraycopy(scqlData22, 0, scqlData84, 0, scqlData22.length);
		}
		
		// 读一区的70个字节，取其中16个字节
		byte[] scqlData70 = QinChuanCardUtils.readAreaOneQC();
		if (null==scqlData70) {
			LogUtils.i("读一区70字节失败!");
			return scqlRead;
		} else {
			LogUtils.i("读一区70字节成功!");
			// Skips byte 0 of the area-one read and takes bytes 1..16, which land at 22..37.
			System.arraycopy(scqlData70, 1, scqlData84, scqlData22.length, 16);
		}
		
		// 读二区的68个字节，取其中46个字节
		byte[] scqlData68 = QinChuanCardUtils.readAreaTwoQC();
		if (null==scqlData68) {
			LogUtils.i("读二区68字节失败!");
			return scqlRead;
		} else {
			LogUtils.i("读二区68字节成功!");
			// Takes bytes 2..47 of the area-two read into 38..83, which fills the buffer exactly
			// (22 + 16 + 46 = 84).
			System.arraycopy(scqlData68, 2, scqlData84, scqlData22.length
					+ 16, 46);
		}
		
		LogUtils.i("读山城气量卡84个字节成功!" + "scqlData84 = " + Utils.byteToHexString(scqlData84));
		
		// The caller gets the bytes of the hex string, not the 84 raw bytes.
		scqlRead = Utils.byteToHexStringWOT(scqlData84).getBytes();
		
		return scqlRead;
	}
	
	/**
	 * Returns 0 on success, or -1 on invalid hex, a failed password check or a failed area write.
	 * The converted input needs at least 63 bytes, or the copy into dataAll throws.
	 */
	public static int writeShanChengQL63(int vender, int cardtype, byte[] data) {
		int writeScqlResult = -1;

		LogUtils.i("写山城气量卡-要写入的字符串:data.trim() = " + new String(data).trim());

		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("写山城气量卡-要写入的字符串-字符转化成16进制字节数组:tempW = " + Utils.byteToHexString(tempW));
		if (null==tempW) {
			LogUtils.i("写山城气量卡-要写入的字符串不合法！tempW = null");
			return writeScqlResult;
		}

		byte[] key = new byte[2]; // 密码
		// The key is the last two converted bytes. With 65 bytes it is bytes 63..64. With exactly
		// 63 it overlaps the last two data bytes.
		System.arraycopy(tempW, tempW.length - key.length, key, 0, key.length);
		LogUtils.i("写山城气量卡-key = " + Utils.byteToHexString(key));
		
		// 设置校验卡商的密钥
		CardUtils.kingCheck[CardUtils.kingCheck.length-2] = key[0];
		// The key must be in the shared kingCheck array before the write below, which starts with
		// the password check; the change stays in place after this method returns.
		CardUtils.kingCheck[CardUtils.kingCheck.length-1] = key[1];
		
		byte[] dataAll = new byte[63]; // 要写入的2、15、46字节
		// Bytes 0..1 go to the common area, 2..16 to area one and 17..62 to area two.
		System.arraycopy(tempW, 0, dataAll, 0, dataAll.length);
		
		boolean isWXF = writeShanChengQL63(dataAll);
		if (!isWXF) {
			LogUtils.i("写山城气量卡失败！");
			return writeScqlResult;
		}

		LogUtils.i("写山城气量卡成功！");
		writeScqlResult = 0;
		
		return writeScqlResult;
	}

	/**
	 * Stops at the first failed area. Areas already written stay written.
	 */
	private static boolean writeShanChengQL63(byte[] data63) {
		boolean isWS63 = false;
		
		// 核对密码
		if (CardUtils.card102PasswordCheck()) {
			LogUtils.i("写山城气量卡密码核对成功！");
			
			byte[] scqlData2 = new byte[2]; // 公共区信息
			System.arraycopy(data63, 0, scqlData2, 0, scqlData2.length);
			boolean isWXF = writeSCQL2(scqlData2);
			if (!isWXF) {
				LogUtils.i("写2字节失败！");
				return isWXF;
			} else {
				LogUtils.i("写2字节成功！");
			}
			
			byte[] scqlData15 = new byte[15]; // 一区信息
			System.arraycopy(data63, scqlData2.length, scqlData15, 0,
					scqlData15.length);
			isWXF = writeSCQL15(scqlData15);
			if (!isWXF) {
				LogUtils.i("写15字节失败！");
				return isWXF;
			} else {
				LogUtils.i("写15字节成功！");
			}
			
			byte[] scqlData46 = new byte[46]; // 二区信息
			System.arraycopy(data63, scqlData2.length + scqlData15.length,
					scqlData46, 0, scqlData46.length);
			isWXF = writeSCQL46(scqlData46);
			if (!isWXF) {
				LogUtils.i("写46字节失败！");
				return isWXF;
			} else {
				LogUtils.i("写46字节成功！");
			}
		} else {
			LogUtils.i("写山城气量卡密码核对失败！");
			return isWS63;
		}

		isWS63 = true;

		return isWS63;
	}

	/**
	 * Reset to false before sending, so a true value left from an earlier write cannot end the
	 * wait early.
	 */
	public static boolean isWriteSCQL2Success = false;
	/**
	 * Polls every 50 ms for up to 20000 ms (about 400 polls). On CardUtils.isSendAgain it resends
	 * at most twice, three sends in total. A further resend request returns false. On timeout it
	 * returns the flag's current value.
	 */
	public static boolean writeSCQL2(byte[] data2) {
		boolean isWS2 = false;

		LogUtils.i("开始写山城气量卡公共区2字节！");
		
		CardUtils.sendNum = 0;
		byte[] tempQCCN = data2;
		isWriteSCQL2Success = false;	
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL2_INDEX;	
		CardUtils.sendComm(toWriteFrameQinC(1,tempQCCN));
		int timeCount = 0; // 计时

		while (!isWriteSCQL2Success) {
			if (timeCount > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			// 如果需要重发，判断重发次数
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写山城气量卡公共区2字节超时：sendNum = "+CardUtils.sendNum);
				return isWS2;
			}

			// 重发
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写山城气量卡公共区2字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL2_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(1,tempQCCN));
			}

			timeCount += 50;
			Utils.delayM(50);
		}
		isWS2 = isWriteSCQL2Success;
		
		return isWS2;
	}
	
	public static boolean isWriteSCQL15Success = false;
	public static boolean writeSCQL15(byte[] data15) {
		boolean isWS15 = false;

		LogUtils.i("开始写山城气量卡一区15字节！");

		CardUtils.sendNum = 0;
		byte[] tempQCCN = data15;
		isWriteSCQL15Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL15_INDEX;	
		CardUtils.sendComm(toWriteFrameQinC(2,tempQCCN));
		int timeCount = 0; // 计时

		while (!isWriteSCQL15Success) {
			if (timeCount > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			// 如果需要重发，判断重发次数
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写山城气量卡一区15字节超时：sendNum = "+CardUtils.sendNum);
				return isWS15;
			}

			// 重发
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写山城气量卡一区15字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL15_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(2,tempQCCN));
			}

			timeCount += 50;
			Utils.delayM(50);
		}
		isWS15 = isWriteSCQL15Success;
		
		return isWS15;
	}

	public static boolean isWriteSCQL46Success = false;
	public static boolean writeSCQL46(byte[] data46) {
		boolean isWS46 = false;

		LogUtils.i("开始写山城气量卡二区46字节！");

		CardUtils.sendNum = 0;
		byte[] tempQCCN = data46;
		isWriteSCQL46Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL46_INDEX;	
		CardUtils.sendComm(toWriteFrameQinC(3,tempQCCN));
		int timeCount = 0; // 计时

		while (!isWriteSCQL46Success) {
			if (timeCount > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			// 如果需要重发，判断重发次数
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写山城气量卡二区46字节超时：sendNum = "+CardUtils.sendNum);
				return isWS46;
			}

			// 重发
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写山城气量卡二区46字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL46_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(3,tempQCCN));
			}

			timeCount += 50;
			Utils.delayM(50);
		}
		isWS46 = isWriteSCQL46Success;
		
		return isWS46;
	}
	
	/**
	 * The frame is the 7-byte header from command[flag - 1] followed by data, so 46 data bytes
	 * give a 53-byte frame. A flag outside 1..3 leaves the header zero.
	 */
	private static byte[] toWriteFrameQinC(int flag,byte[] data) {
		byte[] frame = new byte[data.length+7];
		switch(flag){
		case 1:
			System.arraycopy(command[0], 0, frame, 0, command[0].length);
			break;
		case 2:
			System.arraycopy(command[1], 0, frame, 0, command[1].length);
			break;
		case 3:
			System.arraycopy(command[2], 0, frame, 0, command[2].length);
			break;
		}
		System.arraycopy(data, 0, frame, command[0].length, data.length);
		return frame;
	}
}
