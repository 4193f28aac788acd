package com.syrerel.gas;

import com.syrerel.gas.lib.SacApp;

/**
 * 应用程序（AndroidManifest application）
 */
public class AdmsApp extends SacApp {
}
