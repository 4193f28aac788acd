/*
 * Stand-in for the MH card reader SDK's QPOSService (outside code; the vendor library is not part
 * of the project). It simulates the reader in memory, one card per vendor, and answers every
 * sync* call at once on the caller's thread (BusinessCard calls them on the main looper, so they
 * must never wait on it). While setPosExistFlag(false) is in force every sync* call fails.
 *
 * Cards (hex text is upper case; type is the hex of BusinessCard's card type: 05 4442, 08 102,
 * 0B/0C AT24C; len and addr are not used):
 * - 4442, vendors 2, 3, 5, 10, 16, 17: 256 bytes (byte i = i) and PSC FF FF FF. A read returns the
 *   256 bytes; a write needs pin = PIN1 ‖ PIN2 with PIN1 = the PSC, writes bytes 32..255 (2, 10,
 *   17), 0..127 (3), 8..20 and 32..255 (5) or 0..79 (16), then sets the PSC to PIN2.
 * - AT24C, vendors 2 and 17: 128 bytes (byte i = i), no PIN. Read and write with types 0B/0C
 *   (type 05 reads the vendor's 4442 card); a write takes up to 128 bytes from 0.
 * - 102, vendors 6, 15, 34, 1801, 1901: 160 bytes = common 22 (FZ 0..1, IZ 2..9, SC 10..11, SCAC
 *   12..13, CPZ 14..21) ‖ area one 70 ‖ area two 68. Reads without the code (pins of F): 6 gives
 *   common 22 ‖ area one 1..16 ‖ area two 2..47 (84 bytes), 34 area one 0..11. Vendors 15, 1801
 *   and 1901 read with the 48-zero pin only their password area (15: the CPZ, 16 hex chars;
 *   1801/1901: IZ ‖ FFFFFFFF ‖ CPZ, 40 hex chars for ReadPassWord) and with a pin starting with the
 *   code their image: 15 area one 1..54 ‖ area two 2..25 (78), 1801 IZ ‖ CPZ ‖ area one 0..33
 *   (50), 1901 all 160. A wrong code gives null. Writes carry pin = (code ‖ 10 bytes) twice; the
 *   first code is verified, the data goes to 6: IZ 0..1, area one 1..15, area two 2..47 (63
 *   bytes); 15: area one 1..54, area two 2..25 (78); 34: area one 0..11 (12); 1801: IZ, area one
 *   0..33 (42); 1901: IZ, CPZ 2..3, area one, area two (148); then the code becomes the second one.
 *   Codes: 6 and 34 F0F0; 15 6378 from its CPZ 10 00 78 36 00 00 35 15 (the CPZ rule); 1801 and
 *   1901 the ReadPassWord code of their IZ and CPZ.
 * - CPU card (syncReadZRCPUCardDelay): card 1234567890000001, type 12 (writable), balance 0;
 *   cardAreaAndcardDiv = quY(8) ‖ fenS(8), randomNum ‖ randomEncrypt = 16 random bytes,
 *   randomCode 12 bytes. An init (syncBuyGasInitializeGasV) on an empty writable card answers 16
 *   bytes derived from randomCode, quantity and terminal and keeps the quantity; syncBuyGasDate
 *   then loads it (the balance becomes the quantity) and moves randomCode on. No MAC is checked.
 * A write with a wrong PIN or data of another length fails and changes nothing.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.cdqckj.pwd.ReadPassWord;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class QPOSService {

	public enum Error {
		DEVICE_BUSY
	}

	public enum DoTradeResult {
	}

	public enum UpdateInformationResult {
	}

	public enum TransactionResult {
	}

	public enum Display {
	}

	public interface QPOSServiceListener {
		void onQposIdResult(Hashtable<String, String> posIdTable);

		void onQposInfoResult(Hashtable<String, String> posInfoData);

		void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

		void onRequestSignatureResult(byte[] signature);

		void onRequestSelectEmvApp(ArrayList<String> appList);

		void onRequestOnlineProcess(String tlv);

		void onRequestFinalConfirm();

		void onRequestIsServerConnected();

		void onRequestUpdateWorkKeyResult(UpdateInformationResult result);

		void onRequestTransactionResult(TransactionResult result);

		void onRequestTime();

		void onRequestTransactionLog(String tlv);

		void onRequestBatchData(String tlv);

		void onReturnPowerOffNFCResult(boolean isSuccess);

		void onRequestSetAmount();

		void onReturnGetPinResult(Hashtable<String, String> result);

		void onRequestNoQposDetected();

		void onRequestQposConnected();

		void onRequestQposDisconnected();

		void onBluetoothBondFailed();

		void onBluetoothBondTimeout();

		void onBluetoothBonded();

		void onBluetoothBonding();

		void onEmvICCExceptionData(String tlv);

		void onError(Error errorState);

		void onGetCardNoResult(String cardNo);

		void onGetInputAmountResult(boolean isSuccess, String amount);

		void onGetPosComm(int mode, String amount, String posId);

		void onPinKey_TDES_Result(String encPin);

		void onReadBusinessCardResult(boolean isSuccess, String result);

		void onRequestCalculateMac(String calMac);

		void onRequestDisplay(Display displayMsg);

		void onRequestWaitingUser();

		void onRequestSetPin();

		void onReturnPowerOffIccResult(boolean isSuccess);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);

		void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);

		void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchApdu);

		void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLen);

		void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLen);

		void onReturnSetMasterKeyResult(boolean isSuccess);

		void onReturnSetSleepTimeResult(boolean isSuccess);

		void onReturniccCashBack(Hashtable<String, String> result);

		void onReturnDownloadRsaPublicKey(HashMap<String, String> map);

		void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> result);

		void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> result);

		void onReturnCustomConfigResult(boolean isSuccess, String result);

		void onReturnReversalData(String tlv);

		void onConfirmAmountResult(boolean isSuccess);

		void onCbcMacResult(String result);

		void onLcdShowCustomDisplay(boolean isSuccess);

		void onUpdatePosFirmwareResult(UpdateInformationResult result);

		void onWriteBusinessCardResult(boolean isSuccess);
	}

	private static final String ZERO_PIN = "000000000000000000000000000000000000000000000000";
	/** Offsets in a 102 card's 160 bytes. */
	private static final int IZ = 2, SC = 10, CPZ = 14, AREA1 = 22, AREA2 = 92;

	private static QPOSService instance = null;

	private Context context;
	private QPOSServiceListener listener;
	private boolean posExist = false;

	private final HashMap<Integer, byte[]> card4442 = new HashMap<Integer, byte[]>();
	private final HashMap<Integer, byte[]> psc4442 = new HashMap<Integer, byte[]>();
	private final HashMap<Integer, byte[]> cardAT24C = new HashMap<Integer, byte[]>();
	private final HashMap<Integer, byte[]> card102 = new HashMap<Integer, byte[]>();

	private final byte[] cpuCardNo = bytes("1234567890000001");
	private final byte[] cpuRandomCode = bytes("A1A2A3A4A5A6A7A8A9AAABAC");
	private final byte[] cpuQuY = bytes("5100000000000001");
	private final byte[] cpuFenS = bytes("0000000000000001");
	private final SecureRandom random = new SecureRandom();
	private int cpuType = 0x12;
	private int cpuBalance = 0;
	private int cpuPending = -1;

	public static QPOSService getInstance() {
		if (instance == null) {
			instance = new QPOSService();
		}
		return instance;
	}

	private QPOSService() {
		int[] vendors4442 = { 2, 3, 5, 10, 16, 17 };
		for (int v : vendors4442) {
			card4442.put(v, pattern(256));
			psc4442.put(v, bytes("FFFFFF"));
		}
		cardAT24C.put(2, pattern(128));
		cardAT24C.put(17, pattern(128));
		card102.put(6, new102("0600000000000001", "0600000000000001", "F0F0"));
		card102.put(34, new102("3400000000000001", "3400000000000001", "F0F0"));
		card102.put(15, new102("1500000000000001", "1000783600003515", "6378"));
		card102.put(1801, new102("1801000000000001", "2014121000000001", null));
		card102.put(1901, new102("1901000000000001", "2014120100000001", null));
	}

	public void setConext(Context context) {
		this.context = context;
	}

	public void initListener(QPOSServiceListener listener) {
		this.listener = listener;
	}

	public void setPosExistFlag(boolean exist) {
		posExist = exist;
	}

	/**
	 * 0 when the reader is present, else -1.
	 */
	public int syncStartPowerWithVender(int vender, int cardType, int timeout) {
		return posExist ? 0 : -1;
	}

	/**
	 * 0 when the reader is present and holds a card of that vendor, else -1.
	 */
	public int syncResetCard(int vender, int cardType, int timeout) {
		if (!posExist) {
			return -1;
		}
		boolean known = card4442.containsKey(vender) || cardAT24C.containsKey(vender)
				|| card102.containsKey(vender);
		return known ? 0 : -1;
	}

	public String syncReadBusinessCard(String type, String addr, int len, String pin,
			int vender, int timeout) {
		if (!posExist || pin == null) {
			return null;
		}
		boolean zeroPin = ZERO_PIN.equals(pin);
		int cardType = Integer.parseInt(type, 16);
		if ((cardType == 11 || cardType == 12) && cardAT24C.containsKey(vender)) {
			return hex(cardAT24C.get(vender), 0, 128);
		}
		if (card4442.containsKey(vender)) {
			return hex(card4442.get(vender), 0, 256);
		}
		byte[] z = card102.get(vender);
		if (z == null) {
			return null;
		}
		switch (vender) {
		case 6:
			return hex(z, 0, 22) + hex(z, AREA1 + 1, 16) + hex(z, AREA2 + 2, 46);
		case 34:
			return hex(z, AREA1, 12);
		}
		if (zeroPin) {
			if (vender == 15) {
				return hex(z, CPZ, 8);
			}
			return hex(z, IZ, 8) + "FFFFFFFF" + hex(z, CPZ, 8);
		}
		if (!pin.regionMatches(true, 0, hex(z, SC, 2), 0, 4)) {
			return null;
		}
		switch (vender) {
		case 15:
			return hex(z, AREA1 + 1, 54) + hex(z, AREA2 + 2, 24);
		case 1801:
			return hex(z, IZ, 8) + hex(z, CPZ, 8) + hex(z, AREA1, 34);
		default:
			return hex(z, 0, 160);
		}
	}

	/**
	 * 0 when written, -1 otherwise.
	 */
	public int syncWriteBusinessCard(String type, String addr, String data, String pin,
			boolean isUpdatePin, int vender, int timeout) {
		if (!posExist || type == null) {
			return -1;
		}
		byte[] d = bytes(data);
		byte[] p = bytes(pin);
		if (d == null || p == null) {
			return -1;
		}
		int cardType = Integer.parseInt(type, 16);
		if (cardType == 11 || cardType == 12) {
			byte[] m = cardAT24C.get(vender);
			if (m == null || d.length > m.length) {
				return -1;
			}
			System.arraycopy(d, 0, m, 0, d.length);
			return 0;
		}
		if (cardType == 5) {
			byte[] m = card4442.get(vender);
			byte[] k = psc4442.get(vender);
			if (m == null || p.length != 6 || !same(p, 0, k, 0, 3)) {
				return -1;
			}
			byte[] w = m.clone();
			boolean ok;
			switch (vender) {
			case 3:
				ok = place(d, w, 0, 128);
				break;
			case 5:
				ok = place(d, w, 8, 13, 32, 224);
				break;
			case 16:
				ok = place(d, w, 0, 80);
				break;
			default:
				ok = place(d, w, 32, 224);
				break;
			}
			if (!ok) {
				return -1;
			}
			System.arraycopy(w, 0, m, 0, m.length);
			System.arraycopy(p, 3, k, 0, 3);
			return 0;
		}
		if (cardType == 8) {
			byte[] z = card102.get(vender);
			if (z == null || p.length != 24 || !same(p, 0, z, SC, 2)) {
				return -1;
			}
			byte[] w = z.clone();
			boolean ok;
			switch (vender) {
			case 6:
				ok = place(d, w, IZ, 2, AREA1 + 1, 15, AREA2 + 2, 46);
				break;
			case 15:
				ok = place(d, w, AREA1 + 1, 54, AREA2 + 2, 24);
				break;
			case 34:
				ok = place(d, w, AREA1, 12);
				break;
			case 1801:
				ok = place(d, w, IZ, 8, AREA1, 34);
				break;
			default:
				ok = place(d, w, IZ, 8, CPZ + 2, 2, AREA1, 70, AREA2, 68);
				break;
			}
			if (!ok) {
				return -1;
			}
			System.arraycopy(w, 0, z, 0, z.length);
			System.arraycopy(p, 12, z, SC, 2);
			return 0;
		}
		return -1;
	}

	public Hashtable<String, String> syncReadZRCPUCardDelay(int timeout) {
		if (!posExist) {
			return null;
		}
		Hashtable<String, String> result = new Hashtable<String, String>();
		result.put("userCardNO", hex(cpuCardNo, 0, 8));
		result.put("randomCode", hex(cpuRandomCode, 0, 12));
		byte[] drawn = new byte[16];
		random.nextBytes(drawn);
		result.put("randomNum", hex(drawn, 0, 8));
		result.put("randomEncrypt", hex(drawn, 8, 8));
		result.put("cardAreaAndcardDiv", hex(cpuQuY, 0, 8) + hex(cpuFenS, 0, 8));
		result.put("userCardType", hex(new byte[] { (byte) cpuType }, 0, 1));
		result.put("remainingBalance", hex(int4(cpuBalance), 0, 4));
		return result;
	}

	/**
	 * The 16-byte init answer as hex, or "" when there is no reader, the card is not an empty
	 * writable one or the terminal number is not hex.
	 */
	public String syncBuyGasInitializeGasV(int qtyX100, String terminalNO, int timeout) {
		cpuPending = -1;
		byte[] term = bytes(terminalNO);
		if (!posExist || term == null || term.length == 0 || cpuType != 0x12 || cpuBalance != 0) {
			return "";
		}
		byte[] q = int4(qtyX100);
		byte[] answer = new byte[16];
		for (int i = 0; i < answer.length; i++) {
			answer[i] = (byte) (cpuRandomCode[i % 12] ^ q[i % 4] ^ term[i % term.length]);
		}
		cpuPending = qtyX100;
		return hex(answer, 0, 16);
	}

	/**
	 * Loads the quantity of the last init; false without reader, init or hex arguments.
	 */
	public boolean syncBuyGasDate(String orders, String mackey, String randomCode, int timeout) {
		if (!posExist || cpuPending < 0 || bytes(orders) == null || bytes(mackey) == null
				|| bytes(randomCode) == null) {
			return false;
		}
		cpuBalance = cpuPending;
		cpuPending = -1;
		cpuRandomCode[11]++;
		return true;
	}

	/**
	 * BusinessCard calls these only from code that nothing runs: they do nothing.
	 */
	public void powerOnIcc() {
	}

	public void sendApdu(String apdu) {
	}

	public void getQposInfo() {
	}

	public void getQposId() {
	}

	public void resetQPOS() {
	}

	public void onDestroy() {
		listener = null;
		context = null;
	}

	private static byte[] new102(String iz, String cpz, String sc) {
		byte[] z = pattern(160);
		z[0] = 0x0F;
		z[1] = 0x0F;
		System.arraycopy(bytes(iz), 0, z, IZ, 8);
		System.arraycopy(bytes(cpz), 0, z, CPZ, 8);
		z[12] = (byte) 0xFF;
		z[13] = (byte) 0xFF;
		if (sc == null) {
			byte[] pw = new byte[6];
			ReadPassWord.ReadPassWord(iz + "FFFFFFFF" + cpz, pw);
			z[SC] = pw[0];
			z[SC + 1] = pw[1];
		} else {
			System.arraycopy(bytes(sc), 0, z, SC, 2);
		}
		return z;
	}

	/**
	 * Copies the data into w, part by part, at the (offset, length) pairs given; false (nothing
	 * copied) when the data length is not the sum of the lengths.
	 */
	private static boolean place(byte[] d, byte[] w, int... parts) {
		int total = 0;
		for (int i = 1; i < parts.length; i += 2) {
			total += parts[i];
		}
		if (d.length != total) {
			return false;
		}
		int at = 0;
		for (int i = 0; i < parts.length; i += 2) {
			System.arraycopy(d, at, w, parts[i], parts[i + 1]);
			at += parts[i + 1];
		}
		return true;
	}

	private static boolean same(byte[] a, int ia, byte[] b, int ib, int len) {
		for (int i = 0; i < len; i++) {
			if (a[ia + i] != b[ib + i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] pattern(int len) {
		byte[] m = new byte[len];
		for (int i = 0; i < len; i++) {
			m[i] = (byte) i;
		}
		return m;
	}

	private static byte[] int4(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Hex text to bytes; null for null, odd length or a non-hex character.
	 */
	private static byte[] bytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int h = Character.digit(hex.charAt(2 * i), 16);
			int l = Character.digit(hex.charAt(2 * i + 1), 16);
			if (h < 0 || l < 0) {
				return null;
			}
			b[i] = (byte) ((h << 4) | l);
		}
		return b;
	}
}
