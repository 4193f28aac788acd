/*
 * Offers two string key-value stores. Each instance wraps the private SharedPreferences file
 * "miaCookie" and commits every write at once. The static Hashtable is a process-wide in-memory
 * store that is lost when the process ends. Both return "" for a missing key unless the caller
 * passes a default.
 */
package com.syrerel.gas.plugins;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * 配置缓存(Shared缓存及内存临时缓存)
 */
public class Cookie {
	
	private final String CookieName = "miaCookie";	//Shared缓存名称
	
	private SharedPreferences mStorge = null;
	private SharedPreferences.Editor mEditor = null;
	
	/**
	 * Hashtable is synchronized, but it throws NullPointerException on a null key or value, so
	 * setTempCookie(k, null) fails.
	 */
	private static Hashtable<String, String> mTempCookie = new Hashtable<String, String>();
	
	//实例化
	public static Cookie getCookie(Context context) {
		return new Cookie(context);
	}
	
	public Cookie(Context context){
		this.mStorge = context.getSharedPreferences(CookieName, Context.MODE_PRIVATE);
		this.mEditor = this.mStorge.edit();
	}
	
	
	public void setCookie(String key, String value){
		mEditor.putString(key, value);
		// commit writes synchronously, so the value is on disk before the method returns.
		mEditor.commit();
	}
	
	public String getCookie(String key){
		return mStorge.getString(key, "");
	}
	
	public void delCookie(String key){
		this.mEditor.remove(key);
		this.mEditor.commit();
	}
	
	public void clean(){
		// Clears only the SharedPreferences file, not the in-memory store.
		this.mEditor.clear();
		this.mEditor.commit();
	}
	
	/* *********以下为内存临时缓存 ******************************/
	
	public static void setTempCookie(String key, String value){
		mTempCookie.put(key, value);
	}
	
	public static String getTempCookie(String key){
		return mTempCookie.containsKey(key) ? mTempCookie.get(key) : "";
	}
	
	public static String getTempCookie(String key, String value){
		// Same lookup as the overload above, but with a caller-chosen default.
		return mTempCookie.containsKey(key) ? mTempCookie.get(key) : value;
	}
	
	public static void delTempCookie(String key){
		mTempCookie.remove(key);
	}
	
	public static void cleanTempCookie(){
		mTempCookie.clear();
	}
	
}
