/*
 * Collects device, screen, locale, carrier and package facts from Android system services, Build
 * fields, /proc/meminfo and a getprop subprocess, mostly returning strings with fallback values
 * instead of throwing. The screen resolution and the CPU ABI are worked out once and kept in
 * static fields for the rest of the process. getUniqueIdForGuestUser chains identifier sources:
 * the Android ID, then the advertising ID, then a UUID hashed from serial and MAC, and last a
 * random UUID persisted under the app's files directory. That persisted file has the same
 * directory and name as GUIDHelper's internal file, so both classes read and write one stored
 * value.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {
    /**
     * Together with CACHE_DEVICE_ID_DIR this names files/.tds_GUIDHelper/GUID, the same path
     * GUIDHelper builds for its internal cache file, so the two classes share one stored ID.
     */
    private static final String DEVICE_FILE_NAME = "GUID"; //文件名
    private static final String CACHE_DEVICE_ID_DIR = ".tds_GUIDHelper";  //文件目录


    /**
     * Cached screen size, longer side first; both zero means not yet measured, and once set, later
     * calls return this first measurement even with another Context.
     */
    private static int _width = 0;
    private static int _height = 0;

    /**
     * Returns "longer_shorter" in pixels whatever the orientation, e.g. metrics of 1080x2340 give
     * "2340_1080".
     */
    public static String getScreenResolution(Context con) {
        if(_width == 0 && _height == 0){
            WindowManager wm = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplay.getMetrics(metrics);
            int w = metrics.widthPixels;
            int h = metrics.heightPixels;
            if (w > h) {
                _width = w;
                _height =h;
            } else {
                _width = h;
                _height =w;
            }
        }

        return _width+"_"+_height;
    }

    /**
     * Same larger-first ordering as getScreenResolution, but measured afresh on each call and
     * returned as {longer, shorter}, e.g. {2340, 1080}.
     */
    @SuppressWarnings("deprecation")
    public static int[] getScreenSize(Context con) {
        WindowManager wm = (WindowManager)con.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int[] result = new int[2];
        if (w > h) {
            result[0] = w;
            result[1] = h;
            return result;
        } else {
            result[0] = h;
            result[1] = w;
            return result;
        }
    }

    private static String cpuAbi;

    /**
     * Reads the ro.product.cpu.abi property through a getprop subprocess on the first call and
     * caches the matched name.
     */
    public static String getCPUAbi() {

        if (TextUtils.isEmpty(cpuAbi)) {
            BufferedReader br = null;
            Process p = null;
            try {
                p = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
                br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = br.readLine();
                // The order of checks matters because contains is a substring test: "x86_64" maps
                // to "x86", and a value matching none of the three falls through to "armeabi".
                if (line.contains("x86")) {
                    cpuAbi = "x86";
                } else if (line.contains("armeabi-v7a")) {
                    cpuAbi = "armeabi-v7a";
                } else if (line.contains("arm64-v8a")) {
                    cpuAbi = "arm64-v8a";
                } else {
                    cpuAbi = "armeabi";
                }
            } catch (Exception e) {
                cpuAbi = "armeabi";
            } finally {
                try {
                    if (br != null) br.close();
                } catch (IOException ignored) {
                }
                // The process is destroyed after its stream is closed, even when reading failed.
                if (p != null) p.destroy();
            }
        }

        return cpuAbi;
    }

    @SuppressWarnings("deprecation")
    public static String getCpuInfo() {
        return Build.CPU_ABI;
    }

    public static String getCountry(Context con){
        // Uses the locale of the Context's resource configuration, which can differ from the
        // default LocaleList that getCurLanguage reads.
        Locale locale = con.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    /**
     * Formats the total from the first line of /proc/meminfo, returning "" if the file cannot be
     * read.
     */
    public static String getTotalRAM() {
        DecimalFormat dc   = new DecimalFormat("#.##");
        String        ramSize   = "";
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);
            String value="";
            // Keeps the last run of digits on the line, so for "MemTotal:  3809844 kB" value
            // becomes "3809844", a count in KB.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();


            // Because the value is in KB, these divisions give MB, GB and TB; 3809844 KB gives gb
            // of about 3.63 and the result "3.63 GB".
            double totalRam = Double.parseDouble(value);
            double mb = totalRam / 1024.0;
            double gb = totalRam / 1048576.0;
            double tb = totalRam / 1073741824.0;
            // Each unit needs strictly more than 1, so exactly 1048576 KB gives gb of 1 and is
            // shown as "1024 MB".
            if (tb > 1) {
                ramSize = dc.format(tb).concat(" TB");
            } else if (gb > 1) {
                ramSize = dc.format(gb).concat(" GB");
            } else if (mb > 1) {
                ramSize = dc.format(mb).concat(" MB");
            } else {
                ramSize = dc.format(totalRam).concat(" KB");
            }
        } catch (IOException e) {
            XDLogger.e("getTotalRAM error: " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                XDLogger.e(e.getMessage());
            }
        }

        return ramSize;
    }

    public static String getOS(){
        return Build.VERSION.RELEASE == null ? "UNKNOWN" : Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand(){
        return !TextUtils.isEmpty(Build.BRAND) ? Build.BRAND : "";
    }

    public static String getDeviceModel(){
        return !TextUtils.isEmpty(Build.MODEL) ? Build.MODEL : "";
    }

    public static String getOSVersion() {
        return getOS() + "(" + Build.VERSION.CODENAME + ")";
    }

    public static String getDeviceName() {
        // 获取设备信息及厂商信息
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix test is case-sensitive: manufacturer "samsung" with model "SM-G960F" gives
        // "Samsung SM-G960F", and in this branch only the manufacturer part is capitalized.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Has three outcomes: the operator name, "unknown" when the service is absent or the name is
     * empty, and null if any call throws.
     */
    public static String getCarrier(Context con) {
        String carrier = "";
        try {

            TelephonyManager telephonyservice = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyservice != null && !TextUtils.isEmpty(telephonyservice.getNetworkOperatorName())) {
                carrier = telephonyservice.getNetworkOperatorName();
            } else
                carrier = "unknown";
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
            carrier = null;
        }
        return carrier;
    }

    /**
     * Returns the SIM operator string, or null when the service is absent or a call throws; the
     * value is logged only when EnvHelper is not in the release environment.
     */
    public static String getMobileNetworkCode(Context con) {
        String mobileNetwork = null;
        try {
            TelephonyManager telephonyService = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyService != null) {
                if (!EnvHelper.isReleaseEnv()) {
                    XDLogger.d("getMobileNetworkCode, simOperator: " + telephonyService.getSimOperator());
                }
                mobileNetwork = telephonyService.getSimOperator();
            }
        } catch (Exception e) {
            XDLogger.e(e.getMessage());
        }

        return mobileNetwork;
    }

    /**
     * Uppercases the first letter at the start and after each whitespace; non-letters don't clear
     * the flag, so "htc one" becomes "Htc One" and "3d phone" becomes "3D Phone".
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    public static String getPackageSignature(Context context) {
        String signature = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.toString renders the array as a bracketed, comma-separated list of each
            // Signature's toString.
            signature = Arrays.toString(packageInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            XDLogger.e(e.getMessage());
        }
        return signature;
    }

    public static String getPackageVersion(Context context) {
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            XDLogger.e(e.getMessage());
        }
        return version;
    }

    public static int getPackageVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            XDLogger.e(e.getMessage());
            return 0;
        }
    }

    /**
     * A SecurityException is logged and turned into ""; any other result passes through unchanged.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (SecurityException e) {
            XDLogger.e(e.getMessage());
            return "";
        }
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * Joins the language and country of the first preferred locale, e.g. "en-US"; a locale with no
     * country gives "en-".
     */
    public static String getCurLanguage() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0); // 取当前系统语言列表的第一个
        } else {
            locale = Locale.getDefault();
        }

        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Chooses the locale the same way as getCurLanguage but returns its BCP 47 tag, which keeps
     * any script or variant, e.g. "zh-Hans-CN".
     */
    public static String getCurLanguageDisplayName() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0); // 取当前系统语言列表的第一个
        } else {
            locale = Locale.getDefault();
        }

        return locale.toLanguageTag();
    }

    /**
     * Stops at the first non-empty result, trying in order the Android ID,
     * GoogleAdsIdUtils.getGoogleAdsIdSync, the serial and MAC UUID, and then the file-backed
     * random UUID.
     */
    public static String getUniqueIdForGuestUser(Context context) {
        String sdkId = getAndroidId(context);
        if (TextUtils.isEmpty(sdkId)) {
            sdkId = GoogleAdsIdUtils.getGoogleAdsIdSync();
        }

        if (TextUtils.isEmpty(sdkId)) {
            sdkId = makeUniqueDeviceIdByManual();
        }

        // makeUniqueDeviceIdByManual returns "" only when it throws, so this last step is reached
        // only in that case.
        if (TextUtils.isEmpty(sdkId)) {
            sdkId = makeCacheRandomId(context);
        }

        return sdkId;
    }

    /**
     * Any exception while reading the serial or the MAC is logged and yields "", which lets
     * getUniqueIdForGuestUser fall through to the random ID.
     */
    public static String makeUniqueDeviceIdByManual() {
        try{
            String serialNumber = android.os.Build.SERIAL;
            String macAddress = getLocalMacAddress();

            // The serial hash forms the high half and the MAC hash, widened with its sign, the low
            // half. The same serial and MAC always give the same UUID, and an empty MAC string
            // hashes to 0.
            return new UUID(serialNumber.hashCode(), macAddress.hashCode()).toString();
        } catch (Exception e) {
            XDLogger.e("makeUniqueDeviceIdByManual error " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the first line of the stored ID file, or makes a random UUID and writes it there
     * when that line is null or empty.
     */
    public static String makeCacheRandomId(Context context) {
        File file = getAppDeviceFile(context);

        String data = "";
        if (file != null) {
            data = readDeviceInfoFromFile(file.getAbsolutePath());
        }

        if (TextUtils.isEmpty(data)) {
            data = UUID.randomUUID().toString();

            // If the file is null or the write fails, nothing is kept, and the next call makes a
            // different UUID.
            if (file != null) {
                writeDeviceInfoToFile(file.getAbsolutePath(), data);
            }
        }

        return data;
    }

    /**
     * Prefers eth1 over wlan0, and returns "" if neither interface exists or a SocketException is
     * thrown.
     */
    private static String getLocalMacAddress() {
        try {
            StringBuffer sb = new StringBuffer();
            NetworkInterface ni = NetworkInterface.getByName("eth1");
            if (ni == null) {
                ni = NetworkInterface.getByName("wlan0");
            }

            if (ni == null) {
                return "";
            }

            byte[] hardwareAddress = ni.getHardwareAddress();
            for (byte b : hardwareAddress) {
                // Each byte becomes two uppercase hex digits and a colon; a negative byte is
                // printed unsigned, so -1 gives "FF:".
                sb.append(String.format(Locale.US,"%02X:", b));
            }

            // Drops the trailing colon, e.g. "02:00:00:00:00:00:" becomes "02:00:00:00:00:00".
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        } catch (SocketException e) {
            XDLogger.w("getLocalMacAddress error: " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the File whether or not mkdirs succeeds; null comes only from an exception.
     */
    private static File getAppDeviceFile(Context context) {
        try {
            //文件位于应用私有目录 files/<CACHE_DEVICE_ID_DIR> 下
            File generatedDeviceDir = new File(context.getFilesDir(), CACHE_DEVICE_ID_DIR);
            if (!generatedDeviceDir.exists()) {
                generatedDeviceDir.mkdirs();
            }

            return new File(generatedDeviceDir, DEVICE_FILE_NAME);
        } catch (Exception e) {
            XDLogger.e(e.getMessage());

            return null;
        }
    }

    /**
     * Returns the first line, or null when the file is missing, empty or unreadable; callers treat
     * null like an empty ID.
     */
    private static String readDeviceInfoFromFile(String file) {
        String readGUID = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            readGUID = reader.readLine();

        } catch (IOException e) {
            XDLogger.e(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    XDLogger.w("read device info error: " + e.getMessage());
                }
            }
        }

        return readGUID;
    }

    /**
     * FileWriter truncates the file and no newline is added, so readDeviceInfoFromFile reads the
     * whole value back as one line.
     */
    private static void writeDeviceInfoToFile(String file, String data) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            XDLogger.e(e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    XDLogger.w("write device info error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * These checks lowercase with Locale.US, so they match any case of the manufacturer name
     * without depending on the device locale, and each is a substring test.
     */
    public static boolean isXiaoMi() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("xiaomi");
    }

    public static boolean isHuaWei() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("huawei");
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("oppo");
    }

    public static boolean isVivo() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("vivo");
    }

    public static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung");
    }

    public static boolean isLenovo() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("lenovo");
    }

    public static boolean isMeizu() {
        return Build.MANUFACTURER.toLowerCase(Locale.US).contains("meizu");
    }
}
