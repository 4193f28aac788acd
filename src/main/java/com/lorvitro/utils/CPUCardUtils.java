/*
 * Runs three card operations (read, reset and buy) through CardUtils. Each one sets
 * CardUtils.COMMAND_NOW_INDEX to its APDU_ code, sends a frame that starts with a comm_cpu header,
 * and polls every 50 ms until isCpuOpreationSuccess turns true, a flag these methods only clear.
 * The reply is then taken from readCPU or resetCPU. A read that reaches the writable branch fills
 * fenS and quY, which CPUCardReset copies into its result, so that read must come first.
 */
package com.lorvitro.utils;

import java.util.Arrays;
import java.util.Hashtable;

public class CPUCardUtils {

	public static final int APDU_GAS_BUY = 45603;

	public static final int APDU_GAS_RESET = 45602;

	public static final int APDU_READ_CPU = 45601;

	public static byte[] readCPU;

	public static byte[] resetCPU;

	/**
	 * Seven-byte headers: index 0 is sent alone for a read, while 1 and 2 start the reset and buy
	 * frames, whose payload begins at byte 7.
	 */
	public static byte[][] comm_cpu = { { 0x00, 0x08, 0x00, (byte) (0xF8),
			0x01, 0x00, 0x00 }, { 0x00, 0x12, 0x00, (byte) (0xF8), 0x02, 0x00,
			0x0A }, { 0x00, 0x2F, 0x00, (byte) (0xF8), 0x03, 0x00, 0x27 } };

	public static byte[][] check_cpu = { { (byte) (0x90), 0x00 }, { 0x6E, 0x01 } };

	public static boolean isCpuOpreationSuccess = false;

	public static Hashtable<String, String> resultCPU = new Hashtable<String, String>();

	private final static byte[] money_no = { 0x00, 0x00, 0x00, 0x00 };

	private static byte[] fenS = new byte[8];

	private static byte[] quY = new byte[8];

