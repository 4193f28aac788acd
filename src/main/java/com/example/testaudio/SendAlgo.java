/*
 * Builds 16-bit sample buffers made of interleaved pairs that carry bytes as a UART-style square
 * wave in the even-index slot and a fixed full-scale square wave in the odd-index slot.
 * makeDataWave picks one of three bit timings. Each builder writes every byte as a start level,
 * eight data levels from bit 0 up, a stop level and idle padding, then wraps the bytes in an idle
 * preamble before and after. Device-model checks on ServoRunnable.phoneName can add a lead-in or
 * reshape the preamble. makeJustRightIdleWave2400 finally rewrites the odd slots in place, and
 * makeIdleWave builds a separate buffer with the same odd-slot wave and zeros elsewhere.
 */
package com.example.testaudio;

import android.util.Log;

/**
 * Holds only static members, and no method here writes to a field, so calls share only the
 * constant tables.
 */
public class SendAlgo {
	
	public static final int MAXSENDMSGSIZE=600;

	/**
	 * Shorts per byte slot, counting both slots of every pair: 368 is exactly twice the 184 pairs
	 * in bitSmps2400, so no padding follows the stop bit, while 4800 (202 against 2*93=186) and
	 * 9600 (90 against 2*43=86) leave 8 and 2 idle pairs per byte.
	 */
	public static final int SAMPSOF1BYTEUSE2400 = 368;
	private static final int SAMPSOF1BYTEUSE4800 = 202;
	public static final int SAMPSOF1BYTEUSE9600 = 90;

	
	/**
	 * Pairs per bit: index 0 is the start bit, 1 to 8 are data bits 0 to 7, and 9 is the stop bit;
	 * mixing counts gives averages of 18.4, 9.3 and 4.3 pairs per bit. Each SAMPSOF1BYTE constant
	 * must stay at least twice its table's sum, or a byte runs into the next slot or past the
	 * array.
	 */
	public static final int[] bitSmps2400 = {18,18,19,18,18,19,18,18,19,19};
	private static final int[] bitSmps4800 = {10,10,9,9,9,10,9,9,9,9};
	private static final int[] bitSmps9600 = {5,5,4,4,4,5,4,4,4,4};
	
	/**
	 * Length in shorts (171 pairs) of the idle block placed before and after the data; it must be
	 * even because the fill loops write i and i+1.
	 */
	private static final int PreDataWaveSize= 342;

	/**
	 * choice is ignored, so every accepted size gets the same wave. Odd sizes return null because
	 * the fill writes i-1 for each odd i, and sizes of 18 or less also return null, so callers
	 * must handle null.
	 */
	public static short[] makeIdleWave(int choice, int resultBuffSize){
		if((resultBuffSize <= 18)||(resultBuffSize % 2 != 0))
			return null;
		
		return  makeIdleWave_2_4KHz(resultBuffSize);
	}
	
	/**
	 * Fills from the last index down in steps of two: odd indices get +32767 for 9 pairs, then
	 * -32767 for 9 pairs, repeating, and even indices get 0, so the 18-pair period is anchored at
	 * the buffer end. For 20 shorts, indices 19 down to 3 hold +32767, index 1 holds -32767 and
	 * all even ones hold 0.
	 */
	private static short[] makeIdleWave_2_4KHz(int resultBuffSize){
		
		short[] tt_wave = new short[resultBuffSize];

		short samp_2400Hz = 32767;
		int i = resultBuffSize - 1;
		
		while (i >= 0) {
			int k = 9;
			// The i >= 0 test can end a half cycle early; i is always odd because the length is
			// even, so i-1 never drops below zero.
			for (int j = 0; (j < k && i >= 0); j++, i-=2) {
				tt_wave[i] = samp_2400Hz;
				tt_wave[i-1] = 0;
			}
			k = 9;
			for (int j = 0; (j < k && i >= 0); j++, i-=2) {
				tt_wave[i] = (short) (-samp_2400Hz);
				tt_wave[i-1] = 0;
			}
		}
		
		return tt_wave;
	}

	
	/**
	 * choice 1 selects the 2400 timing, 2 selects the 9600 timing, and any other value selects
	 * 4800. msg must be non-null, since each builder reads msg.length.
	 */
	public static short[] makeDataWave(int choice, byte[] msg, boolean normalUARTWave, double WorkAudioVolum){
		short[] resultShorts;
		
		switch (choice) {
		case 1:	resultShorts = makeDataWave2400(msg, normalUARTWave, WorkAudioVolum);	break;
		case 2:	resultShorts = makeDataWave9600(msg, normalUARTWave, WorkAudioVolum);		break;
		default:resultShorts = makeDataWave4800(msg, normalUARTWave, WorkAudioVolum);	break;
		}
		
		return resultShorts;
	}
	
