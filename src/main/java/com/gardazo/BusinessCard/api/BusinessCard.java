/*
 * Wraps a single QPOSService reader so callers can drive it with blocking calls. Every public
 * device call first checks AudioManager.isWiredHeadsetOn, passes that flag to the service, and
 * stops early when it is false. A vendor ID picks the card type, the hex pin string and the
 * character ranges cut from caller data before the call goes to the service. Some state links
 * calls: readZRCPUCardDelay leaves firstData for buyGasInitializeGasV, and readCard caches card
 * passwords that write102withVenderID reuses. MyPosListener gets the service callbacks, releases
 * the Await poll loop and forwards ID and info tables to the Handler given to setHandler.
 */
package com.gardazo.BusinessCard.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.cdqckj.pwd.ReadPassWord;
import com.gardazo.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

public class BusinessCard {
	/**
	 * Vendor IDs passed as vender. readCard and writeCard only handle HTDL, ZT, LBS, SZ, SC, SC2,
	 * ZJXF, ZJJK, NJZY, CDQC1801 and CDQC1901. Every other ID here, including all of the 2100–3300
	 * group below, reaches their default branch and gets "" or -1.
	 */
	public static final int RQ_VENDER_ID_HTDL = 2;
	public static final int RQ_VENDER_ID_LBS = 3;
	public static final int RQ_VENDER_ID_CN = 4;
	public static final int RQ_VENDER_ID_SZ = 5;
	public static final int RQ_VENDER_ID_SC = 6;
	public static final int RQ_VENDER_ID_JY = 7;
	public static final int RQ_VENDER_ID_WX = 8;
	public static final int RQ_VENDER_ID_ZJXF = 10;
	public static final int RQ_VENDER_ID_BT = 12;
	public static final int RQ_VENDER_ID_TX = 13;
	public static final int RQ_VENDER_ID_ZJJK = 15;
	public static final int RQ_VENDER_ID_NJZY = 16;
	public static final int RQ_VENDER_ID_ZT = 17;
	public static final int RQ_VENDER_ID_PX = 20;
	public static final int RQ_VENDER_ID_SC2 = 34;
	public static final int RQ_VENDER_ID_CDQC1801 = 1801;
	public static final int RQ_VENDER_ID_CDQC1901 = 1901;
	public static final int RQ_VENDER_ID_NBTX = 1800;
	public static final int RQ_VENDER_ID_RS = 1900;
	public static final int RQ_VENDER_ID_ZJSZV2 = 3001;
	
	public static final int RQ_VENDER_ID_SDSL = 2200;
	public static final int RQ_VENDER_ID_YCTJ = 2300;
	public static final int RQ_VENDER_ID_SCTP = 2400;
	public static final int RQ_VENDER_ID_DLTCWX = 2500;
	public static final int RQ_VENDER_ID_HH = 2600;
	public static final int RQ_VENDER_ID_HT = 2700;
	public static final int RQ_VENDER_ID_ZR = 2800;
	public static final int RQ_VENDER_ID_TPJEB = 2900;
	public static final int RQ_VENDER_ID_SZ2 = 3000;
	public static final int RQ_VENDER_ID_JNTH = 2100;
	public static final int RQ_VENDER_ID_CNJE = 3100;
	public static final int RQ_VENDER_ID_TXJE = 3200;
	public static final int RQ_VENDER_ID_NNLJ = 3300;
	
	/**
	 * Passed as the timeout to the pos sync read and write calls. readIccCardNo waits TIME_OUT / 4
	 * = 5 seconds for each Await step.
	 */
	public static final int TIME_OUT = 20;
	private QPOSService pos = null;
	/**
	 * Shared between readIccCardNo, which arms it and waits, and the MyPosListener callbacks,
	 * which count it down from the service's thread.
	 */
	private Await await = new Await();

	/**
	 * Set by every readZRCPUCardDelay call, even to null after a failed read, and read by
	 * buyGasInitializeGasV. A failed read therefore makes the next buyGasInitializeGasV return "".
	 */
	Hashtable<String, String> firstData = null;

	/**
	 * Set only by readBusiCardForQCPASSVen for CDQC1801 when ReadPassWord returns 1.
	 * write102withVenderID then writes _newPassfor1801 as the new key instead of the old one.
	 */
	private boolean _is1801fixPass = false;
	private String _newPassfor1801 = null;
	/**
	 * Cached passwords from the last readCard(vender, cardType) for CDQC1901, CDQC1801 and ZJJK.
	 * write102withVenderID uses them when no secureCode is given, and only reads the card again
	 * when they are null or empty.
	 */
	private String _oldPassfor1901 = null;
	private String _oldPassfor1801 = null;
	private String _oldPassforZZJK = null;


	/**
	 * These values equal the ordinals of the matching CardType constants (for example AT24C01A is
	 * 11 in both). That is why cardType arguments compared with CardType ordinals can be used
	 * directly as posCardType.
	 */
	public static final int NON_7816_I2C = 2;

	public static final int NON_7816_CARD_AT24C01A = 11;

	public static final int NON_7816_CARD_AT24C02 = 12;

	public static final int NON_7816_ASYNCHRONOUS = 1;
	public static final int NON_7816_CARD_SEL4442 = 5;
	public static final int NON_7816_CARD_SEL6636 = 10;
	public static final int NON_7816_CARD_AT88SC102 = 8;
	public static final int NON_7816_CARD_AT24C = 3;
	public static final int NON_7816_CARD_SEL4428 = 4;
	public static final int NON_7816_CARD_AT88SC = 7;
	public static final int NON_7816_CARD_AT45D041 = 9;
	public static final int NON_7816_INPHONE = 6;

	/**
	 * Written by onReturnApduResult and read by readIccCardNo after each APDU wait. It holds ""
	 * after a failed command.
	 */
	private String apduResult = "";
	/**
	 * Five APDU command strings that readIccCardNo sends in this order. Their responses are stored
	 * under keys "1" to "5".
	 */
	private String[] iccCardNoArr = { "00A4000002DF01", "00B08A0C08",
			"00B0950801", "00B0880010", "00B08A230C" };

	/**
	 * 卡类型
	 * 
	 */
	public enum CardType {
		/**
		 * NON_7816_CARD_TYPE_BEGIN takes ordinal 0, so NON_7816_ASYNCHRONOUS is 1 and every later
		 * ordinal matches the int constant above. Inserting or reordering entries would break the
		 * ordinal comparisons in readCard.
		 */
		NON_7816_CARD_TYPE_BEGIN, NON_7816_ASYNCHRONOUS, // 异步
		NON_7816_I2C,
		NON_7816_CARD_AT24C,
		NON_7816_CARD_SEL4428,
		NON_7816_CARD_SEL4442,
		NON_7816_INPHONE, // 手机接口
		NON_7816_CARD_AT88SC,
		NON_7816_CARD_AT88SC102, // AT88SC102
		NON_7816_CARD_AT45D041, // AT45D041
		NON_7816_CARD_SEL6636,
		NON_7816_CARD_AT24C01A, // AT24C01A
		NON_7816_CARD_AT24C02, // AT24C02
		NON_7816_CARD_TYPE_END
	};

