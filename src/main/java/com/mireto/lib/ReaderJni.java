/*
 * Binds to two native reader libraries and adds Java helpers that send smart-card commands written
 * as hex text. A command string is converted to bytes, sent through SP_SendCommand, checked for a
 * trailing 90 00 status word, and the rest is returned as lowercase hex. IRK_Auth resets the SAM
 * and CPU-card slots, then AuthenticateUKMF runs a chain of commands. It selects, fetches a card
 * random, has the card authenticate it, delivers a key to the SAM from ATR bytes, has the SAM
 * encipher the random, and compares both results. The Parcelable part carries no state.
 */
package com.mireto.lib;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

public class ReaderJni implements Parcelable {
	static {
		// Runs once at class initialisation; every native method below needs these libraries, and
		// a failed load throws UnsatisfiedLinkError.
		System.loadLibrary("MH_ReadPassWord");
		System.loadLibrary("TZX_A");
	}
	/**
	 * Nothing is written to the parcel, so each unparcel just makes a fresh instance.
	 */
	public static final Parcelable.Creator<ReaderJni> CREATOR = new Parcelable.Creator<ReaderJni>() {
		@Override
		public ReaderJni createFromParcel(Parcel source) {
			return new ReaderJni();
		}

		@Override
		public ReaderJni[] newArray(int size) {
			return new ReaderJni[size];
		}
	};	

	/**
	 * Card slots of the CPU card and the first SAM, as AuthenticateUKMF and IRK_Auth use them.
	 */
	private final byte CPU_CARD = 32;
	private final byte SAM1_CARD = 33;
	/**
	 * Command strings in hex-text form, two characters per byte, as SP_cpu_slt_apdu_asc_cmd
	 * accepts.
	 */
	final String SELECT_MF = "00A40000023F00";
	final String SELECT_DDF1 = "00A4010002DDF1";
	final String SELECT_DF01 = "00A4000002DF01";
	final String SELECT_DF0A = "00A4000002DF0A";
	final String SELECT_EF05 = "00A4020002EF05";
	final String SELECT_EF06 = "00A4020002EF06";
	final String SELECT_EF0C = "00A4020002EF0C";
	final String SELECT_MF_NAME = "00A404000F7378312E73682EC9E7BBE1B1A3D5CF";
	final String SELECT_MF_AID = "00A4040006D15600000500";
	final String READ_RECORD01 = "00B2010000";
	final String READ_RECORD07 = "00B2070000";
	final String READ_RECORDDA = "00B2DA0000";
	final String GET_RANDOM = "0084000008";
	final String DELIVERY_KEY_DF0A = "BFDE288110";
	final String DELIVERY_KEY_MF_EF0C = "BFDE485018";
	final String DELIVERY_KEY_MF_EF0CU = "BFDE484F183333303630307378";
	final String DELIVERY_KEY_MF_UKMF = "BFDE481218";
	final String DELIVERY_KEY_IRK = "BFDE670820";
	final String CIPHER_DATA = "80FA000008";
	final String CIPHER_DATA_IRK = "80FA000018";
	final String EXTERNAL_AUTH_MF = "0082000410";

/**
 * Reads character pairs as high and low nibbles, accepting 0-9, a-f and A-F. For "3F", '3' (48+3)
 * gives 3 and 'F' (65+5) gives 15, so 3*16+15 = 0x3F. An odd last character is ignored. A non-hex
 * character leaves that nibble at its previous value. HexDataOut needs length/2 bytes, and 0 is
 * always returned.
 */
public static int AsciiToHex(String Ascii, byte[] HexDataOut) {
	byte hconval = 0x00;
	byte lconval = 0x00;
	byte[] stringArr;
	stringArr = Ascii.getBytes();
	for (int i = 0; i < Ascii.length() / 2; i++) {
		byte aHighbit = stringArr[i * 2];
		byte aLowbit = stringArr[i * 2 + 1];

		if (aHighbit >= 97 && aHighbit <= 102)
			hconval = (byte) (aHighbit - 97 + 10);
		if (aHighbit >= 65 && aHighbit <= 70)
			hconval = (byte) (aHighbit - 65 + 10);
		if (aHighbit >= 48 && aHighbit <= 57)
			hconval = (byte) (aHighbit - 48);

		if (aLowbit >= 97 && aLowbit <= 102)
			lconval = (byte) (aLowbit - 97 + 10);
		if (aLowbit >= 65 && aLowbit <= 70)
			lconval = (byte) (aLowbit - 65 + 10);
		if (aLowbit >= 48 && aLowbit <= 57)
			lconval = (byte) (aLowbit - 48);

		HexDataOut[i] = (byte) (hconval * 16 + lconval);
	}
	return 0;
}

// 将字节数组转换为16进制字符串
public static final String bytesToHexString_bylen(byte[] bArray, int len) {
	StringBuffer sb = new StringBuffer(bArray.length);
	String sTemp;
	for (int i = 0; i < len; i++) {
		sTemp = Integer.toHexString(0xFF & bArray[i]);
		if (sTemp.length() < 2)
			sb.append(0);
		sb.append(sTemp.toUpperCase());
	}
	return sb.toString();
}
	
