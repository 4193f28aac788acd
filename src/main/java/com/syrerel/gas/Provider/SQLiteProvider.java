/*
 * Runs SQL from page scripts against app-private SQLite databases and reports each outcome to the
 * page as a JavaScript call. Every public method parses a JSON option string, gets a handle
 * through open, runs the statement or statements, and builds a {code,message,data} object with
 * result. It then hands that object to callBack, which calls window.<name>(json) on the Context
 * given to get. Open databases live in a static table shared by all instances and keyed by name,
 * so one opened by an earlier call stays open for later calls until close removes it.
 */
package com.syrerel.gas.Provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syrerel.gas.AdmsUtil;
import com.syrerel.gas.IncUtil;
import com.syrerel.gas.comm.Logs;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面SQLite数据库操作，数据库按名称打开并保持到 close
 * execute/executeQuery 参数: {db, sql, args?:[...], callback?}
 * executeBatch 参数: {db, sql:["sql" 或 {sql, args}], callback?}，在一个事务内执行
 * 结果: window.<callback|SQLiteExecute__|SQLiteBatch__|SQLiteQuery__|SQLiteClose__>({code,message,data})
 * code "1" 成功 / "-1" 失败(message 为错误信息); data: execute "", batch 执行的语句数, query 行数组[{列名:值}], close 数据库名
 */
public class SQLiteProvider {
	/**
	 * Shared by every instance; open synchronizes on the table itself so two callers cannot both
	 * create a handle for one name.
	 */
	private static Hashtable<String, SQLiteDatabase> mDbs = new Hashtable<String, SQLiteDatabase>();
	private Context mCtx = null;

	private SQLiteProvider(Context ctx) {
		mCtx = ctx;
	}

	/** 结果返回给 ctx 的页面 */
	public static SQLiteProvider get(Context ctx) {
		return new SQLiteProvider(ctx);
	}

	/**
	 * Returns the cached handle for the name, or opens the private database file of that name
	 * (creating it if absent) when none is cached or the cached one was closed, then caches the
	 * new handle.
	 */
	private SQLiteDatabase open(String name) {
		synchronized (mDbs) {
			SQLiteDatabase db = mDbs.get(name);
			if (db == null || !db.isOpen()) {
				db = mCtx.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
				mDbs.put(name, db);
			}
			return db;
		}
	}

	/**
	 * Turns the optional "args" array into bind values in order, with JSON null becoming Java
	 * null; a missing array gives an empty array rather than null, so callers can rely on .length.
	 */
	private static Object[] getArgs(JSONObject mOpt) throws Exception {
		JSONArray args = mOpt.optJSONArray("args");
		Object[] ret = new Object[args == null ? 0 : args.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = args.isNull(i) ? null : args.get(i);
		}
		return ret;
	}

	/**
	 * With no args the one-argument execSQL is used, so statements without placeholders run
	 * without a bind array.
	 */
	private static void exec(SQLiteDatabase db, String sql, Object[] args) {
		if (args.length == 0) {
			db.execSQL(sql);
		} else {
			db.execSQL(sql, args);
		}
	}

	/** 执行一个SQL语句 */
	public void execute(String option) {
		// The default callback is set before parsing, so a malformed option string still reports
		// its failure to window.SQLiteExecute__.
		String callback = "SQLiteExecute__";
		JSONObject mR = result("1", "执行成功", "");
		try {
			JSONObject mOpt = new JSONObject(option);
			callback = IncUtil.JGet(mOpt, "callback", callback);
			exec(open(mOpt.getString("db")), mOpt.getString("sql"), getArgs(mOpt));
		} catch (Exception e) {
			Logs.e(e);
			mR = result("-1", e.getMessage(), "");
		}
		callBack(callback, mR);
	}

	/** 在一个事务内执行多个SQL语句，任一失败则全部回滚 */
	public void executeBatch(String option) {
		String callback = "SQLiteBatch__";
		JSONObject mR;
		// count is declared outside the try so the failure result can report how many statements
		// ran before the error; for example, a three-statement batch failing on the second reports
		// data 1, even though the transaction undoes it.
		int count = 0;
		try {
			JSONObject mOpt = new JSONObject(option);
			callback = IncUtil.JGet(mOpt, "callback", callback);
			JSONArray sqls = mOpt.getJSONArray("sql");
			SQLiteDatabase db = open(mOpt.getString("db"));
			db.beginTransaction();
			try {
				for (; count < sqls.length(); count++) {
					// An entry is either a plain SQL string, run without args, or an object {sql,
					// args}; optJSONObject returns null for a string entry, which picks the string
					// path.
					JSONObject item = sqls.optJSONObject(count);
					if (item == null) {
						db.execSQL(sqls.getString(count));
					} else {
						exec(db, item.getString("sql"), getArgs(item));
					}
				}
				// Success is marked only after the loop, so any exception skips it and
				// endTransaction in finally rolls back every statement of the batch.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			mR = result("1", "执行成功", count);
		} catch (Exception e) {
			Logs.e(e);
			mR = result("-1", e.getMessage(), count);
		}
		callBack(callback, mR);
	}

	/** 查询，返回行数组 */
	public void executeQuery(String option) {
		String callback = "SQLiteQuery__";
		JSONObject mR;
		try {
			JSONObject mOpt = new JSONObject(option);
			callback = IncUtil.JGet(mOpt, "callback", callback);
			Object[] args = getArgs(mOpt);
			// rawQuery binds only strings, so each arg is turned into its string form while null
			// stays null.
			String[] sArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				sArgs[i] = args[i] == null ? null : args[i].toString();
			}
			Cursor c = open(mOpt.getString("db")).rawQuery(mOpt.getString("sql"), sArgs);
			JSONArray rows = new JSONArray();
			try {
				while (c.moveToNext()) {
					JSONObject row = new JSONObject();
					for (int i = 0; i < c.getColumnCount(); i++) {
						// Every column is read as a string, so numbers come back as text, and SQL
						// NULL becomes JSON null; a repeated column name overwrites the earlier
						// value in the row object.
						row.put(c.getColumnName(i), c.isNull(i) ? JSONObject.NULL : c.getString(i));
					}
					rows.put(row);
				}
			} finally {
				// The cursor is closed even when reading a row throws.
				c.close();
			}
			mR = result("1", "查询成功", rows);
		} catch (Exception e) {
			Logs.e(e);
			mR = result("-1", e.getMessage(), new JSONArray());
		}
		callBack(callback, mR);
	}

	/** 关闭数据库 */
	public void close(String db) {
		JSONObject mR = result("1", "关闭成功", db);
		try {
			// Removing the handle first means a later open of the same name creates a fresh one;
			// closing a name that was never opened still reports success, with the name as data.
			SQLiteDatabase mDb = mDbs.remove(db);
			if (mDb != null) {
				mDb.close();
			}
		} catch (Exception e) {
			Logs.e(e);
			mR = result("-1", e.getMessage(), db);
		}
		callBack("SQLiteClose__", mR);
	}

	private static JSONObject result(String code, String message, Object data) {
		JSONObject mR = new JSONObject();
		IncUtil.JPut(mR, "code", code);
		IncUtil.JPut(mR, "message", message);
		IncUtil.JPut(mR, "data", data);
		return mR;
	}

	private void callBack(String callback, JSONObject mR) {
		// The result JSON is pasted into a script of the form window.<callback>(<json>).
		String jsBack = "window." + callback + "(" + mR.toString() + ")";
		AdmsUtil.callJs(mCtx, jsBack);
	}
}
