package com.syrerel.gas;

import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.gas.webkit.Webs;

/**
 * 附件与插件回调工具
 */
public class AdmsUtil {

	/** Runs the JS in the page of the caller that started a plug-in, an Explorer or a WebPageActivity. */
	public static void callJs(Object caller, String js) {
		if (caller instanceof Explorer) {
			((Explorer) caller).sendMessage(Explorer.APP_CALL_JSCRIPT, js);
		} else if (caller instanceof WebPageActivity) {
			((WebPageActivity) caller).sendMessage(Webs.JSCRIPT_CALL, js);
		}
	}

	/**
	 * 附件扩展名：http://host/a/b.pdf?x=1 gives "pdf"; a URL without a file name gives "".
	 */
	public static String getFileTag(String url) {
		return IncUtil.getExt(IncUtil.getFileName(url));
	}
}
