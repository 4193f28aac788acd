/*
 * Serves as the Android Application object and a static hub for the rest of the app. onCreate
 * stores the instance in mApp and runs init, which builds Config before anything reads settings,
 * prepares the cache path, records the network type and attaches the BusinessCard instance to the
 * application context. The server address lives in one static Host: setHost prefixes the scheme
 * and saves it, then a background DNS lookup later overwrites it, while getHost reloads it from
 * Config when empty. The other methods wrap platform services: a string-keyed temporary object
 * store, page URLs under Apath's web root, two notifications that replace each other, activity
 * transitions, shortcut broadcasts, device and kernel queries, and cache cleanup before the
 * process is killed.
 */
package com.syrerel.gas.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.syrerel.gas.AdmsApp;
import com.syrerel.gas.Config;
import com.syrerel.gas.Explorer;
import com.syrerel.gas.Load;
import com.syrerel.gas.R;
import com.syrerel.gas.comm.Logs;
import com.syrerel.gas.plugins.Apath;
import com.syrerel.gas.webkit.WebPageActivity;
import com.syrerel.sdk.AdmsHandler;
import com.gardazo.BusinessCard.api.BusinessCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * 应用启动主类
 */
public class SacApp extends Application {

    /**
     * 当前最新版本
     */
    public static final String VERSION = "sampleco_20150525_01"; // 版本号,以日期为准
    public static final String APPID = "sampleco"; // 应用ID
    public static String packageVersion = "AdmsMobile"; //

    // DNS解析
    public static final String ADMS_DNS = "http://dns.example/cr/getReg.jsp";
    public static final String ADMS_CLIENT_IP = "server.example:9299"; // 默认服务器IP

    public static final int    ADMS_MESSAGE_FLAG = 20110101;

    public static final String RES = "-1";
    public static final int notification_id = 19822439; // 通知ID
    public static final int notification_xd = 19832439; // 通知ID

    public static final String miaService = "/mia/miaService"; // 通用服务消息通道
    public static final String dataService = "/mia/dataService"; // 数据异步服务消息通道(文件同步)
    public static final String sysService = "/mia/sysService";

    /**
     * An empty value means not yet loaded, which makes getHost read it from Config on its next
     * call.
     */
    private static String Host = ""; // 当前服务器地址
    public static boolean logined = false;
    
    public static String LocalDemo = ""; // 本地测试webroot
    public static String mApn = ""; // 网络类型
    public static int SCREEN_WIDTH = 0; // 屏幕宽度
    public static int SCREEN_HEIGHT = 0; // 屏幕高度
    public static String cacheJavaScriptData = ""; // javaScript缓存数据
    /**
     * Set in onCreate; static helpers such as getIMEI reach the system services through it, so
     * they only work after the application has been created.
     */
    public static SacApp mApp = null;
    public static String httpScam = "http://"; // 默认访问协议前缀
    public static long net_timer_laster = 0;
    public static long spaceTime = 5;
    public static String newworkinfo = "";

    // 应用Handler
    public static AdmsHandler appHandler = new AdmsHandler() ; 
    
    // 应用上下文对象
    public Context mContext = null;
    public Activity mCurActivity = null; // 当前显示的Activity
    public Explorer mExplorer = null; // 主调用程序
    /**
     * Hashtable rejects null keys and values, so setObject throws on either.
     */
    private Hashtable<String, Object> stackObject = new Hashtable<String, Object>(); // 临时数据存储
    public WebPageActivity webx;
    
    
    /** 设备基类实例 */
    public BusinessCard businessCard = null;

    @Override
    public void onCreate() {
        Logs("SacApp is loading...");
        // Assigned before init so that anything init triggers can already use the static instance.
        mApp = this;
        init();
    }
    
    /**
     * 获取保存的临时数据
     * @param id
     * @return
     */
    public Object getObject(String id) {
        // Returns null both for a null id and for an id that was never stored or was removed.
        Object obj = null;
        if (id != null) {
            if (stackObject.containsKey(id)) {
                obj = stackObject.get(id);
            }
        }
        return obj;
    }
    
    /**
     * 保存临时数据
     * @param id
     * @param obj
     */
    public void setObject(String id, Object obj) {
        stackObject.put(id, obj);
    }
    
    /**
     * 移除对象
     * @param id
     */
    public void removeObject(String id) {
        // Null, empty or unknown ids are ignored rather than raising an error.
        if (id != null && !id.equals("") && stackObject.containsKey(id)) {
            stackObject.remove(id);
        }
    }
    
    /**
     * 首页
     * 
     * @return
     */
    public static String getHomeUrl() {
        // Each page URL is Apath.getWeb() with a fixed relative path appended, so the result is
        // only a valid location when that web root ends with a slash.
        return Apath.getWeb() + "res/bin/index.htm";
    }

