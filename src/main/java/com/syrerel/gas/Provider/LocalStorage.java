package com.syrerel.gas.Provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrerel.gas.comm.Logs;

/**
 * 页面本地存储(SQLite表 storage: id 主键, data)
 * setItem 返回保存行的rowid, removeItem 返回删除的行数, 失败均返回 -1
 */
public class LocalStorage extends SQLiteOpenHelper {
	private static final String DBNAME = "localstorage.db";
	private static final String TABLE = "storage";

	public LocalStorage(Context context) {
		super(context, DBNAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 读取一项，不存在返回null */
	public String getItem(String id) {
		String data = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor c = db.query(TABLE, new String[] { "data" }, "id=?", new String[] { id }, null, null, null);
			if (c.moveToFirst()) {
				data = c.getString(0);
			}
			c.close();
			close();
		} catch (Exception e) {
			Logs.e(e);
		}
		return data;
	}

	public long setItem(String id, String data) {
		long ret = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("data", data);
			ret = getWritableDatabase().replace(TABLE, null, values);
			close();
		} catch (Exception e) {
			Logs.e(e);
		}
		return ret;
	}

	public long removeItem(String id) {
		long ret = -1;
		try {
			ret = getWritableDatabase().delete(TABLE, "id=?", new String[] { id });
			close();
		} catch (Exception e) {
			Logs.e(e);
		}
		return ret;
	}

	public void removeAll() {
		try {
			getWritableDatabase().delete(TABLE, null, null);
			close();
		} catch (Exception e) {
			Logs.e(e);
		}
	}
}
