/*
 * Bridges a Unity game and Android: calls from the game either run directly or are posted as
 * Message objects to the Handler given at construction. Direct calls cover reading package, build,
 * network, memory and emulator-signal data, while posted calls use what codes from GameActivity.
 * init must run first, since it stores the Activity and Handler that nearly every method uses and
 * sets the static sdkInit flag that the delayed-login threads poll. Results and lifecycle events
 * go back to the game through UnityPlayer.UnitySendMessage or through the YuJavaProxy set by
 * setJavaProxy.
 */
package com.talrivel.accountkit;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.talrivel.GameActivity;
import com.talrivel.NotificationHelper;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class AccountCenter extends AccountCenterBase
{
    /**
     * Share target codes sent from the game. In this class only SHARETYPE_SAVE is handled by
     * screenShotToShareMianThread and only SHARETYPE_FACEBOOK by checkIsInstallAppInMainThread;
     * any other code reaches the default share branch or gets no reply.
     */
    private final static int SHARETYPE_WECHAT = 1;
    private final static int SHARETYPE_WECHATFRIEND = 2;
    private final static int SHARETYPE_QQ = 3;
    private final static int SHARETYPE_WEIBO = 4;
    private final static int SHARETYPE_FACEBOOK = 101;
    private final static int SHARETYPE_TWITTER = 102;
    private final static int SHARETYPE_LINE = 103;
    private final static int SHARETYPE_TAPREP = 201;
    private final static int SHARETYPE_SAVE = 999;

    public static String TAG = "AccountCenter";

    /**
     * Points back at this instance and is set in init.
     */
    AccountCenter accountCenter;
    Activity activity;
    Handler handler;
    /**
     * Stays null until setJavaProxy is called, which is why onPause and onStop check it before
     * use.
     */
    YuJavaProxy yuJavaProxy;

    /**
     * Overwritten by each screenShotToShare call.
     */
    String tapAppId = "YOUR_TAP_APP_ID";
    String account_sid = "";
    String role_name = "";
    /**
     * Returned as is by getAppChannel.
     */
    String channelname = "android";
    boolean useEvsaNor = false;

    /**
     * Static, so every instance and the delayed-login threads see the same value; init sets it to
     * true and it is never cleared here.
     */
    public static boolean sdkInit = false;
    public static boolean unityInit = false;
	/**
	 * Static copy of the package name, filled by init; getUriFromFile builds its FileProvider
	 * authority from it, so that method needs init to have run first.
	 */
	public static String packageName="";

    public AccountCenter(Activity activity, Handler handler) {
        init(activity, handler);
    }

    /**
     * The fields must be stored before getBuildConfig is called below, because that method reads
     * assets through activity.
     */
    @Override
    public void init(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        sdkInit = true;
        accountCenter = this;

        //获取包名
        packageName = activity.getPackageName();

        //读取当前编译信息
        String info = getBuildConfig();
        if (info != null && info.contains("android_autobuild"))
            useEvsaNor = false;
    }

    @Override
    public String getDevice() {
        // Returns the device brand, with "android" as the fallback when the brand is null or
        // empty.
        String brand = Build.BRAND;
        if (brand == null || brand.equals("")) {
            return "android";
        } else {
            return brand;
        }
    }

    //******** 开关类

    // 是否显示退出界面
    public boolean showExitDialog() {
        return true;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void unityInit(String info) {
        unityInit = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Pause and stop reach the game through the proxy and are dropped if none is set, whereas
     * resume and start go straight to Unity.
     */
    @Override
    public void onPause() {
        if (yuJavaProxy != null)
            yuJavaProxy.OnJavaCall("AppWillResignActive");
    }

    @Override
    public void onResume() {
        UnityPlayer.UnitySendMessage("XCodeMsgManager", "AppDidBecomeActive", "");
    }

    @Override
    public void onStart() {
        UnityPlayer.UnitySendMessage("XCodeMsgManager", "AppEnterForeground", "");
    }

    @Override
    public void onStop() {
        if (yuJavaProxy != null)
            yuJavaProxy.OnJavaCall("AppEnterBackground");
    }

    @Override
    public void onKeyback(String info)
    {
        // The info argument is ignored; the exit request is posted to the handler.
        handler.sendEmptyMessage(GameActivity.Handler_ExitApp);
    }

    @Override
    public String getAppVersion() {
        // Falls back in two ways: a null versionName gives "", while any failure to read the
        // package info gives "0.0.0".
        String version = "0.0.0";
        try {
            //获取packagemanager的实例
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);

            String tempVersion = packInfo.versionName;
            if (tempVersion == null) {
                tempVersion = "";
            }
            version = tempVersion;
            return "" + version;
        } catch (Exception e) {
            e.printStackTrace();
            return version;
        }
    }

    @Override
    public String getBuildCode() {
        try {
            //获取packagemanager的实例
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // The integer version code is returned as text, for example 42 becomes "42"; "0" is
            // returned on any failure.
            return packInfo.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

    }

    @Override
    public String getAppChannel() {
        return channelname;
    }

    @Override
    public String getBuildConfig()
    {
        //从assets中读取buildconfig文件
        try (InputStream inputStream = activity.getAssets().open("buildconfig")) {
            // Reads at most one 256-byte block, then trims whitespace, so an asset holding
            // "android_autobuild" plus a newline yields "android_autobuild". Any exception is
            // printed and "" is returned.
            byte[] buffer = new byte[256];
            int len = inputStream.read(buffer);
            return new String(buffer, 0, len).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public String getPackageName() {
        // Fixed fallback name used when no activity has been stored yet.
        if (activity == null) return "com.xd.rotk.unknow";

        return activity.getApplication().getPackageName();
    }

    @Override
    public void openWeb() {
    }

    public void checkProducts() {
    }

    /**
     * Each attempt sleeps delayTime ms on a new thread. While sdkInit is still false it calls
     * itself again, which starts yet another thread, and it repeats until init has run. Only then
     * does it post Handler_Login, with no payload.
     */
    public void delayLogin(final String account, final int delayTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayTime);
                    if (!sdkInit) {
                        delayLogin(account, delayTime);
                    } else {
                        handler.sendEmptyMessage(GameActivity.Handler_Login);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void lastLogin(final Object obj) {
    }

    /**
     * Uses the same retry loop as delayLogin, but it forwards obj as the message payload under
     * Handler_LastLogin.
     */
    public void delayLastLogin(final Object obj, final int delayTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayTime);
                    if (!sdkInit) {
                        delayLastLogin(obj, delayTime);
                    } else {
                        Message msg = new Message();
                        msg.obj = obj;
                        msg.what = GameActivity.Handler_LastLogin;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void otherOrder(int type) {
    }

    @Override
    public int getDeviceNetworkStatus(String v)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return 0;
        } else {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                return 1001;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                return 101;
            } else {
                return 1;
            }
        }
    }

    //******** 登录类

    @Override
    public void login(String value) {
        Log.e(TAG, "======== login");
        // The game's login value travels as msg.obj; the receiver must cast it back to String.
        Message msg = new Message();
        msg.obj = value;
        msg.what = GameActivity.Handler_Login;
        handler.sendMessage(msg);
    }

    @Override
    public void loginMainThread(String value) {
    }

    @Override
    public void relogin(String account_sid,String uid,String channelName)
    {
    }    

    @Override
    public void switchAccount() {
    }

    @Override
    public void logout(String key) {
        Log.e(TAG, "======== logout");
        Message msg = new Message();
        msg.what = GameActivity.Handler_Logout;
        handler.sendMessage(msg);
    }

    @Override
    public void logoutMainThread() {
    }

    //******** 办账户

    @Override
    public void accountswitch() {
    }

    @Override
    public void changePassword() {
    }

    @Override
    public void accountStatus() {
    }

    @Override
    public void appstoreReview(String arg1)
    {
        try {
            // A failure to post is printed and swallowed, so the game gets no error signal.
            handler.sendEmptyMessage(GameActivity.Handler_APPSTORE_REVIEW);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //******** Other

    @Override
    public void checkPermission(String arg1)
    {
        handler.sendEmptyMessage(GameActivity.Handler_CheckPermission);
    }

    @Override
    public void JoinPasteboard(String text)
    {
        //1.获取ClipboardManager系统服务
        if (text == null || text.equals(""))
            text = "";

        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        //2.新建一个ClipData,参数(第一个参数为label:任意字符,第二个参数为内容)
        cmb.setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    @Override
    public void setLocalNotification(int reqCode , String title, String msg, int second, int repeat)
    {
        // The helper takes repeat before second, the reverse of this method's parameter order.
        NotificationHelper.scheduleNotification(activity, reqCode, title, msg, repeat, second);
    }

    @Override
    public void jumpToUpdate(int type, String gameId, String url) {
        try {
            // Posts a JSONObject such as {"code":1,"scheme":"id","url":"u"} as msg.obj. If
            // building the JSON throws, the error is printed and nothing is posted.
            Message msg = new Message();
            msg.what = GameActivity.Handler_JumpToUpdate;
            JSONObject obj = new JSONObject();
            obj.put("code", type);
            obj.put("scheme", gameId);
            obj.put("url", url);
            msg.obj = obj;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //******** 信息收集

    //  提交游戏内用户数据
    @Override
    public void submitLoginGameRole(String arg1, String user_id, String role_name, String role_id, String role_level ,String secLevel ,String regTime )
    {
        // The role name is kept even when arg1 is "4", and in that case the activity is then
        // finished.
        this.role_name = role_name;
        //如果是退出行为
        if(arg1.equals("4"))
        {
            activity.finish();
        }
    }

    @Override
    public void setUserInfoToApp(String arg1, String arg2, String arg3, String arg4)
    {
    }
    

    /**
     * Counts how many of four package names are installed: getPackageInfo throws for absent
     * packages, and the empty catch skips them, so res ranges from 0 to 4. The game then gets
     * {"apptype":101,"res":n}. Any other type sends nothing back.
     */
    public void checkIsInstallAppInMainThread(int type) {
        if (type == SHARETYPE_FACEBOOK) {


            PackageManager packageManager = activity.getPackageManager();
            String[] pkgAppsList = {"com.facebook.orca", "com.facebook.katana", "com.example.facebook", "com.facebook.android"};
            int count = 0;
            for (int i = 0; i < pkgAppsList.length; i++) {
                String packageName = pkgAppsList[i];
                try {
                    PackageInfo pinfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    if (pinfo != null) count++;
                } catch (Exception e) {
                }
            }

            try {
                JSONObject obj = new JSONObject();
                obj.put("apptype", type);
                obj.put("res", count);
                UnityPlayer.UnitySendMessage("XCodeMsgManager", "CheckIsInstallAppRes", obj.toString());
            } catch (Exception e) {

            }

        }
    }

    //******** 配置类
    @Override
    public String getFontName()
    {
        return "";
    }

    //******* 截屏类

    @Override
    public void fetchSDKNotification(String arg1)
    {
    }

    @Override // 获取系统可用包内外sd卡路径
    public String getSdCardPath()
    {
        // Returns the first app-specific external directory that is removable and not emulated,
        // which in practice is a physical SD card. Otherwise it returns the root of primary
        // external storage.
        File[] dirs = activity.getExternalFilesDirs(null);
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            boolean removable = Environment.isExternalStorageRemovable(dir);
            boolean emulated = Environment.isExternalStorageEmulated(dir);

            if (removable && !emulated) {
                Log.w("UnityEcho", "getSdCardPath directory.getPath():" + dir.getPath());
                return dir.getPath(); // sd卡
            }
        }
        Log.w("UnityEcho", "getSdCardPath getExternalStorageDirectory():" + Environment.getExternalStorageDirectory().getAbsolutePath());
        return Environment.getExternalStorageDirectory().getAbsolutePath();// 内部存储
    }    


    //******** 分享类

    @Override
    public void checkIsInstallApp(int type) {

        // The requested app type rides in arg1.
        Message msg = new Message();
        msg.what = GameActivity.Handler_CheckIsInstallApp;
        msg.arg1 = type;
        handler.sendMessage(msg);

    }    

    @Override
    public void screenShotToShare(String title, int shareType, String tapAppId)
    {
        // The tap app id is stored before posting; the title goes in obj and the share type in
        // arg1.
        this.tapAppId = tapAppId;

        Message msg = new Message();
        msg.what = GameActivity.Handler_Share;
        msg.obj = title;
        msg.arg1 = shareType;
        handler.sendMessage(msg);
    }

    public void screenShotToShareMianThread(String title, int shareType)
    {
        // Only the save case is handled, and in it the title is treated as the path of the image
        // file to store.
        switch (shareType)
        {
            case SHARETYPE_SAVE:
                UnityPlayer.UnitySendMessage("XCodeMsgManager", "SendLogger", "SHARETYPE_SAVE :" + title + " type:" + shareType);
                SaveToAlbum(title);
                break;
            default:
                UnityPlayer.UnitySendMessage("XCodeMsgManager", "ShareFailed", "error share type:" + shareType);
                break;
        }
        
    }

    /**
     * Returns null when the file is null or missing. From API 24 on, the URI comes from
     * FileProvider using the "<package>.fileprovider" authority, which must match a provider
     * declared in the manifest.
     */
    public static Uri getUriFromFile(Context context, File file) {
        if (file != null && file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 7.0起应使用FileProvider生成Uri
                return FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
            } else {
                return Uri.fromFile(file);
            }
        } else {
            return null;
        }
    }

    public void SaveToAlbum(String path) {
        // 把文件插入到系统图库
            String filename = "SSRPG" + System.currentTimeMillis();

            try {
                // insertImage copies the file at path into the system image store. A missing file
                // raises FileNotFoundException and reports ShareSaveFailed; other exceptions are
                // not caught here.
                MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, filename, "SSRPG SCREENSHOT");

                UnityPlayer.UnitySendMessage("XCodeMsgManager", "ShareSaveSuccess", "");
            } catch (FileNotFoundException e) {
                UnityPlayer.UnitySendMessage("XCodeMsgManager", "ShareSaveFailed", "SaveToAlbum Error");
                e.printStackTrace();
            }
    }

    //******* 跳转类
    @Override
    public void openUrlInWeb(String url, int mode)
    {
        // The URL goes in obj and the open mode in arg1.
        Message msg = new Message();
        msg.what = GameActivity.Handler_OpenUrl;
        msg.obj = url;
        msg.arg1 = mode;
        handler.sendMessage(msg);

    }

    @Override
    public void quitApplication(String param)
    {
        // Finishes the activity, kills the process, then calls System.exit as a last step in case
        // the process is still alive.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }      


    // **************** GS TrackEvents *********************
    @Override
    public void sendgatrack(String arg1 , String arg2 , String action, int value)
    {

    }        

    //******* 广告类  
    @Override
    public void SendTrackEvent(int device, String param)
    {
        // The device code rides in arg1 and the param string in obj.
        Message msg = new Message();
        msg.what = GameActivity.Handler_SendTrack;
        msg.arg1 = device;
        msg.obj = param;
        handler.sendMessage(msg);
    }

    public void SendTrackEventMainThread(int device, String param)
    {
    }        

    public static Boolean notHasLightSensorManager(Context context) {
        // Reports true when the device has no default light sensor.
        SensorManager sensorManager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == lightSensor) {
            return true;
        } else {
            return false;
        }
    }

    //通过设备信息判断
    public static boolean isFeatures() {
        // Returns true if any of these build strings carries one of the listed markers. For
        // example, a fingerprint that starts with "generic" is enough on its own.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.contains("MuMu")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.MANUFACTURER.contains("Netease")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }   

    public static boolean checkIsNotRealPhone() {
        String cpuInfo = readCpuInfo();
        // Flags CPU text that names intel or amd, and also empty text. Empty text is what
        // readCpuInfo returns when the read fails.
        if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))||cpuInfo.isEmpty()) {
            return true;
        }
        return false;
    }

    /** 读取cpu信息
     */
     public static String readCpuInfo() {
        // Runs cat on /proc/cpuinfo and joins the lines without separators, then lowercases the
        // result; an IOException leaves "".
        String result = "";
        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
            }
        return result;
    }

    /**
     * Device paths whose existence checkPipes and getSimulatorJson both test.
     */
    private static String[] known_pipes = {
        "/dev/socket/qemud",
        "/dev/qemu_pipe"
};
public static boolean checkPipes() {
    // Returns true at the first path that exists, so later paths are not checked.
    for (int i = 0; i < known_pipes.length; i++) {
        String pipePath = known_pipes[i];
        File qemu_socket = new File(pipePath);
        if (qemu_socket.exists()) {
            Log.v("Result:", "Find pipes!");
            return true;
        }
    }
    Log.i("Result:", "Not Find pipes!");
    return false;
}

    @Override
    // 监测内存使用
    public int getMemoryUsage(String device) {
        try {
            // Total PSS of this process in kB, or 0 if reading it throws.
            android.os.Debug.MemoryInfo info = new Debug.MemoryInfo();
            android.os.Debug.getMemoryInfo(info);
            return info.getTotalPss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //模拟器判断
    @Override
    public int IsSimulator(String device) {
        // Returns 1000 if any check is true, else 0. Because || stops early, the cpuinfo process
        // and the pipe checks run only when the earlier checks are all false.
        return (notHasLightSensorManager(activity) || isFeatures() || checkIsNotRealPhone() || checkPipes() ? 1000 : 0);
    }

    @Override
    public void echo(String str)
    {
        Log.w("UnityEcho", str);
    }        

    @Override
    public void setJavaProxy(YuJavaProxy javaProxy)
    {
        // Must be called before onPause or onStop can notify the game.
        yuJavaProxy = javaProxy;
    }  

    @Override
    public void changeAppIcon(String icontype)
    {
        // The icon type string travels as msg.obj.
        Log.e(TAG, "changeAppIcon:"+icontype);
        Message msg = new Message();
        msg.what = GameActivity.Handler_ChangeAppIcon;
        msg.obj = icontype;
        handler.sendMessage(msg);
    }

    public void changeAppIconMainThread(String icontype)
    {
        NotificationHelper.changeAppIconMainThread(icontype, activity);

    }

    // 从assets里面读取文本文件
    @Override
    public String getAssetsTxtFile(String fileName) {
        // Adds '\n' after every line, including the last, so "a\nb" comes back as "a\nb\n". A
        // missing asset or read error returns "".
        try (BufferedReader reader=new BufferedReader(new InputStreamReader(activity.getAssets().open(fileName)))) {
            StringBuilder result=new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            return result.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public String getSimulatorJson()
    {
        //返回一个json数据
        try
        {
            // Runs each of the four checks again and pairs each result with a description. For
            // example, checkIsNotRealPhone reads cpuinfo once for its result and readCpuInfo reads
            // it a second time for the text. Any JSON error returns "".
            JSONObject obj = new JSONObject();

            JSONObject isFeaturesObj = new JSONObject();
            isFeaturesObj.put("result", isFeatures());
            isFeaturesObj.put("desc", "根据部分特征参数设备信息来判断是否为模拟器");
            isFeaturesObj.put("Build.FINGERPRINT", Build.FINGERPRINT);
            isFeaturesObj.put("Build.MODEL", Build.MODEL);
            isFeaturesObj.put("Build.MANUFACTURER", Build.MANUFACTURER);
            isFeaturesObj.put("Build.BRAND", Build.BRAND);
            isFeaturesObj.put("Build.DEVICE", Build.DEVICE);
            isFeaturesObj.put("Build.PRODUCT", Build.PRODUCT);
            obj.put("isFeatures", isFeaturesObj);

            JSONObject isRealPhoneObj = new JSONObject();
            isRealPhoneObj.put("result", checkIsNotRealPhone());
            isRealPhoneObj.put("desc", "根据CPU是否为电脑来判断是否为模拟器");
            isRealPhoneObj.put("cpuInfo", readCpuInfo());
            obj.put("checkIsNotRealPhone", isRealPhoneObj);

            JSONObject lightSensorObj = new JSONObject();
            lightSensorObj.put("result", notHasLightSensorManager(activity));
            lightSensorObj.put("desc", "依据是否存在光传感器来判断是否为模拟器");
            obj.put("notHasLightSensorManager", lightSensorObj);

            JSONObject checkPipesObj = new JSONObject();
            checkPipesObj.put("result", checkPipes());
            checkPipesObj.put("desc", "检测模拟器的特有文件");
            // Records, for each known path, whether it exists, using the path as the JSON key.
            for (int i = 0; i < known_pipes.length; i++) {
                String pipePath = known_pipes[i];
                File qemu_socket = new File(pipePath);
                if (qemu_socket.exists()) {
                    checkPipesObj.put(pipePath, "文件存在");
                }else{
                    checkPipesObj.put(pipePath, "文件不存在");
                }
            }
            obj.put("checkPipes", checkPipesObj);

            return obj.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }    

    @Override
    public String getSysInfo(String device)
    {
        try {
            // Any exception, including a failed service lookup or an empty result array, falls
            // through to return "".
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            android.os.Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);

            // myPids holds this process's pid, set when the object was built. Both values are
            // PSS in kB, from ActivityManager and from Debug. Output:
            // {"Memory":{"PSS_Memory":n,"Info_Memory":m}}.
            int memorySize = activityManager.getProcessMemoryInfo(myPids)[0].getTotalPss() ;

            JSONObject obj = new JSONObject();
            JSONObject mem = new JSONObject();
            mem.put("PSS_Memory", memorySize);
            mem.put("Info_Memory", memInfo.getTotalPss());
            
            obj.put("Memory", mem);
            return obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Field initializers run before the constructor body, so the pid array is ready before any
     * method can use it.
     */
    int pid = android.os.Process.myPid(); // 自己的pid
    int[] myPids = new int[] { pid };
}
