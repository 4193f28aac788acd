/*
 * Calls the serial reader's ExtPluginInit, Read and Write through CardCalls, which returns the
 * bridge's JSON answer. SerialReader's static state sets up the cards, keyed "vender/card_type",
 * and whether a reader is present. The order matters: a read before init fails, then init, a read,
 * a write, a read-back, the error codes, and last an absent reader.
 */
package com.syrerel.gas;

import static com.syrerel.gas.CardCalls.hex;
import static org.junit.Assert.assertEquals;

import com.syrerel.host.SerialReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The serial reader (ReaderJni over its stand-in) from the main window's pages. */
@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {

	@Test
	public void cardsAreReadAndWrittenOnceTheReaderIsOpen() throws Exception {
		CardCalls page = new CardCalls(new Host("127.0.0.1:1"));
		page.host.startMain();
		// Clears static reader state left by earlier tests before preloading card "17/1".
		SerialReader.reset();
		SerialReader.cards.put("17/1", hex(0, 256));
		assertEquals("设备尚未初始化", page.call("ExtPluginRead", "{\"vender\":17,\"card_type\":1}").getString("message"));
		assertEquals(1, page.call("ExtPluginInit", "{\"Port\":1,\"Baud\":9600}").getInt("code"));
		// The written data is hex(0, 32) plus hex(0x40, 224), 256 in all, the same length as the
		// stored card, since a different length answers "-4".
		String card = "{\"vender\":17,\"card_type\":1", data = hex(0, 32) + hex(0x40, 224);
		JSONObject r = page.call("ExtPluginRead", card + "}");
		assertEquals(1, r.getInt("code"));
		assertEquals(hex(0, 256), r.getString("message"));
		assertEquals(1, page.call("ExtPluginWrite", card + ",\"data\":\"" + data + "\"}").getInt("code"));
		assertEquals(data, page.call("ExtPluginRead", card + "}").getString("message"));
		// no such card, data of another length, no reader
		assertEquals("-2", page.call("ExtPluginRead", "{\"vender\":5,\"card_type\":1}").getString("message"));
		assertEquals("-4", page.call("ExtPluginWrite", card + ",\"data\":\"00\"}").getString("message"));
		// With no reader present, init returns -1, and a read then reports a connection failure
		// instead of "not initialised".
		SerialReader.present = false;
		assertEquals(-1, page.call("ExtPluginInit", "{\"Port\":1,\"Baud\":9600}").getInt("code"));
		assertEquals("设备连接失败", page.call("ExtPluginRead", "{\"vender\":17,\"card_type\":1}").getString("message"));
	}
}
