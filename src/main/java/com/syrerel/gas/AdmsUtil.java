package com.syrerel.gas;

/**
 * 附件工具
 */
public class AdmsUtil {

	/**
	 * 附件扩展名：http://host/a/b.pdf?x=1 gives "pdf"; a URL without a file name gives "".
	 */
	public static String getFileTag(String url) {
		return IncUtil.getExt(IncUtil.getFileName(url));
	}
}
