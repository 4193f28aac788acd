package com.syrerel.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrerel.gas.lib.SacJscript;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local storage, cookies and SQLite from the main window's bridge. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	Host host;
	SacJscript js;

	@Before
	public void start() throws Exception {
		host = new Host("127.0.0.1:1");
		host.startMain();
		js = (SacJscript) host.bridge();
	}

	/** The page's answer, with double quotes written as single ones. */
	String answer() throws Exception {
		return host.answer().replace('"', '\'');
	}

	@Test
	public void storageAndCookiesKeepTheirValues() throws Exception {
		// setItem gives the row, removeItem the rows removed
		assertEquals(1, js.setItem("meter", "A-17"));
		assertEquals(2, js.setItem("reading", "{\"v\":1234.5}"));
		assertEquals(3, js.setItem("meter", "B-2"));
		assertEquals("B-2", js.getItem("meter"));
		assertEquals("", js.getItem("none"));
		assertEquals(1, js.removeItem("meter"));
		assertEquals(0, js.removeItem("meter"));
		assertEquals("{\"v\":1234.5}", js.getItem("reading"));
		js.removeAll();
		assertEquals("", js.getItem("reading"));

		js.setCookie("user", "zhangsan");
		js.setCookie("area", "东区");
		assertEquals("zhangsan", js.getCookie("user"));
		assertEquals("东区", RuntimeEnvironment.getApplication().getSharedPreferences("miaCookie", 0).getString("area", null));
		js.delCookie("user");
		assertEquals("", js.getCookie("user"));
		js.setTmpCookie("task", "9");
		assertEquals("9", js.getTmpCookie("task"));
		assertEquals("默认", js.getTmpCookie("none", "默认"));
		js.delTmpCookie("task");
		assertEquals("", js.getTmpCookie("task"));
	}

	@Test
	public void sqlRunsOnNamedDatabasesAndAnswersByCallback() throws Exception {
		js.SQLiteExecute("{'db':'work.db','sql':'CREATE TABLE task (id INTEGER, addr TEXT)','callback':'cbMake'}".replace('\'', '"'));
		assertEquals("javascript:window.cbMake({'code':'1','message':'执行成功','data':''})", answer());
		js.SQLiteBatch("{'db':'work.db','sql':[{'sql':'INSERT INTO task VALUES (?,?)','args':[1,'东街1号']},"
				.replace('\'', '"') + "{\"sql\":\"INSERT INTO task VALUES (?,?)\",\"args\":[2,\"西街2号\"]}]}");
		assertEquals("javascript:window.SQLiteBatch__({'code':'1','message':'执行成功','data':2})", answer());
		// a failing statement rolls the batch back
		js.SQLiteBatch("{\"db\":\"work.db\",\"sql\":[\"DELETE FROM task\",\"DELETE FROM none\"]}");
		String a = answer();
		assertTrue(a, a.startsWith("javascript:window.SQLiteBatch__({'code':'-1','message':'no such table: none") && a.endsWith("'data':1})"));
		js.SQLiteClose("work.db");
		assertEquals("javascript:window.SQLiteClose__({'code':'1','message':'关闭成功','data':'work.db'})", answer());
		js.SQLiteQuery("{\"db\":\"work.db\",\"sql\":\"SELECT id, addr FROM task WHERE id > ? ORDER BY id\",\"args\":[0],\"callback\":\"cbRows\"}");
		assertEquals("javascript:window.cbRows({'code':'1','message':'查询成功','data':[{'id':'1','addr':'东街1号'},{'id':'2','addr':'西街2号'}]})",
				answer());
		// another name is another database; a bad statement gives its error
		js.SQLiteQuery("{\"db\":\"meter.db\",\"sql\":\"SELECT * FROM task\"}");
		a = answer();
		assertTrue(a, a.startsWith("javascript:window.SQLiteQuery__({'code':'-1','message':'no such table: task") && a.endsWith("'data':[]})"));
		js.SQLiteExecute("{\"db\":\"meter.db\",\"sql\":\"CREATE TABLE\"}");
		a = answer();
		assertTrue(a, a.startsWith("javascript:window.SQLiteExecute__({'code':'-1','message':'incomplete input"));
	}
}
