/*
 * Encodes a string's UTF-8 bytes as standard Base64 on a single line, rethrowing the checked
 * encoding exception as an unchecked one.
 */
package com.syrerel.gas.b64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 编码：标准字母表（+/=），UTF-8 字节，不换行
 */
public class Base64 {

	public static String encode(String text) {
		try {
			return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
