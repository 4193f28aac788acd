/*
 * Robolectric tests call the main window's card-reader bridge methods with JSON options against a
 * simulated card plugged into the audio jack. They check codes, messages and the card image after
 * writing. Each test builds its own Host and starts the main screen, and powers the reader off
 * afterwards. readWriteRead runs the sequence a page uses: power, detect, init, read, write, then
 * power, init and read again. It returns the images from before and after the write. Images are
 * built with CardCalls.hex, which gives n bytes counting up from a start value as uppercase hex.
 */
package com.syrerel.gas;

import static com.syrerel.gas.CardCalls.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvitro.utils.CardUtils;
import com.syrerel.host.JackReader;
import com.syrerel.host.SimCard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The audio-jack reader from the main window's pages, over the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {
	private CardCalls page;

	@Before
	public void start() throws Exception {
		page = new CardCalls(new Host("127.0.0.1:1"));
		page.host.startMain();
	}

	@After
	public void powerOff() {
		// Powers the reader off after every test, so a powered state does not carry into the next
		// test.
		ReflectionHelpers.callStaticMethod(CardUtils.class, "stopPower");
	}

	private JSONObject wq(String method, int vender, String data) throws Exception {
		// Every call sends cardtype 0; only vender and data vary.
		return page.call(method, new JSONObject().put("vender", vender).put("cardtype", 0).put("data", data).toString());
	}

	/** Powers the reader with the card in, finds, resets and reads it, writes it, then powers, resets and reads again. */
	private String[] readWriteRead(int vender, SimCard card, String data) throws Exception {
		JackReader.plugIn(RuntimeEnvironment.getApplication(), card);
		assertEquals(1, wq("ExtPluginWQStartPower", vender, "").getInt("code"));
		assertEquals("WatchData", wq("ExtPluginWQisWQ", vender, "").getString("message"));
		assertEquals(0, wq("ExtPluginWQInit", vender, "").getInt("code"));
		String before = wq("ExtPluginWQRead", vender, "").getString("message");
		assertEquals(0, wq("ExtPluginWQWrite", vender, data).getInt("code"));
		// The second power-up's answer is not checked; only the init and read after it are.
		wq("ExtPluginWQStartPower", vender, "");
		assertEquals(0, wq("ExtPluginWQInit", vender, "").getInt("code"));
		return new String[] { before, wq("ExtPluginWQRead", vender, "").getString("message") };
	}

	@Test
	public void cards4442AreReadAndWrittenWithTheirPsc() throws Exception {
		// hex(0,32) gives bytes 00 to 1F, and hex(0x40,224) runs from 40 up, wrapping past FF, for
		// 256 bytes in all. The FFFFFF sent after the image is the PSC the card was made with.
		String image17 = hex(0, 32) + hex(0x40, 224);
		String[] r = readWriteRead(17, SimCard.card4442("FFFFFF"), image17 + "FFFFFF");
		// A fresh card reads back as 00 to FF in order.
		assertEquals(hex(0, 256), r[0]);
		assertEquals(image17, r[1]);

		// vendor 5 writes bytes 8-20 and 32-255, then changes the PSC to the second one
		SimCard c5 = SimCard.card4442("FFFFFF");
		// 8 + 13 + 11 + 224 = 256 bytes. Only bytes 8 to 20 and 32 to 255 are written, so bytes 0
		// to 7 and 21 to 31 keep their original values, each equal to its index.
		String image5 = hex(0, 8) + hex(0x80, 13) + hex(21, 11) + hex(0x60, 224);
		r = readWriteRead(5, c5, image5 + "FFFFFF" + "123456");
		assertEquals(image5, r[1]);
		assertEquals("123456", SimCard.hex(c5.key, 0, 3));
		// the old PSC no longer opens the card; an unknown vendor is refused
		assertEquals(-1, wq("ExtPluginWQWrite", 5, image5 + "FFFFFFFFFFFF").getInt("code"));
		wq("ExtPluginWQStartPower", 99, "");
		assertEquals(-1, wq("ExtPluginWQInit", 99, "").getInt("code"));
		assertEquals(-1, wq("ExtPluginWQRead", 99, "").getInt("code"));
	}

	@Test
	public void cards102AreOpenedWithTheirSecurityCode() throws Exception {
		// vendor 6: 84 = common 22 ‖ area one 1..16 ‖ area two 2..47; writes IZ 0..1, area one 1..15, area two 2..47 after the SC
		String common = "0001" + "0600000000000001" + "F0F0" + "0C0D" + "0600000000000001";
		String[] r = readWriteRead(6, SimCard.card102("0600000000000001", "0600000000000001", "F0F0"),
				"AAAA" + hex(0xB0, 15) + hex(0xC0, 46) + "F0F0");
		// The fresh card holds the common part, then area one counting from 23 for 16 bytes, then
		// area two from 94 for 46 bytes.
		assertEquals(common + hex(23, 16) + hex(94, 46), r[0]);
		// After the write, the two IZ bytes after 0001 become AAAA. Area one gets 15 bytes from
		// B0, then keeps its 16th byte: 23 + 15 = 38, hex 26. Area two becomes C0 onward.
		assertEquals(common.replace("00010600", "0001AAAA") + hex(0xB0, 15) + "26" + hex(0xC0, 46), r[1]);

		// vendor 1801: a card whose IZ ends in FF must change its code (ReadPassWord 1); the page writes IZ with 00
		SimCard c1801 = SimCard.card102("18010000000000FF", "2014121000000001", null);
		String image = "1801000000000000" + "2014121000000001" + hex(0x60, 34);
		r = readWriteRead(1801, c1801, image);
		// The first read still shows the IZ ending in FF; the written image replaces that byte
		// with 00.
		assertEquals("18010000000000FF" + "2014121000000001" + hex(22, 34), r[0]);
		assertEquals(image, r[1]);
		byte[] pw = new byte[6];
		// ReadPassWord is given the new IZ, FFFFFFFF and the CPZ and fills 6 bytes. Its first two
		// must match the key now on the card.
		assertEquals(0, com.cdqckj.pwd.ReadPassWord.ReadPassWord("1801000000000000FFFFFFFF2014121000000001", pw));
		assertEquals(SimCard.hex(pw, 0, 2), SimCard.hex(c1801.key, 0, 2));

		// vendor 15: the SC follows from the CPZ's nibbles, also in bytes from 0x80; text that is not hex is refused
		JackReader.plugIn(RuntimeEnvironment.getApplication(), SimCard.card102("1500000000000001", "108CD994881C4965", "6CD8"));
		wq("ExtPluginWQStartPower", 15, "");
		assertEquals(0, wq("ExtPluginWQInit", 15, "").getInt("code"));
		// Vendor 1901 with text that is not hex answers an empty message.
		assertEquals("", wq("ExtPluginWQWrite", 1901, "not hex").getString("message"));
	}

	@Test
	public void areasOf102CardAreReadAfterTheFixedCode() throws Exception {
		JackReader.plugIn(RuntimeEnvironment.getApplication(), SimCard.card102("0600000000000001", "0600000000000001", "7264"));
		CardUtils.startPower(RuntimeEnvironment.getApplication());
		// readAreaData returns hex text: area 1 counts from 22 and area 2 from 92, 64 bytes each.
		assertEquals(hex(22, 64), new String(CardUtils.readAreaData(6, 0, 1)));
		assertEquals(hex(92, 64), new String(CardUtils.readAreaData(6, 0, 2)));
	}

	@Test
	public void at24cCardAndCpuCardPurchase() throws Exception {
		// hex(0x80,128) fills all 128 bytes, from 80 up to FF.
		String[] r = readWriteRead(2, SimCard.at24c(), hex(0x80, 128));
		assertEquals(hex(0, 128), r[0]);
		assertEquals(hex(0x80, 128), r[1]);

		SimCard cpu = SimCard.cpu();
		JackReader.plugIn(RuntimeEnvironment.getApplication(), cpu);
		wq("ExtPluginWQStartPower", 2800, "");
		assertTrue(page.call("ICCardCheckWQCPU").getBoolean("checkResult"));
		JSONObject card = page.call("ICCardReadWQCPU").getJSONObject("data");
		assertEquals("1234567890000002", card.getString("cardno"));
		assertEquals("B1B2B3B4B5B6B7B8B9BABBBC", card.getString("gasRandom"));
		assertTrue(card.getString("info").matches("0000000000000002" + "5100000000000002" + "[0-9A-F]{32}"));
		String init = page.call("ICCardInitWriteWQCPU", "{\"gasV\":25,\"terminalNO\":\"112233445566\"}").getString("data");
		// gasV 25 shows up as 000009C4, which is 2500 — the same figure the card balance reaches
		// after the purchase.
		assertTrue(init, init.startsWith("0000000000000002" + "5100000000000002" + "000009C4" + "112233445566"));
		// 84 hex characters are 42 bytes.
		assertEquals(84, init.length());
		// Only the first 32 characters of the init data go back as the order result, together with
		// the card's random value.
		JSONObject buy = new JSONObject().put("toWriteOrdersCPUResult", init.substring(0, 32)).put("mackey", "0011223344556677")
				.put("randomCode", card.getString("gasRandom"));
		assertEquals(1, page.call("ICCardWriteWQCPU", buy.toString()).getInt("code"));
		assertEquals(2500, cpu.balance());
		assertEquals("0xe1", page.call("ICCardReadWQCPU").getJSONObject("data").getString("info"));
	}
}
