package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the core classes that the pages rest on (InnerIp: SetTest). */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/** Pages stay in the WebView; known files go to FileView with their type. */
	@Test
	public void mimeTellsFilesFromPages() {
		for (String page : new String[] { "http://h/mia/a.htm", "file:///w/res/bin/index.html?x=1.pdf", "http://h/mia/page" }) {
			assertFalse(page, Mime.isMime(page));
		}
		assertTrue(Mime.isMime("http://h/files/Report.PDF?t=1"));
		assertEquals("image/jpeg", Mime.getMime("x.JPG"));
		assertEquals("*/*", Mime.getMime("/sdcard/a/noext"));
	}
}
