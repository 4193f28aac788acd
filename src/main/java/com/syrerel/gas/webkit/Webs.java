package com.syrerel.gas.webkit;

/**
 * 声明WebView加载事件常量参数
 * 
 */
public class Webs
{
    // 自定义广播接收的Action
    public static final String UNIQUE = "call.unique";
    // 用户信息
    public static final String PUSH_NEW_KEY = "push.new.key";
    // 消息推送监听
    public static final String MESSAGE_ACCEPT = "push.new.message.action";;

    // 更新进度
    public static final int PROGRESS_CHANGED = 0x3E8;
    // 完成进度
    public static final int PROGRESS_END = 0x3E9;
    // 显示提示框之前
    public static final int SHOW_DIALOG_BEFORE = 0x3EA;

    // 接受标题
    public static final int RECEIVED_TITLE = 0x3EB;
    // 开始加载页面
    public static final int PAGE_STARTED = 0x3EC;
    // 页面加载完成
    public static final int PAGE_FINISHED = 0x3ED;
    // 加载页面错误
    public static final int PAGE_ERROR = 0x3EE;
    // 执行JavaScript事件
    public static final int JSCRIPT_CALL = 0x3EF;
    // 禁止JavaScript事件
    public static final int JSCRIPT_DISABLED = 0x3F0;
    // 返回上级
    public static final int GOBACK = 0x3F1;

    // 添加左侧按钮
    public static final int ADD_BUTTON_LEFT = 0x3F2;
    // 删除左侧按钮
    public static final int DEL_BUTTON_LEFT = 0x3F3;
    // 添加右侧按钮
    public static final int ADD_BUTTON_RIGHT = 0x3F4;
    // 删除右侧按钮
    public static final int DEL_BUTTON_RIGHT = 0x3F5;

    // 显示对话框
    public static final int SHOW_DIALOG = 0x3F6;
    // 加载进程
    public static final int SHOW_PROGRESS = 0x3F7;
    // 关闭进程
    public static final int CLOSE_PROGRESS = 0x3F8;
    // 加载顶部右侧菜单
    public static final int SHOW_TOP_RIGHT_MENU = 0x3F9;

    // 加载顶部菜单
    public static final int SHOW_TOP_MENU = 0x3FA;
    // 加载底部菜单
    public static final int SHOW_BOTTOM_MENU = 0x3FB;
    // 显示单个附件
    public static final int DOC_VIEW = 0x3FC;
    // 下载单个附件
    public static final int FILE_DOWNLOAD = 0x3FD;

    // 删除附件
    public static final int FILE_DEL = 0x3FE;
    // 加载附件 对话框
    public static final int FILE_DIALOG = 0x3FF;
    // 加载页面
    public static final int OPEN_PAGE = 0x400;
    // 切换模式
    public static final int SHOW_MODE_DIALOG = 0x401;

    // 新增照片
    public static final int SHOW_GALLERY = 0x402;
    // 显示图片，新增图片
    public static final int SHOW_IMAGE_XZ = 0x403;
    // 加载提示信息 ， // 显示网络断开
    public static final int NETWORK_TIP = 0x404;

    // IC 初始化
    public static final int PLUGIN_INIT = -90003;
    // IC 读卡
    public static final int PLUGIN_READ = -90001;
    // IC 写卡
    public static final int PLUGIN_WRITE = -90002;

    // 无线IC 卡检测
    public static final int PLUGIN_WQ_CHECK_CARD = -90004;
    // 无头IC 卡读取数据
    public static final int PLUGIN_WQ_READ = -90005;
    // 无头IC 卡写入数据
    public static final int PLUGIN_WQ_WRITE = -90006;
    // 无头IC 卡 初始化
    public static final int PLUGIN_WQ_INIT = -90007;
    // 无头IC 卡 上电
    public static final int PLUGIN_WQ_STARTPOWER = -90008;

    // 启动服务
    public static final int SERVICE_START = -90009;
    // 服务状态
    public static final int SERVICE_STATE = -90010;
    // 发送服务
    public static final int SERVICE_SEND = -90011;
    // 退出服务
    public static final int SERVICE_EXIT = -90012;

    // 调用银联 插 APK接口
    public static final int CALL_UNIONPAY_APK = 80010;

    // 打开进度条
    public static final int PROGRESS_BAR_JS = 0x1B;
    // 关闭进度条
    public static final int PROGRESS_BAR_CLOSE_JS = 0x1C;
}
