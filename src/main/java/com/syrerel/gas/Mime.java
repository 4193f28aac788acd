package com.syrerel.gas;

import java.util.HashMap;

/**
 * 附件类型（按扩展名）
 */
public class Mime {

	private static final HashMap<String, String> TYPES = new HashMap<String, String>();
	static {
		TYPES.put("txt", "text/plain");
		TYPES.put("log", "text/plain");
		TYPES.put("xml", "text/xml");
		TYPES.put("csv", "text/csv");
		TYPES.put("rtf", "application/rtf");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("doc", "application/msword");
		TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		TYPES.put("xls", "application/vnd.ms-excel");
		TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		TYPES.put("ppt", "application/vnd.ms-powerpoint");
		TYPES.put("pps", "application/vnd.ms-powerpoint");
		TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		TYPES.put("wps", "application/vnd.ms-works");
		TYPES.put("zip", "application/zip");
		TYPES.put("rar", "application/x-rar-compressed");
		TYPES.put("gz", "application/x-gzip");
		TYPES.put("tar", "application/x-tar");
		TYPES.put("apk", "application/vnd.android.package-archive");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("amr", "audio/amr");
		TYPES.put("wav", "audio/x-wav");
		TYPES.put("ogg", "audio/ogg");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("avi", "video/x-msvideo");
		TYPES.put("wmv", "video/x-ms-wmv");
	}

	/**
	 * True when the link is a file of a known type (FileView opens it); pages (htm, html, jsp,
	 * no extension, ...) are not in the table and stay in the WebView.
	 */
	public static boolean isMime(String url) {
		return TYPES.containsKey(AdmsUtil.getFileTag(url).toLowerCase());
	}

	/**
	 * MIME type by the extension of the path; an unknown extension gives the wildcard type.
	 */
	public static String getMime(String path) {
		String type = TYPES.get(IncUtil.getExt(path).toLowerCase());
		return type == null ? "*/*" : type;
	}
}
