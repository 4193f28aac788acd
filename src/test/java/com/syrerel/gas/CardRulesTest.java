package com.syrerel.gas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioManager;

import com.cdqckj.pwd.ReadPassWord;
import com.example.testaudio.ReceiveAlgos;
import com.gardazo.BusinessCard.api.BusinessCard;
import com.gardazo.BusinessCard.api.QPOSUtil;
import com.lorvitro.utils.CardUtils;
import com.lorvitro.utils.Crc;
import com.lorvitro.utils.Utils;
import com.lorvitro.vender.KingCardUtils;
import com.syrerel.host.JackReader;
import com.syrerel.host.SimCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 3: the rules of the card library that the card jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

	private static byte[] b(String hex) {
		return SimCard.hex(hex);
	}

	@Test
	public void hexConversions() {
		assertEquals("3B6300FF", Utils.byteToHexStringWOT(b("3B6300FF")));
		assertEquals("3B 63 00", Utils.byteToHexString(b("3B6300")));
		assertEquals("null", Utils.byteToHexString(null));
		assertArrayEquals(b("ABCD"), Utils.hexString2HexBytes("abCD"));
		assertNull(Utils.hexString2HexBytes("ABC"));
		assertNull(Utils.hexString2HexBytes("0G"));
		assertNull(Utils.hexString2HexBytes(null));
		assertArrayEquals(b("000009C4"), Utils.intTo4hexBytes(2500));
		assertArrayEquals(Utils.intTo4hexBytes(2500), QPOSUtil.IntToHex4(2500));
		assertEquals("08", QPOSUtil.byteArray2Hex(QPOSUtil.IntToHex(8)));
		assertArrayEquals(b("0A0B"), QPOSUtil.HexStringToByteArray("0A0B"));
	}

	@Test
	public void framesAndTheirCheck() {
		assertArrayEquals(b("00043733"), Utils.getBufferWithFrame(b("000437")));
		// units [b0, b1, bit16]: bit16 = 1 carries b0 alone; an incomplete unit is dropped
		assertArrayEquals(b("010203"), Utils.tranlateData(b("010200" + "03FF01" + "04")));
		CardUtils.COMMAND_NOW_INDEX = 403;
		assertArrayEquals(b("9000"), Crc.receiveCheck(b("900090")));
		assertNull(Crc.receiveCheck(b("900091")));
		assertNull(Crc.receiveCheck(b("9090")));
		// a read needs its data and 90 00: ten bytes are too short for the 4442 read of 128
		byte[] ten = Utils.getBufferWithFrame(b("00112233445566779000"));
		assertArrayEquals(b("00112233445566779000"), Crc.receiveCheck(ten));
		CardUtils.COMMAND_NOW_INDEX = 401;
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

	@Test
	public void passwordRulesAgreeWithTheCards() {
		// King (15): CPZ 10 00 78 36 00 00 35 15 gives 63 78; another first nibble or check byte fails
		byte[] pw = new byte[2];
		assertEquals(0, KingCardUtils.calculateKingCardPW(b("1000783600003515"), 15, 102, pw));
		assertArrayEquals(b("6378"), pw);
		assertEquals(-1, KingCardUtils.calculateKingCardPW(b("3000783600003515"), 15, 102, pw));
		assertEquals(-1, KingCardUtils.calculateKingCardPW(b("1000793600003515"), 15, 102, pw));
		// ReadPassWord: 0 with the code; 1 when IZ ends in FF, the new code being that of IZ with 00
		byte[] p1 = new byte[6], p0 = new byte[6];
		assertEquals(1, ReadPassWord.ReadPassWord("18010000000000ffFFFFFFFF2014121000000001", p1));
		assertEquals(0, ReadPassWord.ReadPassWord("1801000000000000FFFFFFFF2014121000000001", p0));
		assertArrayEquals(Arrays.copyOfRange(p0, 0, 2), Arrays.copyOfRange(p1, 3, 5));
		assertEquals(-1, ReadPassWord.ReadPassWord("1801", p0));
		// the MH reader's cards open with these rules: 15 = area one 1..54 ‖ area two 2..25, 1801 = IZ ‖ CPZ ‖ area one 0..33
		Context app = RuntimeEnvironment.getApplication();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		BusinessCard bc = BusinessCard.getInstance();
		bc.setContext(app);
		assertEquals(CardCalls.hex(23, 54) + CardCalls.hex(94, 24), bc.readCard(15, 0));
		assertEquals("1801000000000001" + "2014121000000001" + CardCalls.hex(22, 34), bc.readCard(1801, 0));
	}
}
