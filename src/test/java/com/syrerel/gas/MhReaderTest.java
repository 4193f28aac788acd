package com.syrerel.gas;

import static com.syrerel.gas.CardCalls.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MH reader (BusinessCard over the QPOSService stand-in) from the main window's pages. */
@RunWith(RobolectricTestRunner.class)
public class MhReaderTest {
	private CardCalls page;
	private AudioManager audio;

	@Before
	public void start() throws Exception {
		page = new CardCalls(new Host("127.0.0.1:1"));
		page.host.startMain();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
	}

	private JSONObject mh(String method, int vender, String data) throws Exception {
		return page.call(method, new JSONObject().put("vender", vender).put("cardtype", 0).put("data", data).toString());
	}

	/** Powers, resets and reads the card, writes it and reads it back. */
	private String[] readWriteRead(int vender, String data) throws Exception {
		assertEquals(1, mh("ICCardStartPowerMH", vender, "").getInt("code"));
		assertEquals(1, mh("ICCardInitMH", vender, "").getInt("code"));
		String before = mh("ICCardReadMH", vender, "").getString("message");
		assertEquals(1, mh("ICCardWriteMH", vender, data).getInt("code"));
		return new String[] { before, mh("ICCardReadMH", vender, "").getString("message") };
	}

	@Test
	public void memoryCardsAreReadAndWritten() throws Exception {
		// vendor 17 (4442): data chars 64-512, PIN at 514-520; the same text as on the audio reader
		String image17 = hex(0, 32) + hex(0x40, 224);
		String[] r = readWriteRead(17, image17 + "00FFFFFF");
		assertEquals(hex(0, 256), r[0]);
		assertEquals(image17, r[1]);
		// vendor 2's AT24C card (type 11) is read as one
		assertEquals(hex(0, 128), page.call("ICCardReadMH", "{\"vender\":2,\"cardtype\":11}").getString("message"));
		// vendor 6 (102): 63 bytes then the SC, read as common 22 ‖ area one 1..16 ‖ area two 2..47
		String common = "0F0F" + "0600000000000001" + "F0F0" + "FFFF" + "0600000000000001";
		r = readWriteRead(6, "AAAA" + hex(0xB0, 15) + hex(0xC0, 46) + "F0F0");
		assertEquals(common + hex(23, 16) + hex(94, 46), r[0]);
		assertEquals(common.replace("0F0F0600", "0F0FAAAA") + hex(0xB0, 15) + "26" + hex(0xC0, 46), r[1]);
		// a wrong SC is refused; with the reader unplugged nothing is read
		assertEquals(-1, mh("ICCardWriteMH", 6, "AAAA" + hex(0xB0, 15) + hex(0xC0, 46) + "0F0F").getInt("code"));
		audio.setWiredHeadsetOn(false);
		assertEquals(-1, mh("ICCardReadMH", 17, "").getInt("code"));
		assertEquals(-1, mh("ICCardStartPowerMH", 17, "").getInt("code"));
	}

	/** Cards with a security code open with their rule: 15 the code of its CPZ, 1801 that of IZ and CPZ. */
	@Test
	public void codedCardsOpenWithTheirRule() throws Exception {
		assertEquals(CardCalls.hex(23, 54) + CardCalls.hex(94, 24), mh("ICCardReadMH", 15, "").getString("message"));
		assertEquals("1801000000000001" + "2014121000000001" + CardCalls.hex(22, 34), mh("ICCardReadMH", 1801, "").getString("message"));
	}

	@Test
	public void cpuCardPurchase() throws Exception {
		// an init before any read has nothing to build on
		assertEquals(-1, page.call("ICCardInitWriteMHCPU", "{\"gasV\":25,\"terminalNO\":\"112233445566\"}").getInt("code"));
		assertTrue(page.call("ICCardCheckMHCPU").getBoolean("checkResult"));
		JSONObject card = page.call("ICCardReadMHCPU").getJSONObject("data");
		assertEquals("1234567890000001", card.getString("cardno"));
		assertTrue(card.getString("info").matches("0000000000000001" + "5100000000000001" + "[0-9A-F]{32}"));
		String init = page.call("ICCardInitWriteMHCPU", "{\"gasV\":25,\"terminalNO\":\"112233445566\"}").getString("data");
		assertTrue(init, init.startsWith("0000000000000001" + "5100000000000001" + "000009C4" + "112233445566"));
		assertEquals(84, init.length());
		JSONObject buy = new JSONObject().put("toWriteOrdersCPUResult", init.substring(0, 32)).put("mackey", "0011223344556677")
				.put("randomCode", card.getString("gasRandom"));
		assertEquals(1, page.call("ICCardWriteMHCPU", buy.toString()).getInt("code"));
		assertEquals("0xE1", page.call("ICCardReadMHCPU").getJSONObject("data").getString("info"));
	}
}
