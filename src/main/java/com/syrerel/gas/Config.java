package com.syrerel.gas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 系统配置参数（持久保存）
 * Built once with new Config(Context) when the application starts; the static methods read and
 * write the same SharedPreferences from any thread.
 */
public class Config {

	private static final String NAME = "config"; // 配置文件名
	// 是否保存密码：没有界面修改此项，默认保存（SetPwd 需要比对已保存的密码）
	private static final String SAVE_PASSWORD = "savepassword";
	// 自动接收推送消息：默认接收（与设置界面的初始状态一致）
	private static final String PUSH_ACCEPT = "pushaccept";

	private static SharedPreferences mPref = null;

	public Config(Context context) {
		mPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Any stored type is returned as its text, so a boolean key gives "true" or "false".
	 */
	public static String getString(String key, String def) {
		Object value = mPref.getAll().get(key);
		return value == null ? def : value.toString();
	}

	/**
	 * A value stored as text is read as Boolean.valueOf of that text.
	 */
	public static boolean getBoolean(String key, boolean def) {
		Object value = mPref.getAll().get(key);
		return value == null ? def : Boolean.valueOf(value.toString());
	}

	public static void setValue(String key, String value) {
		mPref.edit().putString(key, value).commit();
	}

	/** Also takes a Boolean (unboxed). */
	public static void setValue(String key, boolean value) {
		mPref.edit().putBoolean(key, value).commit();
	}

	public static boolean getSavePassword() {
		return getBoolean(SAVE_PASSWORD, true);
	}

	public static boolean getAutoAcceptMessage() {
		return getBoolean(PUSH_ACCEPT, true);
	}
}
