/*
 * Drives a card reader through a background ServoRunnable thread. Public methods send a framed
 * command and then block, polling shared static flags, until the HandleMessageC listener accepts
 * or rejects the reply. Before each send the caller stores COMMAND_NOW_INDEX, and the listener
 * uses that value to decide how to judge the reply and which flag and buffer to fill, so only one
 * command may be in flight at a time. A reset finds the card type; some vender codes then derive
 * and verify a password, and reads and writes are dispatched by vender code to other classes.
 * Power follows the thread: startPower creates it, and stopPower, a headset unplug or a successful
 * writeCardData ends it.
 */
package com.lorvitro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;

import com.lorvitro.vender.HangTDLAT24CUtils;
import com.lorvitro.vender.HangTDLCardUtils;
import com.lorvitro.vender.KingCardUtils;
import com.lorvitro.vender.LanBaoShiCardUtils;
import com.lorvitro.vender.NJZhongYuanCardUtils;
import com.lorvitro.vender.QinChuanCardUtils;
import com.lorvitro.vender.SanZhouCardUtils;
import com.lorvitro.vender.ShanChengQLCardUtils;
import com.lorvitro.vender.XianFengCardUtils;
import com.lorvitro.vender.ZhengTaiCardUtils;
import com.cdqckj.pwd.ReadPassWord;
import com.example.testaudio.Listener;
import com.example.testaudio.ServoRunnable;

import java.util.Arrays;

/**
 * Every member is static, so all callers share one reader session, one set of result flags and one
 * current command index.
 */
public class CardUtils {
	private static final int OUT_TIME_FIVE = 5000;
	private static final int OUT_TIME_SIX = 6000;
	/**
	 * Cap in milliseconds for the 50 ms wait loops. They stop once the counter passes 20000, which
	 * is after 401 polls, about 20 s plus send delays. readPNumber instead stops when its 100 ms
	 * counter equals 20000.
	 */
	public static final int OUT_TIME = 20000;
	private static final int OUT_TIME_EIGHT = 8000;
	private static final int RESEND_TIME_ONE = 1000;
	/**
	 * Public 2000 ms mark. readAreaOne and readAreaTwo send at this point, readPNumber resends
	 * here, and isWatchDevice uses it as its whole time limit.
	 */
	public static final int RESEND_TIME_TWO = 2000;
	private static final int RESEND_TIME_THREE = 3000;
	private static final String WATCH = "WatchData";
	/**
	 * Single-byte array that readAreaData returns for a dataFlag other than 1 or 2, so a caller
	 * can tell a bad flag (this array) from a failed read (null).
	 */
	private static final byte[] err = { (byte) 0xff };
	/**
	 * Failure code used for the reset state and for isKing. It equals -1, the same value that
	 * writeCardData and resetKingCard return on failure.
	 */
	private static final int RESET_FAILED = -1;
	/**
	 * Private command indices 1001–1012 and 1023. A caller stores one in COMMAND_NOW_INDEX before
	 * sending, and HandleMessageC.OnReceivedData picks the branch with that value to judge the
	 * reply.
	 */
	private static final int RESET_CARD_INDEX = 1001;
	private static final int READ_ONE_AREA_INDEX = 1002;
	private static final int WRITE_ONE_AREA_INDEX = 1003;
	private static final int READ_ONE_AREA_CHECK_INDEX = 1004;
	private static final int READ_TWO_AREA_CHECK_INDEX = 1005;
	private static final int WRITE_ONE_AREA_CHECK_INDEX = 1006;
	private static final int WRITE_TWO_AREA_CHECK_INDEX = 1007;
	private static final int READ_TWO_AREA_INDEX = 1008;
	private static final int WRITE_TWO_AREA_INDEX = 1009;
	private static final int READ_P_NUMBER = 1010;
	private static final int READ_C_NUMBER = 1011;
	private static final int READ_CODE_AREA_NUMBER = 1012;
	private static final int CARD102_CHECK_INDEX = 1023;
	/**
	 * Card type codes that the reset branch of the listener writes into isResetSuccess. For vender
	 * 2, readCardData and writeCardData compare against CARD_TYPE_442 and CARD_TYPE_AT24C.
	 */
	private static final int CARD_TYPE_102 = 102;
	private static final int CARD_TYPE_442 = 442;
	private static final int CARD_TYPE_AT24C = 24;
	private static final int CARD_TYPE_CPU = 456;
	/**
	 * Public indices 1013–1029 also have branches in HandleMessageC. Because they are public, code
	 * outside this class can put them in COMMAND_NOW_INDEX, so that its replies land in the flags
	 * and buffers named in those branches.
	 */
	public static final int READ_QINCHUAN_ONE_AREA = 1014;
	public static final int READ_QINCHUAN_TWO_AREA = 1015;
	public static final int WRITE_QCCN_INDEX = 1016;
	public static final int WRITE_QCP2_INDEX = 1017;
	public static final int WRITE_QCONE70_INDEX = 1018;
	public static final int WRITE_QCTWO68_INDEX = 1019;
	public static final int CHANGE_PASSWORD = 1020;
	public static final int WRITE_QCONE34_INDEX = 1021;
	public static final int CHANGE442_PASSWORD = 1022;
	public static final int WRITE_SCQL2_INDEX = 1024;
	public static final int WRITE_SCQL15_INDEX = 1025;
	public static final int WRITE_SCQL46_INDEX = 1026;
	public static final int READ_22_NUMBER = 1013;
	public static final int READ_AT24C_128 = 1027;
	public static final int WRITE_AT24C_128 = 1028;
	public static final int IS_WATCH_DATA_DEVICE = 1029;
	private static byte[] writeData;
	/**
	 * Index of the command in flight. Every sender sets it just before sendComm and again before
	 * each resend. The listener reads it when a reply arrives, so a reply is judged by whichever
	 * index was set last.
	 */
	public static int COMMAND_NOW_INDEX = 0;
	/**
	 * Buffers filled by the listener on an accepted reply: readOne and readTwo get the first 64
	 * bytes, readPNumber 2, and readCNumber and readCodeArea 8 each. Each success allocates a new
	 * array, so an array a caller already holds is not overwritten later.
	 */
	private static byte[] readOne;
	private static byte[] readTwo;
	private static byte[] readPNumber;
	private static byte[] readCNumber;
	private static byte[] readCodeArea;

	private AudioManager audiomanage = null;

	/**
	 * Service thread and its runnable. They are non-null only between startPower and stopPower,
	 * and sendComm sends nothing while mhServoRunnable is null.
	 */
	public static ServoRunnable mhServoRunnable = null;
	public static Thread mhServoThread = null;
	/**
	 * Set by startPower; stopPower clears it only when a runnable exists.
	 */
	public static boolean isStartP = false;// 读卡器是否已上电