	/**
	 * Same lowercase encoding as in ReaderDevice; SP_SendCommand_ASC relies on it for responses.
	 */
	String get_recv_data_str(byte[] rcv_buff, int len) {
		StringBuffer sbHexBuffer = new StringBuffer();
		int i;
		for (i = 0; i < len; i++) {
			if (((char) rcv_buff[i] & 0xf0) == 0) {
				sbHexBuffer.append(0);
			}
			sbHexBuffer.append(Integer.toHexString((char) rcv_buff[i] & 0xff));
		}
		return sbHexBuffer.toString();
	}
	

		public ReaderJni() {
		}

		/**
		 * Writes nothing, matching createFromParcel, which reads nothing.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		/*
		 * 打开USB设备
		 */
		
	public native int SP_ReaderOpen(Activity activity, byte[] band);
	

		/*
		 * 接触式操作：获取读卡器当前状态 
		 */
		public native int SP_ReaderStatus(byte CardSlot, byte Atr[]);
		
		/*
		 * 接触式操作：复位卡片，可以获取ATR
		 */
		public native int SP_ResetCard(byte CardSlot, byte Atr[], int[] AtrLen);

		/*
		 * 接触式操作：发送命令
		 */
		public native int SP_SendCommand(byte CardSlot, long ApduLen,
				byte ApduBuff[], byte RecvBuff[], int[] RecvLen);
		
		
		/*
		 * 非接操作
		 */			
		public native short rf_cpu_trn(int icdev, byte xSnr[], byte xSak[]);

		/*
		 * 可以操作非接命令
		 */			
		public native int cpu_slt_apdu(int icdev, int card_slot, int send_c_len, byte send_c_apdu[], int[] recv_r_len, byte recv_r_apdu[]);
		
			//密码功能
		public static native int ReadPassWord(String szLicense,
				byte[] szSerialNumberReturn);
		
