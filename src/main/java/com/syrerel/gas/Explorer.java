package com.syrerel.gas;

import com.syrerel.gas.lib.SacBrowser;

/**
 * 主窗口（Alert 由 BaseActivity 提供）
 */
public class Explorer extends SacBrowser {
}
