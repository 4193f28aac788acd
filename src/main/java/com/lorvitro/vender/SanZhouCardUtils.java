/*
 * Reads and writes a 442-type card whose data travels as ASCII hex text. A read returns the card
 * bytes as hex characters. A write parses the text into a 256-byte image and a trailing 6-byte
 * key, puts the first key half into Card442Utils.command[0], checks the password, sends a 13-byte
 * block, then hands 224 bytes to XianFengCardUtils. It then changes the password when the key
 * halves differ. The success flag, send counter and command index are static and shared with
 * CardUtils, so overlapping writes would overwrite each other's state.
 */
package com.lorvitro.vender;

import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.LogUtils;
import com.lorvitro.utils.Utils;

import java.util.Arrays;

/**
 * 三洲卡相关
 */
public class SanZhouCardUtils {

	/**
	 * Cleared by writeSZ13 before each send and polled until it turns true; nothing in this class
	 * sets it true.
	 */
	public static boolean isWriteSZ13Success = false;
	public static byte[] writeSZ13Data;

	/**
	 * 读三洲卡数据
	 * @param vender
	 * @param cardType
	 * @return
	 */
	public static byte[] readSanZhou(int vender,int cardType){
		byte[] card442Data = null;
		byte[] result = null;
		card442Data = Card442Utils.read442Data();
		if(card442Data != null){
			// Each card byte becomes two ASCII hex characters; the result stays null when the read
			// fails.
			result = Utils.byteToHexStringWOT(card442Data).getBytes();
		}
		return result;
	}
	
	/**
	 * 写三洲卡数据
	 * @param vender
	 * @param cardtype
	 * @param data
	 * @return 0-成功，非0-失败
	 */
	public static int writeSanZhou(int vender,int cardtype,byte[] data){
		int result = -1;
		LogUtils.i("写三洲卡-要写入的字符串:data.trim() = "+new String(data).trim());
		// The text must parse to at least 256 bytes (512 hex characters), or the copy into dataAll
		// throws.
		byte[] tempW = Utils.hexString2HexBytes(new String(data).trim());
		LogUtils.i("写三洲卡-要写入的字符串-字符转化成16进制字节数组:tempW = "+Utils.byteToHexString(tempW));
		if(tempW == null){
			LogUtils.i("写三洲卡-要写入的字符串不合法！tempW = null");
			return -1;
		}
		int keyLen=6;
		byte[] key = new byte[keyLen];
		
		byte[] key1 = new byte[3];
		byte[] key2 = new byte[3];
		// The key is the last 6 parsed bytes, split into key1 = bytes 0..2 and key2 = bytes 3..5;
		// with 262 parsed bytes it comes from offsets 256..261.
		System.arraycopy(tempW, tempW.length - key.length, key, 0, key.length);
		System.arraycopy(key, 0, key1, 0, key1.length);
		System.arraycopy(key, key1.length, key2, 0, key2.length);
		LogUtils.i("写三洲卡-key1 = "+Utils.byteToHexString(key1));
		LogUtils.i("写三洲卡-key2 = "+Utils.byteToHexString(key2));
		Card442Utils.command[0][Card442Utils.command[0].length - 3] = key1[0];
		Card442Utils.command[0][Card442Utils.command[0].length - 2] = key1[1];
		Card442Utils.command[0][Card442Utils.command[0].length - 1] = key1[2];
		
		byte[] dataAll = new byte[256];
		// Only the first 256 bytes form the card image, so any trailing key bytes are not written
		// as data.
		System.arraycopy(tempW, 0, dataAll, 0, dataAll.length);
		byte[] writeSZ13 = new byte[13];
		byte[] writeSZData = new byte[224];
		// The 13-byte block is image offsets 8..20, and the 224-byte block starts at 256 - 224 =
		// 32.
		System.arraycopy(dataAll, 8, writeSZ13, 0, writeSZ13.length);
		System.arraycopy(dataAll, dataAll.length - writeSZData.length, writeSZData, 0, writeSZData.length);
		
		boolean isWSZ = writeSanZhou224Data(writeSZ13,writeSZData);
		if(!isWSZ){
			LogUtils.i("写三洲卡失败！");
			result = -1;
		}else{
			LogUtils.i("写三洲卡成功！");
			// key2 goes into command row 6 only after both blocks are written; a failed password
			// change returns -1 although the data is already on the card.
			if(!Arrays.equals(key1, key2)){
				LogUtils.i("写三洲卡-key1 != key2 ,需要修改密码!"+Utils.byteToHexString(key1)+" != "+Utils.byteToHexString(key2));
				Card442Utils.command[6][Card442Utils.command[6].length - 3] = key2[0];
				Card442Utils.command[6][Card442Utils.command[6].length - 2] = key2[1];
				Card442Utils.command[6][Card442Utils.command[6].length - 1] = key2[2];
				boolean isChange442PWS = Card442Utils.change442Password();
				if(!isChange442PWS){
					LogUtils.i("写三洲卡,修改密码失败！");
					return -1;
				}else{
					LogUtils.i("写三洲卡,修改密码成功！");
				}
			}
			LogUtils.i("写三洲卡--成功！");
			result = 0;
		}
		return result;
	}
	
	/**
	 * 写三洲卡13字节和224字节
	 * @param data1 13字节数据
	 * @param data2 224字节数据
	 * @return boolean
	 */
	public static boolean writeSanZhou224Data(byte[] data1,byte[] data2){
		// Stops at the first failure, so the 224-byte block is never sent if the 13-byte write
		// fails.
		boolean result = false;
		boolean isW13 = writeSZ13(data1);
		if(!isW13){
			LogUtils.i("写三洲13字节失败！");
		}else{
			LogUtils.i("写三洲13字节成功！");
			boolean isW224 = XianFengCardUtils.writeXianF224Data(data2);
			if(!isW224){
				LogUtils.i("写三洲224字节失败！");
			}else{
				LogUtils.i("写三洲224字节成功！");
				result = true;
			}
		}
		return result;
	}
	
	/*********************************************写三洲卡13字节***********************************************/
	public static boolean writeSZ13(byte[] data){
		boolean result = false;
		boolean isPWS = Card442Utils.card442PasswordCheck();
		if(isPWS){
			LogUtils.i("密码核对成功！");
			LogUtils.i("开始写三洲卡13字节！");
			CardUtils.sendNum = 0;//复位发送次数
			isWriteSZ13Success = false;
			CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_SZ_13;
			CardUtils.sendComm(Card442Utils.toWriteFrame(5, data));
		
			// Polls every 50 ms, and time counts only the delays, so the loop gives up once time
			// exceeds 20000, after about 401 polls.
			int time = 0;
			int timeOut = 20000;
			int timeDelay = 50;
			
			while (true) {
				if(isWriteSZ13Success) break;
				
				if (time > timeOut) {
					LogUtils.i("操作时间超时!");
					break;
				}	
				// 重发
				if (CardUtils.isSendAgain && CardUtils.sendNum == 2) {
					LogUtils.i("写三洲卡13字节超时：sendNum = " + CardUtils.sendNum);
					return result;
				} else if (CardUtils.isSendAgain && CardUtils.sendNum < 2) {
					CardUtils.sendNum += 1;
					LogUtils.i("写三洲卡13字节命令第-" + CardUtils.sendNum
							+ "-次重发!");
					CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_SZ_13;
					CardUtils.sendComm(Card442Utils.toWriteFrame(5, data));
				}
				time += timeDelay;
				Utils.delayM(timeDelay);
			}
			result = isWriteSZ13Success;
		}else{
			LogUtils.i("密码核对失败！");
		}
		return result;
	}
}
