package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrerel.gas.b64.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the core classes that decide a job's result (InnerIp and Config: SetTest). */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/** The login query goes raw into the URL and the server decodes standard Base64 of UTF-8: one line, +/=. */
	@Test
	public void base64IsOneLineStandardUtf8() throws Exception {
		String q = "&_at=login&_userid=张三&_password=a?b>c~~~&_imei=sampleco_x";
		String e = Base64.encode(q + q);
		assertEquals("Jl9hdD1sb2dpbiZfdXNlcmlkPeW8oOS4iSZfcGFzc3dvcmQ9YT9iPmN+fn4mX2ltZWk9c2FtcGxlY29feCZfYXQ9bG9naW4mX3VzZXJp"
				+ "ZD3lvKDkuIkmX3Bhc3N3b3JkPWE/Yj5jfn5+Jl9pbWVpPXNhbXBsZWNvX3g=", e);
		assertEquals(q + q, new String(java.util.Base64.getDecoder().decode(e), "UTF-8"));
	}

	/** Pages stay in the WebView; known files go to FileView with their type. */
	@Test
	public void mimeTellsFilesFromPages() {
		for (String page : new String[] { "http://h/mia/a.htm", "file:///w/res/bin/index.html?x=1.pdf", "http://h/p.jsp",
				"http://h/mia/page", "http://h/x.php" }) {
			assertFalse(page, Mime.isMime(page));
		}
		assertTrue(Mime.isMime("http://h/files/Report.PDF?t=1"));
		assertTrue(Mime.isMime("file:///sdcard/a/b.docx"));
		assertEquals("application/pdf", Mime.getMime("/sdcard/a/b.pdf"));
		assertEquals("image/jpeg", Mime.getMime("x.JPG"));
		assertEquals("*/*", Mime.getMime("/sdcard/a/noext"));
	}
}
