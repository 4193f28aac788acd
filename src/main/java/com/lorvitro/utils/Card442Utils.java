/*
 * Drives reads, writes and password commands for a 256-byte card split into two 128-byte zones,
 * sending each frame through CardUtils.sendComm. Each operation clears its success flag and
 * CardUtils.sendNum, stores a code in CardUtils.COMMAND_NOW_INDEX, sends a row of command (write
 * rows get the data appended by toWriteFrame), then polls every 50 ms. Polling stops when the flag
 * turns true, when CardUtils.isSendAgain has led to two resends, or after about 20 s. The flags
 * and result arrays are shared public statics that these methods only clear and read, so
 * operations must run one at a time. Full reads and writes do zone one, then zone two, and each
 * zone write checks the password first.
 */
package com.lorvitro.utils;

public class Card442Utils {
	private static final int OUT_TIME_ONE = 1000;
	public static final int OUT_TIME_TWO = 2000;
	private static final int OUT_TIME_THREE = 3000;
	public static final int OUT_TIME_FOUR = 4000;
	private static final int OUT_TIME_FIVE = 5000;
	public static final int OUT_TIME_SIX = 6000;
	private static final int OUT_TIME_EIGHT = 8000;

	/**
	 * Codes written to CardUtils.COMMAND_NOW_INDEX before each send and each resend; this class
	 * itself uses 401 to 405.
	 */
	public static final int READ_PART_ONE = 401;
	public static final int READ_PART_TWO = 402;
	public static final int WRITE_CHECK = 403;
	public static final int WRITE_PART_ONE = 404;
	public static final int WRITE_PART_TWO = 405;
	public static final int WRITE_XIAN_FENG224 = 406;
	public static final int WRITE_NJZY_80 = 407;
	public static final int WRITE_SZ_13 = 408;
	/**全部读取的442*/
	public static byte[] readAll;
	/**读取第一区的442*/
	public static byte[] readPartOne;
	/**读取第二区的442*/
	public static byte[] readPartTwo;
	/**写的数据*/
	public static byte[] write442Data;

	/** COMMAND:4442卡指令帧 */
	public static byte[][] command = {
		{0x00,0x0B,(byte) 0xFF,(byte) 0xA4,0x33,(byte) 0x00,0x03,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF},//0.确认用户PWD
		{(byte) 0x00,0x08,(byte) 0xFF,(byte) 0xA4,0x30,(byte) 0x00,(byte) 0x80},//1.读一区(0-128)
		{(byte) 0x00,0x08,(byte) 0xFF,(byte) 0xA4,0x30,(byte) 0x80,(byte) 0x80},//2.读二区(128-256)
		{0x00,(byte) 0x88,(byte) 0xFF,(byte) 0xA4,0x38,(byte) 0x00,(byte) 0x80},//3.写一区(0-128)
		{0x00,(byte) 0x88,(byte) 0xFF,(byte) 0xA4,0x38,(byte) 0x80,(byte) 0x80},//4.写二区(128-256)
		{0x00,(byte) 0x68,(byte) 0xFF,(byte) 0xA4,0x38,0x20,0x60},//5.写银联数据(32-128)
		{0x00,0x0B,(byte) 0xFF,(byte) 0xA4,0x39,(byte) 0x00,0x03,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF},//6.修改PWD
		{0x00,0x08,(byte) 0xFF,(byte) 0xA4,0x30,0x00,(byte) 0x60},//7.读银联数据请求
		{0x00,(byte) 0xE8,(byte) 0xFF,(byte) 0xA4,0x38,0x20,(byte) 0xE0},//8.写房间数据(32-256)
		{0x00,(byte) 0x58,(byte) 0xFF,(byte) 0xA4,0x38,(byte) 0x00,(byte) 0x50},//9.写115机卡(0-80)
		{0x00,0x15,(byte) 0xFF,(byte) 0xA4,0x38,0x08,0x0d},//10.写705/706(8-21)
		};