	private MyPosListener listener;
	private Handler handler;
	private Context context;

	/**
	 * Private, so the only instance comes from getInstance. The reader service is fetched here,
	 * but it is not bound to a context or listener until setContext.
	 */
	private BusinessCard() {
		pos = QPOSService.getInstance();
		listener = new MyPosListener();
	}
	public Context getContext() {
		return context;
	}

	/**
	 * Must be called before any device method: they all read context for the AudioManager, and
	 * this is where the listener gets registered with pos. A null context makes them throw
	 * NullPointerException.
	 */
	public void setContext(Context context) {
		this.context = context;
		pos.setConext(getContext());
		pos.initListener(listener);
	}

	private static BusinessCard businessCard = null;
	/**
	 * Creates the instance on the first call and returns that same object after that, so
	 * firstData, the cached passwords and the handler are shared by all callers.
	 */
	public static BusinessCard getInstance()
	{
		if(businessCard == null)
		{
			businessCard = new BusinessCard();
		}
		return businessCard;
	}


	/**
	 * 计量用的方法
	 *  readZRCPUCardDelay方法 然后掉用 buyGasInitializeGasV
	 * 
	 * @return res 中cardno 用户卡卡号 gasRandom 购气随机数 info 各种异常市信息
	 */
	public Hashtable<String, String> readZRCPUCardDelay() {
		// Returns null when no device is plugged in or the read returns null. Otherwise it returns
		// a table with cardno, gasRandom and info.
		Hashtable<String, String> res = null;
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return res;
		}
		Hashtable<String, String> posResult = null;

		// The call blocks with a timeout argument of 15. The raw table is kept in firstData for
		// the next buyGasInitializeGasV call.
		posResult = pos.syncReadZRCPUCardDelay(15);
		firstData = posResult;
		TRACE.w("====================================读的内容是s："+posResult);
		if (posResult != null) {
			res = new Hashtable<String, String>();

			String cardno = posResult.get("userCardNO");
			String gasRandom = posResult.get("randomCode");
			String randomNum = posResult.get("randomNum");
			String randomEncrypt = posResult.get("randomEncrypt");
			String info = "";
			String infoAll = posResult.get("cardAreaAndcardDiv");
			// Swaps the two halves of cardAreaAndcardDiv. For example "AABBCCDD" has half length 4
			// and becomes "CCDD"+"AABB". With an odd length such as "ABCDE", the middle character
			// stays in the second part: "CDE"+"AB".
			int infoAllLen = infoAll.length()/2;

			String info1 = infoAll.substring(infoAllLen, infoAll.length());
			String info2 = infoAll.substring(0, infoAllLen);
			info = info1 + info2 + randomNum + randomEncrypt;

			String cardType = posResult.get("userCardType");
			String balance = posResult.get("remainingBalance");
			TRACE.w("cardType====================================" + cardType);
			TRACE.w("balance====================================" + balance);
			// Only user card type "12" with balance "00000000" gets the swapped area data plus
			// randomNum and randomEncrypt as info. Type "12" with any other balance gets "0xE1",
			// and any other type gets "0xE0". cardno and gasRandom are filled in all three cases.
			if (cardType.equals("12")) {
				if (!balance.equals("00000000")) {

					res.put("cardno", cardno);
					res.put("gasRandom", gasRandom);
					res.put("info", "0xE1");
					TRACE.w("====================================最终的内容是res：" + res);
				}else{ 
					res.put("cardno", cardno);
					res.put("gasRandom", gasRandom);
					res.put("info", info);
					TRACE.w("====================================最终的内容是res："+res);
				}
			} else {
				res.put("cardno", cardno);
				res.put("gasRandom", gasRandom);
				res.put("info", "0xE0");
				TRACE.w("====================================最终的内容是res："+res);
			}
		}

