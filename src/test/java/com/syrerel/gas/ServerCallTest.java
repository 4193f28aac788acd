package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.syrerel.gas.plugins.NewPage;
import com.syrerel.gas.webkit.WebJavaScript;
import com.syrerel.gas.weight.SacProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** miaPost and uploads from the main window's bridge, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest extends DeviceCase {

	/** Steps until the page got window.<callback>(...), and gives the argument. */
	static JSONObject await(Host host, String callback) throws Exception {
		String head = "javascript:window." + callback + "(";
		if (!host.until(a -> String.valueOf(Host.page(a)).startsWith(head), 20000)) {
			throw new AssertionError("no " + callback + ", page at " + Host.page(host.current));
		}
		String s = Host.page(host.current);
		return new JSONObject(s.substring(head.length(), s.lastIndexOf(')')));
	}

	static File file(String name, String text) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void miaPostSendsTheCredentialsAndAnswersThePage() throws Exception {
		adms.miaPost(adms.getHost() + "/mia/miaService?_at=list", "{\"meter\":\"A-17\"}", "cbList");
		JSONObject r = await(host, "cbList");
		assertEquals("1", r.getString("code"));
		JSONObject echo = r.getJSONObject("dataset");
		assertEquals("{\"meter\":\"A-17\"}", echo.getString("body"));
		assertEquals("{\"_at\":\"list\",\"_userid\":\"demo_user\",\"_admsType\":\"android\"}",
				echo.getJSONObject("query").toString());
		// a relative URL goes to the app's server; a text reply comes back as the dataset
		adms.miaPost("/mia/files/readme.txt", "", "cbText");
		r = await(host, "cbText");
		assertEquals(1, r.getInt("code"));
		assertTrue(r.getString("dataset").startsWith("燃气公司移动办公 附件示例"));
		assertTrue(server.log().contains("POST /mia/files/readme.txt?1=1&_userid=demo_user&_admsType=android body 0 bytes with password"));
		// a reply the server compressed with deflate
		server.edit("server.properties", "encoding=", "encoding=deflate");
		adms.miaPost("/mia/miaService", "{}", "cbDeflate");
		assertEquals("{}", await(host, "cbDeflate").getJSONObject("dataset").getString("body"));
		// a server that does not answer
		adms.miaPost("http://127.0.0.1:1/mia/miaService", "", "cbDown");
		assertEquals("{\"code\":-1,\"message\":\"连接失败\",\"dataset\":\"\"}", await(host, "cbDown").toString());
	}

	@Test
	public void credentialsGoOnlyToTheAppServer() throws Exception {
		// another host name for the same server is not the app's server: no credentials
		adms.miaPost("http://localhost:" + server.port + "/mia/dataService", "", "cbOther");
		assertEquals("{\"1\":\"1\",\"_admsType\":\"android\"}", await(host, "cbOther").getJSONObject("dataset").getJSONObject("query").toString());
		assertTrue(server.log().contains("POST /mia/dataService?1=1&_admsType=android body 0 bytes\n"));
		// parameters the page gives are kept, not doubled
		adms.miaPost("/mia/dataService?a=1&_userid=zhangsan&_admsType=web", "", "cbOwn");
		assertEquals("{\"a\":\"1\",\"_userid\":\"zhangsan\",\"_admsType\":\"web\"}",
				await(host, "cbOwn").getJSONObject("dataset").getJSONObject("query").toString());
		// in a modal page a relative URL goes to the app's server too
		adms.showModeDialog("{\"url\":\"notice.htm\"}");
		assertTrue(host.until(a -> a instanceof NewPage, 5000));
		WebJavaScript modal = (WebJavaScript) host.bridge();
		modal.miaPost("/mia/dataService", "", "cbModal");
		assertEquals("{\"1\":\"1\",\"_userid\":\"demo_user\",\"_admsType\":\"android\"}",
				await(host, "cbModal").getJSONObject("dataset").getJSONObject("query").toString());
	}

	@Test
	public void uploadsReachTheServerWithTheirFiles() throws Exception {
		File a = file("meter.txt", "A-17 1234.5");
		File b = file("photo.jpg", String.join("", Collections.nCopies(20480, "x")));
		adms.miaMulti("{\"url\":\"/mia/upload\",\"back\":\"cbUp\",\"mulit\":{\"other\":\"{\\\"task\\\":9}\",\"data\":\"读数=1234.5\","
				+ "\"file\":\"" + a + "," + b + "\"}}");
		JSONObject r = await(host, "cbUp");
		assertEquals("1", r.getString("code"));
		assertTrue(r.getString("message"), r.getString("message").startsWith("上传成功: other 10 字节, data 13 字节, 文件 2 个: meter.txt(11), photo.jpg(20480)"));
		File dir = new File(server.data, "uploads/" + r.getString("message").replaceAll(".*\\[(.*)\\]", "$1"));
		assertEquals("读数=1234.5", new String(Files.readAllBytes(new File(dir, "data.txt").toPath()), "UTF-8"));
		assertEquals(20480, new File(dir, "photo.jpg").length());
		// the progress bar showed the file's progress and is closed
		Dialog bar = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof SacProgressBar).reduce((x, y) -> y).get();
		assertEquals("photo.jpg\n[ 20/20] KB ", ((TextView) bar.findViewById(R.id.content)).getText().toString());
		assertFalse(bar.isShowing());
		// adms.Submit with no URL posts to the default form; a missing file is left out
		adms.Submit("", "", "编号=7", a + "," + a.getParent() + "/none.txt", "cbForm");
		r = await(host, "cbForm");
		assertTrue(r.getString("message"), r.getString("message").startsWith("上传成功: other 0 字节, data 8 字节, 文件 1 个: meter.txt(11)"));
		assertTrue(server.log().contains("POST /moa/bin/upform.jsp body 1043 bytes"));
	}

	@Test
	public void theUploadHeaderIsOneKilobyte() throws Exception {
		File a = file("a.txt", "12345");
		adms.Submit(adms.getHost() + "/up", "{}", "", a.getPath(), "cbHead");
		assertEquals("1", await(host, "cbHead").getString("code"));
		assertTrue(server.log().contains("upload header {\"other\":2,\"data\":0,\"files\":[{\"name\":\"a.txt\",\"size\":5}]}"));
		assertTrue(server.log().contains("POST /up body 1031 bytes"));
		// a header longer than 1024 bytes is not sent
		adms.Submit(adms.getHost() + "/up", "", "", String.join(",", Collections.nCopies(40, a.getPath())), "cbLong");
		assertEquals("{\"code\":\"-1\",\"message\":\"上传失败\"}", await(host, "cbLong").toString());
	}
}
