/*
 * Integer constants for card types, vendor codes and buffer lengths; as interface fields they are
 * implicitly public, static and final. Some vendor codes fit in one byte while others exceed 0xFF
 * and need two bytes.
 */
package com.lorvitro.utils;

/**
 * @Description: 卡片类型
 */
public interface CardID {

	static final int RQ_CARD_TYPE_ID_102 = 0x01; // 102卡标识
	static final int RQ_CARD_TYPE_ID_4442 = 0x02; // 4442卡标识

	// 厂商识别码
	static final int RQ_VENDER_ID_HTDL = 0x02;
	static final int RQ_VENDER_ID_CN = 0x04;
	static final int RQ_VENDER_ID_SZ1 = 0x05;
	static final int RQ_VENDER_ID_SCQL = 0x06;
	static final int RQ_VENDER_ID_JY = 0x07;
	static final int RQ_VENDER_ID_WX = 0x08;
	static final int RQ_VENDER_ID_ZJXF = 0x0A;
	static final int RQ_VENDER_ID_TX = 0x0D;
	static final int RQ_VENDER_ID_LBS = 0x03;
	static final int RQ_VENDER_ID_BT = 0x0C;

	static final int RQ_VENDER_ID_PX = 0x14;

	// 酒店卡
	static final int RQ_VENDER_ID_NJZY = 0x10;
	static final int RQ_VENDER_ID_ZJJK = 0x0F;

	// CPU
	static final int RQ_VENDER_ID_CPU = 0x0AF0; // cpu卡 核对密码

	// 接口卡相关
	static final int RQ_VENDER_ID_JNTH = 0x0834;
	static final int RQ_VENDER_ID_SDSL = 0x0898;
	static final int RQ_VENDER_ID_YCTJ = 0x08fc;
	static final int RQ_VENDER_ID_NBTX = 0x0708;
	static final int RQ_VENDER_ID_DLTCWX = 0x09c4;

	static final int RQ_VENDER_ID_CDQC = 0x0709;
	static final int RQ_VENDER_ID_RS = 0x076c;
	static final int RQ_VENDER_ID_HH = 0x0a28;
	static final int RQ_VENDER_ID_HT = 0x0a8c;
	static final int RQ_VENDER_ID_ZR = 0x0af0;
	static final int RQ_VENDER_ID_TPJEB = 0x0b54;
	static final int RQ_VENDER_ID_SZ2 = 0x0bb8;
	static final int RQ_VENDER_ID_SCTP = 0x0960;
	static final int RQ_VENDER_ID_NNLJ = 0x0cE4;

	static final int RQ_VENDER_ID_TXJE = 0x0c80; // 金额卡
	static final int RQ_VENDER_ID_CNJE = 0x0c1c; // 金额卡

	static final int RQ_VENDER_ID_SCJE = 0x0022; // 金额卡

	static final int RQ_VENDER_ID_CDQC2 = 0x076D;
	static final int RQ_VENDER_ID_ZJSZV2 = 0x0bb8;
	static final int RQ_VENDER_ID_ZT = 0x0011;

	// buffer长度
	static final int RQ_CARD_DATA_LEN_MAX = 300; // 定义buffer最大值

	// CDQC
	static final int RQ_CARD_DATA_LEN_CDQC_102 = 0xA0;

	// CPU
	static final int RQ_CARD_DATA_LEN_ZJJK_102 = 0x4E; // 78字节

	/**
	 * 0x100 is 256, the same byte count that Card442Utils reads and writes as two 128-byte zones.
	 */
	static final int RQ_CARD_DATA_LEN_ZJXF_4442 = 0x100; // 256字节

}