		/**
		 * szAtrBuf is the CPU card's ATR as hex text and must hold at least 34 characters. Returns
		 * -1 to -5 for a failed step, 0 when the SAM result equals the card's, otherwise 1.
		 */
		int AuthenticateUKMF(byte[] szAtrBuf) {
			byte[] tmp_apdu = new byte[64];
			byte[] recv_r_len = new byte[1];
			byte[] szInterData = new byte[512], szRetData = new byte[512];
			byte[] szRandom = new byte[56];

			clear_byte_array(tmp_apdu);
			if (SP_cpu_slt_apdu_asc_cmd(CPU_CARD,
					"00A404000F7378312E73682EC9E7BBE1B1A3D5CF", recv_r_len,
					tmp_apdu) != 0)
				return -1;

			//Authenticate PPSAM
			//1.1.Get Random
			clear_byte_array(szRandom);
			// The 8 random bytes come back as 16 hex characters in szRandom.
			if (SP_cpu_slt_apdu_asc_cmd(CPU_CARD, "0084000008", recv_r_len, szRandom) != 0)
				return -2;
			//1.2.Internal Authenticate
			byte[] mybyte = new byte[44];
			// 10 header characters plus the random twice (32 characters) plus "01" make 44
			// characters, or 17 data bytes, which matches the 0x11 length byte in the header.
			byte[] template = "0088000011".getBytes();
			for(int i=0; i<10; i++)
			{
				mybyte[i] = template[i];
			}
			for(int i=0; i<16; i++)
			{
				mybyte[i + 10] = szRandom[i];
			}
			for(int i=0; i<16; i++)
			{
				mybyte[i + 26] = szRandom[i];
			}
			mybyte[42] = '0';
			mybyte[43] = '1';
			clear_byte_array(szInterData);
			if(SP_cpu_slt_apdu_asc_cmd(CPU_CARD, new String(mybyte), recv_r_len, szInterData) != 0)
				return -2;
			 
			
			//2.Authentication UKMF
			//2.1.Select File
			 clear_byte_array(tmp_apdu);
			if(SP_cpu_slt_apdu_asc_cmd(SAM1_CARD, "00A4040006D15600000590", recv_r_len,tmp_apdu) != 0)
				return -3;
			//2.2.Deliver Key
			 mybyte = new byte[74];
			 template = "BFDE670820".getBytes();
			for(int i=0; i<10; i++)
			{
				mybyte[i] = template[i];
			}
			for(int i=0; i<16; i++)
			{
				// ATR hex characters 18 to 33 are ATR bytes 9 to 16.
				mybyte[i + 10] = szAtrBuf[i + 18];
			}
			template = "35333031303073783533303030307368".getBytes();
			for(int i=0; i<32; i++)
			{
				mybyte[i + 26] = template[i];
			}
			for(int i=0; i<16; i++)
			{
				mybyte[i + 58] = szRandom[i];
			}
			String szDlvrBuf = new String(mybyte);

			 clear_byte_array(tmp_apdu);
			if(SP_cpu_slt_apdu_asc_cmd(SAM1_CARD, szDlvrBuf, recv_r_len,tmp_apdu) != 0)
				return -4;
			//2.3.Get RND And compare
			mybyte = new byte[26];
			// 10 header characters plus 16 random characters send 8 data bytes, matching the
			// length byte 08.
			template = "80FA000008".getBytes();
			for(int i=0; i<10; i++)
			{
				mybyte[i] = template[i];
			}
			for(int i=0; i<16; i++)
			{
				mybyte[i + 10] = szRandom[i];
			}
			clear_byte_array(szRetData);
			if(SP_cpu_slt_apdu_asc_cmd(SAM1_CARD, new String(mybyte), recv_r_len, szRetData) != 0)
				return -5;
			 // Whole 512-byte buffers are compared; both were zeroed first, so trailing zeros
			 // match and only the response text decides.
			 String strRetData = new String(szRetData);
			 String strInterData = new String(szInterData);
			if(strRetData.equals(strInterData))
				return 0;
			return 1;
			}
		
	/**
	 * Zeroing matters because responses are copied in without a terminator and later compared as
	 * whole buffers.
	 */
	int clear_byte_array(byte[] arr) {
		for (int i = 0; i < arr.length; i++) {
			arr[i] = 0x00;
		}
		return 0;
	}

	/**
	 * Rejects commands over 128 hex characters (twice the 64-byte buffer). On success it copies
	 * the response text into recv_asc_cmd, which must be long enough to hold it.
	 */
	int SP_cpu_slt_apdu_asc_cmd(byte card_slot, String send_asc_cmd,
			byte[] recv_len, byte[] recv_asc_cmd) {
		byte[] recv_buff = new byte[64];
		byte[] recv_buff_tmp;
		String[] str_recv = new String[1];
		int retval = -1;
		if (send_asc_cmd.length() > recv_buff.length * 2)
			return -1;
		retval = SP_SendCommand_ASC(card_slot, send_asc_cmd, str_recv);
		if (retval == 0) {
			recv_buff_tmp = str_recv[0].getBytes();
			clear_byte_array(recv_asc_cmd);
			for (int i = 0; i < recv_buff_tmp.length; i++) {
				recv_asc_cmd[i] = recv_buff_tmp[i];
			}
		}
		return retval;
	}

	/**
	 * Returns -1 if the native send fails, -3 for a reply under 2 bytes, -2 if the status word is
	 * not 90 00, and otherwise 0 with the data in str_recv_arr[0]. The command may be at most 100
	 * bytes.
	 */
	public int SP_SendCommand_ASC(byte CardSlot, String SendcmdString,
			String[] str_recv_arr) {
		byte[] HexData = new byte[100];
		byte[] RevcBuff = new byte[64];
		int[] RecvLen = new int[1];
		int dwRet;

		AsciiToHex(SendcmdString, HexData);

		dwRet = SP_SendCommand(CardSlot, SendcmdString.length() / 2,
				HexData, RevcBuff, RecvLen);
		if (dwRet != 0) {
			return -1;
		} else {
			get_recv_data_str(RevcBuff, RecvLen[0]);
		}

		// strip the status word 90 00
		if (RecvLen[0] >= 2) {
			// For a 10-byte reply ending 90 00, RecvLen drops to 8 and the caller gets 16 hex
			// characters.
			if (RevcBuff[RecvLen[0] - 2] != (byte) 0x90
					|| RevcBuff[RecvLen[0] - 1] != 0x00) {
				return -2;
			} else {
				RecvLen[0] = RecvLen[0] - 2;
			}
		} else {
			return -3;
		}
		String str_recv = get_recv_data_str(RevcBuff, RecvLen[0]);
		str_recv_arr[0] = str_recv;
		return 0;
	}
		
