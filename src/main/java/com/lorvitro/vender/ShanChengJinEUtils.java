/*
 * Reads and writes a card through QinChuanCardUtils reads and CardUtils sends, exchanging ASCII
 * hex text with the caller. A read joins 22 leading bytes, 16 bytes of area one and 46 bytes of
 * area two into an 84-byte image. A write parses hex text and stores its last two bytes in
 * CardUtils.kingCheck. It then checks the password with card102PasswordCheck and writes 2, 15 and
 * 46 bytes in that order, stopping at the first failure. Each block write sends a frame made from
 * a row of command. It then polls its own static success flag while CardUtils reports whether a
 * resend is needed.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

/**
 * 山城金额卡相关
 */
public class ShanChengJinEUtils {
	
	/**写卡命令头*/
	public static byte[][] command = new byte[][] {
			{	 0x00,   
				0x0a,   (byte) 0xff,   (byte) 0xa5,   0x21,   0x00,   0x02,	},//数据段-写2字节
			
			{    0x00,   
				0x17,   (byte) 0xff,   (byte) 0xa5,   0x24,   0x01,   0x0f,	},//数据段-写15字节
			
			{    0x00,   
				0x36,   (byte) 0xff,   (byte) 0xa5,   0x25,   0x02,   0x2e,},//数据段-写46字节

	};
	
	/*************************************************************read****************************************************************/
	public static byte[] readShanChengQL84(int vender,int cardtype){
		byte[] result = null;
		LogUtils.i("开始读山城气量卡84个字节!");
		byte[] scqlData84 = new byte[84];
		byte[] data22 = QinChuanCardUtils.read22Number();
		if(data22 != null){
			LogUtils.i("读22字节成功!");
			System.arraycopy(data22, 0, scqlData84, 0, data22.length);
			byte[] data70 = QinChuanCardUtils.readAreaOneQC();
			if(data70 != null){
				LogUtils.i("读一区70字节成功!");
				// Area-one bytes 1..16 go to offset 22 and area-two bytes 2..47 to offset 38,
				// filling 22 + 16 + 46 = 84 when read22Number returns 22 bytes; any failed read
				// leaves the result null.
				System.arraycopy(data70, 1, scqlData84, data22.length, 16);
				byte[] data68 = QinChuanCardUtils.readAreaTwoQC();
				if(data68 != null){
					LogUtils.i("读二区68字节成功!");
					System.arraycopy(data68, 2, scqlData84, data22.length+16, 46);
					LogUtils.i("读山城气量卡84个字节成功!scqlData84 = "+Utils.byteToHexString(scqlData84));
					// The 84 bytes come back as 168 ASCII hex characters.
					result = Utils.byteToHexStringWOT(scqlData84).getBytes();
				}else{
					LogUtils.i("读二区68字节失败!");
				}
			}else{
				LogUtils.i("读一区70字节失败!");
			}			
		}else{
			LogUtils.i("读22字节失败!");
		}
		return result;
	}
	
	
	/*************************************************************write****************************************************************/
	
	public static int writeShanChengQL63(int vender,int cardtype,byte[] data){
		int result = -1;
		LogUtils.i("写山城气量卡-要写入的字符串:data.trim() = "
				+ new String(data).trim());
		// The text must parse to at least 63 bytes or the copy into dataAll throws; a null parse
		// returns -1.
		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());
		LogUtils.i("写山城气量卡-要写入的字符串-字符转化成16进制字节数组:tempW = "
				+ Utils.byteToHexString(tempW));

		if (tempW == null) {
			LogUtils.i("写山城气量卡-要写入的字符串不合法！tempW = null");
			return -1;
		}

		int keyLen = 2;
		byte[] key = new byte[keyLen];

		// The last 2 parsed bytes fill the final two bytes of CardUtils.kingCheck, and this
		// happens before card102PasswordCheck runs in the private overload.
		System.arraycopy(tempW, tempW.length - key.length, key, 0, key.length);
		
		LogUtils.i("写山城气量卡-key = " + Utils.byteToHexString(key));
		CardUtils.kingCheck[CardUtils.kingCheck.length - 2] = key[0];
		CardUtils.kingCheck[CardUtils.kingCheck.length - 1] = key[1];
		