	/** CHECK:0-上电检查,1-读数据命令的检查,2-高低区检查**/
	public static byte[][] check = {
			{0x3B,0x63,0x00,0x00,0x51,0x00,0x02}, //0.上电卡号检查0	
			{(byte) 0x90,0x00},//1.字节读写命令的检查0
			{0x3B,0x63,0x00,0x00,0x51,0x00,0x01}, //2.高低区检查0
	};
	
	/** 读二区数据成功 **/
	public static boolean isReadPartTwoSuccess = false;
	/** 读一区数据成功 **/
	public static boolean isReadPartOneSuccess = false;
	/** 核对密码成功 */
	public static boolean is442CheckSuccess = false;
	/** 写数据成功 **/
	public static boolean isWriteSuccess = false;
	/** 写二区数据成功 **/
	public static boolean isWritePartTwoSuccess = false;
	/** 写一区数据成功 **/
	public static boolean isWritePartOneSuccess = false;
	/** 修改密码成功 **/
	public static boolean isChange442PWSuccess = false;
	
	
	/** 读全部256字节数据 */
	public static byte[] read442Data() {
		// Stays null unless both zones read, so a partial read returns null, not a half-filled
		// array.
		byte[] readPrompt = null;
		LogUtils.i("开始读4442卡256字节！");
		// A fresh array on every call; on success the returned reference is readAll itself.
		readAll = new byte[256];
		byte[] temp1 = readPartOneData();
		if (temp1 == null) {
			LogUtils.i("0-128字节读取失败！");
		} else {
			// readAll holds 256 bytes, so temp1.length plus temp2.length must not exceed 256 or
			// the second arraycopy throws.
			System.arraycopy(temp1, 0, readAll, 0, temp1.length);
			LogUtils.i("0-128字节读取成功！");
			// Zone two is only tried after zone one succeeded.
			byte[] temp2 = readPartTwoData();
			if (temp2 == null) {
				LogUtils.i("128-256字节读取失败！");
			} else {
				System.arraycopy(temp2, 0, readAll, temp1.length, temp2.length);
				LogUtils.i("128-256字节读取成功！");
				readPrompt = readAll;
			}
		}
		return readPrompt;
	}

	/** 读第一区(0-128) */
	public static byte[] readPartOneData() {
		byte[] readOneFail = null;
		LogUtils.i("开始读4442卡0-128字节！");
		// Resetting sendNum and clearing the flag before sending keeps a result or retry count
		// left over from an earlier command from counting for this one.
		CardUtils.sendNum = 0;
		isReadPartOneSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = READ_PART_ONE;
		sendComm(command[1]);
		// a counts milliseconds waited: it passes the 20000 check at a = 20000, becomes 20050 and
		// ends the loop on the next pass, so the wait is 401 sleeps of 50 ms, about 20 s.
		int a = 0;
		while (true) {
			if (isReadPartOneSuccess) {
				readOneFail = readPartOne;
				break;
			}
			if (a > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			// If isSendAgain stays true, one pass resends with sendNum 0 to 1, the next resends
			// with 1 to 2, and the third gives up, so a command is sent at most three times.
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读4442卡0-128字节超时：" + "sendNum = " + CardUtils.sendNum);
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读4442卡0-128字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = READ_PART_ONE;
				sendComm(command[1]);
			}
			a = a + 50;
			Utils.delayM(50);
		}
		return readOneFail;
	}

	/** 读第二区(128-256) */
	public static byte[] readPartTwoData() {
		// Same flow as readPartOneData, with command[2], READ_PART_TWO, isReadPartTwoSuccess and
		// readPartTwo.
		byte[] readTwoFail = null;
		LogUtils.i("开始读4442卡128-256字节！");
		CardUtils.sendNum = 0;
		isReadPartTwoSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = READ_PART_TWO;
		sendComm(command[2]);
		int a = 0;
		while (true) {
			if (isReadPartTwoSuccess) {
				readTwoFail = readPartTwo;
				break;
			}
			if (a > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读4442卡128-256字节超时：" + "sendNum = " + CardUtils.sendNum);
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读4442卡128-256字节命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = READ_PART_TWO;
				sendComm(command[2]);
			}
			a = a + 50;
			Utils.delayM(50);
		}
		return readTwoFail;
	}