	// 手机拔插监听接收器
	private static BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getIntExtra falls back to 0, so an intent without a state extra is treated like an
			// unplug and stops power. State 1 changes nothing.
			if (intent.getIntExtra("state", 0) == 1) {
				// 插入时不做处理
			} else if (intent.getIntExtra("state", 0) == 0) {
				// 拔出时断电
				stopPower();
			}
		}
	};

	/**
	 * Same as resetKingCard. It resets the card, runs the vender's password step if it has one,
	 * and returns 0 or -1, not the card type.
	 */
	public static int resetCard(int vender, int cardtype) {
		return resetKingCard(vender, cardtype);
	}

	/**
	 * Fixed commands, each picked by index. [0] is the reset sent by resetCardOnly, and [1] is the
	 * area check in readAreaOne and readAreaTwo. [2] and [6] read area one and area two, and [3],
	 * [4] and [5] are sent by readPNumber, readCNumber and readCodeArea. [7]/[8] are headers in
	 * toWriteFrame, [9]/[10] headers in toWriteFrame78, and [11] is sent by isWatchDevice.
	 * sendComm wraps each with Utils.getBufferWithFrame.
	 */
	private static byte[][] command = new byte[][] {
			new byte[] { 0x00, 0x04, 0x37 }, // 复位操作
			new byte[] { 0x00, 0x0a, (byte) 0xff, (byte) 0xa5, 0x30, 0x00,
					0x02, 0x72, 0x64 },// 核对密码
			new byte[] { 0x00, 0x08, (byte) 0xff, (byte) 0xa5, 0x14, 0x00,
					(byte) 0x40 }, // 读取一区
			new byte[] { 0x00, 0x08, (byte) 0xff, (byte) 0xa5, 0x10, 0x00,
					0x02 }, // 读取P卡
			new byte[] { 0x00, 0x08, (byte) 0xff, (byte) 0xa5, 0x11, 0x00,
					0x08 }, // 读取C卡
			new byte[] { 0x00, 0x08, (byte) 0xff, (byte) 0xa5, 0x12, 0x00,
					0x08 }, // 读代码保护区
			new byte[] { 0x00, 0x08, (byte) 0xff, (byte) 0xa5, 0x15, 0x00,
					0x40 }, // 读取二区
			new byte[] { 0x00, 0x48, (byte) 0xff, (byte) 0xa5, 0x24, 0x00,
					(byte) 0x40 }, // 写一区
			new byte[] { 0x00, 0x48, (byte) 0xff, (byte) 0xa5, 0x25, 0x00,
					(byte) 0x40 }, // 写二区
			new byte[] { 0x00, (byte) 0x3f, (byte) 0xff, (byte) 0xa5, 0x24,
					0x01, (byte) 0x37 }, // 写一区54字节
			new byte[] { 0x00, (byte) 0x20, (byte) 0xff, (byte) 0xa5, 0x25,
					0x02, (byte) 0x18 }, // 写二区24字节
			new byte[] { 0x00, (byte) 0x08, 0x00, (byte) 0xf9, 0x03, 0x00,
					(byte) 0x02 }, // 判断是否是握奇读卡器
	};

	/**
	 * Expected replies. [0], [2] and [3] must equal a whole reset reply. [1] is compared either
	 * with a whole status-only reply or with the last two bytes of a data reply. [4] is compared
	 * with the whole reply to command[11].
	 */
	private static byte[][] check = new byte[][] {
			new byte[] { 0x3b, 0x63, 0x00, 0x00, 0x51, 0x00, 0x02 }, // 102卡复位应答
			new byte[] { (byte) 0x90, 0x00 }, // 正常应答
			new byte[] { 0x3b, 0x63, 0x00, 0x00, 0x51, 0x00, 0x01 }, // 4442卡复位应答
			new byte[] { 0x3b, 0x63, 0x00, 0x00, 0x51, 0x00, 0x03 }, // AT24C卡复位应答
			new byte[] { (byte) 0xAA, (byte) 0xAA }, // 握奇读卡器应答
	};

	/**
	 * Only registers the headset receiver, so that an unplug stops power. It does not create the
	 * service thread; startPower does that.
	 */
	public static void autoStartPower(Context context) {
		registerHeadsetPlugReceiver(context);
	}

	/**
	 * stopPower clears isStartP whenever a runnable existed, so in that case a new ServoRunnable
	 * is always built. It is bound to a fresh HandleMessageC and the given Context.
	 */
	public static void startPower(Context context) {
		// 操作之前先停止之前的服务线程
		stopPower();
		// Half-second pause between quitting the old looper and starting the new thread.
		Utils.delayM(500);
		// 如果之前没有上电，就上电
		if (!isStartP) {
			// The new listener writes only static fields, so replacing the instance loses no
			// state.
			mhServoRunnable = new ServoRunnable(new HandleMessageC());
			mhServoRunnable.setContext(context);
			mhServoThread = new Thread(mhServoRunnable);
			mhServoThread.start();
			isStartP = true;
			// Holds the caller one more second after start, so the next command goes to a thread
			// that has been running at least that long.
			Utils.delayM(1000);
			LogUtils.i("读卡器上电完成!");
		} else {
			LogUtils.i("读卡器已经处于供电状态!");
		}
	}

	/**
	 * Quits the looper and drops the references. Afterwards sendComm sends nothing, so every wait
	 * loop runs to its time cap until startPower is called again. With no runnable, it changes
	 * nothing, isStartP included.
	 */
	private static void stopPower() {
		if (mhServoRunnable != null) {
			mhServoRunnable.servoLooper.quit();
			isStartP = false;
			mhServoRunnable = null;
			mhServoThread = null;
		}
	}

	/**
	 * -1 until a reset reply matches; after that, one of CARD_TYPE_102, CARD_TYPE_442,
	 * CARD_TYPE_AT24C or CARD_TYPE_CPU.
	 */
	private static int isResetSuccess = RESET_FAILED;
	/**
	 * Set true by the listener only when the reply to command[11] equals check[4]. isWatchDevice's
	 * loop polls it.
	 */
	private static boolean isWatchDevice = false;

	private static void registerHeadsetPlugReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		// HEADSET_PLUG is a sticky broadcast, so registering also delivers the last such intent at
		// once. If that intent reports an unplug, power stops right away.
		filter.addAction("android.intent.action.HEADSET_PLUG");
		context.registerReceiver(headsetPlugReceiver, filter);
	}

	/**
	 * 读卡
	 */
	public static byte[] readCardData(int vender, int cardtype) {
		// Returns the vender reader's result, or null for an unknown vender code. Vender 2 depends
		// on the card type the last reset left in isResetSuccess. Only 442 and AT24C have readers,
		// so a 102 or CPU card, or no successful reset, gives null.
		byte[] data = null;
		switch (vender) {
		case 2: // 航天动力
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_HTDL: //2航天动力");
			if (isResetSuccess == CARD_TYPE_442) {
				LogUtils.i("航天动力--102卡！");
				data = HangTDLCardUtils.readHangTDL(vender, cardtype);
			} else if (isResetSuccess == CARD_TYPE_AT24C) {
				LogUtils.i("航天动力--AT24C卡！");
				data = HangTDLAT24CUtils.readAT24C(vender, cardtype);
			}
			break;
		case 3:// 浙江蓝宝石
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_LBS: //3浙江蓝宝石");
			data = LanBaoShiCardUtils.readLanBS(vender, cardtype);
			break;
		case 5:// 三洲
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_SZ1: //5   三洲");
			data = SanZhouCardUtils.readSanZhou(vender, cardtype);
			break;
		case 6: // 山城气量表卡
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_SCQL : //6 山城气量表卡");
			data = ShanChengQLCardUtils.readShanChengQL84(vender, cardtype);
			break;
		case 10: // 浙江先锋卡
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_ZJXF: //10 浙江先锋卡");
			data = XianFengCardUtils.readXianFeng(vender, cardtype);
			break;
		case 15: // 金卡
			data = KingCardUtils.readKingData(vender, cardtype);
			break;
		case 16: // 南京中元
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_NJZY: //16  南京中元");
			data = NJZhongYuanCardUtils.readNJZhongY(vender, cardtype);
			break;
		case 17:// 正泰卡
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_ZT: //17 正泰卡");
			data = ZhengTaiCardUtils.readZhengT(vender, cardtype);
			break;
		case 1801:
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_CDQC: //1801");
			data = QinChuanCardUtils.readQinChuanData1801(vender, cardtype);
			break;
		case 1901: // ESAM
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_CDQC2: //1901");
			data = QinChuanCardUtils.readQinChuanData1901(vender, cardtype);
			break;
		// Codes 5 and 3000 call the same reader, and writeCardData treats them alike too.
		case 3000: // 三洲
			LogUtils.i("readCardData-case CardID.RQ_VENDER_ID_SZ2: //3000   三洲");
			data = SanZhouCardUtils.readSanZhou(vender, cardtype);
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * write data
	 */
	public static int writeCardData(int vender, int cardtype, byte[] data) {
		// data must be non-null. It is turned into a String for this log before any dispatch, so
		// null throws here.
		LogUtils.i("tester20141127-write-要写入的字符串:data = " + new String(data));
		// Holds the vender writer's result. -1 means failure; any other value goes back to the
		// caller and counts as success below.
		int writeData = -1;
		switch (vender) {
		// For vender 2, only the card type from the last reset picks the writer. Any other type
		// leaves -1.
		case 2:
			// 航天动力
			if (isResetSuccess == CARD_TYPE_442) {
				writeData = HangTDLCardUtils
						.writeHangTDL(vender, cardtype, data);
			}
			if (isResetSuccess == CARD_TYPE_AT24C) {
				writeData = HangTDLAT24CUtils.writeAT24C(vender, cardtype, data);
			}
			break;
		case 3:
			// 浙江蓝宝石
			writeData = LanBaoShiCardUtils.writeLanBS(vender, cardtype, data);
			break;
		case 5:
			// 三洲
			writeData = SanZhouCardUtils.writeSanZhou(vender, cardtype, data);
			break;
		case 6:
			// 山城气量卡
			writeData = ShanChengQLCardUtils.writeShanChengQL63(vender,
					cardtype, data);
			break;
		case 10:
			// 浙江先锋卡
			writeData = XianFengCardUtils.writeXianFeng(vender, cardtype, data);
			break;
		case 15:
			// 金卡
			writeData = KingCardUtils.writeKingData(vender, cardtype, data);
			break;
		case 16:
			// 南京中元
			writeData = NJZhongYuanCardUtils.writeNJZhongY(vender, cardtype,
					data);
			break;
		case 17:
			// 正泰卡
			writeData = ZhengTaiCardUtils.writeZhangT(vender, cardtype, data);
			break;
		// Vender 34 is accepted but writes nothing and keeps -1, so power stays on.
		case 34:
			break;
		case 1801:
			writeData = QinChuanCardUtils.writeQinChuanData1801(vender,
					cardtype, data);
			break;
		case 1901:
			writeData = QinChuanCardUtils.writeQinChuanData1901(vender,
					cardtype, data);
			break;
		case 3000:
			writeData = SanZhouCardUtils.writeSanZhou(vender, cardtype, data);
			break;
		default:
			writeData = -1;
			break;
		}
		// 写卡成功后关闭Servo线程
		if (writeData != -1) {
			stopPower();
		} else {
			writeData = -1;
		}
		return writeData;
	}

	/**
	 * 复位卡操作，获取卡类型（102、4442、AT24C、CPU卡）
	 */
	public static int resetCardOnly() {

		// Sends the reset and waits for the listener to set isResetSuccess, then returns the card
		// type code or -1. Worked case: a bad reply sets isSendAgain, and the loop resends with
		// sendNum 1. A second bad reply resends again with sendNum 2, and a third bad reply ends
		// the loop with -1, so at most three resets go out. A reader that never answers leaves
		// isSendAgain false, and only the 20 s cap ends the wait.
		LogUtils.i("tester-resetCard-开始复位!");
		sendNum = 0;// 记录重发次数
		isResetSuccess = RESET_FAILED;// 初始化为复位失败开始复位过程
		COMMAND_NOW_INDEX = RESET_CARD_INDEX;
		sendComm(command[0]);
		int timeout = 0;
		while (isResetSuccess == RESET_FAILED) {
			if (timeout > OUT_TIME) {
				LogUtils.i("复位时间超时!");
				break;
			}
			// sendComm clears isSendAgain, so each resend waits for a fresh rejection before the
			// next one. The same pattern drives every loop that uses sendNum.
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("复位超时：sendNum = " + sendNum);
				break;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("复位命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = RESET_CARD_INDEX;
				sendComm(command[0]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		return isResetSuccess;
	}

	/**
	 * 复位卡片，并按厂商做初始化
	 */
	public static int resetKingCard(int vender, int cardtype) {
		// Only a successful reset goes on to the vender step. Returns 0 on success and -1 on reset
		// failure, password failure or an unknown vender code. The card type stays in
		// isResetSuccess for readCardData and writeCardData.
		int i = resetCardOnly();
		if (i == RESET_FAILED) {
			LogUtils.i("tester20141127:(resetCardOnly() == -1)-复位失败！");
			return i;
		}
		LogUtils.i("tester2014121:复位成功！");

		// Only venders 15, 1801 and 1901 derive and check a password here. 2800 and the other
		// listed codes stop after the reset.
		switch (vender) {
		case 2:
			LogUtils.i("航天动力卡，初始化过程不需要校验密码！");
			break;
		case 3:
			LogUtils.i("浙江蓝宝石卡，初始化过程不需要校验密码！");
			break;
		case 5: // 三洲
			LogUtils.i("三洲卡，初始化过程不需要校验密码！");
			break;
		case 6: // 山城气量卡
			LogUtils.i("山城气量表卡，初始化过程不需要校验密码！");
			break;
		case 10:
			LogUtils.i("浙江先锋卡，初始化过程不需要校验密码！");
			break;
		case 15:
			LogUtils.i(" 浙江金卡，初始化过程！");
			// Derivation must come first: it fills cardP, which my102PasswordCheck copies into
			// kingCheck.
			if (toKingPassWord() == -1) {// 生成密码
				return -1;
			}
			if (my102PasswordCheck() == -1) {// 校验密码的过程
				return -1;
			}
			break;
		case 16:
			LogUtils.i("南京中元卡，初始化过程不需要校验密码！");
			break;
		case 17: // 正泰卡
			LogUtils.i("正泰卡，初始化过程不需要校验密码！");
			break;
		case 1801:
			LogUtils.i("1801   秦川卡，初始化过程！");
			if (toQinChuanPassWord1801() == -1) {// 生成密码
				return -1;
			}
			if (my102PasswordCheck() == -1) {// 校验密码的过程
				return -1;
			}
			break;
		case 1901:// ESAM卡
			LogUtils.i("1901  秦川ESAM卡，初始化过程！");
			if (toQinChuanPassWord1901() == -1) {// 生成密码
				return -1;
			}
			if (my102PasswordCheck() == -1) {// 校验密码的过程
				return -1;
			}
			break;
		case 2800: // CPU卡
			LogUtils.i("CPU卡，目前CPU卡初始化过程只有复位操作！");
			break;
		case 3000: // 三洲
			LogUtils.i("三洲卡，初始化过程不需要校验密码！");
			break;
		default:
			// A code without a case counts as failure even after a good reset.
			return -1;
		}

		LogUtils.i("tester20141127:初始化成功！");

		// Success is 0, not the card type that resetCardOnly returned.
		return 0;
	}

	/**
	 * 将生成的卡密码填入核对命令，并核对102卡密码
	 **/
	private static int my102PasswordCheck() {
		// Copies cardP into the last two bytes of kingCheck (indices 7 and 8 of its 9) and sends
		// it through card102PasswordCheck. Returns 0 if the listener accepted the reply, else -1.
		// kingCheck is changed in place and keeps these bytes after the call.
		int checkSuccess = 0;
		{
			LogUtils.i("tester2014121:生成密码成功！");
			kingCheck[kingCheck.length - 2] = cardP[0];
			kingCheck[kingCheck.length - 1] = cardP[1];

			boolean i = card102PasswordCheck();
			if (i == false) {
				LogUtils.i("tester2014121:密码核对失败！");
				checkSuccess = -1;
			} else {
				LogUtils.i("tester2014121:密码核对成功！");
			}
		}
		return checkSuccess;
	}

	/**
	 * Rejection flag. The listener sets it on any refused or null reply, sendComm clears it on
	 * every send, and the wait loops resend while sendNum is below 2.
	 */
	public static boolean isSendAgain = false;
	/**
	 * Resend counter. Each retrying wait loop zeroes it at start. readAreaOne, readAreaTwo and
	 * readPNumber do not use it; they resend at fixed times instead.
	 */
	public static int sendNum = 0;
	/**
	 * Password-check frame, shared and public. my102PasswordCheck overwrites its last two bytes
	 * with cardP before card102PasswordCheck sends it, and those bytes remain for later checks.
	 */
	public static byte[] kingCheck = new byte[] { 0x00, 0x0a, (byte) 0xff,
			(byte) 0xa5, 0x30, 0x00, 0x02, 0x00, 0x00 };

	/**
	 * 金卡密码生成
	 */
	private static byte[] cardProtect = new byte[8];
	/**
	 * Last result of KingCardUtils.calculateKingCardPW; -1 marks failure.
	 */
	private static int isKing = RESET_FAILED;
	/**
	 * Two password bytes set by the vender 15, 1801 or 1901 step and read by my102PasswordCheck.
	 */
	private static byte[] cardP = new byte[2];
	/**
	 * toP and isNeedCPW are written only by the 1801 step. A ReadPassWord result of 1 stores pw[3]
	 * and pw[4] in toP and sets isNeedCPW. A result of 0 clears isNeedCPW and leaves toP as it
	 * was. The 1901 step touches neither.
	 */
	public static byte[] toP = new byte[2];
	public static boolean isNeedCPW = false;

	private static int toKingPassWord() {
		// Reads the 8-byte code area and hands it to KingCardUtils.calculateKingCardPW, together
		// with 15, CARD_TYPE_102 and cardP. Returns -1 when the read gives null or the calculation
		// returns -1, else 0.
		int checksuccess = 0;
		cardProtect = readCodeArea();
		if (cardProtect == null) {
			LogUtils.i("tester20141127:(cardProtect == null)-读代码保护区失败！");
			checksuccess = -1;
		} else {
			LogUtils.i("tester20141127:代码保护区数据：cardProtect = "
					+ Utils.byteToHexString(cardProtect));
			isKing = KingCardUtils.calculateKingCardPW(cardProtect,
					15, CARD_TYPE_102, cardP);
			if (isKing == RESET_FAILED) {
				LogUtils.i("tester20141127:(isKing == -1)-金卡密码生成失败！");
				checksuccess = -1;
			}
		}

		return checksuccess;
	}

	/**
	 * 秦川卡-密码生成-1801
	 */
	private static int toQinChuanPassWord1801() {
		// Builds a 20-byte input for ReadPassWord from the 8 bytes of readCNumber, four 0xff bytes
		// and the 8-byte code area: 8 + 4 + 8 = 20. Returns -1 if either read gives null or
		// ReadPassWord returns anything but 0 or 1.
		int checksuccess = 0;

		byte[] cardNumber = readCNumber();
		if (cardNumber == null) {
			LogUtils.i("tester2014129:(cardNumber == null)-读卡商代码失败！");
			checksuccess = -1;
		} else {

			byte[] pwAndcounter = { (byte) 0xff, (byte) 0xff, (byte) 0xff,
					(byte) 0xff };
			byte[] cardProtectData = readCodeArea();
			if (cardProtectData == null) {
				LogUtils.i("tester2014129:(cardProtectData == null)-读代码保护区失败！");
				checksuccess = -1;
			} else {
				// 卡商代码 + 0xff*4 + 代码保护区，共20字节
				byte[] QCData = new byte[20];
				// Offsets follow the lengths: the readCNumber bytes sit at 0–7, the 0xff bytes at
				// 8–11, and the code area at 12–19. Both reads give 8 bytes, so the array is
				// filled exactly.
				System.arraycopy(cardNumber, 0, QCData, 0, cardNumber.length);
				System.arraycopy(pwAndcounter, 0, QCData, cardNumber.length,
						pwAndcounter.length);
				System.arraycopy(cardProtectData, 0, QCData, cardNumber.length
						+ pwAndcounter.length, cardProtectData.length);
				LogUtils.i("tester2014129:20字节读取成功：QCData = "
						+ Utils.byteToHexString(QCData));
				// Only pw[0] and pw[1], plus pw[3] and pw[4] on a result of 1, are used from this
				// buffer.
				byte[] pw = new byte[6];
				for (int i = 0; i < pw.length; i++) {
					pw[i] = 0;
				}
				// ReadPassWord receives QCData as text from Utils.byteToHexStringWOT, not as raw
				// bytes.
				int resultReadPasswordQC = ReadPassWord.ReadPassWord(
						Utils.byteToHexStringWOT(QCData), pw);
				// Both accepted results copy pw[0] and pw[1] into cardP for the password check
				// that follows.
				if (resultReadPasswordQC == 0||resultReadPasswordQC == 1) {
					if (resultReadPasswordQC == 1) {
						LogUtils.i("tester20141210:秦川1801卡获取密码成功，并且需要修改密码！");
						isNeedCPW = true;
						toP[0] = pw[3];
						toP[1] = pw[4];
					} else if (resultReadPasswordQC == 0) {
						LogUtils.i("tester20141210:秦川1801卡获取密码成功，不需要修改密码！！");
						isNeedCPW = false;
					}
					cardP[0] = pw[0];
					cardP[1] = pw[1];
					LogUtils.i("tester2014129:秦川1801卡获取密码成功！");
				} else {
					LogUtils.i("tester2014129:秦川1801卡获取密码失败！");
					checksuccess = -1;
				}

			}

		}

		return checksuccess;
	}

	/**
	 * 秦川卡-密码生成-1901
	 */
	private static int toQinChuanPassWord1901() {
		// Same 20-byte input as the 1801 step, but only a ReadPassWord result of 0 is accepted; 1
		// counts as failure here.
		int checksuccess = 0;

		byte[] cardNumber = readCNumber();
		if (cardNumber == null) {
			LogUtils.i("tester2014121:(cardNumber == null)-读卡商代码失败！");
			checksuccess = -1;
		} else {

			byte[] pwAndcounter = { (byte) 0xff, (byte) 0xff, (byte) 0xff,
					(byte) 0xff };
			byte[] cardProtectData = readCodeArea();
			if (cardProtectData == null) {
				LogUtils.i("tester2014121:(cardProtectData == null)-读代码保护区失败！");
				checksuccess = -1;
			} else {
				// 卡商代码 + 0xff*4 + 代码保护区，共20字节
				byte[] QCData = new byte[20];
				System.arraycopy(cardNumber, 0, QCData, 0, cardNumber.length);
				System.arraycopy(pwAndcounter, 0, QCData, cardNumber.length,
						pwAndcounter.length);
				System.arraycopy(cardProtectData, 0, QCData, cardNumber.length
						+ pwAndcounter.length, cardProtectData.length);
				LogUtils.i("tester2014121:20字节读取成功：QCData = "
						+ Utils.byteToHexString(QCData));
				byte[] pw = new byte[6];
				for (int i = 0; i < pw.length; i++) {
					pw[i] = 0;
				}
				int resultReadPasswordQC = ReadPassWord.ReadPassWord(
						Utils.byteToHexStringWOT(QCData), pw);
				if (resultReadPasswordQC == 0) {
					cardP[0] = pw[0];
					cardP[1] = pw[1];
					LogUtils.i("tester2014121:秦川1901卡获取密码成功！");
				} else {
					LogUtils.i("tester2014121:秦川1901卡获取密码失败！");
					checksuccess = -1;
				}

			}

		}

		return checksuccess;
	}

	/**
	 * Completion flags. The listener sets each one true for its command, and the matching wait
	 * loop clears it before sending and then polls it.
	 */
	private static boolean is102CheckSuccess = false;
	private static boolean isReadOneSuccess = false;
	private static boolean isReadTwoSuccess = false;
	private static boolean isWriteOneSuccess = false;
	private static boolean isWriteTwoSuccess = false;
	private static boolean isReadPNumberSuccess = false;
	private static boolean isReadCNumberSuccess = false;
	private static boolean isReadCodeAreaSuccess = false;

	/**
	 * 核对102卡密码
	 */
	public static boolean card102PasswordCheck() {

		// Sends kingCheck and waits until the whole reply equals check[1]. It resends up to twice
		// on rejection and gives up after about 20 s, returning the flag as it stands at exit.
		LogUtils.i("开始核对密码！");
		sendNum = 0;// 记录重发次数
		is102CheckSuccess = false;
		COMMAND_NOW_INDEX = CARD102_CHECK_INDEX;
		sendComm(kingCheck);
		int timeout = 0;
		while (!is102CheckSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("核对密码超时：sendNum = " + sendNum);
				break;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("核对密码命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = CARD102_CHECK_INDEX;
				sendComm(kingCheck);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		return is102CheckSuccess;
	}

	/**
	 * area one only for 102
	 */
	private static byte[] readAreaOne() {
		// Clears both flags, so the area check must pass again inside this call even if an earlier
		// check passed.
		is102CheckSuccess = false;
		isReadOneSuccess = false;
		// The check reply and the read reply land in different branches: READ_ONE_AREA_CHECK_INDEX
		// sets is102CheckSuccess, and READ_ONE_AREA_INDEX fills readOne.
		COMMAND_NOW_INDEX = READ_ONE_AREA_CHECK_INDEX;
		sendComm(command[1]);
		int index = 0;
		// Polls every 100 ms. The read command[2] goes out at 2 s and again at 4 s only if
		// is102CheckSuccess is true; otherwise command[1] is resent at 1 s and 2 s. At 6 s the
		// method returns null.
		while (!isReadOneSuccess) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			index += 100;
			// These marks ignore isSendAgain, so rejected replies cause no extra sends. Example:
			// if the check passes at 300 ms, nothing is sent at 1 s and the first read goes out at
			// 2 s.
			if (index == RESEND_TIME_TWO && is102CheckSuccess) {
				LogUtils.i("重新读取数据！");
				COMMAND_NOW_INDEX = READ_ONE_AREA_INDEX;
				sendComm(command[2]);
				continue;
			}
			if (index == Card442Utils.OUT_TIME_FOUR && is102CheckSuccess) {
				LogUtils.i("4s重新读取数据！");
				COMMAND_NOW_INDEX = READ_ONE_AREA_INDEX;
				sendComm(command[2]);
				continue;
			}
			if (index == RESEND_TIME_ONE && !is102CheckSuccess) {
				LogUtils.i("1s重新核对密码！");
				COMMAND_NOW_INDEX = READ_ONE_AREA_CHECK_INDEX;
				sendComm(command[1]);
				continue;
			}
			if (index == RESEND_TIME_TWO && !is102CheckSuccess) {
				LogUtils.i("2s重新核对密码！");
				COMMAND_NOW_INDEX = READ_ONE_AREA_CHECK_INDEX;
				sendComm(command[1]);
				continue;
			}
			// Reached only when no earlier mark matched. At 6000 ms without a stored area, the
			// method returns null.
			if (index == OUT_TIME_SIX) {
				return null;
			}
		}
		// Returns hex text of the 64-byte readOne, as bytes. readAreaOneMy, by contrast, returns
		// readOne itself.
		return Utils.byteToHexStringWOT(readOne).getBytes();
	}

	public static byte[] readPass(int vender, int cardtype) {
		// Reads area one and area two without a password check and keeps bytes 1–54 of area one
		// and bytes 2–25 of area two. It joins them into 78 bytes (54 + 24) and returns them as
		// hex text, or null if either read fails. vender and cardtype are not used.
		byte[] data = null;
		byte[] tempONE = readAreaOneMy();
		if (tempONE != null) {
			/** 复制数组的时候去掉长度 **/
			System.arraycopy(tempONE, 1, passOne, 0, passOne.length);
			LogUtils.i("一区54：" + Utils.byteToHexStringWOT(passOne));
			byte[] tempTWO = readAreaTwoMy();
			if (tempTWO != null) {
				/** 复制数组的时候去掉长度 **/
				System.arraycopy(tempTWO, 2, passTwo, 0, passTwo.length);
				LogUtils.i("二区24：" + Utils.byteToHexStringWOT(passTwo));
				// pass holds area one's 54 bytes at 0–53 and area two's 24 at 54–77. All three
				// buffers are shared statics, rewritten on every call.
				System.arraycopy(passOne, 0, pass, 0, passOne.length);
				System.arraycopy(passTwo, 0, pass, passOne.length,
						passTwo.length);
				LogUtils.i("78字节：" + Utils.byteToHexStringWOT(pass));
				data = Utils.byteToHexStringWOT(pass).getBytes();
			} else {
				LogUtils.i("dev:读二区失败20141125！");
			}
		} else {
			LogUtils.i("dev:读一区失败20141125！");
		}
		return data;
	}

	private static byte[] passOne = new byte[54];
	private static byte[] passTwo = new byte[24];
	private static byte[] pass = new byte[78];

	/**
	 * area two only for 102
	 */

	private static byte[] readAreaTwo() {
		// Same timing as readAreaOne, with command[6] as the read and the READ_TWO indices. The
		// listener keeps the first 64 reply bytes in readTwo.
		is102CheckSuccess = false;
		isReadTwoSuccess = false;
		COMMAND_NOW_INDEX = READ_TWO_AREA_CHECK_INDEX;
		sendComm(command[1]);
		int index = 0;
		while (!isReadTwoSuccess) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			index += 100;
			if (index == RESEND_TIME_TWO && is102CheckSuccess) {
				LogUtils.i("读二区2s重新读取数据！");
				COMMAND_NOW_INDEX = READ_TWO_AREA_INDEX;
				sendComm(command[6]);
				continue;
			}
			if (index == Card442Utils.OUT_TIME_FOUR && is102CheckSuccess) {
				LogUtils.i("读二区4s重新读取数据！");
				COMMAND_NOW_INDEX = READ_TWO_AREA_INDEX;
				sendComm(command[6]);
				continue;
			}
			if (index == RESEND_TIME_ONE && !is102CheckSuccess) {
				LogUtils.i("读二区1s重新核对密码！");
				COMMAND_NOW_INDEX = READ_TWO_AREA_CHECK_INDEX;
				sendComm(command[1]);
				continue;
			}
			if (index == RESEND_TIME_TWO && !is102CheckSuccess) {
				LogUtils.i("读二区2s重新核对密码！");
				COMMAND_NOW_INDEX = READ_TWO_AREA_CHECK_INDEX;
				sendComm(command[1]);
				continue;
			}
			if (index == OUT_TIME_SIX) {
				return null;
			}
		}
		// Hex text, as in readAreaOne.
		return Utils.byteToHexStringWOT(readTwo).getBytes();
	}

	/**
	 * read data from each area 1 for one area 2 for two area, but only for 102
	 * card.
	 */

	public static byte[] readAreaData(int vender, int cardtype, int dataFlag) {

		LogUtils.i("tester-readAreaData_OK!");
		byte[] result = null;
		// dataFlag picks the area; vender and cardtype are ignored. Any other flag returns err
		// rather than null.
		switch (dataFlag) {
		case 1:
			result = readAreaOne();
			break;
		case 2:
			result = readAreaTwo();
			break;
		default:
			if (!(dataFlag >= 1 && dataFlag <= 2)) {
				result = err;
			}
			break;
		}
		return result;
	}

	/**
	 * 组装写区命令帧（54/24字节写入）
	 */
	private static byte[] toWriteFrame78(int area, byte[] data) {
		// The frame is the 7-byte header followed by data, so 54 data bytes give 61 and 24 give
		// 31. Both headers are 7 bytes long, which lets the data copy use command[9].length for
		// either area. An area other than 1 or 2 leaves the header as zeros.
		byte[] buf = new byte[data.length + 7];
		switch (area) {
		case 1:
			System.arraycopy(command[9], 0, buf, 0, command[9].length);
			break;
		case 2:
			System.arraycopy(command[10], 0, buf, 0, command[10].length);
			break;
		}
		System.arraycopy(data, 0, buf, command[9].length, data.length);
		return buf;
	}

	/**
	 * Same layout as toWriteFrame78, with command[7] or command[8] as the header.
	 */
	private static byte[] toWriteFrame(int area, byte[] data) {
		byte[] buf = new byte[data.length + 7];
		switch (area) {
		case 1:
			System.arraycopy(command[7], 0, buf, 0, command[7].length);
			break;
		case 2:
			System.arraycopy(command[8], 0, buf, 0, command[8].length);
			break;
		}
		System.arraycopy(data, 0, buf, command[7].length, data.length);
		return buf;
	}

	/**
	 * 写入一区54字节
	 */
	public static boolean writeOneArea(byte[] data) {
		// Sends area one's frame and waits until the whole reply equals check[1]. It returns false
		// at once when the third send is also rejected. After the 20 s cap it returns the flag,
		// which is false unless the listener set it.
		boolean result = false;
		LogUtils.i("开始写一区54字节！");
		sendNum = 0;// 记录重发次数
		byte[] tempWDOne = data;
		isWriteOneSuccess = false;
		COMMAND_NOW_INDEX = WRITE_ONE_AREA_INDEX;
		// The frame is rebuilt from the same data on each resend.
		sendComm(toWriteFrame78(1, tempWDOne));
		int timeout = 0;
		while (!isWriteOneSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("写一区54字节超时：sendNum = " + sendNum);
				return result;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("写一区54字节命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = WRITE_ONE_AREA_INDEX;
				sendComm(toWriteFrame78(1, tempWDOne));
			}
			timeout += 50;
			Utils.delayM(50);
		}
		result = isWriteOneSuccess;
		return result;
	}

	/**
	 * 写入二区24字节
	 */
	public static boolean writeTwoArea(byte[] data) {
		// Same protocol as writeOneArea for area two, with header command[10].
		boolean result = false;
		LogUtils.i("开始写二区24字节！");
		sendNum = 0;// 记录重发次数
		byte[] tempWDTwo = data;
		isWriteTwoSuccess = false;
		COMMAND_NOW_INDEX = WRITE_TWO_AREA_INDEX;
		sendComm(toWriteFrame78(2, tempWDTwo));
		int timeout = 0;
		while (!isWriteTwoSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("写二区24字节超时：sendNum = " + sendNum);
				return result;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("写二区24字节命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = WRITE_TWO_AREA_INDEX;
				sendComm(toWriteFrame78(2, tempWDTwo));
			}
			timeout += 50;
			Utils.delayM(50);
		}
		result = isWriteTwoSuccess;
		return result;
	}

	/**
	 * 写数据
	 */
	public static boolean writeData(int vender, int cardtype, int area,
			byte[] data) {

		// Treats data as hex text and sends the decoded bytes. A null decode, or an area other
		// than 1 or 2, sends nothing and returns false. vender and cardtype are not used.
		boolean result = false;
		LogUtils.i("tester-writeData_OK!");
		byte[] temp = Utils.hexString2HexBytes(new String(data));
		if (temp != null) {
			switch (area) {
			case 1:
				result = writeOneArea(temp);
				break;
			case 2:
				result = writeTwoArea(temp);
				break;
			}
		}
		return result;
	}


	/**
	 * 
	 * 取得P
	 */
	public static byte[] readPNumber() {
		// Uses fixed marks instead of isSendAgain. The command is resent at 1000 and 2000 ms
		// whatever the replies were, and the loop returns null at exactly 20000 ms.
		// COMMAND_NOW_INDEX is set only once, so another sender changing it in between would
		// redirect the replies.
		isReadPNumberSuccess = false;
		COMMAND_NOW_INDEX = READ_P_NUMBER;
		sendComm(command[3]);
		int index = 0;
		while (!isReadPNumberSuccess) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			index += 100;
			if (index == RESEND_TIME_ONE) {
				sendComm(command[3]);
				continue;
			}
			if (index == RESEND_TIME_TWO) {
				sendComm(command[3]);
				continue;
			}
			if (index == OUT_TIME) {
				return null;
			}
		}
		// Returns the shared 2-byte readPNumber array itself.
		return readPNumber;
	}

	/**
	 * 取得C（卡商代码）
	 */

	public static byte[] readCNumber() {
		// Sends command[4] and waits for the listener to store 8 bytes, resending up to twice on
		// rejection. Returns null after three rejections or about 20 s; otherwise returns the
		// shared readCNumber array.
		byte[] bt = null;
		LogUtils.i("开始读卡商代码！");
		sendNum = 0;
		isReadCNumberSuccess = false;
		COMMAND_NOW_INDEX = READ_C_NUMBER;
		sendComm(command[4]);
		int timeout = 0;
		while (!isReadCNumberSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("复位时间超时!");
				return bt;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("读卡商代码超时：sendNum = " + sendNum);
				return bt;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("读卡商代码命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = READ_C_NUMBER;
				sendComm(command[4]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		bt = readCNumber;
		return bt;
	}

	/**
	 * 金卡、秦川读代码保护区
	 */
	public static byte[] readCodeArea() {
		// Same protocol as readCNumber, with command[5]. Its 8 bytes feed both password
		// derivations.
		byte[] bt = null;
		LogUtils.i("开始读代码保护区！");
		sendNum = 0;
		isReadCodeAreaSuccess = false;
		COMMAND_NOW_INDEX = READ_CODE_AREA_NUMBER;
		sendComm(command[5]);
		int timeout = 0;
		while (!isReadCodeAreaSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("复位时间超时!");
				return bt;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("读代码保护区超时：sendNum = " + sendNum);
				return bt;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("读代码保护区命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = READ_CODE_AREA_NUMBER;
				sendComm(command[5]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		bt = readCodeArea;
		return bt;
	}

	/**
	 * Every command goes out here. The 10 ms pause comes before the null check, so it also happens
	 * with no thread running. In that case nothing is sent and isSendAgain is left as it was.
	 */
	public static void sendComm(byte[] data) {
		Utils.delayM(10);// 每条命令前增加短暂延时
		if (mhServoRunnable != null) {
			LogUtils.i("tester-sendComm--开始发送命令！");
			// Cleared before each send, so a rejection left over from an earlier reply cannot
			// trigger a resend of this command.
			isSendAgain = false;
			Message msg = mhServoRunnable.servoMsgQueenHandler
					.obtainMessage();
			Bundle bd = new Bundle();
			// Frame wrapping by Utils.getBufferWithFrame happens here, so callers pass bare
			// commands. The result is passed under the bundle key LEFT_data.
			byte[] bt = Utils.getBufferWithFrame(data);
			bd.putByteArray("LEFT_data", bt);
			msg.setData(bd);
			mhServoRunnable.servoMsgQueenHandler.sendMessage(msg);
		}

	}

	/**
	 * 读一区数据
	 */
	private static byte[] readAreaOneMy() {
		// Reads area one without the area check that readAreaOne performs, retrying on rejection
		// like readCNumber. Returns the raw 64-byte readOne, or null.
		byte[] bt = null;
		LogUtils.i("开始读一区数据！");
		sendNum = 0;
		isReadOneSuccess = false;
		COMMAND_NOW_INDEX = READ_ONE_AREA_INDEX;
		sendComm(command[2]);
		int timeout = 0;
		while (!isReadOneSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return bt;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("读一区数据超时：sendNum = " + sendNum);
				return bt;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("读读一区数据命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = READ_ONE_AREA_INDEX;
				sendComm(command[2]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		bt = readOne;
		return bt;
	}

	/**
	 * 读二区数据
	 */
	private static byte[] readAreaTwoMy() {
		// Area-two counterpart of readAreaOneMy, sending command[6] and returning the raw readTwo
		// or null.
		byte[] bt = null;
		LogUtils.i("开始读二区数据！");
		sendNum = 0;
		isReadTwoSuccess = false;
		COMMAND_NOW_INDEX = READ_TWO_AREA_INDEX;
		sendComm(command[6]);
		int timeout = 0;
		while (!isReadTwoSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				return bt;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("读二区数据超时：sendNum = " + sendNum);
				return bt;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("读二区数据命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = READ_TWO_AREA_INDEX;
				sendComm(command[6]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		bt = readTwo;
		return bt;
	}

	// 接收返回数据处理
	private static class HandleMessageC implements Listener {

		/**
		 * Empty: a data error reported by the runnable sets neither a flag nor isSendAgain, so the
		 * waiting method ends only at its own time cap.
		 */
		@Override
		public void OnDataError() {
		}

		@Override
		public void OnReceivedData(byte[] data) {

			// Decodes the raw data with Utils.tranlateData, runs Crc.receiveCheck on it, then
			// judges the result by COMMAND_NOW_INDEX. Two patterns recur. Status-only commands
			// need the whole result to equal check[1]. Data commands need its last two bytes to
			// equal check[1], and then copy a fixed-size prefix into a shared buffer. A rejection
			// or null result sets isSendAgain and clears the matching flag.
			byte[] result;

			if (data != null) {
				result = Utils.tranlateData(data);
				LogUtils.i("曼彻斯特解码-之后接收到的数据不为空：msgReceive = "
						+ Utils.byteToHexString(result));
				LogUtils.i("开始对接收到的数据做CRC校验！");
				// Whatever this returns is what the branches check; null takes each branch's
				// rejection path.
				result = Crc.receiveCheck(result);
			} else {
				result = data;
			}

			// Only the index set by the last sender counts. A value with no case here changes
			// nothing, so the waiting loop runs to its cap.
			switch (COMMAND_NOW_INDEX) {
			// Constants from Card442Utils share this switch, so, as for any switch, every case
			// label must hold a distinct constant value.
			case Card442Utils.READ_PART_ONE:// 4442卡读第一部分
				int partOneLength = 2;
				byte[] result_READ_PART_ONE = result;
				byte[] tempReadPartOne = new byte[partOneLength];
				if (result_READ_PART_ONE == null) {
					isSendAgain = true;
					Card442Utils.isReadPartOneSuccess = false;
					break;
				}
				System.arraycopy(result_READ_PART_ONE, result_READ_PART_ONE.length
						- partOneLength, tempReadPartOne, 0, tempReadPartOne.length);
				// On a match, the first 128 bytes are copied to Card442Utils.readPartOne.
				if (result_READ_PART_ONE != null
						&& result_READ_PART_ONE.length != 0
						&& Arrays.equals(check[1], tempReadPartOne)) {
					Card442Utils.isReadPartOneSuccess = true;
					Card442Utils.readPartOne = new byte[128];
					System.arraycopy(result_READ_PART_ONE, 0, Card442Utils.readPartOne, 0,
							Card442Utils.readPartOne.length);
				} else {
					isSendAgain = true;
					Card442Utils.isReadPartOneSuccess = false;
				}
				break;
			case Card442Utils.READ_PART_TWO:// 4442卡读第二部分
				int partTwoLength = 2;
				byte[] result_READ_PART_TWO = result;
				byte[] tempReadParTwo = new byte[partTwoLength];
				if (result_READ_PART_TWO == null) {
					isSendAgain = true;
					Card442Utils.isReadPartTwoSuccess = false;
					break;
				}
				System.arraycopy(result_READ_PART_TWO, result_READ_PART_TWO.length
						- partTwoLength, tempReadParTwo, 0, tempReadParTwo.length);
				if (result_READ_PART_TWO != null
						&& result_READ_PART_TWO.length != 0
						&& Arrays.equals(check[1], tempReadParTwo)) {
					Card442Utils.readPartTwo = new byte[128];
					System.arraycopy(result_READ_PART_TWO, 0, Card442Utils.readPartTwo, 0,
							Card442Utils.readPartTwo.length);
					Card442Utils.isReadPartTwoSuccess = true;
				} else {
					isSendAgain = true;
					Card442Utils.isReadPartTwoSuccess = false;
				}
				break;
			// From here on, the status-only branches need the result to be exactly the two bytes
			// of check[1].
			case Card442Utils.WRITE_CHECK:// 4442卡核对密码
				byte[] result_Write_Check = result;
				if (result_Write_Check != null
						&& result_Write_Check.length != 0
						&& Arrays.equals(check[1], result_Write_Check)) {
					Card442Utils.is442CheckSuccess = true;
				} else {
					isSendAgain = true;
					Card442Utils.is442CheckSuccess = false;
				}
				break;
			case Card442Utils.WRITE_PART_ONE:// 4442卡写第一部分
				byte[] result_Write_Part_One = result;
				if (result_Write_Part_One != null
						&& result_Write_Part_One.length != 0
						&& Arrays.equals(check[1], result_Write_Part_One)) {
					Card442Utils.isWritePartOneSuccess = true;
				} else {
					isSendAgain = true;
					Card442Utils.isWritePartOneSuccess = false;
				}
				break;
			case Card442Utils.WRITE_PART_TWO:// 4442卡写第二部分
				byte[] result_Write_Part_Two = result;
				if (result_Write_Part_Two != null
						&& result_Write_Part_Two.length != 0
						&& Arrays.equals(check[1], result_Write_Part_Two)) {
					Card442Utils.isWritePartTwoSuccess = true;
				} else {
					isSendAgain = true;
					Card442Utils.isWritePartTwoSuccess = false;
				}
				break;
			case Card442Utils.WRITE_XIAN_FENG224:// 先锋卡写224字节
				byte[] result_WRITE_XIAN_FENG224 = result;
				if (result_WRITE_XIAN_FENG224 != null
						&& result_WRITE_XIAN_FENG224.length != 0
						&& Arrays.equals(check[1], result_WRITE_XIAN_FENG224)) {
					XianFengCardUtils.isWriteXianF224Success = true;
				} else {
					isSendAgain = true;
					XianFengCardUtils.isWriteXianF224Success = false;
				}
				break;
			case Card442Utils.WRITE_NJZY_80:// 南京中元写80字节
				byte[] result_WRITE_NJZY_80 = result;
				if (result_WRITE_NJZY_80 != null
						&& result_WRITE_NJZY_80.length != 0
						&& Arrays.equals(check[1], result_WRITE_NJZY_80)) {
					NJZhongYuanCardUtils.isWriteNJZY80Success = true;
				} else {
					isSendAgain = true;
					NJZhongYuanCardUtils.isWriteNJZY80Success = false;
				}
				break;
			case Card442Utils.WRITE_SZ_13:// 三洲写13字节
				byte[] result_WRITE_SZ_13 = result;
				if (result_WRITE_SZ_13 != null && result_WRITE_SZ_13.length != 0
						&& Arrays.equals(check[1], result_WRITE_SZ_13)) {
					SanZhouCardUtils.isWriteSZ13Success = true;
				} else {
					isSendAgain = true;
					SanZhouCardUtils.isWriteSZ13Success = false;
				}
				break;
			case RESET_CARD_INDEX:
				byte[] result_RESET_CARD_INDEX = result;
				// length is 0, so each test also requires a non-empty result. An empty result
				// falls through to the resend path.
				int length = 0;
				// The whole reset reply must equal one known answer. check[0] gives CARD_TYPE_102,
				// check[2] gives CARD_TYPE_442 and check[3] gives CARD_TYPE_AT24C. Otherwise
				// CPUCardUtils.isCpuC decides CARD_TYPE_CPU. Any other reply leaves isResetSuccess
				// at -1 and asks for a resend.
				if (result_RESET_CARD_INDEX != null
						&& result_RESET_CARD_INDEX.length != length
						&& Arrays.equals(check[0], result_RESET_CARD_INDEX)) {
					LogUtils.i("复位成功--102卡！");
					isResetSuccess = CARD_TYPE_102;
				} else if (result_RESET_CARD_INDEX != null
						&& result_RESET_CARD_INDEX.length != length
						&& Arrays.equals(check[2], result_RESET_CARD_INDEX)) {
					LogUtils.i("复位成功--4442卡！");
					isResetSuccess = CARD_TYPE_442;
				} else if (result_RESET_CARD_INDEX != null
						&& result_RESET_CARD_INDEX.length != length
						&& Arrays.equals(check[3], result_RESET_CARD_INDEX)) {
					LogUtils.i("复位成功--AT24C卡！");
					isResetSuccess = CARD_TYPE_AT24C;
				} else if (result_RESET_CARD_INDEX != null
						&& result_RESET_CARD_INDEX.length != length
						&& CPUCardUtils.isCpuC(result_RESET_CARD_INDEX)) {
					LogUtils.i("复位成功--CPU卡！");
					isResetSuccess = CARD_TYPE_CPU;
				} else {
					isSendAgain = true;
					isResetSuccess = RESET_FAILED;
				}
				break;
			case READ_ONE_AREA_INDEX:
				int checklengthOne = 2;
				// 末尾2字节为应答状态
				byte[] tempReadOne = new byte[checklengthOne];
				byte[] tempResultReadOne = result;
				if (tempResultReadOne == null) {
					isSendAgain = true;
					isReadOneSuccess = false;
					break;
				}
				System.arraycopy(tempResultReadOne, tempResultReadOne.length
						- checklengthOne, tempReadOne, 0, tempReadOne.length);
				if (tempResultReadOne != null
						&& tempResultReadOne.length != 0
						&& Arrays.equals(check[1], tempReadOne)) {
					// The first 64 bytes are kept. readPass later takes bytes 1–54 of them.
					readOne = new byte[64];
					System.arraycopy(tempResultReadOne, 0, readOne, 0,
							readOne.length);
					isReadOneSuccess = true;
				} else {
					isSendAgain = true;
					isReadOneSuccess = false;
				}
				break;
			case WRITE_ONE_AREA_INDEX:
				byte[] tempWOne = result;
				if (tempWOne != null && tempWOne.length != 0
						&& Arrays.equals(check[1], tempWOne)) {
					isWriteOneSuccess = true;
				} else {
					isSendAgain = true;
					isWriteOneSuccess = false;
				}
				break;
			case READ_TWO_AREA_INDEX:
				int checklengthTwo = 2;
				// 末尾2字节为应答状态
				byte[] tempReadTwo = new byte[checklengthTwo];
				byte[] tempResultReadTwo = result;
				if (tempResultReadTwo == null) {
					isSendAgain = true;
					isReadTwoSuccess = false;
					break;
				}
				System.arraycopy(tempResultReadTwo, tempResultReadTwo.length
						- checklengthTwo, tempReadTwo, 0, tempReadTwo.length);
				if (tempResultReadTwo != null
						&& tempResultReadTwo.length != 0
						&& Arrays.equals(check[1], tempReadTwo)) {
					readTwo = new byte[64];
					System.arraycopy(tempResultReadTwo, 0, readTwo, 0,
							readTwo.length);
					isReadTwoSuccess = true;
				} else {
					isSendAgain = true;
					isReadTwoSuccess = false;
				}
				break;
			case WRITE_TWO_AREA_INDEX:
				byte[] tempWTwo = result;
				if (tempWTwo != null && tempWTwo.length != 0
						&& Arrays.equals(check[1], tempWTwo)) {
					isWriteTwoSuccess = true;
				} else {
					isSendAgain = true;
					isWriteTwoSuccess = false;
				}
				break;
			case READ_P_NUMBER:
				int idchecklength = 2;
				byte[] result_READ_P_NUMBER = result;
				byte[] tempReadPNumber = new byte[idchecklength];
				if (result_READ_P_NUMBER == null) {
					isSendAgain = true;
					isReadPNumberSuccess = false;
					break;
				}
				System.arraycopy(result_READ_P_NUMBER, result_READ_P_NUMBER.length
						- idchecklength, tempReadPNumber, 0, tempReadPNumber.length);
				if (result_READ_P_NUMBER != null
						&& result_READ_P_NUMBER.length != 0
						&& Arrays.equals(check[1], tempReadPNumber)) {
					// Copies from result, the same array as result_READ_P_NUMBER, into the 2-byte
					// readPNumber.
					readPNumber = new byte[2];
					System.arraycopy(result, 0, readPNumber, 0,
							readPNumber.length);
					isReadPNumberSuccess = true;
				} else {
					isSendAgain = true;
					isReadPNumberSuccess = false;
				}
				break;

			case READ_C_NUMBER:
				int idLength = 2;
				byte[] result_READ_C_NUMBER = result;
				byte[] tempReadCNumber = new byte[idLength];
				if (result_READ_C_NUMBER == null) {
					isSendAgain = true;
					isReadCNumberSuccess = false;
					break;
				}
				System.arraycopy(result_READ_C_NUMBER, result_READ_C_NUMBER.length
						- idLength, tempReadCNumber, 0, tempReadCNumber.length);
				if (result_READ_C_NUMBER != null
						&& result_READ_C_NUMBER.length != 0
						&& Arrays.equals(check[1], tempReadCNumber)) {
					// 8 bytes are kept; they become QCData bytes 0–7 in the password derivations.
					readCNumber = new byte[8];
					System.arraycopy(result_READ_C_NUMBER, 0, readCNumber, 0,
							readCNumber.length);
					isReadCNumberSuccess = true;
				} else {
					isSendAgain = true;
					isReadCNumberSuccess = false;
				}
				break;

			case READ_CODE_AREA_NUMBER:
				int codeCheckLength = 2;
				byte[] result_Protect = result;
				byte[] tempReadCodeArea = new byte[codeCheckLength];
				if (result_Protect == null) {
					isSendAgain = true;
					isReadCodeAreaSuccess = false;
					break;
				}
				System.arraycopy(result_Protect, result_Protect.length
						- codeCheckLength, tempReadCodeArea, 0,
						tempReadCodeArea.length);
				if (result_Protect != null
						&& result_Protect.length != 0
						&& Arrays.equals(check[1], tempReadCodeArea)) {
					// 8 bytes are kept; they feed KingCardUtils.calculateKingCardPW or become
					// QCData bytes 12–19.
					readCodeArea = new byte[8];
					System.arraycopy(result_Protect, 0, readCodeArea, 0,
							readCodeArea.length);
					isReadCodeAreaSuccess = true;
				} else {
					isSendAgain = true;
					isReadCodeAreaSuccess = false;
				}
				break;

			case READ_22_NUMBER:
				int check22length = 2;
				byte[] result_READ_22_NUMBER = result;
				byte[] tempRead22Number = new byte[check22length];
				if (result_READ_22_NUMBER == null) {
					isSendAgain = true;
					QinChuanCardUtils.isRead22rSuccess = false;
					break;
				}
				System.arraycopy(result_READ_22_NUMBER, result_READ_22_NUMBER.length
						- check22length, tempRead22Number, 0, tempRead22Number.length);
				if (result_READ_22_NUMBER != null
						&& result_READ_22_NUMBER.length != 0
						&& Arrays.equals(check[1], tempRead22Number)) {
					// Fixed sizes apply here and in the next two branches: 22 bytes for
					// READ_22_NUMBER, then 70 and 68 for the two area reads.
					QinChuanCardUtils.read22Number = new byte[22];
					System.arraycopy(result, 0, QinChuanCardUtils.read22Number, 0,
							QinChuanCardUtils.read22Number.length);
					QinChuanCardUtils.isRead22rSuccess = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isRead22rSuccess = false;
				}
				break;

			case READ_QINCHUAN_ONE_AREA:
				int checkOne = 2;
				byte[] tempReadOneQC = new byte[checkOne];
				byte[] tempResultReadOneQC = result;
				if (tempResultReadOneQC == null) {
					isSendAgain = true;
					QinChuanCardUtils.isReadOneSuccessQC = false;
					break;
				}
				System.arraycopy(tempResultReadOneQC, tempResultReadOneQC.length
						- checkOne, tempReadOneQC, 0, tempReadOneQC.length);
				if (tempResultReadOneQC != null
						&& tempResultReadOneQC.length != 0
						&& Arrays.equals(check[1], tempReadOneQC)) {
					QinChuanCardUtils.readOneQC = new byte[70];
					System.arraycopy(tempResultReadOneQC, 0, QinChuanCardUtils.readOneQC, 0,
							QinChuanCardUtils.readOneQC.length);
					QinChuanCardUtils.isReadOneSuccessQC = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isReadOneSuccessQC = false;
				}
				break;
			case READ_QINCHUAN_TWO_AREA:
				int checkTwo = 2;
				byte[] tempReadTwoQC = new byte[checkTwo];
				byte[] tempResultReadTwoQC = result;
				if (tempResultReadTwoQC == null) {
					isSendAgain = true;
					QinChuanCardUtils.isReadTwoSuccessQC = false;
					break;
				}
				System.arraycopy(tempResultReadTwoQC, tempResultReadTwoQC.length
						- checkTwo, tempReadTwoQC, 0, tempReadTwoQC.length);
				if (tempResultReadTwoQC != null
						&& tempResultReadTwoQC.length != 0
						&& Arrays.equals(check[1], tempReadTwoQC)) {
					QinChuanCardUtils.readTwoQC = new byte[68];
					System.arraycopy(tempResultReadTwoQC, 0, QinChuanCardUtils.readTwoQC, 0,
							QinChuanCardUtils.readTwoQC.length);
					QinChuanCardUtils.isReadTwoSuccessQC = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isReadTwoSuccessQC = false;
				}
				break;
			case WRITE_QCCN_INDEX:
				byte[] tempQCCN = result;
				if (tempQCCN != null && tempQCCN.length != 0
						&& Arrays.equals(check[1], tempQCCN)) {
					QinChuanCardUtils.isWriteQCCNSuccess = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isWriteQCCNSuccess = false;
				}
				break;
			case WRITE_QCP2_INDEX:
				byte[] tempQCp2 = result;
				if (tempQCp2 != null && tempQCp2.length != 0
						&& Arrays.equals(check[1], tempQCp2)) {
					QinChuanCardUtils.isWriteQCP2Success = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isWriteQCP2Success = false;
				}
				break;
			case WRITE_QCONE70_INDEX:
				byte[] tempQCOne70 = result;
				if (tempQCOne70 != null && tempQCOne70.length != 0
						&& Arrays.equals(check[1], tempQCOne70)) {
					QinChuanCardUtils.isWriteQCOne70Success = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isWriteQCOne70Success = false;
				}
				break;
			case WRITE_QCTWO68_INDEX:
				byte[] tempQCTwo68 = result;
				if (tempQCTwo68 != null && tempQCTwo68.length != 0
						&& Arrays.equals(check[1], tempQCTwo68)) {
					QinChuanCardUtils.isWriteQCTwo68Success = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isWriteQCTwo68Success = false;
				}
				break;
			// Sets this class's isChangePWSuccess, which changePassword polls.
			case CHANGE_PASSWORD:
				byte[] tempQCChangePW = result;
				if (tempQCChangePW != null && tempQCChangePW.length != 0
						&& Arrays.equals(check[1], tempQCChangePW)) {
					isChangePWSuccess = true;
				} else {
					isSendAgain = true;
					isChangePWSuccess = false;
				}
				break;
			case WRITE_QCONE34_INDEX:
				byte[] tempQCOne34 = result;
				if (tempQCOne34 != null && tempQCOne34.length != 0
						&& Arrays.equals(check[1], tempQCOne34)) {
					QinChuanCardUtils.isWriteQCOne34Success = true;
				} else {
					isSendAgain = true;
					QinChuanCardUtils.isWriteQCOne34Success = false;
				}
				break;
			case CHANGE442_PASSWORD:
				byte[] tempQCChange442PW = result;
				if (tempQCChange442PW != null && tempQCChange442PW.length != 0
						&& Arrays.equals(check[1], tempQCChange442PW)) {
					Card442Utils.isChange442PWSuccess = true;
				} else {
					isSendAgain = true;
					Card442Utils.isChange442PWSuccess = false;
				}
				break;
			// All three indices share one check and one flag, is102CheckSuccess. Which password
			// check a reply answers depends only on which method is waiting.
			case READ_ONE_AREA_CHECK_INDEX:
			case READ_TWO_AREA_CHECK_INDEX:
			case CARD102_CHECK_INDEX:
				byte[] tempResultAreaOneCheck = result;
				if (tempResultAreaOneCheck != null
						&& tempResultAreaOneCheck.length != 0
						&& Arrays.equals(check[1], tempResultAreaOneCheck)) {
					is102CheckSuccess = true;
				} else {
					isSendAgain = true;
					is102CheckSuccess = false;
				}
				break;
			case WRITE_SCQL2_INDEX:
				byte[] tempSCQL2 = result;
				if (tempSCQL2 != null && tempSCQL2.length != 0
						&& Arrays.equals(check[1], tempSCQL2)) {
					ShanChengQLCardUtils.isWriteSCQL2Success = true;
				} else {
					isSendAgain = true;
					ShanChengQLCardUtils.isWriteSCQL2Success = false;
				}
				break;
			case WRITE_SCQL15_INDEX:
				byte[] tempSCQL15 = result;
				if (tempSCQL15 != null && tempSCQL15.length != 0
						&& Arrays.equals(check[1], tempSCQL15)) {
					ShanChengQLCardUtils.isWriteSCQL15Success = true;
				} else {
					isSendAgain = true;
					ShanChengQLCardUtils.isWriteSCQL15Success = false;
				}
				break;
			case WRITE_SCQL46_INDEX:
				byte[] tempSCQL46 = result;
				if (tempSCQL46 != null && tempSCQL46.length != 0
						&& Arrays.equals(check[1], tempSCQL46)) {
					ShanChengQLCardUtils.isWriteSCQL46Success = true;
				} else {
					isSendAgain = true;
					ShanChengQLCardUtils.isWriteSCQL46Success = false;
				}
				break;
			// On an accepted reply, the first 128 bytes go to HangTDLAT24CUtils.aT24CData and its
			// read flag is set.
			case READ_AT24C_128:
				int readPartOneLength = 2;
				byte[] result_READ_AT24C_128 = result;
				byte[] tempREAD_AT24C_128 = new byte[readPartOneLength];
				if (result_READ_AT24C_128 == null) {
					isSendAgain = true;
					Card442Utils.isReadPartOneSuccess = false;
					break;
				}
				System.arraycopy(result_READ_AT24C_128, result_READ_AT24C_128.length
						- readPartOneLength, tempREAD_AT24C_128, 0,
						tempREAD_AT24C_128.length);
				if (result_READ_AT24C_128 != null
						&& result_READ_AT24C_128.length != 0
						&& Arrays.equals(check[1], tempREAD_AT24C_128)) {
					HangTDLAT24CUtils.isReadAT24CSuccess = true;
					HangTDLAT24CUtils.aT24CData = new byte[128];
					System.arraycopy(result_READ_AT24C_128, 0,
							HangTDLAT24CUtils.aT24CData, 0,
							HangTDLAT24CUtils.aT24CData.length);
				} else {
					isSendAgain = true;
					HangTDLAT24CUtils.isReadAT24CSuccess = false;
				}
				break;
			case WRITE_AT24C_128:
				byte[] result_WRITE_AT24C_128 = result;
				if (result_WRITE_AT24C_128 != null
						&& result_WRITE_AT24C_128.length != 0
						&& Arrays.equals(check[1], result_WRITE_AT24C_128)) {
					HangTDLAT24CUtils.isWriteAT24CSuccess = true;
				} else {
					isSendAgain = true;
					HangTDLAT24CUtils.isWriteAT24CSuccess = false;
				}
				break;
			// The whole reply must equal check[4]. Apart from the reset branch, this is the only
			// one that does not use check[1].
			case IS_WATCH_DATA_DEVICE:
				byte[] result_IS_WATCH_DATA_DEVICE = result;
				if (result_IS_WATCH_DATA_DEVICE != null
						&& result_IS_WATCH_DATA_DEVICE.length != 0
						&& Arrays.equals(check[4], result_IS_WATCH_DATA_DEVICE)) {
					LogUtils.i("是握奇读卡器！result_IS_WATCH_DATA_DEVICE = " + Utils.byteToHexString(result_IS_WATCH_DATA_DEVICE));
					isWatchDevice = true;
				} else {
					isSendAgain = true;
					isWatchDevice = false;
				}
				break;

			// CPU卡
			case CPUCardUtils.APDU_READ_CPU:// 读CPU卡
				// CPU replies keep the first 57 bytes for a read and 16 for a reset, with the
				// status in the last two bytes. All three CPU commands share
				// CPUCardUtils.isCpuOpreationSuccess.
				int checkcpuread = 2;
				byte[] result_APDU_READ_CPU = result;
				byte[] tempAPDU_READ_CPU = new byte[checkcpuread];
				if (result_APDU_READ_CPU == null) {
					isSendAgain = true;
					CPUCardUtils.isCpuOpreationSuccess = false;
					break;
				}
				System.arraycopy(result_APDU_READ_CPU, result_APDU_READ_CPU.length
						- checkcpuread, tempAPDU_READ_CPU, 0, tempAPDU_READ_CPU.length);
				if (result_APDU_READ_CPU != null
						&& result_APDU_READ_CPU.length != 0
						&& Arrays.equals(check[1], tempAPDU_READ_CPU)) {
					CPUCardUtils.isCpuOpreationSuccess = true;
					CPUCardUtils.readCPU = new byte[57];
					System.arraycopy(result_APDU_READ_CPU, 0, CPUCardUtils.readCPU, 0,
							CPUCardUtils.readCPU.length);
				} else {
					isSendAgain = true;
					CPUCardUtils.isCpuOpreationSuccess = false;
				}
				break;
			case CPUCardUtils.APDU_GAS_RESET:// CPU卡复位
				int resetlength = 2;
				byte[] result_APDU_GAS_RESET = result;
				byte[] tempAPDU_GAS_RESET = new byte[resetlength];
				if (result_APDU_GAS_RESET == null) {
					isSendAgain = true;
					CPUCardUtils.isCpuOpreationSuccess = false;
					break;
				}
				System.arraycopy(result_APDU_GAS_RESET, result_APDU_GAS_RESET.length
						- resetlength, tempAPDU_GAS_RESET, 0,
						tempAPDU_GAS_RESET.length);
				if (result_APDU_GAS_RESET != null
						&& result_APDU_GAS_RESET.length != 0
						&& Arrays.equals(check[1], tempAPDU_GAS_RESET)) {
					CPUCardUtils.isCpuOpreationSuccess = true;
					CPUCardUtils.resetCPU = new byte[16];
					LogUtils.i("resetCPU長度：" + CPUCardUtils.resetCPU.length);
					System.arraycopy(result_APDU_GAS_RESET, 0, CPUCardUtils.resetCPU,
							0, CPUCardUtils.resetCPU.length);
				} else {
					isSendAgain = true;
					CPUCardUtils.isCpuOpreationSuccess = false;
				}
				break;
			case CPUCardUtils.APDU_GAS_BUY:// CPU卡购气
				byte[] tempAPDU_GAS_BUY = result;
				if (tempAPDU_GAS_BUY != null && tempAPDU_GAS_BUY.length != 0
						&& Arrays.equals(check[1], tempAPDU_GAS_BUY)) {
					CPUCardUtils.isCpuOpreationSuccess = true;
				} else {
					isSendAgain = true;
					CPUCardUtils.isCpuOpreationSuccess = false;
				}
				break;
			// Unknown indices leave every flag untouched.
			default:
				break;
			}
		}

		@Override
		public void OnNotice(String noticeMsg) {
		}

		/**
		 * Empty, like OnDataError, so a timeout reported here triggers no resend.
		 */
		@Override
		public void OnTimeout() {
		}
	}

	/**
	 * 修改秦川卡密码
	 */
	private static boolean isChangePWSuccess = false;

	public static boolean changePassword() {

		// Sends QinChuanCardUtils.command[7] under CHANGE_PASSWORD and waits like writeOneArea.
		// Returns false after three rejections; otherwise returns the flag as set when the loop
		// ends.
		boolean result = false;
		LogUtils.i("开始修改密码！");
		sendNum = 0;// 记录重发次数
		isChangePWSuccess = false;
		COMMAND_NOW_INDEX = CHANGE_PASSWORD;
		sendComm(QinChuanCardUtils.command[7]);
		int timeout = 0;
		while (!isChangePWSuccess) {
			if (timeout > OUT_TIME) {
				LogUtils.i("操作时间超时!");
				break;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("修改密码超时：sendNum = " + sendNum);
				return result;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("修改密码命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = CHANGE_PASSWORD;
				sendComm(QinChuanCardUtils.command[7]);
			}
			timeout += 50;
			Utils.delayM(50);
		}
		result = isChangePWSuccess;
		return result;
	}

	/**
	 * 复位成功返回WatchData，否则返回null
	 */
	public static String isWatchData() {
		// Runs a full reset and returns WATCH for any card type, or null on -1. isResetSuccess is
		// left as the reset set it.
		String watchData = null;
		if (resetCardOnly() == RESET_FAILED) {
			LogUtils.i("tester2014123:isWatchData()-复位失败！");
			return watchData;
		}
		watchData = WATCH;
		return watchData;
	}

	/**
	 * 判断是否是握奇读卡器
	 */
	public static boolean isWatchDevice() {
		// Probes with command[11] and waits for check[4]. The cap is RESEND_TIME_TWO, not
		// OUT_TIME: the counter passes 2000 after 41 polls, about 2 s. Up to two resends follow
		// rejected replies, and any exit without a match returns false.
		LogUtils.i("tester-isWatchDevice-开始判断是否是握奇的读卡器!");
		sendNum = 0;
		isWatchDevice = false;
		COMMAND_NOW_INDEX = IS_WATCH_DATA_DEVICE;
		sendComm(command[11]);
		int timeout = 0;
		while (!isWatchDevice) {
			if (timeout > RESEND_TIME_TWO) {
				LogUtils.i("判断时间超时!");
				break;
			}
			if (isSendAgain && sendNum == 2) {
				LogUtils.i("判断次数超时：sendNum = " + sendNum);
				break;
			} else if (isSendAgain && sendNum < 2) {
				sendNum += 1;
				LogUtils.i("判断读卡器命令第-" + sendNum + "-次重发!");
				COMMAND_NOW_INDEX = IS_WATCH_DATA_DEVICE;
				sendComm(command[11]);
			}
			timeout += 50;
			Utils.delayM(50);

		}
		return isWatchDevice;
	}

}