    /**
     * 个人中心
     * 
     * @return
     */
    public static String getUserUrl() {
        return Apath.getWeb() + "res/bin/notice.htm";
    }

    /**
     * 其他
     * 
     * @return
     */
    public static String getMoreUrl() {
        return Apath.getWeb() + "res/bin/more.htm";
    }

    /**
     * ERROR
     * 
     * @return
     */
    public static String getErrorUrl() {
        return Apath.getWeb() + "res/bin/error.htm";
    }

    /**
     * 消息列表
     * 
     * @return
     */
    public static String getMessageUrl() {
        return Apath.getWeb() + "res/bin/message.htm";
    }

    public String getUserId_2() {
        return Config.getString("userid", "");
    }

    public String getClientId() {
    	return Config.getString("client", "");
    }

    public String getPassword() {
    	return Config.getString("password", "");
    }

    public void setHost(String host) {
        Host = this.httpScam + host;
        convertIp(host);
        // The saved tempHost keeps the unresolved name form, not the resolved address.
        Config.setValue("tempHost", Host);
    }
    
    public static String getHost() {
        if (Host.equals("")) {
            // The fallback ADMS_CLIENT_IP carries no scheme prefix, unlike values written by
            // setHost.
            Host = Config.getString("tempHost", ADMS_CLIENT_IP);
        }
        return Host;
    }
    
    // 通过DNS解析
    private void convertIp(final String domain) {
        // The lookup runs on a new thread because InetAddress.getByName may block on the network,
        // and it writes the static Host directly when done.
        new Thread(new Runnable() {
            public void run() {
                String port = "", head = domain, root = "";
                if (!domain.equals("")) {
                    try {
                        // Splits "host.example:9299/app" into root "/app", then port ":9299" and
                        // head "host.example", so only the bare host name is resolved.
                        int i = head.indexOf("/");
                        if (i > -1) {
                            root = head.substring(i, head.length());
                            head = head.substring(0, i);
                        }
                        int j = head.indexOf(":");
                        if (j > -1) {
                            port = head.substring(j, head.length());
                            head = head.substring(0, j);
                        }
                        // Replaces the name with its numeric address; if resolution throws, head
                        // keeps the name and a warning notification is posted through sysNotice.
                        InetAddress address = InetAddress.getByName(head);
                        head = address.getHostAddress();
                    } catch (Exception e) {
                        e.printStackTrace();
                        sysNotice(R.drawable.dialog_warning, "异常提示", "温馨提示", "无法连接服务!");
                    }
                    Host = httpScam + head + port + root;
                }
            }
        }).start();
    }