	/** 核密码方法 */
	public static boolean card442PasswordCheck() {
		// Returns true only if is442CheckSuccess becomes true before the retry or time limit;
		// command[0] is sent unchanged.
		boolean isTure = false;
		LogUtils.i("开始核对密码！");
		CardUtils.sendNum = 0;
		is442CheckSuccess = false;
		CardUtils.COMMAND_NOW_INDEX = WRITE_CHECK;
		sendComm(command[0]);
		int a = 0;
		while (true) {
			if (is442CheckSuccess) {
				isTure = is442CheckSuccess;
				break;
			}
			if (a > 20000) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && (CardUtils.sendNum) == 2) {
				LogUtils.i("核对密码超时：" + "sendNum = " + CardUtils.sendNum);
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("核对密码命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = WRITE_CHECK;
				sendComm(command[0]);
			}
			a = a + 50;
			Utils.delayM(50);
		}
		return isTure;
	}
	
	/**
	 * 根据il的值，决定是生成哪一个头帧
	 * @param il为头帧的序列号
	 * @param wData为要写的数据
	 */
	public static byte[] toWriteFrame(int il,byte[] wData){
		// Prepends the chosen 7-byte header row to the data; for il = 1 and 128 bytes the frame is
		// 7 + 128 = 135 bytes. wData must not be null.
		byte[] fFrame = null;
		switch (il) {
		case 1://一区
			fFrame = new byte[command[3].length+wData.length];
			System.arraycopy(command[3], 0, fFrame, 0, command[3].length);
			System.arraycopy(wData, 0, fFrame, command[3].length, wData.length);
			break;
		case 2://二区
			fFrame = new byte[command[4].length+wData.length];
			System.arraycopy(command[4], 0, fFrame, 0, command[4].length);
			System.arraycopy(wData, 0, fFrame, command[4].length, wData.length);
			break;
		case 3://银联
			// Unlike the other cases, exactly 96 bytes are copied, so wData needs at least 96
			// bytes and any bytes past 96 are dropped.
			fFrame = new byte[command[5].length+96];
			System.arraycopy(command[5], 0, fFrame, 0, command[5].length);
			System.arraycopy(wData, 0, fFrame, command[5].length, 96);
			break;
		case 4:
			fFrame = new byte[command[9].length+wData.length];
			System.arraycopy(command[9], 0, fFrame, 0, command[9].length);
			System.arraycopy(wData, 0, fFrame, command[9].length, wData.length);
			break;
		case 5:
			fFrame = new byte[command[10].length+wData.length];
			System.arraycopy(command[10], 0, fFrame, 0, command[10].length);
			System.arraycopy(wData, 0, fFrame, command[10].length, wData.length);
			break;
		case 6:
			fFrame = new byte[command[8].length+wData.length];
			System.arraycopy(command[8], 0, fFrame, 0, command[8].length);
			System.arraycopy(wData, 0, fFrame, command[8].length, wData.length);
			break;
		}
		// Any il other than 1 to 6 leaves fFrame null.
		return fFrame;
	}

	private static void sendComm(byte[] comm) {
		// Every frame goes out through CardUtils.sendComm.
		CardUtils.sendComm(comm);
	}

	/** 写全部256字节数据 */
	public static boolean write442Card(byte[] data) {
		boolean writeTrue = false;
		// data must hold at least 256 bytes: bytes 0 to 127 go to zone one and 128 to 255 to zone
		// two; extra bytes are ignored.
		byte[] temp1 = new byte[128];
		byte[] temp2 = new byte[128];
		System.arraycopy(data, 0, temp1, 0, temp1.length);
		System.arraycopy(data, temp1.length, temp2, 0, temp2.length);
		boolean write1 = write442PartOne(temp1);
		if (!write1) {
			LogUtils.i("写一区128字节失败！");
		} else {
			LogUtils.i("写一区128字节成功！");
			// Zone two is written only after zone one succeeded, so a failure can leave zone one
			// already changed.
			boolean write2 = write442PartTwo(temp2);
			if (!write2) {
				LogUtils.i("写二区128字节失败！");
			} else {
				LogUtils.i("写二区128字节成功！");
				writeTrue = true;
			}
		}
		return writeTrue;
	}