	/**
	 * Rewrites only indices length-1, length-3 and so on with a ±32767 square of 9 pairs per half,
	 * starting positive at the end, and returns the same array. Every buffer passed here has even
	 * length, so the odd slot of each pair is replaced, including the negated data samples and the
	 * zeros left by the lead-in loop. The fixed 32767 does not follow the volume setting.
	 */
	private static short[] makeJustRightIdleWave2400(short[] t_ShortAry){
		short samp_2400Hz = 32767;
		short[] tt_wave;

		if(t_ShortAry == null)
			tt_wave = null;
		else{
			int i = t_ShortAry.length - 1;
			while (i >= 0) {
				int k = 9;
				for (int j = 0; (j < k && i >= 0); j++, i -= 2) {
					t_ShortAry[i] = samp_2400Hz;
				}
				k = 9;
				for (int j = 0; (j < k && i >= 0); j++, i -= 2) {
					t_ShortAry[i] = (short) (-samp_2400Hz);
				}
			}

			tt_wave = t_ShortAry;
		}
		return tt_wave;
	}

	/**
	 * Lays out [lead-in][preamble][bytes][preamble] and passes the whole buffer to
	 * makeJustRightIdleWave2400. Byte i fills shorts i*202 up to (i+1)*202 as pairs of (level,
	 * -level).
	 */
	private static short[] makeDataWave4800(byte[] msg, boolean normalUARTWave, double WorkAudioVolum) {
		short[] tt_dataWave = new short[SAMPSOF1BYTEUSE4800*msg.length];
		short[] tt_preDataWave = new short[PreDataWaveSize];

		short samp_Max;
		short samp_Min;
		short TempShort;
		
		// volume is capped at full scale
		samp_Max = (short) (Short.MAX_VALUE * (WorkAudioVolum > 1 ? 1 : WorkAudioVolum));
		// The cast truncates toward zero, so volume 0.5 gives 16383 and samp_Min -16383, while a
		// volume of 1 or more gives ±32767.
		samp_Min = (short) (-samp_Max);

		// In normal polarity the start bit is samp_Min and a 1 bit is samp_Max, and the stop bit,
		// padding and preamble are samp_Max in the even slot; the else branch swaps every level.
		if(normalUARTWave) {
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE4800;
				int k;
				byte TempByte = msg[i];
				TempShort =samp_Min;
				for (int j = 0; j < bitSmps4800[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				// Bits are read from least significant up. Byte 0x41 gives 10 start pairs low, bit
				// 0 high for 10, bits 1 to 5 low, bit 6 high for 9, bit 7 low for 9, then the stop
				// bit.
				TempShort = (TempByte & 0x01) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps4800[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				// j steps by one while n steps by two, so this loop writes exactly bitSmps4800[9]
				// pairs, which is 9, for the stop bit.
				k = n + bitSmps4800[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				// After 93 pairs n sits at i*202+186, so this loop pads 8 idle pairs up to
				// (i+1)*202; here j advances and n stays put.
				k = (i + 1) * SAMPSOF1BYTEUSE4800;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			// Each preamble pair is (samp_Max, samp_Min), the same pair the stop bit writes, so
			// the preamble continues the idle level.
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
				tt_preDataWave[i+1] = samp_Min;
			}

		} else {
			// Inverted polarity: the start bit is samp_Max, a 1 bit is samp_Min, and the stop bit,
			// padding and preamble are samp_Min in the even slot.
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE4800;
				int k;
				byte TempByte = msg[i];
				TempShort = samp_Max;
				for (int j = 0; j < bitSmps4800[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x01) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps4800[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				k = n + bitSmps4800[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				k = (i + 1) * SAMPSOF1BYTEUSE4800;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Min;
				tt_preDataWave[i+1] = samp_Max;
			}
		}

		// extra lead-in square wave for this model
		int tt_difference = 0;
		// One model string adds 2000 shorts ahead of the preamble; ServoRunnable.phoneName must be
		// non-null here because equals is called on it.
		if (ServoRunnable.phoneName.equals("M356")) {
			tt_difference = 2000;
		}

		// The length is always even (2000, 684 and a multiple of 202), which
		// makeJustRightIdleWave2400 needs in order to touch only odd slots.
		short[] tt_wave = new short[tt_difference + tt_preDataWave.length*2 + tt_dataWave.length];

		// Only even indices are written, as a square with a 4-pair period: i = 0 and 2 get
		// samp_Min, 4 and 6 get samp_Max, and so on. Odd indices stay 0 until the final rewrite.
		for (int i = 0; i < tt_difference; i+=2) {
			if ((i/2)%4<2) {
				tt_wave[i] = samp_Min;
			} else {
				tt_wave[i] = samp_Max;
			}
		}

		// For two other model strings, the preamble's even slots are zeroed and only its last 40
		// shorts (20 pairs) get samp_Max, in either polarity. This must run after the preamble
		// fill and before the copies, and because one array feeds both copies, the trailing
		// preamble gets the same shape.
		if (ServoRunnable.phoneName.equals("H60-L01") || ServoRunnable.phoneName.equals("HUAWEI MT7-TL00")) {
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = 0;
			}
			for(int i=tt_preDataWave.length-40; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
			}
		}

		// Offsets: preamble at tt_difference, data at tt_difference+342, second preamble after the
		// data. With no lead-in, three bytes give 342+606+342 = 1290 shorts.
		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_difference, tt_preDataWave.length);
		System.arraycopy(tt_dataWave, 0, tt_wave, tt_preDataWave.length + tt_difference, tt_dataWave.length);
		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_preDataWave.length + tt_dataWave.length + tt_difference, tt_preDataWave.length);

		// Logs the data and preamble lengths in shorts; the lead-in length is not included.
		Log.d("SendAlgo", "dataWave.length/preDataWave.length="+Integer.toString(tt_dataWave.length)+"/"+Integer.toString(tt_preDataWave.length));

		// The array returned is tt_wave itself, with its odd slots rewritten.
		return makeJustRightIdleWave2400(tt_wave);
	}

	/**
	 * Same layout, polarity rules and model checks as the 4800 builder, with 368 shorts per byte.
	 */
	private static short[] makeDataWave2400(byte[] msg, boolean normalUARTWave, double WorkAudioVolum) {
		short[] tt_dataWave = new short[SAMPSOF1BYTEUSE2400*msg.length];
		short[] tt_preDataWave = new short[PreDataWaveSize];

		short samp_Max;
		short samp_Min;
		short TempShort;
		
		// volume is capped at full scale
		samp_Max = (short) (Short.MAX_VALUE * (WorkAudioVolum > 1 ? 1 : WorkAudioVolum));
		samp_Min = (short) (-samp_Max);

		if(normalUARTWave) {
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE2400;
				int k;
				byte TempByte = msg[i];
				TempShort =samp_Min;
				for (int j = 0; j < bitSmps2400[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				// Byte 0x41 gives 18 start pairs, bit 0 high for 18, bits 1 to 5 low for 19, 18,
				// 18, 19 and 18, bit 6 high for 18, bit 7 low for 19, then 19 stop pairs.
				TempShort = (TempByte & 0x01) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps2400[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				k = n + bitSmps2400[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				// After the 184 bit pairs, n already equals (i+1)*368, so this padding loop writes
				// nothing unless the bit table shrinks.
				k = (i + 1) * SAMPSOF1BYTEUSE2400;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			// Preamble pairs are (samp_Max, samp_Min), matching the normal idle level.
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
				tt_preDataWave[i+1] = samp_Min;
			}

		} else {
			// Inverted polarity uses samp_Max for the start bit, samp_Min for a 1 bit, and
			// samp_Min for stop and preamble.
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE2400;
				int k;
				byte TempByte = msg[i];
				TempShort = samp_Max;
				for (int j = 0; j < bitSmps2400[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x01) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps2400[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				k = n + bitSmps2400[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				k = (i + 1) * SAMPSOF1BYTEUSE2400;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Min;
				tt_preDataWave[i+1] = samp_Max;
			}
		}

		// extra lead-in square wave for this model
		int tt_difference = 0;
		if (ServoRunnable.phoneName.equals("M356")) {
			tt_difference = 2000;
		}

		// The total stays even because 368 times any byte count is even.
		short[] tt_wave = new short[tt_difference + tt_preDataWave.length*2 + tt_dataWave.length];

		for (int i = 0; i < tt_difference; i+=2) {
			if ((i/2)%4<2) {
				tt_wave[i] = samp_Min;
			} else {
				tt_wave[i] = samp_Max;
			}
		}

		if (ServoRunnable.phoneName.equals("H60-L01") || ServoRunnable.phoneName.equals("HUAWEI MT7-TL00")) {
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = 0;
			}
			for(int i=tt_preDataWave.length-40; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
			}
		}

		// The same preamble array is copied twice, so any model-specific reshaping shows up on
		// both sides of the data.
		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_difference, tt_preDataWave.length);
		System.arraycopy(tt_dataWave, 0, tt_wave, tt_preDataWave.length + tt_difference, tt_dataWave.length);
		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_preDataWave.length + tt_dataWave.length + tt_difference, tt_preDataWave.length);

		Log.d("SendAlgo", "dataWave.length/preDataWave.length="+Integer.toString(tt_dataWave.length)+"/"+Integer.toString(tt_preDataWave.length));

		return makeJustRightIdleWave2400(tt_wave);
	}

	/**
	 * Same structure with 90 shorts per byte, so 10 bytes give 900 data shorts and 1584 in total
	 * without the lead-in.
	 */
	private static short[] makeDataWave9600(byte[] msg, boolean normalUARTWave, double WorkAudioVolum) {
		short[] tt_dataWave = new short[SAMPSOF1BYTEUSE9600*msg.length];
		short[] tt_preDataWave = new short[PreDataWaveSize];

		short samp_Max;
		short samp_Min;
		short TempShort;
		
		// volume is capped at full scale
		samp_Max = (short) (Short.MAX_VALUE * (WorkAudioVolum > 1 ? 1 : WorkAudioVolum));
		samp_Min = (short) (-samp_Max);
		if(normalUARTWave) {
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE9600;
				int k;
				byte TempByte = msg[i];
				TempShort =samp_Min;
				for (int j = 0; j < bitSmps9600[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x01) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Max : samp_Min;
				for (int j = 0; j < bitSmps9600[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				// Writes 4 stop pairs; j counts single steps while n moves by two.
				k = n + bitSmps9600[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Max;
				// After 43 pairs n is i*90+86, so 2 idle pairs complete the slot.
				k = (i + 1) * SAMPSOF1BYTEUSE9600;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			// Preamble pairs are (samp_Max, samp_Min) in normal polarity.
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
				tt_preDataWave[i+1] = samp_Min;
			}

		} else {
			for (int i = 0; i < msg.length; i++) {
				int n = i * SAMPSOF1BYTEUSE9600;
				int k;
				byte TempByte = msg[i];
				TempShort = samp_Max;
				for (int j = 0; j < bitSmps9600[0]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x01) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[1]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x02) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[2]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x04) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[3]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x08) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[4]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x10) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[5]; j++, n+=2) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x20) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[6]; j++, n+=2 ) {
					tt_dataWave[n] = TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x40) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[7]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = (TempByte & 0x80) != 0 ? samp_Min : samp_Max;
				for (int j = 0; j < bitSmps9600[8]; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				// In inverted polarity the stop bit and the padding that follows hold samp_Min in
				// the even slot.
				k = n + bitSmps9600[9];
				for (int j = n; j < k; j++, n+=2) {
					tt_dataWave[n] =  TempShort;
					tt_dataWave[n+1] = (short)-TempShort;
				}

				TempShort = samp_Min;
				k = (i + 1) * SAMPSOF1BYTEUSE9600;
				for (int j = n; j < k ; j+=2) {
					tt_dataWave[j] = TempShort;
					tt_dataWave[j+1] = (short)-TempShort;
				}
			}

			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Min;
				tt_preDataWave[i+1] = samp_Max;
			}
		}

		// extra lead-in square wave for this model
		int tt_difference = 0;
		if (ServoRunnable.phoneName.equals("M356")) {
			tt_difference = 2000;
		}

		// The length is even because 90 times any byte count is even.
		short[] tt_wave = new short[tt_difference + tt_preDataWave.length*2 + tt_dataWave.length];

		for (int i = 0; i < tt_difference; i+=2) {
			if ((i/2)%4<2) {
				tt_wave[i] = samp_Min;
			} else {
				tt_wave[i] = samp_Max;
			}
		}

		if (ServoRunnable.phoneName.equals("H60-L01") || ServoRunnable.phoneName.equals("HUAWEI MT7-TL00")) {
			for(int i=0; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = 0;
			}
			for(int i=tt_preDataWave.length-40; i<tt_preDataWave.length; i+=2) {
				tt_preDataWave[i] = samp_Max;
			}
		}

		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_difference, tt_preDataWave.length);
		System.arraycopy(tt_dataWave, 0, tt_wave, tt_preDataWave.length + tt_difference, tt_dataWave.length);
		System.arraycopy(tt_preDataWave, 0, tt_wave, tt_preDataWave.length + tt_dataWave.length + tt_difference, tt_preDataWave.length);

		Log.d("SendAlgo", "dataWave.length/preDataWave.length="+Integer.toString(tt_dataWave.length)+"/"+Integer.toString(tt_preDataWave.length));

		// Rewrites the odd slots with the fixed ±32767 square wave and returns the same array.
		return makeJustRightIdleWave2400(tt_wave);
	}

}