    public void Alert(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void init() {
        
        packageVersion = "adms_sampleco";
        
        // Config must be constructed first, because Config.getString and Config.setValue are used
        // by the methods that follow and by the rest of the app.
        new Config(this); // 初始化配置参数
        // The cache area is created beneath the app's private files directory.
        Apath.getCachePath(this.getFilesDir() + ""); // 创建指定的缓存区
        intNetWorkType();

        businessCard = BusinessCard.getInstance();
        businessCard.setContext(getApplicationContext());
    }

    public void intNetWorkType() {
        // mApn stores the mobile network name reported by NetWork; it is read only once here and
        // refreshed only when this method is called again.
        NetWork net = new NetWork(this); // 获取当前网络类型
        mApn = net.getMobileName();
    }

    /**
     * Returns Sac.SAC_NET_WORK_DOING as soon as any network is CONNECTED, and Sac.SAC_NET_WORK_CLOSE
     * otherwise, including when the lookup throws.
     */
    public int isNetworkAvailable() {
        int conn = Sac.SAC_NET_WORK_CLOSE; // 当前网络不可用
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo[] infos = cm.getAllNetworkInfo();
                if (infos != null) {
                    for (int i = 0; i < infos.length; i++) {
                        NetworkInfo.State State = infos[i].getState();
                        if (State == NetworkInfo.State.CONNECTED) {
                            conn = Sac.SAC_NET_WORK_DOING;// 当前网络可用
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    public void Logs(Object msg) {
        System.out.println("[Debug] " + msg.toString());
    }

    /******************************************************************************** 
     * 系统功能区域
     *******************************************************************************/
    /**
     * 退出系统
     */
    public void exit() {
        try {
            // Both notification ids are cleared, the persistent one from hiddemProcess and the
            // auto-cancel one from sysNotice, so neither outlives the process.
            cancelProcess(notification_id);
            cancelProcess(notification_xd);
            cleanCache();
            // Killing the process ends the app immediately, so the cleanup steps above must come
            // first.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Logs("exit():" + e.toString());
        }
    }

    public void cleanCache() {
        try {
            // Clears the attachment folder contents and then, in the web bin folder, deletes only
            // plain files whose names start with "_tmp_"; any exception is printed and the rest is
            // skipped.
            File f = new File(Apath.getAttach());
            deleteDir(f);
            // 清空临时文件
            File webBin = new File(Apath.getWebBin());
            File[] fs = webBin.listFiles();
            for (File mf : fs) {
                if (mf.isFile() && mf.getName().startsWith("_tmp_")) {
                    mf.delete();
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    /**
     * 清空系统数据
     */
    public void cleanCacheRes() {
        try {
            // Removes every file under the web root's res folder, which holds the pages returned
            // by getHomeUrl and the other URL builders.
            File f = new File(Apath.getWeb() + "res/");
            deleteDir(f);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Recursively deletes every file beneath f; the directories themselves, including f, are left
     * in place. A non-directory f is ignored.
     */
    public void deleteDir(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDir(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
    }

    /**
     * 进入容器流动
     * 
     * @param activity
     * @param intent
     */
    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        // overridePendingTransition is called right after startActivity so the right-push
        // animation applies to this transition.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 启动指定的Activity
     * 
     * @param activity
     * @param requestCode
     * @param intent
     */
    public static void startForActivity(Activity activity, int requestCode, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 退出容器流动
     * 
     * @param activity
     */
    public static void exitActivity(Activity activity) {
        activity.finish();
        // The left-push animation is paired with finish so leaving mirrors the entry animation
        // used above.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    /**
     * 获取本机的本地号码
     *
     * @param context 上下文
     * @return 电话号码
     */
    public static String getLineNumber(Context context) {
        String line = null;
        try {
            TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, such as a missing service or a null number, leaves line null, which
            // the next line turns into "".
            line = phoneMgr.getLine1Number().trim();
        } catch (Exception e) {
        }
        return null == line || line.equals("") ? "" : line;
    }
        

    /******************************************************************************** 
     *                                进行消息管理                    
     *******************************************************************************/
    /**
     * 取消后台服务
     */
    public void cancelProcess(int id) {
        getManager().cancel(id);
    }

    /**
     * 隐藏应用程序
     */
    public void hiddemProcess() {

        // Clears the auto-cancel notice first, then posts a non-clearable "running" notification
        // under notification_id.
        cancelProcess(notification_xd);

        // 定义Notification
        int icon = R.drawable.icon; // 定义图标
        String body = "正在运行中...";
        String ticker = this.getResources().getString(R.string.systitle); // 定义此消息的信息
        String headr = this.getResources().getString(R.string.systitle); // 定义标题
        Notification notification = new Notification(icon, ticker, System.currentTimeMillis());
        // Tapping reopens the class of AdmsApp.mApp.mCurActivity, so a current activity must be
        // recorded before this is called; FLAG_ACTIVITY_SINGLE_TOP reuses it when it is already on
        // top.
        Intent intent = new Intent(this, AdmsApp.mApp.mCurActivity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pt = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setLatestEventInfo(this, headr, body, pt);
        notification.flags |= Notification.FLAG_NO_CLEAR; // 常驻
        getManager().notify(notification_id, notification);
    }

    /**
     * 创建通知栏
     * 
     * @param text
     * @param body
     */
    public void sysNotice(int icon, String text, String headr, String body) {

        // Mirrors hiddemProcess: removes the persistent notification and posts this one under
        // notification_xd, so only one of the two is shown at a time.
        cancelProcess(notification_id);

        // 定义Notification
        Notification notification = new Notification(icon, text, System.currentTimeMillis());

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // If no class exists with the name of Explorer's package, the exception makes Explorer
            // itself the target of the tap.
            intent.setClass(this, Class.forName(Explorer.class.getPackage().getName()));
        } catch (Exception e) {
            intent.setClass(this, Explorer.class);
        }
        PendingIntent pt = PendingIntent.getActivity(this, 0, intent, 0);
        notification.setLatestEventInfo(this, headr, body, pt);
        notification.flags |= Notification.FLAG_AUTO_CANCEL; // 自动取消
        getManager().notify(notification_xd, notification);
    }

    private NotificationManager getManager() {
        return (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * 获取手机串号
     * 
     * @return
     */
    public static String getIMEI() {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) mApp.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Slashes and hash signs are stripped and the app prefix added, so a device id
            // "12/34#5" becomes "sampleco_12345"; any failure, such as no telephony service or a
            // null id, returns "".
            imei = tm.getDeviceId().replaceAll("/", "").replaceAll("#", "");
            imei = "sampleco_" + imei;
        } catch (Exception e) {
        }
        return imei;
    }

    public boolean isActivity() {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Inspects up to 100 running tasks and returns true only when a task's top activity is
        // Explorer from this package; otherwise, including a null list, it returns false.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(100);
        String packetName = this.getPackageName();
        if (taskList != null) {
            for (ActivityManager.RunningTaskInfo task : taskList) {
                Logs.i(task.topActivity.getClassName());
                if (task.topActivity.getClassName().equals(Explorer.class.getName()) && task.topActivity.getPackageName().equals(packetName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 获取IMEI串号
     * 
     * @return
     */
    public static String getIMEI(Context context) {
        // The context argument is unused; the result comes from mApp's application context.
        return getIMEI();
    }

    /**
     * 显示系统时间
     * 
     * @return
     */
    public static String time() {
        // kk gives hours from 1 to 24 in Android's DateFormat, and dots separate the time fields.
        return DateFormat.format("yyyy-MM-dd kk.mm.ss", new Date()).toString();
    }

    /**
     * 创建快捷键
     */
    public void createShortcut() {
        ComponentName comp = new ComponentName(this.getPackageName(), Load.class.getName());
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // With duplicate false the launcher is asked not to add a second icon when one with the
        // same name and intent exists.
        shortcut.putExtra("duplicate", false); // 不允许重复创建
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.appicon));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
        sendBroadcast(shortcut);
    }

    /**
     * 删除快捷键
     */
    public void delShortcut() {
        ComponentName comp = new ComponentName(this.getPackageName(), Load.class.getName());
        // Removal matches on the same name and launch intent used by createShortcut, so both must
        // stay identical for the shortcut to be found.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
        sendBroadcast(shortcut);
    }

    public String getManifest(String key) {
        final PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        String msg = "";
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // Recognizes three keys; any other key, or a package lookup failure, returns "".
            if (key.equals("package.Name")) {
                msg = packageInfo.packageName;
            }
            if (key.equals("package.versionCode")) {
                msg = String.valueOf(packageInfo.versionCode);
            }
            if (key.equals("package.versionName")) {
                msg = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }
    
    public boolean getIsDemo() {
        // A client id starting with "demo" selects a local demo: "demo" maps to the folder "demo",
        // while "demo12" maps to "12", giving a root of Apath.getDemo() + "12/".
        String _mdemo =  this.getClientId().trim();
        if (_mdemo.startsWith("demo")) {
            if (_mdemo.equals("demo")) {
                LocalDemo = "demo";
            }else {
                LocalDemo = _mdemo.substring(4);
            }
            return true;
        }
        return false;
    }

    
    public String getLocalDemoRoot() {
        // These demo paths read the static LocalDemo, so getIsDemo must have run first or the
        // folder part is empty.
        return "file://" + Apath.getDemo() + LocalDemo + "/";
    }
    
    public String getLocalDemoMain() {
        return "file://" + Apath.getDemo() + LocalDemo + "/bin/index.htm";
    }
    
    public String getLocalDemoAlert() {
        return "file://" + Apath.getDemo() + LocalDemo + "/bin/alert.htm";
    }
    
    
    /**
     * 获取内核版本
     * 
     * @return
     */
    public static String getVersion() {
        String kernelVersion = null;
        String cmd = "cat /proc/version";
        try {
            kernelVersion = SacApp.execShell(cmd);
            // An empty read of /proc/version is returned as is, without parsing.
            if (kernelVersion == null || kernelVersion.length() == 0) {
                return kernelVersion;
            } else {
                String KERNEL_VERSION = "version ";
                // For text "Linux version 3.4.0 (build...)" the part after "version " is cut at
                // the next space, giving "3.4.0"; any exception during parsing, such as no space
                // after the number, yields "".
                int index = kernelVersion.indexOf(KERNEL_VERSION);
                int start = index + KERNEL_VERSION.length();
                String temp = kernelVersion.substring(start);
                int end = temp.indexOf(" ");
                temp = temp.substring(0, end);
                kernelVersion = temp;
            }
        } catch (Exception e) {
            kernelVersion = "";
            e.printStackTrace();
        }
        return kernelVersion;
    }
    
    /**
     * 执行shell命令
     * 
     * @param param
     * @return
     */
    public static String execShell(String param) {
        String result = "";
        try {
            Process process = Runtime.getRuntime().exec(param);
            BufferedReader mRe = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Lines are joined with no separator, so multi-line output comes back as one run-on
            // string; an IOException returns whatever was read so far.
            while ((line = mRe.readLine()) != null) {
                result += line;
            }
            mRe.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取当前手机型号
     */
    public static String getMobileModel() {
        // Spaces are removed, so a model "Model X 2" is returned as "ModelX2".
        return android.os.Build.MODEL.replace(" ", "");
    }

}
