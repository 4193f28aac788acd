/*
 * Drives the bridge's ExtPluginPC_Open, Print and Close by reflection. BtPrinter.pair picks the
 * paired device name, and BtPrinter.read returns what was printed.
 */
package com.syrerel.gas;

import static org.junit.Assert.assertEquals;

import com.syrerel.host.BtPrinter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth printer from the main window's pages, over a paired printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

	@Test
	public void textReachesThePairedPrinter() throws Exception {
		Host host = new Host("127.0.0.1:1");
		host.startMain();
		Object adms = host.bridge();
		BtPrinter.pair("PHONE");
		// With only a device named "PHONE" paired, Open returns -4.
		assertEquals(-4, adms.getClass().getMethod("ExtPluginPC_Open").invoke(adms));
		BtPrinter.pair("ZGRQ-58");
		// Printing before a successful Open returns -1.
		assertEquals(-1, adms.getClass().getMethod("ExtPluginPC_Print", String.class).invoke(adms, "燃气费"));
		assertEquals(0, adms.getClass().getMethod("ExtPluginPC_Open").invoke(adms));
		assertEquals(-2, adms.getClass().getMethod("ExtPluginPC_Print", String.class).invoke(adms, ""));
		assertEquals(0, adms.getClass().getMethod("ExtPluginPC_Print", String.class).invoke(adms, "燃气费 25.00元\n用户 0017"));
		// The printed text comes back as separate lines, split at the newline.
		assertEquals(Arrays.asList("燃气费 25.00元", "用户 0017"), BtPrinter.read());
		assertEquals(0, adms.getClass().getMethod("ExtPluginPC_Close").invoke(adms));
	}
}
