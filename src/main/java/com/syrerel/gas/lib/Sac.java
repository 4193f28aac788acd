/*
 * Holds shared constants: int status codes for the network state, and string keys or names for
 * network changes, pushed messages, package details and the explorer state. The last two names
 * come from class names, so they follow any rename of those classes.
 */
package com.syrerel.gas.lib;

import com.syrerel.gas.Explorer;
import com.syrerel.gas.ssl.pullService;

/**
 * 全局常量
 *
 */
public class Sac {
	
	//网络当前处于连接正常中
	public static final int SAC_NET_WORK_DOING = 20000;
	//网络不处于连接状态
	public static final int SAC_NET_WORK_CLOSE = 20001;
	//数据连接关闭
	public static final int SAC_NET_WORK_DATA_CLOSE = 20002;
	
	/**
	 * A fixed platform label that never reflects the device's actual system version.
	 */
	public static final String CUR_OS_VERSION = "android";

	public static final String SAC_CLIENT_NUMBER_STATUS = "sac.client.status";

	//安卓网络状态类型  WIFI 3G
	public static final String NETWORK_STATE = "network.state";
	//网络连接变化
	public static final String NETWORK_CHANGE = "network.conn.change";

	//接收到新消息
	public static final String PUSH_NEW_MESSAGE = "push.new.message";
	public static final String PUSH_NEW_KEY = "push.new.key";
	//推送状态改变
	public static final String PUSH_SETTING_CHEANGE = "push.setting.change";

	/**
	 * This shares the push.new.message prefix with PUSH_NEW_MESSAGE but is a separate string, so
	 * the two can't stand in for each other.
	 */
	public static final String MESSAGE_ACCEPT = "push.new.message.action";

	//包名
	public static final String PACKAGE_NAME = "package.Name";
	//版本名
	public static final String PACKAGE_VERSIONNAME = "package.versionName";
	//版本号
	public static final String PACKAGE_VERSIONCODE = "package.versionCode";

	//aexplorer运行状态
	public static final String AEXPLORER_STATE = "aexplorer.state";

	//长连接Service绑定名
	public static final String ACTION_SSL_PULL_SERVICE = pullService.class.getName();
	//AEXPLORER广播对象名
	public static final String BROADCAST_AEXPLORER = Explorer.class.getName();

}