		return res;
	}

	/**
	 * 计量用的方法
	 * 	readZRCPUCardDelay方法 然后掉用 buyGasInitializeGasV
	 */
	public String buyGasInitializeGasV(int gasV, String terminalNO) {
		// Second step after readZRCPUCardDelay. Returns "" when no device is present or firstData
		// is null. The device command is still sent before the firstData check.
		TRACE.w("buyGasInitializeGasV() input:   gasV"+gasV+"    terminalNO="+terminalNO);
		String info = "";
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return info;
		}
		// The quantity is multiplied by 100 before it is sent, so gasV = 3 goes out as 300. The
		// same scaled value is hex-encoded below.
		String result = pos.syncBuyGasInitializeGasV(gasV*100, terminalNO,
				15);
		TRACE.w("buyGasInitializeGasV() result= = = = = = = ="+result);
		if (firstData == null) {
			return info;
		}else{
		String infoAll = firstData.get("cardAreaAndcardDiv");
		TRACE.w("buyGasInitializeGasV() infoAll= = = = = = = ="+infoAll);
		
		// Builds the output as the swapped halves of firstData's cardAreaAndcardDiv, then the hex
		// of gasV*100, then terminalNO, then the device result. A null device result is appended
		// as the text "null".
		int infoAllLen = infoAll.length()/2;

		String info1 = infoAll.substring(infoAllLen, infoAll.length());
		TRACE.w("buyGasInitializeGasV() info1= = = = = = = ="+info1);
		String info2 = infoAll.substring(0, infoAllLen);
		TRACE.w("buyGasInitializeGasV() info2= = = = = = = ="+info2);
		 info = info1 + info2;
		         String buyqtyStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex4(gasV*100));
		         TRACE.w("buyGasInitializeGasV() buyqtyStr= = = = = = = ="+buyqtyStr);
			     info = info + buyqtyStr+terminalNO;
				 info = info + result;
		   TRACE.w("buyGasInitializeGasV() ouput:   ="+info);
		     
			 
			}
	
		
		return info;
	}

	/**
	 * 计量用的方法
	 * 
	 *  这个用法需要 先调用readZRCPUCardDelay方法 然后调用buyGasInitializeGasV方法 最后调用buyGasDate方法
	 */
	public boolean buyGasDate(final String toWriteOrdersCPUResult, final String mackey, final String randomCode) {
		// Final step after readZRCPUCardDelay and buyGasInitializeGasV. The three strings go
		// unchanged to syncBuyGasDate with a timeout argument of 15. It returns false only when no
		// device is present or the service returns false.
		TRACE.w("buyGasDate() input:   toWriteOrdersCPUResult"+toWriteOrdersCPUResult+"    mackey="+mackey+"    randomCode="+randomCode);
		boolean res = false;
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		TRACE.w("isWiredHeadsetOn=" + flag);
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return res;
		}
		res = pos.syncBuyGasDate(toWriteOrdersCPUResult,mackey,randomCode,15);
		
			

		return res;
	}

	/**
	 * 1.检测设备，如果设备没有插入直接返回false； 2.检测读卡器的卡类型
	 */
	public boolean checkDevicEvendor() {
		// Powers the reader with vendor 1, card type NON_7816_I2C (2) and a third argument of 1.
		// It is true only when the service returns 0.
		boolean res = false;
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return res;
		}
		int ret = pos.syncStartPowerWithVender(1, NON_7816_I2C, 1);
		if(ret==0){
			res = true;
		}else{
			res = false;
		}
		return res;
	}

	/**
	 * Low-level read with an explicit pin string. It returns "" without a device or for an
	 * unhandled vendor, and otherwise whatever syncReadBusinessCard returns. HTDL, ZT, LBS, SZ,
	 * ZJXF and NJZY use the 4442 type; SC, SC2, ZJJK, CDQC1801 and CDQC1901 use AT88SC102.
	 */
	public String readCard(int vender, int cardType,String pin) {
		String reslut = "";
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return reslut;
		}
		String cardTypeStr = null;
		int posCardType = 0;
		switch (vender) {

		case RQ_VENDER_ID_HTDL:
		case RQ_VENDER_ID_ZT:
			posCardType = NON_7816_CARD_SEL4442;
			// cardType is compared with CardType ordinals 11 and 12. Because those equal
			// NON_7816_CARD_AT24C01A and NON_7816_CARD_AT24C02, the value can be sent as
			// posCardType unchanged.
			if (cardType == CardType.NON_7816_CARD_AT24C01A.ordinal()
					|| cardType == CardType.NON_7816_CARD_AT24C02.ordinal()) {
				posCardType = cardType;
			}
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_LBS:
			posCardType = NON_7816_CARD_SEL4442;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_SZ:
			posCardType = NON_7816_CARD_SEL4442;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_SC:
			posCardType = NON_7816_CARD_AT88SC102;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_SC2:
			posCardType = NON_7816_CARD_AT88SC102;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_ZJXF:
			posCardType = NON_7816_CARD_SEL4442;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_ZJJK:
			posCardType = NON_7816_CARD_AT88SC102;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_NJZY:
			posCardType = NON_7816_CARD_SEL4442;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_CDQC1801:
			posCardType = NON_7816_CARD_AT88SC102;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		case RQ_VENDER_ID_CDQC1901:
			posCardType = NON_7816_CARD_AT88SC102;
			cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(posCardType));
			break;
		default:
			return "";
		}
		TRACE.w("readCard cardTypeStr = "+cardTypeStr+", vender = "+vender);
		// The card type sent comes from the vendor mapping (5 or 8); only HTDL and ZT pass an AT24C
		// cardType on. An empty or null device result is returned as null, so callers check for both.
		reslut = pos.syncReadBusinessCard(cardTypeStr, "00", 0x7F,pin,vender, TIME_OUT);
		if (reslut == null || "".equals(reslut)) {
			return null;
		}
		return reslut;

	}

	/**
	 * Only checks for the device: it returns -2 when none is plugged in and 0 otherwise, without
	 * sending anything to the reader.
	 */
	public int startPowerWithVender(int vender_id, int cardType) {

		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		int ret = -2;
		if (!flag) {// 默认返回false
			return ret;
		}

		ret = 0;
		return ret;
	}

	/**
	 * Returns -2 when no device is present, with 2 passed as the timeout argument.
	 */
	public int resetCard(int vender_id, int cardType) {

		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		int ret = -2;
		if (!flag) {// 默认返回false
			return ret;
		}
		ret = pos.syncResetCard(vender_id, cardType, 2);

		// Swaps the service's -2 and -1 codes and passes other values through. A device result of
		// -1 comes back as -2, the same code as "no device".
		if (ret == -2) {
			return -1;
		} else if (ret == -1) {
			ret = -2;
		}
		return ret;
	}

	/**
	 * Reads the AT88SC102 card with a 48-zero pin, runs the bytes through ReadPassWord, and
	 * returns bytes 0 and 1 of its six-byte output as hex, or null on failure. Only CDQC1801
	 * (return 0 or 1) and CDQC1901 (return 0) are accepted; any other vendor returns null after
	 * the read.
	 */
	private String readBusiCardForQCPASSVen(int vender) {
		String pin = "000000000000000000000000000000000000000000000000";
		String result = readCard(vender, CardType.NON_7816_CARD_AT88SC102.ordinal(),pin);
		if (result == null || "".equals(result)) {
			TRACE.d("读取的密码是:%@" + "result == null || ''.equals(result)");
			return null;
		}
		byte[] cardNumber = QPOSUtil.HexStringToByteArray(result);
		byte[] QCData = new byte[cardNumber.length];
		System.arraycopy(cardNumber, 0, QCData, 0, cardNumber.length);

		byte[] pwdBuf = new byte[6];
		for (int j = 0; j < pwdBuf.length; j++) {
			pwdBuf[j] = 0;
		}

		int qclen = QCData.length;
		byte[] QCdataC = new byte[qclen];
		System.arraycopy(QCData, 0, QCdataC, 0, qclen);

		int passResult = ReadPassWord.ReadPassWord(
				QPOSUtil.byteArray2Hex(QCdataC), pwdBuf);

		if (vender == BusinessCard.RQ_VENDER_ID_CDQC1801) {
			// The 1801 flag and new password are cleared on every call before checking the result.
			// A failed or plain read therefore never leaves a key from an earlier card.
			_is1801fixPass = false;
			this._newPassfor1801 = null;
			if (passResult != 0 && passResult != 1) {
				return null;
			}

			// Return code 1 marks a card whose key changes on the next write. Bytes 3 and 4 of the
			// ReadPassWord output become that new key.
			if (passResult == 1) {
				_is1801fixPass = true;
				byte[] newcardP = { pwdBuf[3], pwdBuf[4] };
				_newPassfor1801 = QPOSUtil.byteArray2Hex(newcardP);
			}
		} else if (vender == BusinessCard.RQ_VENDER_ID_CDQC1901) {
			if (passResult != 0) {
				return null;
			}
		} else {
			return null;
		}

		byte[] cardP = { pwdBuf[0], pwdBuf[1] };
		String hex = QPOSUtil.byteArray2Hex(cardP);
		TRACE.d("已读取密码");
		return hex;

	}


	/**
	 * Chooses the pin string for a vendor, then delegates to the three-argument readCard.
	 * Unhandled vendors return "" without touching the device. For ZJJK and CDQC the card is read
	 * twice: once with zero pins to get the password, then again with the pin built from it.
	 */
	public String readCard(int vender, int cardType) {
		String result = "";
		String sendStr = "";
		switch (vender) {
		case RQ_VENDER_ID_HTDL:
		case RQ_VENDER_ID_ZT:
			// HTDL and ZT use 48 zeros for the AT24C01A and AT24C02 types and "FFFFFF" for
			// everything else.
			if (cardType == CardType.NON_7816_CARD_AT24C01A.ordinal()
					|| cardType == CardType.NON_7816_CARD_AT24C02.ordinal()) {
				sendStr = "000000000000000000000000000000000000000000000000";
			} else {
				sendStr = "FFFFFF";
			}
			break;
		case RQ_VENDER_ID_LBS:
			sendStr = "FFFFFFFFFFFF";
			break;
		case RQ_VENDER_ID_SZ:
			sendStr = "FFFFFFFFFFFF";
			break;
		case RQ_VENDER_ID_SC:
			sendStr = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
			break;
		case RQ_VENDER_ID_SC2:
			sendStr = "FFFFFFFFFFFF";
			break;
		case RQ_VENDER_ID_ZJXF:
			sendStr = "FFFFFFFFFFFF";
			break;
		case RQ_VENDER_ID_ZJJK:

			// The cache is cleared first, so a failed password read leaves it null and later
			// writes read the card again.
			this._oldPassforZZJK = null;
			String password = businessCard.readBusiCardForZJJKPASS();
			if (password == null || "".equals(password)) {
				return "";
			}
			_oldPassforZZJK = password;
			// A two-byte password gives 4 hex characters, so the pin is 4 + 20 + 4 + 20 = 48
			// characters. For example "1234" becomes "1234" + 20 zeros + "1234" + 20 zeros.
			sendStr = password;
			sendStr = sendStr + "00000000000000000000";
			sendStr = sendStr + password;
			sendStr = sendStr + "00000000000000000000";
			break;

		case RQ_VENDER_ID_NJZY:
			sendStr = "FFFFFFFFFFFF";

			break;
		case RQ_VENDER_ID_CDQC1801:
		case RQ_VENDER_ID_CDQC1901:
			if (vender == RQ_VENDER_ID_CDQC1901) {
				this._oldPassfor1901 = null;
			} else if (vender == RQ_VENDER_ID_CDQC1801) {
				this._oldPassfor1801 = null;
			}
			// readBusiCardForQCPASSVen also resets and may set the 1801 fix flag and new password
			// used later by write102withVenderID.
			String pw = readBusiCardForQCPASSVen(vender);
			if (pw == null || "".equals(pw)) {
				return "";
			}
			if (vender == RQ_VENDER_ID_CDQC1901) {
				_oldPassfor1901 = pw;
			} else if (vender == RQ_VENDER_ID_CDQC1801) {
				_oldPassfor1801 = pw;
			}
			sendStr = pw;
			sendStr = sendStr + "00000000000000000000";
			sendStr = sendStr + pw;
			sendStr = sendStr + "00000000000000000000";
			break;
		default:
			return result;
		}
		result = businessCard.readCard(vender, cardType, sendStr);
		return result;
	}

	/**
	 * Hex-encodes the bytes and uses the String overload, so both overloads share the same vendor
	 * rules.
	 */
	public int writeCard(int vender, int cardType, byte[] data) {
		return writeCard(vender, cardType, QPOSUtil.byteArray2Hex(data));
	}

	/**
	 * Returns -2 without a device and -1 for an unhandled vendor or empty HTDL data. Otherwise it
	 * returns the result of the type-specific writer.
	 */
	public int writeCard(int vender, int cardType, String data) {
		int flag = -1;
		TRACE.w("writeCard vender = "+vender+", cardType = "+cardType+"\ndata = "+data);
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean nFlag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(nFlag);
		if (!nFlag) {// 默认返回false
			return -2;
		}
		int posCardType = 0;
		switch (vender) {

		case RQ_VENDER_ID_HTDL:
			if (data == null || "".equals(data)) {
				return -1;
			}
			TRACE.d("data.length:====================" + data.length());
			// HTDL data of at most 262 hex characters is written as AT24C01A, and longer data as
			// 4442. The AT24C01A path writes only the first 256 characters, and substring(0, 256)
			// throws when data is shorter than that.
			if (data.length() <= 262) {
				posCardType = NON_7816_CARD_AT24C01A;
			} else {
				posCardType = NON_7816_CARD_SEL4442;
			}
			break;
		case RQ_VENDER_ID_LBS:
			posCardType = NON_7816_CARD_SEL4442;
			break;
		case RQ_VENDER_ID_SZ:
			posCardType = NON_7816_CARD_SEL4442;
			break;
		case RQ_VENDER_ID_SC:
		case RQ_VENDER_ID_SC2:
			posCardType = NON_7816_CARD_AT88SC102;
			break;
		case RQ_VENDER_ID_ZJXF:
			posCardType = NON_7816_CARD_SEL4442;
			break;
		case RQ_VENDER_ID_ZJJK:
			posCardType = NON_7816_CARD_AT88SC102;
			break;
		// Unlike readCard, ZT always writes as 4442 here, whatever cardType is passed.
		case RQ_VENDER_ID_ZT:
			posCardType = NON_7816_CARD_SEL4442;
			break;
		case RQ_VENDER_ID_NJZY:
			posCardType = NON_7816_CARD_SEL4442;
			break;
		case RQ_VENDER_ID_CDQC1801:

			posCardType = NON_7816_CARD_AT88SC102;
			break;
		case RQ_VENDER_ID_CDQC1901:
			posCardType = NON_7816_CARD_AT88SC102;
			break;
		default:
			return -1;
		}

		TRACE.d("cardType:====================" + posCardType);
		switch (posCardType) {
		case NON_7816_CARD_SEL4442:
			flag = write442WithVenderID(vender, posCardType, data,false);
			break;
		case NON_7816_CARD_AT88SC102:
			// Empty secureCode, pin1 and pin2 make write102withVenderID fall back to its default
			// pins and to cached or freshly read card passwords.
			flag = write102withVenderID(vender, posCardType, data,"","","",false);
			break;
		case NON_7816_CARD_AT24C01A:
			flag = writeAT24C01AwithVenderID(vender, posCardType,
					data.substring(0, 256));
			break;
		case NON_7816_CARD_AT24C02:
			flag = writeAT24C02withVenderID(vender, posCardType, data);
			break;
		}
		return flag;
	}

	/**
	 * 442卡：按厂商从data中截取用户数据和卡密码后写入。
	 * 两个卡密码不同时按更新密码写入。
	 * 
	 * @param vender
	 * @param cardType
	 * @param data
	 *            用户数据及卡密码的16进制串
	 * @param isUpdatePin
	 * 		       未使用
	 * @return 不支持的厂商返回 -1
	 * 
	 */
	public int write442WithVenderID(int vender, int cardType, String data,boolean isUpdatePin) {

		// Offsets below count hex characters in data. HTDL and ZT write characters 64–511 (448
		// characters) with the first pin at 514–519. SZ prepends characters 16–41 to the same
		// range. SZ and ZJXF require both pins, at 512–517 and 518–523.
		String cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil
				.IntToHex(cardType));
		String cardPinStr1 = "";
		String cardPinStr2 = "";
		String writeStr = "";
		switch (vender) {
		case RQ_VENDER_ID_HTDL:
		case RQ_VENDER_ID_ZT:
			writeStr = data.substring(64, 512);
			cardPinStr1 = data.substring(514, 520);
			// The second pin is optional for HTDL, ZT, LBS and NJZY. If data ends before it is
			// complete, substring throws, the catch leaves cardPinStr2 empty, and the first pin is
			// reused below.
			if (data.length() > 520) {
				try {
					cardPinStr2 = data.substring(520, 526);
				} catch (Exception e) {
					// 第二个密码不完整时沿用第一个
				}
			}
			break;
		case RQ_VENDER_ID_LBS:
			writeStr = data.substring(0, 256);
			cardPinStr1 = data.substring(258, 264);
			try {
				cardPinStr2 = data.substring(264, 270);
			} catch (Exception e) {
				// 第二个密码不完整时沿用第一个
			}
			break;
		case RQ_VENDER_ID_SZ:
			writeStr = data.substring(16, 42) + data.substring(64, 512);
			cardPinStr1 = data.substring(512, 518);
			cardPinStr2 = data.substring(518, 524);
			break;
		case RQ_VENDER_ID_ZJXF:
			writeStr = data.substring(64, 512);
			cardPinStr1 = data.substring(512, 518);
			cardPinStr2 = data.substring(518, 524);
			break;
		case RQ_VENDER_ID_NJZY:
			writeStr = data.substring(0, 160);
			cardPinStr1 = data.substring(162, 168);
			try {
				cardPinStr2 = data.substring(168, 174);
			} catch (Exception e) {
				// 第二个密码不完整时沿用第一个
			}
			break;
		default:
			return -1;
		}
		// Identical pins send isUpdatePin_ false. Different pins send true. The two are joined
		// into one 12-character string, for example "AAAAAA"+"BBBBBB" gives "AAAAAABBBBBB" with
		// the update flag set.
		boolean isUpdatePin_ = false;
		if ((cardPinStr2 == null) || ("".equals(cardPinStr2))) {
			cardPinStr2 = cardPinStr1;
		} else {
			if (!cardPinStr1.equals(cardPinStr2)) {
				isUpdatePin_ =true;
			}
		}
		cardPinStr1 = cardPinStr1 + cardPinStr2;
		return pos.syncWriteBusinessCard(
				cardTypeStr, "00", writeStr, cardPinStr1,isUpdatePin_,vender, TIME_OUT);
	}

	/**
	 * 102
	 * 
	 * @param vender
	 * @param cardType
	 * @param data
	 * @param secureCode
	 *            卡密码，为空时从缓存或卡中读取
	 * @param pin1
	 * @param pin2
	 * @param isUpdatePin
	 * @return 不支持的厂商或读取密码失败返回 -1
	 */
	public int write102withVenderID(int vender, int cardType, String data,String secureCode,String pin1,String pin2, boolean isUpdatePin) {
		// Missing pins default to 12 and 8 zero characters. With a 4-character card key, one
		// key+pin1+pin2 block is 24 characters, and SC, SC2 and ZJJK repeat it twice for 48.
		if (pin1 == null || "".equals(pin1)) {
			pin1 = "000000000000";
		}
		if (pin2 == null || "".equals(pin2)) {
			pin2 = "00000000";
		}
		String cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil
				.IntToHex(cardType));
		String newPin = "";
		String cardPinStr1 = "";
		String writeStr = "";
		switch (vender) {
		case RQ_VENDER_ID_SC:
			// SC takes the first 126 characters as data and the next 4 as the card key. SC2 below
			// uses 24 characters and the 4 that follow.
			writeStr = data.substring(0, 126);
			cardPinStr1 = data.substring(126, 130);

			for (int i = 0 ;i < 2 ; i++) {
				newPin = newPin + cardPinStr1;
				newPin = newPin + pin1;
				newPin = newPin + pin2;
			}
			break;
		case RQ_VENDER_ID_ZJJK:
			// ZJJK prefers secureCode, then the key cached by readCard, and only then reads the
			// card. It returns -1 when all three are empty. The whole data string is written.
			if (secureCode != null && !"".equals(secureCode)) {
				cardPinStr1 = secureCode;
			} else {
				if (_oldPassforZZJK != null && !"".equals(_oldPassforZZJK)) {
					cardPinStr1 = _oldPassforZZJK;
				} else {
					cardPinStr1 = readBusiCardForZJJKPASS();
				}
				if (cardPinStr1 == null || "".equals(cardPinStr1)) {
					return -1;
				}
			}

			for (int i = 0 ;i < 2 ; i++) {
				newPin = newPin + cardPinStr1;
				newPin = newPin + pin1;
				newPin = newPin + pin2;
			}
			writeStr = data;
			break;
		case RQ_VENDER_ID_SC2:
			writeStr = data.substring(0, 24);
			cardPinStr1 = data.substring(24, 28);

			for (int i = 0 ;i < 2 ; i++) {
				newPin = newPin + cardPinStr1;
				newPin = newPin + pin1;
				newPin = newPin + pin2;
			}

			break;
		case RQ_VENDER_ID_CDQC1801:

			// 密码串：旧密码+pin1+pin2，再接新密码（无新密码时为旧密码）+pin1+pin2
			String pin_A;
			if (secureCode != null && !"".equals(secureCode)) {
				pin_A = secureCode;
			} else if ((this._oldPassfor1801 != null)
					&& !("".equals(_oldPassfor1801))) {
				pin_A = _oldPassfor1801;
			} else {
				String res = readBusiCardForQCPASSVen(RQ_VENDER_ID_CDQC1801);
				if (res == null || res.length() == 0) {
					return -1;
				} else {
					pin_A = res;
				}
			}
			newPin = newPin + pin_A;
			newPin = newPin + pin1;
			newPin = newPin + pin2;
			// _is1801fixPass reflects the last readBusiCardForQCPASSVen call, even when pin_A came
			// from secureCode or the cache instead of a fresh read.
			if (_is1801fixPass) {
				newPin = newPin + this._newPassfor1801;
			} else {
				newPin = newPin + pin_A;
			}
			newPin = newPin + pin1;
			newPin = newPin + pin2;

			// Writes characters 0–15 followed by 32–99, 84 characters in all. data must hold at
			// least 100 characters.
			String data1 = data.substring(0, 16);
			String data2 = data.substring(32, 32 + 68);
			writeStr = data1 + data2;
			break;
			
		case RQ_VENDER_ID_CDQC1901:
			// Joins characters 4–19, 32–35 and 44–319 (16 + 4 + 276 = 296 characters). The 8
			// characters at 320–327 carry the optional new key, so data needs at least 328
			// characters.
			String data1_1901 = data.substring(4, 20);
			String data2_1901 = data.substring(32, 36);
			String data3_1901 = data.substring(44, 44 + 276);
			String targetD = data1_1901 + data2_1901 + data3_1901;
			String newP = data.substring(320, 320 + 4 + 2 + 2);
			String dp;
			if ((_oldPassfor1901 == null) || ("".equals(_oldPassfor1901))) {
				dp = readBusiCardForQCPASSVen(RQ_VENDER_ID_CDQC1901);
			} else {
				dp = this._oldPassfor1901;
			}
			if (dp == null) {
				return -1;
			}
			String newKey = dp;
			// When the new-key field starts with "00", characters 2–5 become the new key and
			// isUpdatePin is forced true. Otherwise the old key is rewritten and isUpdatePin is
			// forced false, whatever the caller passed. For example "00ABCD12" gives key "ABCD"
			// with an update, and "01ABCD12" keeps dp.
			boolean isfixPin1 = newP.substring(0,2).equals("00");
			isUpdatePin = isfixPin1 ? true:false;
			if (isfixPin1) {
				newKey = newP.substring(2, 6);
			}
			writeStr = targetD;
			TRACE.d("写数据%@" + writeStr);

			// The pin is the old key+pin1+pin2 followed by the new key+pin1+pin2. With defaults
			// and 4-character keys that is 48 characters.
			newPin = dp + pin1 + pin2;
			newPin = newPin + newKey + pin1 + pin2;
			TRACE.w("isUpdatePin = " + isUpdatePin + " ,writeStr = " + writeStr);
			break;
		default:
			return -1;
		}
		return pos.syncWriteBusinessCard(cardTypeStr, "00", writeStr, newPin,isUpdatePin,vender, TIME_OUT);
	}

	/**
	 * at24c01a
	 * 
	 * @param vender
	 * @param cardType
	 * @param data
	 * @return
	 */
	public int writeAT24C01AwithVenderID(int vender, int cardType, String data) {

		// Writes data unchanged with a fixed 48-zero pin and no pin update.
		TRACE.d("vender:====================" + vender + "\ncardType:===================="+cardType+"\ndata:===================="+data);
		String cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil
				.IntToHex(cardType));
		String cardPin = "000000000000000000000000000000000000000000000000";
		int flag = pos.syncWriteBusinessCard(cardTypeStr, "00", data, cardPin,false,vender, TIME_OUT);

		return flag;
	}

	/**
	 * at24c02
	 * 
	 * @param vender
	 * @param cardType
	 * @param data
	 * @return
	 */
	public int writeAT24C02withVenderID(int vender, int cardType, String data) {
		// Same as the AT24C01A writer: fixed 48-zero pin, no pin update, data unchanged.
		String cardTypeStr = QPOSUtil.byteArray2Hex(QPOSUtil
				.IntToHex(cardType));
		String cardPin = "000000000000000000000000000000000000000000000000";

		int flag = pos.syncWriteBusinessCard(cardTypeStr, "00", data, cardPin,false,vender, TIME_OUT);
		return flag;
	}

	/**
	 * 1901
	 * 
	 * @return
	 */
	public byte[] readQinChuanPassWord1901() {
		// Reads through readCard with vendor CDQC1801, which also runs readBusiCardForQCPASSVen
		// and so updates the 1801 cache and fix flag. It returns an empty array on any failure.
		String result = "";

		result = businessCard.readCard(RQ_VENDER_ID_CDQC1801,
				CardType.NON_7816_CARD_AT88SC102.ordinal());
		if (result == null || "".equals(result)) {
			return new byte[0];
		}
		byte[] cardNumber = QPOSUtil.HexStringToByteArray(result);

		// The read is copied into a fixed 20-byte buffer. Shorter reads leave trailing zero bytes,
		// and arraycopy throws when more than 20 bytes come back.
		byte[] QCData = new byte[20];
		System.arraycopy(cardNumber, 0, QCData, 0, cardNumber.length);

		byte[] y = new byte[6];

		for (int i = 0; i < y.length; i++) {
			y[i] = 0;
		}
	
		int passResult = ReadPassWord.ReadPassWord(
				QPOSUtil.byteArray2Hex(QCData), y);
		
		// Unlike the 1801 branch of readBusiCardForQCPASSVen, only return code 0 is accepted.
		// Bytes 0 and 1 of the six-byte output are returned.
		if (passResult != 0) {
			return new byte[0];
		}
		byte[] data = { y[0], y[1] };
		return data;
	}

	/**
	 * zjjk
	 * 
	 * @return
	 */
	public String readBusiCardForZJJKPASS() {
		// Reads the ZJJK card with a 48-zero pin and accepts only a 16-character result, which is
		// 8 bytes for readPass. Any failure returns "", which readCard and write102withVenderID
		// treat as no password.
		String pin = "000000000000000000000000000000000000000000000000";
		String getData = readCard(BusinessCard.RQ_VENDER_ID_ZJJK,
				CardType.NON_7816_CARD_AT88SC102.ordinal(), pin);
		if (getData == null || "".equals(getData) || getData.length() != 16) {
			return "";
		}
		byte[] res = readPass(QPOSUtil.HexStringToByteArray(getData));
		if (res == null || res.length == 0) {
			return "";
		}
		return QPOSUtil.byteArray2Hex(res);
	}

	/**
	 * Checks an 8-byte card read and returns a two-byte password. It returns an empty array when
	 * the high nibble of byte 0 is not 1 or 2, or when bytes 2 and 3 do not match the values
	 * derived from bytes 6 and 7, taken as unsigned nibbles.
	 */
	private byte[] readPass(byte[] buffer) {
		// buffer must hold at least 8 bytes.
		byte[] PASSWORD;

		if (((buffer[0] & 0xF0) == 0x10) || ((buffer[0] & 0xF0) == 0x20)) {
			byte[] bytePass = new byte[2];
			int hnow = (buffer[6] & 0xFF) >> 4;

			// Example: buffer[6] = 0x12 gives (1+4)*16 + 2 + 3 = 85 = 0x55. A high nibble of 0xC
			// or more goes past 255 and wraps in the byte cast, so 0xC0 gives 259, which becomes
			// 0x03.
			bytePass[0] = (byte) (((hnow + 4) * 16)
					+ (byte) (buffer[6] & 0x0F) + 3);
			hnow = (buffer[7] & 0xFF) >> 4;
			// Example: buffer[7] = 0x21 gives (2+2)*16 + 1 + 1 = 66 = 0x42.
			bytePass[1] = (byte) (((hnow + 2) * 16) + (buffer[7] & 0x0F) + 1);

			// 验证 密码 正确则返回密码
			if ((buffer[2] == bytePass[0]) && (buffer[3] == bytePass[1])) {
				// x2 and x3 swap the nibbles of buffer[3]. With buffer[2] = 0x55 and buffer[3] =
				// 0x42 the result is {0x24, 0x55}.
				int x2 = (buffer[3] >> 4) & 0x0F;

				int x3 = (buffer[3] << 4) & 0xF0;

				int x6 = (x2 + x3);

				PASSWORD = new byte[2];
				PASSWORD[0] = (byte) x6;
				PASSWORD[1] = buffer[2];
			} else {
				PASSWORD = new byte[0];
			}

		} else {
			PASSWORD = new byte[0];
		}
		return PASSWORD;
	}

	/**
	 * Returns a table whose "result" is "success" or "fail". Responses gathered before a failure
	 * stay in the table under their step number.
	 */
	private Hashtable<String, String> readIccCardNo() {
		Hashtable<String, String> resultTable = new Hashtable<String, String>();
		// signal re-arms the counter to 1 before each command. A callback that arrives before
		// await starts polling still counts it down to 0 and is not lost.
		await.signal();
		pos.powerOnIcc();
		try {
			// await returns the success flag of the last callback. A false flag, from a failed
			// power-on, failed APDU or onError, ends the sequence as "fail" just like a timeout.
			if (!await.await(TIME_OUT / 4)) {
				resultTable.put("result", "fail");
				return resultTable;
			}
			for (int i = 0; i < iccCardNoArr.length; i++) {
				// Cleared before each command, so a step whose callback reports failure stores "".
				apduResult = "";
				await.signal();
				pos.sendApdu(iccCardNoArr[i]);
				try {
					if (!await.await(TIME_OUT / 4)) {
						resultTable.put("result", "fail");
						return resultTable;
					}
				} catch (TimeoutException e) {
					TRACE.w("readIccCardNo excute " + i + " timeout!");
					resultTable.put("result", "fail");
					return resultTable;
				}
				resultTable.put("" + (i + 1), apduResult);
			}
		} catch (TimeoutException e) {
			TRACE.w("readIccCardNo powerOnIcc timeout!");
			resultTable.put("result", "fail");
			return resultTable;
		}

		resultTable.put("result", "success");
		return resultTable;
	}

	/**
	 * The answer arrives later through onQposInfoResult and reaches the Handler as what 1004.
	 */
	public void getPosInfo() {
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return;
		}
		pos.getQposInfo();
	}

	/**
	 * The answer arrives later through onQposIdResult and reaches the Handler as what 1005.
	 */
	public void getPosID() {
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return;
		}
		pos.getQposId();
	}

	public void setHandler(Handler mHandler) {
		handler = mHandler;
	}

	/**
	 * Does nothing when no Handler has been set.
	 */
	private void sendEmptyMessage(int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Does nothing when no Handler has been set. Otherwise the result table is posted as msg.obj
	 * with the given what code.
	 */
	private void sendMsg(Object obj, int what) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			msg.what = what;
			msg.obj = obj;
			msg.sendToTarget();
		}
	}

	/**
	 * Returns without sending anything when no device is plugged in.
	 */
	public void resetQpos() {
		AudioManager localAudioManager = (AudioManager) context
				.getSystemService(context.AUDIO_SERVICE);
		boolean flag = localAudioManager.isWiredHeadsetOn();
		pos.setPosExistFlag(flag);
		if (!flag) {// 默认返回false
			return;
		}
		pos.resetQPOS();

	}

	/**
	 * A one-shot latch that polls instead of blocking. count starts at 1, each result callback
	 * drops it to 0, and signal must re-arm it before the next request.
	 */
	private class Await {
		private int count = 1;
		private boolean success = false;

		public boolean isSuccess() {
			return success;
		}

		/**
		 * Stores the outcome before counting down, so await returns the flag of the callback that
		 * released it.
		 */
		public void setSuccess(boolean success) {
			this.success = success;
			countDown();
		}

		/**
		 * 用于等待计数，初始时为1，设置为0时，需要再次调用 signal()重新设置为1
		 */
		public void signal() {
			count = 1;
		}

		/**
		 * 使计数减一
		 */
		private void countDown() {
			// Stops at 0, so extra callbacks while unarmed only change success.
			if (count > 0) {
				count--;
			}
		}

		/**
		 * 等待方法开始等待，当计数器为0时等待结束
		 * 
		 * @param seconds
		 *            超时时间
		 * @throws TimeoutException
		 *             等待超时
		 * @return success
		 */
		public boolean await(int seconds) throws TimeoutException {
			// Polls every 500 ms. await(5) allows at most ten sleeps, about 5 seconds, before it
			// re-arms count and throws TimeoutException. An interrupted sleep is logged and still
			// counts toward the timeout.
			long temp = seconds * 1000;
			while (true) {
				if (count <= 0) {
					break;
				}
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if ((temp -= 500L) <= 0L) {
					count = 1;
					throw new TimeoutException();
				}
			}
			return success;
		}
	}

	/**
	 * Errors from the service's onDestroy are swallowed. pos and the singleton are kept, so later
	 * calls still reach the same service object.
	 */
	public void onDestroy() {
		try {
			if (pos != null) {
				pos.onDestroy();// 释放资源
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only a few callbacks act. ICC power on and off and APDU results drive Await, onError other
	 * than DEVICE_BUSY marks a failure, and the ID and info tables are forwarded to the Handler.
	 * The other callbacks are left empty.
	 */
	private class MyPosListener implements QPOSService.QPOSServiceListener {
		@Override
		public void onQposIdResult(Hashtable<String, String> paramHashtable) {

			if (paramHashtable.get("posId") != null) {
				String str1 = paramHashtable.get("posId");

			}
			if (paramHashtable.get("csn") != null) {
				String str2 = paramHashtable.get("csn");

			}
			// The whole table is forwarded whatever keys it holds. The reads above do not change
			// it.
			sendMsg(paramHashtable, 1005);
		}

		@Override
		public void onQposInfoResult(Hashtable<String, String> posInfoData) {
			if (posInfoData.get("isSupportedTrack1") != null) {
				String isSupportedTrack1 = posInfoData.get("isSupportedTrack1");

			}
			if (posInfoData.get("isSupportedTrack2") != null) {
				String isSupportedTrack2 = posInfoData.get("isSupportedTrack2");

			}
			if (posInfoData.get("isSupportedTrack3") != null) {
				String isSupportedTrack3 = posInfoData.get("isSupportedTrack3");

			}
			if (posInfoData.get("bootloaderVersion") != null) {
				String bootloaderVersion = posInfoData.get("bootloaderVersion");
			}
			if (posInfoData.get("firmwareVersion") != null) {
				String firmwareVersion = posInfoData.get("firmwareVersion");
			}
			if (posInfoData.get("isUsbConnected") != null) {
				String isUsbConnected = posInfoData.get("isUsbConnected");
			}
			if (posInfoData.get("isCharging") != null) {
				String isCharging = posInfoData.get("isCharging");
			}
			if (posInfoData.get("batteryLevel") != null) {
				String batteryLevel = posInfoData.get("batteryLevel");
			}
			if (posInfoData.get("hardwareVersion") != null) {
				String hardwareVersion = posInfoData.get("hardwareVersion");
			}

			// The whole info table goes to the Handler as what 1004.
			sendMsg(posInfoData, 1004);

		}

		@Override
		public void onDoTradeResult(
				QPOSService.DoTradeResult paramDoTradeResult,
				Hashtable<String, String> paramHashtable) {

		}

		@Override
		public void onRequestSignatureResult(byte[] arg0) {

		}

		@Override
		public void onRequestSelectEmvApp(ArrayList<String> arg0) {
		}

		@Override
		public void onRequestOnlineProcess(String arg0) {

		}

		@Override
		public void onRequestFinalConfirm() {

		}

		@Override
		public void onRequestIsServerConnected() {

		}

		@Override
		public void onRequestUpdateWorkKeyResult(
				QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onRequestTransactionResult(
				QPOSService.TransactionResult arg0) {

		}

		@Override
		public void onRequestTime() {

		}

		@Override
		public void onRequestTransactionLog(String arg0) {

		}

		@Override
		public void onRequestBatchData(String arg0) {

		}

		@Override
		public void onReturnPowerOffNFCResult(boolean arg0) {

		}

		@Override
		public void onRequestSetAmount() {
		}

		@Override
		public void onReturnGetPinResult(Hashtable<String, String> paramHashtable) {
		}

		@Override
		public void onRequestNoQposDetected() {
			TRACE.w("onRequestNoQposDetected");
		}

		@Override
		public void onRequestQposConnected() {
			TRACE.w("onRequestQposConnected");
		}

		@Override
		public void onRequestQposDisconnected() {
			TRACE.w("onRequestQposDisconnected");
		}
		
		@Override
		public void onBluetoothBondFailed() {
		}

		@Override
		public void onBluetoothBondTimeout() {
		}

		@Override
		public void onBluetoothBonded() {
		}

		@Override
		public void onBluetoothBonding() {
		}

		@Override
		public void onEmvICCExceptionData(String arg0) {

		}

		@Override
		public void onError(QPOSService.Error arg0) {
			// DEVICE_BUSY does not release Await, so a waiting readIccCardNo keeps polling until a
			// later callback or the timeout.
			if (arg0 != QPOSService.Error.DEVICE_BUSY) {
				await.setSuccess(false);
				TRACE.w("onError: " + arg0);
			}
		}

		@Override
		public void onGetCardNoResult(String arg0) {

		}

		@Override
		public void onGetInputAmountResult(boolean paramBoolean,
				String paramString) {

		}

		@Override
		public void onGetPosComm(int arg0, String arg1, String arg2) {

		}

		@Override
		public void onPinKey_TDES_Result(String arg0) {

		}

		@Override
		public void onReadBusinessCardResult(boolean arg0, String arg1) {

		}

		@Override
		public void onRequestCalculateMac(String arg0) {

		}

		@Override
		public void onRequestDisplay(QPOSService.Display arg0) {

		}

		@Override
		public void onRequestWaitingUser() {

		}

		@Override
		public void onRequestSetPin() {

		}

		/**
		 * Power-off results also count down the shared Await, so they can release whichever wait
		 * is armed.
		 */
		@Override
		public void onReturnPowerOffIccResult(boolean arg0) {
			TRACE.w("onReturnPowerOffIccResult"+arg0);
			if (arg0) {
				await.setSuccess(true);
			} else {
				await.setSuccess(false);
			}
		}

		@Override
		public void onReturnPowerOnIccResult(boolean arg0, String arg1,
				String arg2, int arg3) {
			TRACE.w("onReturnPowerOnIccResult"+arg0);
			// Releases the power-on wait in readIccCardNo with the device's success flag.
			if (arg0) {
				await.setSuccess(true);
			} else {
				await.setSuccess(false);
			}
		}

		@Override
		public void onReturnApduResult(boolean arg0, String arg1, int arg2) {
			TRACE.w("onReturnApduResult"+arg0);
			// The response text is kept only on success. A failed APDU clears apduResult, so
			// readIccCardNo never stores the previous step's answer.
			if (arg0) {
				await.setSuccess(true);
				apduResult = arg1;
			} else {
				await.setSuccess(false);
				apduResult = "";
			}
		}

		@Override
		public void onReturnBatchSendAPDUResult(
				LinkedHashMap<Integer, String> arg0) {

		}

		@Override
		public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {

		}

		@Override
		public void onReturnPowerOnNFCResult(boolean arg0, String arg1,
				String arg2, int arg3) {

		}

		@Override
		public void onReturnSetMasterKeyResult(boolean arg0) {

		}

		@Override
		public void onReturnSetSleepTimeResult(boolean arg0) {

		}

		@Override
		public void onReturniccCashBack(Hashtable<String, String> arg0) {

		}

		@Override
		public void onReturnDownloadRsaPublicKey(HashMap<String, String> arg0) {

		}

		@Override
		public void onUpdateMasterKeyResult(boolean arg0,
				Hashtable<String, String> arg1) {

		}

		@Override
		public void onSetParamsResult(boolean arg0, Hashtable<String, Object> arg1) {

		}

		@Override
		public void onReturnCustomConfigResult(boolean arg0, String arg1) {

		}

		@Override
		public void onReturnReversalData(String arg0) {

		}

		@Override
		public void onConfirmAmountResult(boolean arg0) {

		}

		@Override
		public void onCbcMacResult(String arg0) {

		}

		@Override
		public void onLcdShowCustomDisplay(boolean arg0) {

		}

		@Override
		public void onUpdatePosFirmwareResult(
				QPOSService.UpdateInformationResult arg0) {

		}

		@Override
		public void onWriteBusinessCardResult(boolean arg0) {

		}
	}
}