	/** 写第一区(0-128) */
	public static boolean write442PartOne(byte[] dataW) {
		boolean isWritePartOne = false;
		boolean isPassOne = false;
		// Each zone write runs its own password check, so write442Card checks twice.
		isPassOne = card442PasswordCheck();
		if (isPassOne) {
			LogUtils.i("密码核对成功！");
			LogUtils.i("开始写数据0-128字节！");
			CardUtils.sendNum = 0;
			// write442Data is shared and is overwritten by the next zone write.
			write442Data = dataW;
			isWritePartOneSuccess = false;
			CardUtils.COMMAND_NOW_INDEX = WRITE_PART_ONE;
			// The frame is rebuilt from dataW on every send and resend.
			sendComm(toWriteFrame(1, dataW));
			int a = 0;
			while (true) {
				if (isWritePartOneSuccess) {
					isWritePartOne = isWritePartOneSuccess;
					break;
				}
				if (a > 20000) {
					LogUtils.i("操作时间超时!");
					break;
				}
				if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
					LogUtils.i("开始写数据0-128字节超时：" + "sendNum = " + CardUtils.sendNum);
					break;
				}
				if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
					CardUtils.sendNum++;
					LogUtils.i("开始写数据0-128字节命令第-" + CardUtils.sendNum + "-次重发!");
					CardUtils.COMMAND_NOW_INDEX = WRITE_PART_ONE;
					sendComm(toWriteFrame(1, dataW));
				}
				a = a + 50;
				Utils.delayM(50);
			}
		}
		return isWritePartOne;
	}

	/** 写第二区(128-256) */
	public static boolean write442PartTwo(byte[] dataW) {
		boolean isWritePartTwo = false;
		boolean isPassTwo = false;
		// Same flow as write442PartOne with header row 4, WRITE_PART_TWO and
		// isWritePartTwoSuccess.
		isPassTwo = card442PasswordCheck();
		if (isPassTwo) {
			LogUtils.i("密码核对成功！");
			LogUtils.i("开始写数据128-256字节！");
			CardUtils.sendNum = 0;
			write442Data = dataW;
			isWritePartTwoSuccess = false;
			CardUtils.COMMAND_NOW_INDEX = WRITE_PART_TWO;
			// Frames here are built from write442Data, which equals dataW after the assignment
			// above.
			sendComm(toWriteFrame(2, write442Data));
			int a = 0;
			while (true) {
				if (isWritePartTwoSuccess) {
					isWritePartTwo = true;
					break;
				}
				if (a > 20000) {
					LogUtils.i("复位时间超时!");
					break;
				}
				if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
					LogUtils.i("开始写数据128-256字节超时：" + "sendNum = "
							+ CardUtils.sendNum);
					break;
				}
				if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
					CardUtils.sendNum++;
					LogUtils.i("开始写数据128-256字节命令第-" + CardUtils.sendNum
							+ "-次重发!");
					CardUtils.COMMAND_NOW_INDEX = WRITE_PART_TWO;
					sendComm(toWriteFrame(2, write442Data));
				}
				a = a + 50;
				Utils.delayM(50);
			}
		}
		return isWritePartTwo;
	}

	/** 修改4442密码方法 */
	public static boolean change442Password() {
		// Sends command[6] as it stands; its bytes are not changed here.
		boolean isTure = false;
		LogUtils.i("开始修改密码！");
		CardUtils.sendNum = 0;
		isChange442PWSuccess = false;
		// CardUtils' own index, not one of the 401 to 408 codes; the resend below must set the
		// same value.
		CardUtils.COMMAND_NOW_INDEX = CardUtils.CHANGE442_PASSWORD;
		sendComm(command[6]);
		int a = 0;
		while (true) {
			if (isChange442PWSuccess) {
				isTure = isChange442PWSuccess;
				break;
			}
			if (a > 20000) {
				LogUtils.i("复位时间超时!");
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("修改密码超时：" + "sendNum = " + CardUtils.sendNum);
				break;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("修改密码命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.CHANGE442_PASSWORD;
				sendComm(command[6]);
			}
			a = a + 50;
			Utils.delayM(50);
		}
		return isTure;
	}

}