		/**
		 * Returns the ATR as uppercase hex, or an empty string when the reset fails, which callers
		 * treat as an error.
		 */
		String sp_cpu_reset_asc(byte cardslot, int icdev) {
			int[] retlen = new int[1];
			byte[] buff = new byte[64];
			int retval = -1;
			retval = SP_ResetCard(cardslot, buff, retlen);
			if (retval != 0) {
				return "";
			}
			return bytesToHexString_bylen(buff, retlen[0]);
		}

		/**
		 * The SAM is reset first (-1 on failure), then the CPU card (-2). Only the CPU card's ATR
		 * is passed on, as ASCII bytes of its hex text.
		 */
		public int IRK_Auth() {

			String szIrkBuf = sp_cpu_reset_asc(SAM1_CARD, 0);
			if (szIrkBuf.isEmpty()) {
				return -1;
			}

			String szAtrBuf = sp_cpu_reset_asc(CPU_CARD, 0);
			if(szAtrBuf.isEmpty()){
				return -2;
			}
			return   AuthenticateUKMF(szAtrBuf.getBytes());
		}
		
		
			
			
	/**
	 * Native methods bind by JNI symbol name to package, class and method, so renaming any of them
	 * breaks the binding.
	 */
	public native int SP_ReaderClose();
	public native int SP_GetLibVer(byte[] strLibVerBuf);
	public native int SP_ReadIDInfo(byte[] name, byte[] sex,
			byte[] nation, byte[] birthday, byte[] address, byte[] id);
	public native int SP_ReadSicardBasicInfo(byte[] p0, byte[] p1);
	
	
	public native int cesc_102(int port, int addr, int len, byte[] inbuf);

	public native int chk_102(int port);

	public native int chk_4442(int port);

	public native int clrpr_102(int port, int addr);

	public native int clrrd_102(int port, int sector);

	public native int cpu_slt_protocol(int port, int slt, int mode, byte[] inbuf, int[] len, byte[] outbuf);

	public native int cpu_slt_reset(int port, int slt, int[] len, byte[] outbuf);

	public native int csc_102(int port, int sector, byte[] name);

	public native int csc_4442(int port, int len, byte[] inbuf);

	public native int fakefus_102(int port, int sector);

	public native int get_status(int port, int[] len);

	public native int ic_exit(int port);

	public native int ic_init(Activity activity, int port, long baudrate);

	public native int prd_4442(int port, int num, byte[] inbuf);

	public native int psnl_102(int port);

	public native int pwr_4442(int port, int num1, int num2, byte[] inbuf);

	public native int receive_cmd(int port, byte[] name);

	public native int resc_102(int port, int sector, int len, byte[] inbuf);

	public native int resct_102(int port, int sector, int[] len);

	public native int rsc_102(int port, int sector, byte[] outbuf);

	public native int rsc_4442(int port, int len, byte[] outbuf);

	public native int rsct_102(int port, int[] name);

	public native int rsct_4442(int port, int[] name);

	public native int send_cmd(int port, byte cmd, byte mode, byte[] data);

	public native int ser_102(int port, int num1, int num2, int num3);

	public native int set_baud(int port, int num);

	public native int set_cpusam_para(int port, int num1, int num2, int num3);

	public native int srd_102(int port, int sector, int len, int ver, byte[] data);

	public native int srd_4442(int port, int addr, int len, byte[] data);

	public native int srd_ver(int port, int addr, byte[] data);

	public native int swrSC_102(int port, int addr, int len, int num, byte[] data);

	public native int swr_102(int port, int sector, int len, int Control, byte[] inbuf);

	public native int swr_4442(int port, int addr, int len, byte[] inbuf);

	public native int wesc_102(int port, int addr, int len, byte[] inbuf);

	public native int wsc_102(int port, int sector, byte[] data);

	public native int wsc_4442(int port, int addr, byte[] data);	
	
	public native int SP_IRKAuth();
	public native int rq_cal_cardpass(int port, int num, byte[] data);
	public native int rq_wrtite_card_data(int port, int addr, byte[] data);
	public native int rq_read_card_data(int port, int addr, byte[] data);	
}
