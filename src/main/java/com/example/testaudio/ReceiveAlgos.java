/*
 * Decodes a Manchester-style audio recording, held as 16-bit samples, into bytes, and also dumps
 * and reloads raw sample buffers. optimizeWave squares a recording in place into two levels of
 * ±32760, using thresholds chosen by device model or by algorithm index. parseData then decodes
 * that squared wave. The active decoder finds a start point from a low run followed by a high run.
 * It then reads repeated data units, each found by a rising zero crossing, and reads 17 bits per
 * unit by correlating a step template near each expected position. Bit reading shares the static
 * relevance array between getBitOffset and its caller, so decoding state is global to the class.
 */
package com.example.testaudio;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ReceiveAlgos {
	
	/**
	 * Allowed difference, in samples, between each preamble edge gap and their average before the
	 * measured bit width is rejected.
	 */
	private static final int preCheckRadius = 2;//前导周波时隙宽度的允许误差
	/**
	 * Number of rising edges collected from the preamble; get_Manchst_bit_interval averages this
	 * count minus one gaps, so it must be at least 2.
	 */
	private static int preCyclesNum = 3;//曼码前面10个周波的个数
	/**
	 * Samples from one data unit's start to where the search for the next unit begins; with
	 * 10-sample bits the 17th bit is expected at start+20+16*10 = 180, inside this span.
	 */
	private static final int minManchstDataUnitPoints = 190;//曼码正式数据帧的最小长度
	/**
	 * Samples per bit used by the main decoding path in place of a measured width.
	 */
	private static final double perfectManchstBitInterval = 10;//曼码基本时隙宽度
	/**
	 * Capacity of the decode buffer; each data unit adds 3 bytes.
	 */
	private static final int maxParseDataByteSize = 1024;//曼码正式数据帧最大byte数量
	private static final int minCycleLevelSustainedPoints = 2;//最小的一个周波的持续电压等级点数
	private static final int decodeCheckRadius = 1;//解码和纠错判断范围
	
	/**
	 * Sums the three samples before a point and subtracts the three at and after it, so a falling
	 * edge centred there gives a positive value, which is read as bit 1.
	 */
	private static final short waveRelative[] = {1,1,1,-1,-1,-1};//用来判断平滑过的bit是1还是0的模板
	/**
	 * Mask for bit i, so decoded bits are stored least significant first.
	 */
	private static final int msgBitOffset[] = {1,2,4,8,16,32,64,128};
	/**
	 * getBitOffset writes the correlations at the expected position -2..+2 here. Callers read it
	 * right after that call, at index found offset - expected + 2, before the next call overwrites
	 * it.
	 */
	private static int relevance[] = new int[5];//期望位置前后各2个点的相关值
	public static final int bitValueThreshold = 65536;	
	
	/*
	 * 按receiveAlgoIndex选择算法解析wave，解析结果作为返回值，失败返回null
	 * */
	public static byte[] parseData(int receiveAlgoIndex, short[] wave, int startLowLevelPoints, int recordThreshold, Listener listener) {
		
		byte[] msg = null;
		switch (receiveAlgoIndex) {
		case 0:
			// recordThreshold becomes the level that divides low samples from high ones; any index
			// other than 0 returns null.
			msg = ReceiveAlgos.parseDataNormal_Manchst(wave, recordThreshold, startLowLevelPoints);
			break;
		default:
			break;
		}
		return msg;
	} 
	
	/**
	 * Finds the packet start from run lengths, then decodes with the fixed 10-sample bit width;
	 * logs and returns null if either step fails.
	 */
	private static byte[] parseDataNormal_Manchst(short[] wave, int maxAmplitude, int startLowLevelPoints) {
		
		byte[] msg = null;
		
		int index_start = 0;
		int lowCount = 0, halfWaveCount = 0;
		
		// Counts runs of identical samples: lowCount for samples below maxAmplitude, halfWaveCount
		// for the rest. On a change to a low sample, halfWaveCount holds the high run that just
		// ended and lowCount the low run before it.
		for (int i = 1; i < wave.length; i++) {
			if (wave[i] == wave[i - 1]) {
				if (wave[i] < maxAmplitude) {
					lowCount ++;
				} else {
					halfWaveCount ++;
				}
			} else {
				if (wave[i] < maxAmplitude) {
					// The low run and the high run after it must each be 8..30 samples, or
					// lowCount restarts for the new low run. E.g. 12 low then 10 high, ending with
					// a drop at i, gives index_start = i-30, 20 samples before the high run began.
					if (lowCount < 8 || lowCount > 30 || halfWaveCount < 8 || halfWaveCount > 30) {
						lowCount = 1;
					} else {
						index_start = i - halfWaveCount - 20;
						break;
					}
				} else {
					halfWaveCount = 1;
				}
			}
		}
		
		// Zero means no qualifying pair was found, or the start would fall at or before sample 0,
		// so nothing is decoded.
		if (index_start <= 0) {
			Log.e("parseDataNormal_Manchst", "get_Valid_Wave_StartOffset Error");
		} else {
			msg = get_Manchst_DataBytes(wave, index_start, perfectManchstBitInterval, decodeCheckRadius, minManchstDataUnitPoints, startLowLevelPoints, maxAmplitude);
			if (msg == null) {
				Log.e("parseDataNormal_Manchst_872B", "get_Manchst_DataBytes Error" + Integer.toString(index_start));
				msg = null;
			}
		}
		return msg;
	}
	 
	/**
	 * Skips 70 samples past the first sustained low run, measures the bit width from preamble
	 * rising edges, and decodes only when that width is within 8..12 samples.
	 */
	private static byte[] parseDataNormal_Manchst2(short[] wave, int maxAmplitude, int startLowLevelPoints) {		
		
		byte[] msg = null;
		
		Log.e("parseDataNormal_Manchst", "preCyclesNum=" + Integer.toString(preCyclesNum));
		
		/**找出开始的地方*/
		int index_start = get_Valid_Wave_StartOffset(wave, maxAmplitude, minCycleLevelSustainedPoints);
		if (index_start <= 0) {
			Log.e("parseDataNormal_Manchst", "get_Valid_Wave_StartOffset Error");
		} else {
		/*获取曼码头部10个周波大概起始位置*/
			index_start = index_start + 70;
			double index_PreambleBitStart[] = get_Preamble_10_Bitoffset(wave, index_start, minCycleLevelSustainedPoints,minManchstDataUnitPoints);
			
			/*根据多个周波计算时隙宽度*/
			double bit_interval = get_Manchst_bit_interval(index_PreambleBitStart, preCheckRadius);
			if (bit_interval == 0) {
				Log.e("parseDataNormal_Manchst_872B", "manchst_bit_interval Invalid Error");
			} else {
				if (bit_interval < 8 || bit_interval > 12) {
					Log.e("parseDataNormal_Manchst_872B", "manchst_bit_interval out of range Error");
				} else {
					/*根据前10个周波的最后一个地方找*/
					index_start = (int) index_PreambleBitStart[preCyclesNum-1];
					Log.e("parseDataNormal_Manchst_872B", "get_Manchst_DataBytes index " + Integer.toString(index_start));
					
					msg = get_Manchst_DataBytes(wave, index_start, bit_interval, decodeCheckRadius, minManchstDataUnitPoints, startLowLevelPoints, maxAmplitude);
					if (msg == null) {
						Log.e("parseDataNormal_Manchst_872B", "get_Manchst_DataBytes Error");
					}
				}
			}
		}
		
		return msg;
	}
	  
	/**
	 * Works like parseDataNormal_Manchst2, but searches for preamble edges directly from the
	 * sustained low run without the 70-sample skip.
	 */
	private static byte[] parseDataNormal_Manchst1(short[] wave, int maxAmplitude, int startLowLevelPoints) {		
		
		byte[] msg = null;
		
		/*找出开始的地方*/
		int index_start = get_Valid_Wave_StartOffset(wave, maxAmplitude, minCycleLevelSustainedPoints);
		if (index_start <= 0) {
			Log.e("parseDataNormal_Manchst", "get_Valid_Wave_StartOffset Error");
		} else {
		/*获取曼码头部10个周波大概起始位置*/
			double index_PreambleBitStart[] = get_Preamble_10_Bitoffset(wave, index_start, minCycleLevelSustainedPoints,minManchstDataUnitPoints);
			
			/*根据多个周波计算时隙宽度*/
			double bit_interval = get_Manchst_bit_interval(index_PreambleBitStart, preCheckRadius);
			if (bit_interval == 0) {
				Log.e("parseDataNormal_Manchst_872B", "manchst_bit_interval Invalid Error");
			} else {
				if (bit_interval < 8 || bit_interval > 12) {
					Log.e("parseDataNormal_Manchst_872B", "manchst_bit_interval out of range Error");
				} else {
					/*根据前10个周波的最后一个地方找*/
					index_start = (int) index_PreambleBitStart[preCyclesNum-1];
					
					msg = get_Manchst_DataBytes(wave, index_start, bit_interval, decodeCheckRadius, minManchstDataUnitPoints, startLowLevelPoints, maxAmplitude);
					if (msg == null) {
						Log.e("parseDataNormal_Manchst_872B", "get_Manchst_DataBytes Error");
						msg = null;
					}
				}
			}
		}
		
		return msg;
	}
	  
	/*每个数据单元解出8位+8位+1位，共3个字节*/
	private static byte[] get_Manchst_DataBytes(short[] wave, int index_start, double bitInterval, int bitCheckRadius, int minManchstDataUnitPoints,int cycleDataNum, int maxAmplitude) {
	
		int ManchstDataUnit_StartOffset = 0;	
		int index = index_start;
		int tempInt = 0;
		byte msg_buff[] = new byte[maxParseDataByteSize];
		byte msg[];
		int msgBufIndex = 0;
		
		
		//一个完整的曼码信息包出现
			for (; index < wave.length - minManchstDataUnitPoints - 60;) {
				ManchstDataUnit_StartOffset = get_ManchstDataUnit_StartOffset(wave, index, cycleDataNum, bitInterval, maxAmplitude);
				if (ManchstDataUnit_StartOffset <= 0 ) {
					break;	
				} else {
					Log.d("ManchstDataUnit_StartOffset", " "+ManchstDataUnit_StartOffset);
				}
				// The next unit search begins 190 samples after this unit's start, past all 17 of
				// its bits.
				index = ManchstDataUnit_StartOffset + minManchstDataUnitPoints;
				
				// The first bit is expected two widths after the start, e.g. start+20 for width
				// 10; the +0.5 rounds to the nearest sample.
				tempInt = ManchstDataUnit_StartOffset + (int)(bitInterval * 2 + 0.5);
			
				for (int i = 0; i < 8; i++) {
					ManchstDataUnit_StartOffset = getBitOffset(tempInt, wave);
					
					// The index 0..4 recovers the correlation at the chosen offset; a positive
					// sign, a falling edge, sets the bit.
					if (relevance[ManchstDataUnit_StartOffset - tempInt + 2] > 0) {
						msg_buff[msgBufIndex] |= msgBitOffset[i];
					} else {
						msg_buff[msgBufIndex] &= ~msgBitOffset[i];
					}
					// The next position is measured from the offset actually found, not the one
					// expected.
					tempInt = ManchstDataUnit_StartOffset + (int)(0.5 + bitInterval);
				}
				msgBufIndex ++;

				for (int i = 0; i < 8; i++) {
					ManchstDataUnit_StartOffset = getBitOffset(tempInt, wave);
					
					if (relevance[ManchstDataUnit_StartOffset - tempInt + 2] > 0) {
						msg_buff[msgBufIndex] |= msgBitOffset[i];
					} else {
						msg_buff[msgBufIndex] &= ~msgBitOffset[i];
					}
					tempInt = ManchstDataUnit_StartOffset + (int)(0.5 + bitInterval);
				}
				msgBufIndex ++;

				// The unit's 17th bit goes into bit 0 of a third byte; that byte's other bits stay
				// zero because the buffer starts zeroed and each slot is written once.
				for (int i = 0; i < 1; i++) {
					ManchstDataUnit_StartOffset = getBitOffset(tempInt, wave);
					
					if (relevance[ManchstDataUnit_StartOffset - tempInt + 2] > 0) {
						msg_buff[msgBufIndex] |= msgBitOffset[i];
					} else {
						msg_buff[msgBufIndex] &= ~msgBitOffset[i];
					}
				}
				msgBufIndex ++;
			}
		
		// Returns only the filled bytes; null when not even one unit start was found.
		if (msgBufIndex != 0) {
			msg = new byte[msgBufIndex];
			System.arraycopy(msg_buff, 0, msg, 0, msg.length);
			return msg;
		} else {
			return null;
		}
	}
	 
	/*在期望位置前后各2个点内找相关值绝对值最大的位置*/
	private  static int getBitOffset(int exceptOffset, short[] wave) {
		
		// Correlates at the five positions around exceptOffset and returns the one with the
		// largest absolute value; on a tie the earliest position wins because the comparison is
		// strict. Needs exceptOffset >= 5 and exceptOffset+4 < wave.length so every window stays
		// in range.
		int[] tempRelevanceAbs = new int[relevance.length];
		int realOffset = exceptOffset - 2;
		int tempInt;
		
		for (int i = 0; i < relevance.length; i++) {
			relevance[i] = ReceiveAlgos.relevanceWithStartWave(exceptOffset - 2 + i, wave);
			tempRelevanceAbs[i] = Math.abs(relevance[i]);
		}
		
		tempInt = tempRelevanceAbs[0];
		realOffset = exceptOffset - 2;
		
		for (int i = 1; i < tempRelevanceAbs.length; i ++) {
			if (tempInt < tempRelevanceAbs[i]) {
				tempInt = tempRelevanceAbs[i];
				realOffset = exceptOffset - 2 + i;
			}
		}
		return realOffset;
	}
	 
	/**
	 * Equals wave[s-3..s-1] minus wave[s..s+2]; on a squared wave a drop from high to low at s
	 * gives 6*32760 = 196560, and a rise gives -196560.
	 */
	private static int relevanceWithStartWave(int startOffset,short[] wave) {
		int relevanceValue = 0;
		
		for (int i = 0; i < ReceiveAlgos.waveRelative.length; i++) {
			relevanceValue = relevanceValue + waveRelative[i] * wave[startOffset - waveRelative.length/2 + i];
		}
		return relevanceValue;
	}
	 	
	/**
	 * Returns the first index after index_start, below index_start + round(3*bit_interval), where
	 * the sample rises and the pair touches or crosses zero, or 0 if none. With width 10 it checks
	 * index_start+1 to +29. The product of two shorts is at most about 1.07e9, so the sign test
	 * cannot overflow an int.
	 */
	public static int get_ManchstDataUnit_StartOffset(short[] wave, int index_start, int cycleDataNum, double bit_interval, int ampLimit) {

		int maxValid_StartOfftset = index_start + (int)(bit_interval * 3 + 0.5);
		int index = index_start + 1;
		
		while (index < maxValid_StartOfftset) {
			if ((wave[index] - wave[index+1] < 0) && (wave[index] * wave[index + 1] <= 0) ) {
				Log.d("index", "" + index);
				Log.d("wave[index]", "" + wave[index]);
				Log.d("wave[index+1]", "" + wave[index+1]);
				return index;
			}
			index ++;
		}
		return 0;
	}
	  
	/**
	 * Example: edges 100, 110, 121 give gaps 10 and 11 and an average of (121-100)/2 = 10.5; both
	 * gaps lie within 10.5±2, so 10.5 is returned, while a gap of 13 would give 0. Needs at least
	 * preCyclesNum entries.
	 */
	public static double get_Manchst_bit_interval(double pre_bit_edga[], int preCheckRadius) {
		
		double pre_bit_interval[] = new double[preCyclesNum -1];
		
		for (int i=0; i<pre_bit_interval.length; i++){
			pre_bit_interval[i] = pre_bit_edga[i+1] - pre_bit_edga[i];
			Log.d("get_Manchst_bit_interval","pre_manchst_bit  " + i + " interval is" + " " + pre_bit_interval[i]);
		}
		
		double min_manchst_bit_interval = pre_bit_interval[0];
		double max_manchst_bit_interval = pre_bit_interval[0];
		
		for(int i = 1; i < pre_bit_interval.length; i ++) { 
			if(min_manchst_bit_interval > pre_bit_interval[i])  {
				min_manchst_bit_interval = pre_bit_interval[i];
			}
			if(max_manchst_bit_interval < pre_bit_interval[i]) {
				max_manchst_bit_interval = pre_bit_interval[i];
			}
		}
		
		/*设主要的位对应的时隙宽度为manchst_bit_interval*/
		double manchst_bit_interval = (pre_bit_edga[preCyclesNum - 1] -pre_bit_edga[0])/((double)preCyclesNum - 1.0);
		Log.d("get_Manchst_bit_interval","manchst_bit_interval is "+manchst_bit_interval );
		
		/*如果多个周波之间的宽度差别大于了一个预设值，则认为没识别到前面的标志*/
		if ( min_manchst_bit_interval < (manchst_bit_interval - preCheckRadius)
				|| max_manchst_bit_interval > (manchst_bit_interval + preCheckRadius)) {
			manchst_bit_interval = 0;
		}
		return manchst_bit_interval;
	}
	  
	/**
	 * Collects preCyclesNum successive rising zero crossings, each search resuming one sample
	 * after the previous hit. The search stops minManchstDataUnitPoints before the end; an edge
	 * that is not found leaves its slot, and every later slot, at 0. Returns null for a start of
	 * zero or less.
	 */
	public static double[] get_Preamble_10_Bitoffset(short[] wave,int index_start, int preCheckRadius, int minManchstDataUnitPoints) {
		
		double preambleoffset[] = new double[preCyclesNum];
		int index = index_start;
		
		if (index <= 0) {
			return null;
		}
		
		for (int i=0; i<preambleoffset.length; i++) {
			while (index < wave.length - minManchstDataUnitPoints) {
				if ((wave[index] - wave[index+1] < 0) && (wave[index] * wave[index + 1] <= 0) ) {
					preambleoffset[i] = index;
					Log.d("get_Preamble_10_Bitoffset","preamble bit  " + i + " offset is " + index);
					index++;
					break;
				}
				index ++;
			}
		}
		return preambleoffset;
	}
	 
	/**第一步，寻找一个有效数据段的起始位置*/				
	public static int get_Valid_Wave_StartOffset(short[] wave, int ampLimit, int effectiveDataSequenceNumMin) {
		
		// Returns the index where a run of samples below ampLimit first becomes
		// effectiveDataSequenceNumMin long, which is the run's last sample, or 0 if none; e.g.
		// with 2, samples high, low, low give 2.
		int retValue = 0;
		for(int i = 0, sustainCount = 0; i < wave.length; i ++) {
			if ( wave[i] < ampLimit) {
				sustainCount = sustainCount + 1;
				if (sustainCount >= effectiveDataSequenceNumMin) {
					retValue = i;
					break;
				}
			} else {
				sustainCount = 0;
			}
		}
		return retValue;
	}
	  
	//优化WAVE	
	public static short[] optimizeWave(int receiveAlgoIndex,short wave[], int quietWaveAmplitude, boolean isNormalSign) {	
		
		short[] optimizedWave;
		
		//小米4+AOS
		if (ServoRunnable.phoneName.equals("MI 4W") || ServoRunnable.phoneName.equals( "MI 4C")) {
			optimizedWave = ReceiveAlgos.optimizeWaveForMI4W(wave, quietWaveAmplitude, isNormalSign);
			return optimizedWave;
		}
		
		//小米3+AOS
		if (ServoRunnable.phoneName.equals("MI 3W")) {
			optimizedWave = ReceiveAlgos.optimizeWaveForMI3W(wave, quietWaveAmplitude, isNormalSign);
			return optimizedWave;
		}
		
		//三星galaxy note2+AOS
		if (ServoRunnable.phoneName.equals("GT-N7105") || ServoRunnable.phoneName.equals("GT-N7100")) {
			optimizedWave = ReceiveAlgos.optimizeWaveForGTN7105(wave, quietWaveAmplitude, isNormalSign);
			return optimizedWave;
		}
		
		//L36h+AOS
		if (ServoRunnable.phoneName.equals("L36h")) {
			optimizedWave = ReceiveAlgos.optimizeWaveForL36h(wave, quietWaveAmplitude, isNormalSign);
			return optimizedWave;
		}		
		
		//华为G606-T00+AOS
		if (ServoRunnable.phoneName.equals("HUAWEI G606-T00")) {
			optimizedWave = ReceiveAlgos.optimizeWaveForHUAWEIG606T00(wave, quietWaveAmplitude, isNormalSign);
			return optimizedWave;
		}	
		
		//其他型号手机的默认调用算法
		switch (receiveAlgoIndex) {
		case 0:
			optimizedWave = ReceiveAlgos.optimizeWaveNormal(wave, quietWaveAmplitude, isNormalSign);
			break;
		default:
			optimizedWave =wave;
			break;
		}
		return optimizedWave;
	}
	
	/**
	 * Squares in place: above -2000 becomes high and below -5000 becomes low, while samples in
	 * between repeat the previous output, giving hysteresis. wave[0] is set high so sample 1 has a
	 * previous value. Returns the same array.
	 */
	public static short[] optimizeWaveForMI4W(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
			wave[0] = 32760;
			
			for(int i = 1; i < wave.length; i++) {
				if (wave[i] > -2000) {
					wave[i] = 32760;
				} else {
					if (wave[i] < -5000) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
	}
	
	/**
	 * Same scheme as the MI4W variant, with the hysteresis band from -15000 to -10000.
	 */
	public static short[] optimizeWaveForMI3W(short[] wave, int quietWaveAmplitude,
			boolean isNormalSign) {	
			wave[0] = 32760;
			
			for(int i = 1; i < wave.length; i++) {
				if (wave[i] > -10000) {
					wave[i] = 32760;
				} else {
					if (wave[i] < -15000) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
	}
	
	/**
	 * Output depends on the previous output. While low it stays low unless the sample is at or
	 * below -2000, which flips it high; while high it stays high for negative samples and drops
	 * low at zero or above.
	 */
	public static short[] optimizeWaveForGTN7105(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
			wave[0] = 32760;
			
			for(int i = 1;i < wave.length;i++) {
				if (wave[i-1] == -32760) {
					if (wave[i] > -2000) {
						wave[i] = -32760;
					} else {
						wave[i] = 32760;
					}
				} else {
					if (wave[i] < 0) {
						wave[i] = 32760;
					} else {
						wave[i] = -32760;
					}
				}
			}
			return wave;
	}
	
	/**
	 * A single threshold at -15000: only a sample of exactly -15000 repeats the previous output.
	 */
	public static short[] optimizeWaveForL36h(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
			wave[0] = 32760;
			
			for(int i = 1; i < wave.length; i++) {
				if (wave[i] > -15000) {
					wave[i] = 32760;
				} else {
					if (wave[i] < -15000) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
	}
	
	/**
	 * A single threshold at 12000: only a sample of exactly 12000 repeats the previous output.
	 */
	public static short[] optimizeWaveForHUAWEIG606T00(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
			wave[0] = 32760;
			
			for(int i = 1; i < wave.length; i++) {
				if (wave[i] > 12000) {
					wave[i] = 32760;
				} else {
					if (wave[i] < 12000) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
	}
	
	/**
	 * With isNormalSign, samples above quietWaveAmplitude become high, samples below its negative
	 * become low, and samples within the band repeat the previous output; without it the two
	 * levels swap.
	 */
	public static short[] optimizeWaveNormal(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
		wave[0] = 32760;
		
		if (!isNormalSign) {
			for(int i = 1; i < wave.length; i++) {
				if (wave[i] < -quietWaveAmplitude) {
					wave[i] = 32760;
				} else {
					if (wave[i] > quietWaveAmplitude) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
		} else {
			for(int i = 1; i < wave.length; i ++) {
				if (wave[i] > quietWaveAmplitude) {
					wave[i] = 32760;
				} else {
					if (wave[i] < -quietWaveAmplitude) {
						wave[i] = -32760;
					} else {
						wave[i] = wave[i-1];
					}
				}
			}
			return wave;
		}
	}
	
	/**
	 * The filter {0,0,1,0,0} makes average equal wave[i+2], which shifts the signal two samples
	 * earlier before a threshold with no hysteresis. The last four samples are zeroed first, so
	 * the final outputs are low in normal mode. In-place writing works because step i reads only
	 * indices at or after i, none yet overwritten.
	 */
	public static short[] optimizeWaveNormal1(short[] wave, int quietWaveAmplitude, 
			boolean isNormalSign) {	
		
		float filterParaum[] = {0,0,1,0,0};
		for (int i=0; i < filterParaum.length -1; i++) {
			wave[wave.length - i - 1] = 0;
		}
		
		if (!isNormalSign) {
			for(int i = 0; i < wave.length; i++) {
				float average = 0;
				for (int j=0; j<filterParaum.length && i+j <wave.length; j++) {
					average += wave[i+j] * filterParaum[j];
				}
				if (average < -quietWaveAmplitude) {
					wave[i] = 32760;
				} else {
					wave[i] = -32760;
				}
			}
			return wave;
		} else {
			for(int i = 0; i < wave.length; i++) {
				float average = 0;
				for (int j=0; j<filterParaum.length && i+j <wave.length; j++) {
					average += wave[i+j] * filterParaum[j];
				}
				wave[i] = (short) average;
				if (average > quietWaveAmplitude) {
					wave[i] = 32760;
				} else {
					wave[i] = -32760;
				}
			}
			return wave;
		}
	}
	  
	/*
	 * 	把wave输出到SD卡文件里，文件名由type、机型和时间组成。
	 * */
	@SuppressLint("SimpleDateFormat")
	public static void writeWaveFileBinary(short[] wave, String type) {
		
		if (wave == null) {
			return;
		}
		// The file name is type, the device model, then a timestamp that uses hyphens between time
		// fields.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
		Date curDate =  new Date(System.currentTimeMillis());
		String pstr = formatter.format(curDate);
		String phoneName = Build.MODEL;
		OutputStream output = null;
		String SDPath = Environment.getExternalStorageDirectory() + "/";
		File file = new File(SDPath + type+ phoneName + "(" + pstr + ")" + ".dat");
		byte[]  bt = new byte[wave.length * 2];
		int j = 0;
		
		try {
			file.createNewFile();
			// Opens in append mode; any exception is swallowed, so a failed write is seen only as
			// a missing or short file.
			output = new FileOutputStream(file,true);
			for (int i=0; i<wave.length; i++) {
				// Writes big-endian, high byte first, the order readWaveFileBinary rebuilds.
				bt[j++]=(byte)(wave[i]>>8);
				bt[j++]=(byte)(wave[i]&0xff);
			}
			output.write(bt);
		} catch (Exception e) {
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
			}
		}
		Log.d("writeWaveFileBinary", "" + type);
	} 
	
	public static short[] readWaveFileBinary() {
		
		short[] wave = null;
		byte[] datawave;
		String SDPath = Environment.getExternalStorageDirectory() + "/";
		// Always reads the fixed file 3.dat in the external storage root.
		File file = new File(SDPath+"/"+"3"+".dat");
		FileInputStream fis = null;
		int length;
		
		try {
			fis=new FileInputStream(file);
			length=fis.available();
			datawave = new byte[length];
			fis.read(datawave);
			// length/2 drops an odd trailing byte; on any exception the method returns null.
			wave = new short[length/2];
			
			for (int i=0; i<wave.length; i++) {
				// Masking with 0xff stops the low byte from sign-extending over the high byte.
				wave[i]=(short) ((datawave[i*2]&0xff)<<8|(datawave[i*2+1]&0xff));
			}
		} catch(Exception e) {
			Log.d("readWaveFileBinary", "error");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
			}
		}
		Log.d("readWaveFileBinary", "");
		return wave;
	}
}