	/**
	 * Index 0 is read before the length check, so an empty array throws instead of returning
	 * false.
	 */
	public static boolean isCpuC(byte[] cpuC) {
		if ((cpuC[0]) == 0x3b && cpuC.length > 10) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null on timeout, exhausted resends or an unknown type byte. A rejected card gives
	 * empty cardNo and gasRandom, with info set to 0xe0 or 0xe1.
	 */
	public static Hashtable<String, String> ReadCPUCardInfo() {

		LogUtils.i("读CPU卡！");
		CardUtils.sendNum = 0;
		isCpuOpreationSuccess = false;
		resultCPU.clear();

		CardUtils.COMMAND_NOW_INDEX = APDU_READ_CPU;
		CardUtils.sendComm(comm_cpu[0]);

		int num = 0;
		int timer = 50;
		// Each pass sleeps 50 ms, so the 20000 limit ends the wait after about 400 passes. While
		// CardUtils.isSendAgain is set, the command is resent as sendNum goes from 0 to 1 to 2,
		// and a further request at 2 gives up, so at most three sends occur.
		while (isCpuOpreationSuccess == false) {
			if (num > 20000) {
				LogUtils.i("操作时间超时!");
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("读CPU卡次数超时：sendNum = " + CardUtils.sendNum);
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("读CPU卡命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = APDU_READ_CPU;
				CardUtils.sendComm(comm_cpu[0]);
			}
			num += timer;
			Utils.delayM(timer);
		}
		LogUtils.i("readCPU = " + Utils.byteToHexString(readCPU));
		// Byte 8 picks the branch: 0x11 rejects with 0xe0, 0x12 goes on to the balance check, and
		// anything else returns null.
		if (readCPU[8] == 0x11) {
			LogUtils.i("CPU卡类型判断不可写！" + readCPU[8]);
			resultCPU.put("cardNo", "");
			resultCPU.put("gasRandom", "");
			resultCPU.put("info", "0xe0");
		} else if (readCPU[8] == 0x12) {
			LogUtils.i("CPU卡类型判断可写！");
			byte[] money = new byte[4];
			System.arraycopy(readCPU, 37, money, 0, money.length);
			LogUtils.i("money = " + Utils.byteToHexString(money));
			if (Arrays.equals(money, money_no)) {
				LogUtils.i("CPU卡没有余额-可写！");
				// Offsets taken from the reply are 0..7 cardNo, 9..20 gasRandom, 21..28 quY,
				// 29..36 fenS, 37..40 balance and 41..56 random, so the reply must hold at least
				// 57 bytes.
				byte[] cardN = new byte[8];
				System.arraycopy(readCPU, 0, cardN, 0, cardN.length);
				byte[] gasRan = new byte[12];
				System.arraycopy(readCPU, 9, gasRan, 0, gasRan.length);
				System.arraycopy(readCPU, 21, quY, 0, quY.length);
				System.arraycopy(readCPU, 29, fenS, 0, fenS.length);
				byte[] random = new byte[16];
				System.arraycopy(readCPU, 41, random, 0, random.length);
				byte[] hamInfo = new byte[32];
				// info puts fenS before quY, the reverse of their order in the reply, then the 16
				// random bytes, for 32 bytes in all.
				System.arraycopy(fenS, 0, hamInfo, 0, fenS.length);
				System.arraycopy(quY, 0, hamInfo, 8, quY.length);
				System.arraycopy(random, 0, hamInfo, 16, random.length);

				resultCPU.put("cardNo", Utils.byteToHexStringWOT(cardN));
				resultCPU.put("gasRandom", Utils.byteToHexStringWOT(gasRan));
				resultCPU.put("info", Utils.byteToHexStringWOT(hamInfo));
			} else {
				LogUtils.i("CPU卡有余额-不可写！");
				resultCPU.put("cardNo", "");
				resultCPU.put("gasRandom", "");
				resultCPU.put("info", "0xe1");
			}
		} else {
			LogUtils.i("CPU卡类型判断異常！");
			return null;
		}
		return resultCPU;
	}

	/**
	 * gasV is scaled by 100 before packing, e.g. 5 becomes 500, both in the sent frame and at
	 * bytes 16..19 of the result.
	 */
	public static String CPUCardReset(int gasV, String terminalNO) {
		LogUtils.i("初始化CPU卡！");
		CardUtils.sendNum = 0;
		isCpuOpreationSuccess = false;

		CardUtils.COMMAND_NOW_INDEX = APDU_GAS_RESET;
		CardUtils.sendComm(toResetComm(gasV * 100, terminalNO));

		int num = 0;
		int timer = 50;
		while (isCpuOpreationSuccess == false) {
			if (num > 20000) {
				LogUtils.i("操作时间超时!");
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("初始化CPU卡次数超时：sendNum = " + CardUtils.sendNum);
				return null;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("初始化CPU卡命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = APDU_GAS_RESET;
				CardUtils.sendComm(toResetComm(gasV * 100, terminalNO));
			}
			num += timer;
			Utils.delayM(timer);
		}
		LogUtils.i("resetCPU = " + Utils.byteToHexString(resetCPU));
		// Result layout is fenS at 0..7, quY at 8..15, the amount at 16..19, terminal bytes from
		// 20 and resetCPU from 26, so resetCPU may hold at most 16 bytes before arraycopy throws.
		byte[] reslAll = new byte[42];
		System.arraycopy(fenS, 0, reslAll, 0, fenS.length);
		System.arraycopy(quY, 0, reslAll, 8, quY.length);
		System.arraycopy(Utils.intTo4hexBytes(gasV * 100), 0, reslAll, 16, 4);
		System.arraycopy(
				Utils.hexString2HexBytes(terminalNO.trim()),
				0,
				reslAll,
				20,
				Utils.hexString2HexBytes(terminalNO.trim()).length);
		System.arraycopy(resetCPU, 0, reslAll, 26, resetCPU.length);

		return Utils.byteToHexStringWOT(reslAll);
	}

	/**
	 * Builds a 17-byte frame: header at 0..6, amount at 7..10 and terminal bytes from 11. A
	 * terminal number longer than six bytes makes arraycopy throw.
	 */
	private static byte[] toResetComm(int gas, String terNO) {
		byte[] gasByte = Utils.intTo4hexBytes(gas);
		byte[] terNOByte = Utils.hexString2HexBytes(terNO.trim());
		byte[] resetC = new byte[17];
		System.arraycopy(comm_cpu[1], 0, resetC, 0, comm_cpu[1].length);
		System.arraycopy(gasByte, 0, resetC, 7, gasByte.length);
		System.arraycopy(terNOByte, 0, resetC, 11, terNOByte.length);
		return resetC;
	}

	public static boolean buyGas(String toWriteOrdersCPUResult,
			String mackey, String randomCode) {

		LogUtils.i("写CPU卡！");
		CardUtils.sendNum = 0;
		isCpuOpreationSuccess = false;

		CardUtils.COMMAND_NOW_INDEX = APDU_GAS_BUY;
		CardUtils.sendComm(toWriteComm(toWriteOrdersCPUResult, mackey,
				randomCode));

		int num = 0;
		int timer = 50;
		while (isCpuOpreationSuccess == false) {
			if (num > 20000) {
				LogUtils.i("操作时间超时!");
				return false;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
				LogUtils.i("写CPU卡次数超时：sendNum = " + CardUtils.sendNum);
				return false;
			}
			if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
				CardUtils.sendNum++;
				LogUtils.i("写CPU卡命令第-" + CardUtils.sendNum + "-次重发!");
				CardUtils.COMMAND_NOW_INDEX = APDU_GAS_BUY;
				CardUtils.sendComm(toWriteComm(toWriteOrdersCPUResult, mackey,
						randomCode));
			}
			num += timer;
			Utils.delayM(timer);
		}

		return true;
	}

	/**
	 * Builds a 46-byte frame: header at 0..6, then the three decoded strings back to back from
	 * byte 7. They may total 39 bytes at most, and a shorter total leaves zero padding at the end.
	 */
	private static byte[] toWriteComm(String CPUResult, String CPUmackey,
			String CPUrandomCode) {

		byte[] CResult = Utils.hexString2HexBytes(CPUResult.trim());
		byte[] CMackey = Utils.hexString2HexBytes(CPUmackey.trim());
		byte[] CCode = Utils.hexString2HexBytes(CPUrandomCode.trim());
		byte[] resetC = new byte[46];
		System.arraycopy(comm_cpu[2], 0, resetC, 0, comm_cpu[2].length);
		System.arraycopy(CResult, 0, resetC, 7, CResult.length);
		System.arraycopy(CMackey, 0, resetC, (7 + CResult.length),
				CMackey.length);
		System.arraycopy(CCode, 0, resetC, (7 + CResult.length + CMackey.length),
				CCode.length);
		return resetC;
	}

}
