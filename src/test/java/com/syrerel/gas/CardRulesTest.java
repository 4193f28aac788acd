package com.syrerel.gas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.testaudio.ReceiveAlgos;
import com.lorvitro.utils.Card442Utils;
import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.Crc;
import com.lorvitro.utils.Utils;
import com.syrerel.host.JackReader;
import com.syrerel.host.SimCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the card library that the card readers rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

	private static byte[] b(String hex) {
		return SimCard.hex(hex);
	}

	@Test
	public void framesAndTheirCheck() {
		assertArrayEquals(b("00043733"), Utils.getBufferWithFrame(b("000437")));
		// units [b0, b1, bit16]: bit16 = 1 carries b0 alone; an incomplete unit is dropped
		assertArrayEquals(b("010203"), Utils.tranlateData(b("010200" + "03FF01" + "04")));
		CardUtils.COMMAND_NOW_INDEX = Card442Utils.WRITE_CHECK;
		assertArrayEquals(b("9000"), Crc.receiveCheck(b("900090")));
		assertNull(Crc.receiveCheck(b("900091")));
		assertNull(Crc.receiveCheck(b("9090")));
		// a read needs its data and 90 00: ten bytes are too short for the 4442 read of 128
		byte[] ten = Utils.getBufferWithFrame(b("00112233445566779000"));
		assertArrayEquals(b("00112233445566779000"), Crc.receiveCheck(ten));
		CardUtils.COMMAND_NOW_INDEX = Card442Utils.READ_PART_ONE;
		assertNull(Crc.receiveCheck(ten));
	}

	@Test
	public void replyWavesDecodeAndAShortTailDoesNotOverrun() {
		byte[] frame = Utils.getBufferWithFrame(b("3B63000051000102"));
		short[] w = JackReader.wave(frame, 11025);
		byte[] units = ReceiveAlgos.parseData(0, ReceiveAlgos.optimizeWave(0, w.clone(), 5000, true), 12, -12000, null);
		CardUtils.COMMAND_NOW_INDEX = 1001;
		assertArrayEquals(b("3B63000051000102"), Crc.receiveCheck(Utils.tranlateData(units)));
		// the record ends 6 samples before the last unit does: the decoder stops a unit early
		int end = 100 + 5 * 205 - 6;
		units = ReceiveAlgos.parseData(0, ReceiveAlgos.optimizeWave(0, Arrays.copyOf(w, end), 5000, true), 12, -12000, null);
		assertEquals(12, units.length);
	}
}