		byte[] dataAll = new byte[63];
		// Only bytes 0..62 are written; with 65 parsed bytes the key (63..64) lies outside the
		// data, and with exactly 63 it reuses bytes 61..62.
		System.arraycopy(tempW, 0, dataAll, 0, dataAll.length);
		
		boolean isWXF = false;
		isWXF = writeShanChengQL63(dataAll);

		if (!isWXF) {
			LogUtils.i("写山城气量卡失败！");
		} else {
			LogUtils.i("写山城气量卡成功！");
			result = 0;
		}
		return result;
	}
	
	/*******************************************************************************************************************/
	
	
	/*****************公共方式-密码校验-核对---写3个区****************************/
	private static boolean writeShanChengQL63(byte[] data63) {
		boolean result = false;
		boolean isPWS = CardUtils.card102PasswordCheck();
		if (isPWS) {// 核对密码成功后写卡
			LogUtils.i("写山城气量卡密码核对成功！");
			// Splits the 63 bytes as 0..1, 2..16 and 17..62 (2 + 15 + 46 = 63); a later failure
			// leaves the earlier blocks already written.
			byte[] d2 = new byte[2];
			System.arraycopy(data63, 0, d2, 0, d2.length);
			boolean w2 = writeSCQL2(d2);
			if (!w2) {
				LogUtils.i("写2字节失败！");
			} else {
				LogUtils.i("写2字节成功！");
				byte[] d15 = new byte[15];
				System.arraycopy(data63, d2.length, d15, 0, d15.length);
				boolean w15 = writeSCQL15(d15);
				if (!w15) {
					LogUtils.i("写15字节失败！");
				} else {
					LogUtils.i("写15字节成功！");
					byte[] d46 = new byte[46];
					System.arraycopy(data63, d2.length + d15.length, d46, 0, d46.length);
					boolean w46 = writeSCQL46(d46);
					if (!w46) {
						LogUtils.i("写46字节失败！");
					} else {
						LogUtils.i("写46字节成功！");
						result = true;
					}
				}
			}
		} else {
			LogUtils.i("写山城气量卡密码核对失败！");
		}
		return result;
	}
	
	
	/******************************************************公共区2字节*****************************************************************/
	/**
	 * 写山城气量卡公共区2字节
	 */
	public static boolean isWriteSCQL2Success = false;
	/**
	 * Sends header row 0 plus the 2 bytes and polls isWriteSCQL2Success every 50 ms until time
	 * exceeds 20000; the flag is only cleared here and nothing in this class sets it true. Up to
	 * two resends happen while CardUtils.isSendAgain is set, and a further request returns false.
	 */
	public static boolean writeSCQL2(byte[] data){
		boolean result = false;
		LogUtils.i("开始写山城气量卡公共区2字节！");
		CardUtils.sendNum = 0;//复位发送次数
		byte[] tempQCCN = data;
		isWriteSCQL2Success = false;
		// The index is set again before each resend, just as before the first send.
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL2_INDEX;
		CardUtils.sendComm(toWriteFrameQinC(1,tempQCCN));
		
		int time = 0;
		int timeOut = 20000;
		int timeDelay = 50;
		
		while(true){
			if(isWriteSCQL2Success){
				break;
			}
			
			if(time>timeOut){
				LogUtils.i("操作时间超时!");
				break;
			}
			//重发
			if(CardUtils.isSendAgain && CardUtils.sendNum == 2){
				LogUtils.i("写山城气量卡公共区2字节超时：sendNum = "+CardUtils.sendNum);
				return result;
			}else if(CardUtils.isSendAgain && CardUtils.sendNum < 2){
				CardUtils.sendNum += 1;
				LogUtils.i("写山城气量卡公共区2字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL2_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(1,tempQCCN));
			}
			time += timeDelay;
			Utils.delayM(timeDelay);
		}
		result = isWriteSCQL2Success;
		return result;
	}
	/******************************************************一区15字节*****************************************************************/
	/**
	 * 写山城气量卡一区15字节
	 */
	public static boolean isWriteSCQL15Success = false;
	/**
	 * Same send-and-poll cycle as writeSCQL2, using header row 1, isWriteSCQL15Success and
	 * WRITE_SCQL15_INDEX.
	 */
	public static boolean writeSCQL15(byte[] data){
		boolean result = false;
		LogUtils.i("开始写山城气量卡一区15字节！");
		CardUtils.sendNum = 0;//复位发送次数
		byte[] tempQCCN = data;
		isWriteSCQL15Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL15_INDEX;
		CardUtils.sendComm(toWriteFrameQinC(2,tempQCCN));
		
		int time = 0;
		int timeOut = 20000;
		int timeDelay = 50;
		
		while(true){
			if(isWriteSCQL15Success){
				break;
			}
			
			if(time>timeOut){
				LogUtils.i("操作时间超时!");
				break;
			}
			//重发
			if(CardUtils.isSendAgain && CardUtils.sendNum == 2){
				LogUtils.i("写山城气量卡一区15字节超时：sendNum = "+CardUtils.sendNum);
				return result;
			}else if(CardUtils.isSendAgain && CardUtils.sendNum < 2){
				CardUtils.sendNum += 1;
				LogUtils.i("写山城气量卡一区15字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL15_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(2,tempQCCN));
			}
			time += timeDelay;
			Utils.delayM(timeDelay);
		}
		result = isWriteSCQL15Success;
		return result;
	}
	
	/******************************************************二区46字节*****************************************************************/
	/**
	 * 写山城气量卡二区46字节
	 */
	public static boolean isWriteSCQL46Success = false;
	/**
	 * Same send-and-poll cycle as writeSCQL2, using header row 2, isWriteSCQL46Success and
	 * WRITE_SCQL46_INDEX.
	 */
	public static boolean writeSCQL46(byte[] data){
		boolean result = false;
		LogUtils.i("开始写山城气量卡二区46字节！");
		CardUtils.sendNum = 0;//复位发送次数
		byte[] tempQCCN = data;
		isWriteSCQL46Success = false;
		CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL46_INDEX;
		CardUtils.sendComm(toWriteFrameQinC(3,tempQCCN));
		
		int time = 0;
		int timeOut = 20000;
		int timeDelay = 50;
		
		while(true){
			if(isWriteSCQL46Success){
				break;
			}
			
			if(time>timeOut){
				LogUtils.i("操作时间超时!");
				break;
			}
			//重发
			if(CardUtils.isSendAgain && CardUtils.sendNum == 2){
				LogUtils.i("写山城气量卡二区46字节超时：sendNum = "+CardUtils.sendNum);
				return result;
			}else if(CardUtils.isSendAgain && CardUtils.sendNum < 2){
				CardUtils.sendNum += 1;
				LogUtils.i("写山城气量卡二区46字节命令第-"+CardUtils.sendNum+"-次重发!");
				CardUtils.COMMAND_NOW_INDEX = CardUtils.WRITE_SCQL46_INDEX;
				CardUtils.sendComm(toWriteFrameQinC(3,tempQCCN));
			}
			time += timeDelay;
			Utils.delayM(timeDelay);
		}
		result = isWriteSCQL46Success;
		return result;
	}
	
	
	
	/**
	 * 命令拼接方法
	 * @return
	 */
	private static byte[] toWriteFrameQinC(int flag,byte[] data){
		// The frame is the 7 header bytes plus the data, so a 15-byte block gives a 22-byte frame;
		// the last header byte matches the data length, e.g. 0x2e = 46.
		byte[] command1 = new byte[data.length+7];
		switch (flag) {
		
		case 1://公共区写2字节
			System.arraycopy(command[0], 0, command1, 0, command[0].length);		
			break;
		case 2://一区写15字节
			System.arraycopy(command[1], 0, command1, 0, command[1].length);
			break;
		case 3://二区写46字节
			System.arraycopy(command[2], 0, command1, 0, command[2].length);
			break;
		// An unknown flag leaves the 7 header bytes as zeros, but the data is still appended.
		default:
			break;
		}
		// Every header row is 7 bytes, so command[0].length is the data offset for all three
		// flags.
		System.arraycopy(data, 0, command1, command[0].length, data.length);
		return command1;
	}

}
