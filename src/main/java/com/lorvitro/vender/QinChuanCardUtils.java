/*
 * Drives reads and writes of one family of memory cards over the command channel in CardUtils,
 * using fixed frames from the command table. Each single-area method resets CardUtils.sendNum,
 * clears its own success flag, stores its index in CardUtils.COMMAND_NOW_INDEX and sends a frame.
 * It then polls every 50 ms until the flag turns true, a timeout passes, or the resend limit is
 * reached, and read data is taken from the matching public static field. The 1901 and 1801 methods
 * chain these steps in a fixed order, stop at the first failure, and pass card contents as ASCII
 * hex text.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

public class QinChuanCardUtils {
	/**
	 * The read loops measure against OUT_TIME: they add 50 to a counter per 50 ms pause and give
	 * up once the sum exceeds 8000, about 8 s. The write loops use a literal 20000 instead.
	 */
	private static final int OUT_TIME = 8000; // 操作超时时间
	private static final int OUT_TIME_SIX = 6000; // 读超时时间
	private static final int OUT_TIME_12 = 12000; // 操作超时时间
	private static final int OUT_TIME_8 = 8000; // 操作超时时间
	private static final int OUT_TIME_FIVE = 5000; // 操作超时时间

	private static final int RESEND_TIME_ONE = 1000; // 命令超时时间
	private static final int RESEND_TIME_TWO = 2000; // 命令超时时间
	private static final int RESEND_TIME_THREE = 3000; // 命令超时时间

	// 命令数组
	public static byte[][] command = { { 0x00, 0x08, (byte) 0xFF, (byte) 0xA5, 0x14, 0x00, 0x46 },//1-读一区70字节指令        0
			{ 0x00, 0x08, (byte) 0xFF, (byte) 0xA5, 0x15, 0x00, 0x44 },//2-读二区68字节指令        1
			{ 0x00, 0x08, (byte) 0xFF, (byte) 0xA5, 0x16, 0x00, 0x16 },//3-读公共区的22字节指令 	   2
			{ 0x00, 0x10, (byte) 0xFF, (byte) 0xA5, 0x21, 0x00, 0x08 },//4-写卡商代码8字节    3
			{ 0x00, 0x0A, (byte) 0xFF, (byte) 0xA5, 0x22, 0x02, 0x02 },//5-写代码保护区2字节   4
			{ 0x00, 0x4E, (byte) 0xFF, (byte) 0xA5, 0x24, 0x00, 0x46 },//7-写一区70字节        5
			{ 0x00, 0x4C, (byte) 0xFF, (byte) 0xA5, 0x25, 0x00, 0x44 },//7-写二区68字节        6
			{ 0x00, 0x0A, (byte) 0xFF, (byte) 0xA5, 0x40, 0x00, 0x02, 0x00, 0x00 },//8-改密码（末2字节为新密码）            7
			{ 0x00, 0x2A, (byte) 0xFF, (byte) 0xA5, 0x24, 0x00, 0x22 }//7-写一区34字节        8
	};

	/**
	 * Each flag is cleared by its own method before sending and then polled until true. Nothing in
	 * this class sets them to true, so the reply handling must raise them. For reads it must also
	 * fill readOneQC, readTwoQC or read22Number before raising the flag.
	 */
	public static boolean isReadOneSuccessQC = false;
	public static boolean isReadTwoSuccessQC = false;
	public static boolean isRead22rSuccess = false;
	public static boolean isWriteQCCNSuccess = false;
	public static boolean isWriteQCP2Success = false;
	public static boolean isWriteQCOne70Success = false;
	public static boolean isWriteQCOne34Success = false;
	public static boolean isWriteQCTwo68Success = false;

	/**
	 * Only the first byte is compared. A password block whose first byte is 0x00 makes
	 * writeQinChuanData1901 change the password.
	 */
	private static final byte[] pwFlags = { 0x00, 0x01 };// 修改密码标记位：00-修改密码
	/**
	 * Holds the two new password bytes taken from the 1901 write input before they are copied into
	 * command row 7.
	 */
	private static byte[] qinChuanPW = new byte[2];
	private static byte[] xianFengPW = new byte[3];

	/**
	 * Shares its name with the method read22Number(), which returns this array once
	 * isRead22rSuccess is true.
	 */
	public static byte[] read22Number; // 保存读22字节返回数据

	// 读一区
	public static byte[] readOneQC;

	// 读二区
	public static byte[] readTwoQC;

	/**
	 * Sends command row 0 and returns readOneQC on success, or null on timeout or when resends run
	 * out. The counter grows by 50 per pass, so the 8000 check trips on the pass after 160 pauses.
	 * With isSendAgain raised, sendNum goes 0, 1, 2 with a resend each time, and the next request
	 * returns null, so at most three frames go out.
	 */
	public static byte[] readAreaOneQC() {
		LogUtils.i("开始读102卡一区70字节！");

		// sendNum is shared through CardUtils, so it must be reset before the first send.
		// Otherwise an earlier operation's count would cut this one's resends short.
		CardUtils.sendNum = 0; // 设置读写重发的次数
		isReadOneSuccessQC = false;
		// The index is set before every send, resends included, so it always names the command
		// last sent.
		CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_QINCHUAN_ONE_AREA; // 读一区70字节命令索引
		CardUtils.sendComm(command[0]);

		byte[] result = null;
		int count = 0;
		while (!isReadOneSuccessQC) {
			if (count > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return result;
			}
			// The == 2 test comes before the < 2 test, so once two resends have gone out a further
			// resend request ends the wait instead of sending again.
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读102卡一区70字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读102卡一区70字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_QINCHUAN_ONE_AREA;
				CardUtils.sendComm(command[0]);
			}
			count += 50;
			Utils.delayM(50);
		}

		// The caller gets the readOneQC reference itself, not a copy.
		result = readOneQC;

		return result;
	}

	/**
	 * Same protocol as readAreaOneQC, but with command row 1, flag isReadTwoSuccessQC and result
	 * field readTwoQC.
	 */
	public static byte[] readAreaTwoQC() {
		LogUtils.i("开始读102卡二区68字节！");

		CardUtils.sendNum = 0; // 设置读写重发的次数
		isReadTwoSuccessQC = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_QINCHUAN_TWO_AREA; // 读二区68字节命令索引
		CardUtils.sendComm(command[1]);

		byte[] result = null;
		int count = 0;
		while (!isReadTwoSuccessQC) {
			if (count > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读102卡二区68字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读102卡二区68字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_QINCHUAN_TWO_AREA;
				CardUtils.sendComm(command[1]);
			}
			count += 50;
			Utils.delayM(50);
		}

		result = readTwoQC;

		return result;
	}

	/**
	 * Same protocol with command row 2 and flag isRead22rSuccess; returns the read22Number field,
	 * or null.
	 */
	public static byte[] read22Number() {
		byte[] result = null;
		LogUtils.i("开始读公共区22字节！");

		CardUtils.sendNum = 0; // 设置读写重发的次数
		isRead22rSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_22_NUMBER; // 读公共区22字节命令索引
		CardUtils.sendComm(command[2]);

		int count = 0;
		while (!isRead22rSuccess) {
			if (count > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读公共区22字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读公共区22字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.READ_22_NUMBER;
				CardUtils.sendComm(command[2]);
			}
			count += 50;
			Utils.delayM(50);
		}

		result = read22Number;

		return result;
	}

	/**
	 * 读取秦川1901卡
	 * 
	 * @return 返回读取的字节数据
	 */
	public static byte[] readQinChuanData1901(int vender, int cardType) {
		// Reads the public area, area one and area two in that order and packs them back to back:
		// 22 + 70 + 68 = 160 bytes, at offsets 0, 22 and 92. A failed read leaves result null and
		// skips the later reads.
		byte[] result = null;
		LogUtils.i("sunmei2014-12-10-1901卡--readQinChuanData1901!");
		
		byte[] qinCData160 = new byte[160];

		byte[] data22 = read22Number(); // 1、读公共区22字节

		if (data22 != null) {
			LogUtils.i("sunmei2014-12-1:读22字节成功!");
			System.arraycopy(data22, 0, qinCData160, 0, data22.length);
			
			byte[] data70 = readAreaOneQC(); // 2、读一区70字节
			
			if (data70 != null) {
				LogUtils.i("sunmei2014-12-1:读一区70字节成功!");
				// Area one starts right after the public data, at offset 22 when data22 holds 22
				// bytes.
				System.arraycopy(data70, 0, qinCData160, data22.length, data70.length);
				
				byte[] data68 = readAreaTwoQC(); // 3、读二区68字节
				
				if (data68 != null) {
					LogUtils.i("sunmei2014-12-1:读二区68字节成功!");
					System.arraycopy(data68, 0, qinCData160, data22.length + data70.length, data68.length);
					
					LogUtils.i("sunmei2014-12-1:读秦川卡160字节成功!qinCData160 = " + Utils.byteToHexString(qinCData160));
				
					// The caller receives the 160 bytes as the bytes of the hex text from
					// byteToHexStringWOT, not as raw bytes. writeQinChuanData1901 likewise takes
					// hex text.
					result = Utils.byteToHexStringWOT(qinCData160).getBytes();
				}else {
					LogUtils.i("sunmei2014-12-1:读二区68字节失败!");
				}
			}else {
				LogUtils.i("sunmei2014-12-1:读一区70字节失败!");
			}
		}else {
			LogUtils.i("sunmei2014-12-1:读22字节失败!");
		}

		return result;
	}

	/**
	 * Builds a write frame from a 7-byte header chosen by order, followed by data. Order 1 uses
	 * row 3 (vendor code), 2 uses row 4 (protect area), 3 uses row 5 (area one, 70 bytes), 4 uses
	 * row 6 (area two) and 5 uses row 8 (area one, 34 bytes). Example: order 2 with 2 data bytes
	 * gives a 9-byte frame, with the header at 0..6 and the data at 7..8. Any other order leaves
	 * the header zero-filled.
	 */
	private static byte[] toWriteFrameQinC(int order, byte[] data) {
		byte[] result = new byte[7 + data.length];

		switch (order) {
		case 1:
			System.arraycopy(command[3], 0, result, 0, command[3].length);
			break;
		case 2:
			System.arraycopy(command[4], 0, result, 0, command[4].length);
			break;
		case 3:
			System.arraycopy(command[5], 0, result, 0, command[5].length);
			break;
		case 4:
			System.arraycopy(command[6], 0, result, 0, command[6].length);
			break;
		case 5:
			System.arraycopy(command[8], 0, result, 0, command[8].length);
			break;

		default:
			break;
		}
		// The offset uses command[3].length, which is 7 like every header row used here, so the
		// data always lands just after the header.
		System.arraycopy(data, 0, result, command[3].length, data.length);

		return result;
	}

	// 写卡商代码8字节
	public static boolean wirteQCCN(byte[] data) {
		// Sends the vendor code frame and polls like the reads, but waits up to 20000 (about 20 s)
		// and allows two resends. It returns isWriteQCCNSuccess, so a timeout breaks out of the
		// loop and yields false.
		LogUtils.i("开始写卡商代码8字节！");

		boolean result = false;

		CardUtils.sendNum = 0; // 设置读写重发的次数
		byte[] tempQCCN = data;
		isWriteQCCNSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCCN_INDEX; // 写卡商代码命令索引
		CardUtils.sendComm(toWriteFrameQinC(1, tempQCCN));

		int count = 0;
		while (!isWriteQCCNSuccess) {
			if (count > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写卡商代码8字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写卡商代码8字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCCN_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(1, tempQCCN));
			}
			count += 50;
			Utils.delayM(50);
		}

		// The flag is read once more here, so a reply that arrived during the last pause still
		// counts as success.
		result = isWriteQCCNSuccess;

		return result;
	}

	// 写代码保护区2字节
	public static boolean wirteQCP2(byte[] data) {
		// Same as wirteQCCN for the 2-byte protect area, using order 2 and isWriteQCP2Success.
		LogUtils.i("开始写代码保护区2字节！");

		boolean result = false;

		CardUtils.sendNum = 0; // 设置读写重发的次数
		byte[] tempQCP2 = data;
		isWriteQCP2Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCP2_INDEX; // 写代码保护区命令索引
		CardUtils.sendComm(toWriteFrameQinC(2, tempQCP2));

		int count = 0;
		while (!isWriteQCP2Success) {
			if (count > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写代码保护区2字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写代码保护区2字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCP2_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(2, tempQCP2));
			}
			count += 50;
			Utils.delayM(50);
		}

		result = isWriteQCP2Success;

		return result;
	}

	// 写一区70字节
	public static boolean wirteQCOne70(byte[] data) {
		// The 70-byte area one write allows four resends instead of two. sendNum runs 0 to 4, and
		// the next resend request ends with false, so at most five frames go out.
		LogUtils.i("开始写一区数据70字节！");

		boolean result = false;

		CardUtils.sendNum = 0; // 设置读写重发的次数
		byte[] tempQCOne70 = data;
		isWriteQCOne70Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCONE70_INDEX; // 写一区70字节命令索引
		CardUtils.sendComm(toWriteFrameQinC(3, tempQCOne70));

		int count = 0;
		while (!isWriteQCOne70Success) {
			if (count > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 4) {
				LogUtils.i("写一区数据70字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 4) {
				CardUtils.sendNum++;
				LogUtils.i("写一区数据70字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCONE70_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(3, tempQCOne70));
			}
			count += 50;
			Utils.delayM(50);
		}

		result = isWriteQCOne70Success;

		return result;
	}

	// 写一区34字节
	public static boolean wirteQCOne34(byte[] data) {
		// The 34-byte area one write uses order 5 (row 8) and allows two resends.
		LogUtils.i("开始写一区数据34字节！");

		boolean result = false;

		CardUtils.sendNum = 0; // 设置读写重发的次数
		byte[] tempQCOne34 = data;
		isWriteQCOne34Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCONE34_INDEX; // 写一区34字节命令索引
		CardUtils.sendComm(toWriteFrameQinC(5, tempQCOne34));

		int count = 0;
		while (!isWriteQCOne34Success) {
			if (count > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写一区数据34字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写一区数据34字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCONE34_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(5, tempQCOne34));
			}
			count += 50;
			Utils.delayM(50);
		}

		result = isWriteQCOne34Success;

		return result;
	}

	// 写二区68字节
	public static boolean wirteQCTwo68(byte[] data) {
		// The 68-byte area two write uses order 4 (row 6) and, like the 70-byte write, allows four
		// resends.
		LogUtils.i("开始写二区数据68字节！");

		boolean result = false;

		CardUtils.sendNum = 0; // 设置读写重发的次数
		byte[] tempQCTwo68 = data;
		isWriteQCTwo68Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCTWO68_INDEX; // 写二区68字节命令索引
		CardUtils.sendComm(toWriteFrameQinC(4, tempQCTwo68));

		int count = 0;
		while (!isWriteQCTwo68Success) {
			if (count > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 4) {
				LogUtils.i("写二区数据68字节超时：sendNum = " + CardUtils.sendNum);
				return result;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 4) {
				CardUtils.sendNum++;
				LogUtils.i("写二区数据68字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_QCTWO68_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(4, tempQCTwo68));
			}
			count += 50;
			Utils.delayM(50);
		}

		result = isWriteQCTwo68Success;

		return result;
	}

	/**
	 * Parses the hex text into at least 164 bytes: 160 card bytes in the layout
	 * readQinChuanData1901 produces, then 4 password bytes. Writes the vendor code, protect area,
	 * area one and area two in that order, and returns -1 at the first failure without undoing
	 * earlier writes. Returns 0 when every write succeeds and any requested password change
	 * succeeds too.
	 */
	public static int writeQinChuanData1901(int vender, int cardType, byte[] data) {
		LogUtils.i("sunmei2014121-写秦川卡-要写入的字符串:data = " + new String(data));
		LogUtils.i("sunmei2014121-写秦川卡-要写入的字符串:data.trim() = " + new String(data).trim());

		int result = -1;
		//已16进制格式给出
		byte[] tempWAll = Utils.hexString2HexBytes(new String(data).trim());
		byte[] tempW = new byte[160];
		byte[] tempWCPW = new byte[4];

		if (tempWAll == null) {
			LogUtils.i("sunmei2014121-写秦川卡-要写入的字符串不合法！tempW.length = "
					+ tempW.length);

			return result;
		} else {
			// Both copies need tempWAll to hold at least 164 bytes. A shorter parse throws
			// ArrayIndexOutOfBoundsException here, and bytes past 164 are ignored.
			System.arraycopy(tempWAll, 0, tempW, 0, tempW.length);
			System.arraycopy(tempWAll, tempW.length, tempWCPW, 0, tempWCPW.length);

			LogUtils.i("sunmei2014121-写秦川卡-要写入的字符串:tempW = "
					+ Utils.byteToHexString(tempW));
			LogUtils.i("sunmei2014121-写秦川卡-修改密码标记位:tempWCPW = "
					+ Utils.byteToHexString(tempWCPW));
			byte[] qcCNW = new byte[8];
			// The vendor code comes from card bytes 2..9, inside the 22-byte public block that
			// readQinChuanData1901 places first.
			System.arraycopy(tempW, 2, qcCNW, 0, qcCNW.length);
			LogUtils.i("sunmei2014121-写秦川卡-写入卡商代码8字节:qcCNW = "
					+ Utils.byteToHexString(qcCNW));
			boolean writeQCCN = wirteQCCN(qcCNW);// 1-写卡商代码8字节
			if (!writeQCCN) {
				LogUtils.i("sunmei2014121-写秦川卡-写入卡商代码8字节失败！");
				return result;
			} else {
				LogUtils.i("sunmei2014121-写秦川卡-写入卡商代码8字节成功！");

				byte[] qcP2 = new byte[2];
				// The protect area is bytes 16..17 of the public block.
				System.arraycopy(tempW, 16, qcP2, 0, qcP2.length);
				LogUtils.i("sunmei2014121-写秦川卡-写入代码保护区2字节:qcP2 = "
						+ Utils.byteToHexString(qcP2));
				boolean writeQCP2 = wirteQCP2(qcP2);// 2-写代码保护区2字节
				if (!writeQCP2) {
					LogUtils.i("sunmei2014121-写秦川卡-写入代码保护区2字节失败！");
					return result;
				} else {
					LogUtils.i("sunmei2014121-写秦川卡-写入代码保护区2字节成功！");

					byte[] qcOne70 = new byte[70];
					// Area one starts at 22, right after the public block. Area two starts at 92 =
					// 22 + 70 and ends at 160.
					System.arraycopy(tempW, 22, qcOne70, 0, qcOne70.length);
					LogUtils.i("sunmei2014121-写秦川卡-写入应用一区70个字节:qcOne70 = " + Utils.byteToHexString(qcOne70));
					boolean writeOne70 = wirteQCOne70(qcOne70);// 3-写一区数据70字节
					if (!writeOne70) {
						LogUtils.i("sunmei2014121-写秦川卡-写入应用一区70个字节失败！");
						return result;

					} else {
						LogUtils.i("sunmei2014121-写秦川卡-写入应用一区70个字节成功！");
						byte[] qcTwo68 = new byte[68];
						System.arraycopy(tempW, 92, qcTwo68, 0, qcTwo68.length);
						LogUtils.i("sunmei2014121-写秦川卡-写入应用二区68个字节:qcTwo68 = " + Utils.byteToHexString(qcTwo68));
						boolean writeTwo68 = wirteQCTwo68(qcTwo68);// 4-写二区数据68字节
						if (!writeTwo68) {
							LogUtils.i("sunmei2014121-写秦川卡-写入应用二区68个字节失败！");
							return result;
						} else {
							LogUtils.i("sunmei2014121-写秦川卡-写入应用二区68个字节成功！");
							LogUtils.i("sunmei2014121-写秦川卡-写秦川卡1901操作成功！");

							// 5-修改密码
							if (tempWCPW[0] == pwFlags[0]) {

								// The next two bytes become the new password. Example: a block of
								// 00 12 34 xx writes 12 and 34 into the last two bytes of command
								// row 7; the fourth byte is not read.
								qinChuanPW[0] = tempWCPW[1];
								qinChuanPW[1] = tempWCPW[2];

								// This edits the shared command table in place, so row 7 keeps
								// this password until the next change overwrites it.
								command[7][command[7].length - 2] = qinChuanPW[0];
								command[7][command[7].length - 1] = qinChuanPW[1];

								if (CardUtils.changePassword()) {
									LogUtils.i("sunmei20141210-写秦川卡-修改密码成功！");
									result = 0;
								} else {
									LogUtils.i("sunmei20141210-写秦川卡-修改密码失败！");
									return result;
								}
							} else {

								// Any other first byte skips the password step and reports
								// success.
								result = 0;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 读取秦川1801卡
	 * 
	 * @return 返回读取的字节数据
	 */
	public static byte[] readQinChuanData1801(int vender, int cardType) {
		// Builds 50 bytes and returns them as hex text: 16 from the public block plus the first 34
		// bytes of area one. Area two is not read.
		byte[] result = null;
		LogUtils.i("sunmei2014-12-10-1801卡--readQinChuanData1801!");

		byte[] qinCData50 = new byte[50];

		byte[] data22 = read22Number(); // 1、读公共区22字节

		byte[] data16 = new byte[16];

		if (data22 != null) {
			LogUtils.i("sunmei2014-12-10-1801卡:读22字节成功!");
			// Bytes 2..9 go to 0..7 and bytes 14..21 go to 8..15. Public bytes 0..1 and 10..13 are
			// dropped.
			System.arraycopy(data22, 2, data16, 0, 8);
			System.arraycopy(data22, 14, data16, 8, 8);
			LogUtils.i("sunmei2014-12-10-1801卡:读22字节成功，前16个字节为：data16 = " + Utils.byteToHexString(data16));

			byte[] data70 = readAreaOneQC(); // 2、读一区70字节

			byte[] data34 = new byte[34];

			if (data70 != null) {
				LogUtils.i("sunmei2014-12-10-1801卡:读一区70字节成功!");
				System.arraycopy(data70, 0, data34, 0, data34.length);
				LogUtils.i("sunmei2014-12-10-1801卡:读22字节成功，后34个字节为：data34 = " + Utils.byteToHexString(data34));

				System.arraycopy(data16, 0, qinCData50, 0, data16.length);
				System.arraycopy(data34, 0, qinCData50, data16.length, data34.length);

				LogUtils.i("sunmei2014-12-10:读秦川1801卡50字节成功!qinCData50 = " + Utils.byteToHexString(qinCData50));

				result = Utils.byteToHexStringWOT(qinCData50).getBytes();
			} else {
				LogUtils.i("sunmei2014-12-10-1801卡:读一区70字节失败!");
			}
		} else {
			LogUtils.i("sunmei2014-12-10-1801卡:读22字节失败!");
		}

		return result;
	}

	/**
	 * 写字节数据到秦川1801卡
	 * 
	 * @param data：要写入的字节数据
	 * @return 写入成功或失败标志位
	 */
	public static int writeQinChuanData1801(int vender, int cardType, byte[] data) {
		// Takes hex text in the readQinChuanData1801 layout: the vendor code from bytes 0..7 and
		// area one from bytes 16..49. Bytes 8..15 are not written. Returns 0 only when both writes
		// succeed and, if CardUtils.isNeedCPW is set, the password change succeeds as well;
		// otherwise it returns -1.
		int result = -1;

		LogUtils.i("sunmei20141210-写秦川1801卡-要写入的字符串:data = " + new String(data));
		LogUtils.i("sunmei20141210-写秦川1801卡-要写入的字符串:data.trim() = " + new String(data).trim());

		//已16进制格式给出
		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());

		LogUtils.i("sunmei20141210-写秦川1801卡-要写入的字符串:tempW = " + Utils.byteToHexString(tempW));

		if (tempW == null) {
			LogUtils.i("sunmei2014121-写秦川1801卡-要写入的字符串不合法！tempW = null");
		} else {
			byte[] qcCNW = new byte[8];
			System.arraycopy(tempW, 0, qcCNW, 0, qcCNW.length);
			LogUtils.i("sunmei20141210-写秦川1801卡-写入卡商代码8字节:qcCNW = " + Utils.byteToHexString(qcCNW));
			boolean writeQCCN = wirteQCCN(qcCNW);// 1-写卡商代码8字节
			if (!writeQCCN) {
				LogUtils.i("sunmei20141210-写秦川1801卡-写入卡商代码8字节失败！");
			} else {
				LogUtils.i("sunmei20141210-写秦川1801卡-写入卡商代码8字节成功！");

				byte[] qcOne34 = new byte[34];
				// 34 bytes starting at 16 end at 49, so the parsed input must hold at least 50
				// bytes or this copy throws.
				System.arraycopy(tempW, 16, qcOne34, 0, qcOne34.length);
				LogUtils.i("sunmei20141210-写秦川1801卡-写入应用一区34个字节:qcOne34 = " + Utils.byteToHexString(qcOne34));
				boolean writeOne34 = wirteQCOne34(qcOne34);// 2-写一区数据34字节
				if (!writeOne34) {
					LogUtils.i("sunmei20141210-写秦川1801卡-写入应用一区34个字节失败！");
				} else {
					LogUtils.i("sunmei20141210-写秦川1801卡-写入应用一区34个字节成功！");
					LogUtils.i("sunmei20141210-写秦川1801卡-写秦川卡1801操作成功！");

					// 3-修改密码
					if (CardUtils.isNeedCPW) {

						// Unlike the 1901 write, the new password comes from CardUtils.toP. It is
						// patched into command row 7 in place before CardUtils.changePassword()
						// runs.
						command[7][command[7].length - 2] = CardUtils.toP[0];
						command[7][command[7].length - 1] = CardUtils.toP[1];

						if (CardUtils.changePassword()) {
							LogUtils.i("sunmei20141210-写秦川1801卡-修改密码成功！");
							result = 0;
						} else {
							LogUtils.i("sunmei20141210-写秦川1801卡-修改密码失败！");
						}
					} else if (!CardUtils.isNeedCPW) {
						result = 0;
					}

				}
			}
		}

		return result;
	}

}
