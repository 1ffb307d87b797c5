/*
 * Gathers device and app identity strings: network type and operator, process start time, a
 * per-process identifier, app version name and code, country code, ROM build string and
 * user-visible device name. System services and package data are fetched once in the constructor
 * and reused by the getters. Each getter catches its own failures and returns a fallback such as
 * "", "Unknown" or 0 instead of throwing. Country lookup falls back from the SIM to a hidden CDMA
 * system property or the network, and the identifier hashes install time with the process id and
 * hex-encodes it through bytesToHexString.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class DeviceInfoHelper {
    private final String TAG = "[Info] DeviceInfoHelper";
    private ConnectivityManager cm;
    private TelephonyManager tm;
    private long jiffyHz=0L;
    private final Context context;
    private PackageManager pm;
    private String packageName;

    /**
     * Leaves context and the service fields null, so getters that use them end in their failure
     * fallbacks.
     */
    @SuppressWarnings("unused")
    protected DeviceInfoHelper() {
        context = null;
    }

    public DeviceInfoHelper(Context context) {
        this.context = context;
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        jiffyHz = Os.sysconf(OsConstants._SC_CLK_TCK);

        pm = context.getPackageManager();
        packageName = context.getPackageName();
    }

    /**
     * Returns "N/A" when there is no connected active network, "WIFI" for Wi-Fi, a generation
     * label for listed mobile subtypes, and "Unknown" for other transports, unlisted subtypes or
     * any exception.
     */
    public String GetNetworkType() {
        String netType = "Unknown";
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    netType = "WIFI";
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GSM:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            netType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            netType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19: // LTE carrier aggregation (hidden constant)
                            netType = "4G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            netType = "5G";
                            break;
                        default:
                            netType = "Unknown";
                    }
                }
            } else {
                netType = "N/A";
            }
        } catch (Exception e) {
            Log.d(TAG, "GetNetworkType failed");
        }

        return netType;
    }

    public String GetNetworkProvider(){

        try{
            // Returns "" if the operator name cannot be read.
            return tm.getNetworkOperatorName();
        }
        catch (Exception e){
            Log.d(TAG, "GetNetworkProvider failed");

        }
        return "";

    }

    /**
     * Derives the wall-clock start time in epoch seconds by subtracting the process uptime from
     * now. At wall clock 1,000,000 s, elapsed time 5,000 s and process start 4,000 s, the uptime
     * is 1,000 and the result is 999,000. Returns 0 below API level N, where
     * getStartElapsedRealtime is not available.
     */
    public long GetStartTime(){


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            long startSeconds = android.os.Process.getStartElapsedRealtime() / 1000;
            long nowSeconds = SystemClock.elapsedRealtime() / 1000;
            long currentSeconds = System.currentTimeMillis() / 1000;
            long uptimeSeconds = nowSeconds - startSeconds;
            return currentSeconds - uptimeSeconds;
        }
        else {
            return 0L;
        }

    }

    /**
     * Builds "v1-" plus the MD5 hex of "<firstInstallTime>-<pid>", so the value stays the same
     * within one process but differs once the pid differs.
     */
    public  String GetGuid(){
        try{
            if(pm==null || packageName==null || packageName==""){
                return "";
            }

            PackageInfo info = pm.getPackageInfo(packageName, 0);
            String key = info.firstInstallTime + "-" +   android.os.Process.myPid();
            String guid =  "v1-"  +  bytesToHexString(MessageDigest.getInstance("MD5").digest(key.getBytes()));

            Log.d(TAG, "Guid - key : " + key);
            Log.d(TAG, "Guid - value : " + guid);
            return guid;
        }
        catch (Exception e){
            Log.d(TAG, "Get guid failed :" + e.toString());
        }
        return "";
    }



    public String GetPackageVersionName(){
        try
        {
            if(pm==null || packageName==null || packageName==""){
                return "";
            }
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        }
        catch (Exception e)
        {
            Log.d(TAG, "Get Package Version Name failed :" + e.toString());

        }

        return  "";
    }

    public String GetPackageVersionCode(){
        try
        {
            if(pm==null || packageName==null || packageName==""){
                return "";
            }
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

            // Below Android P only the int versionCode field exists; from P on getLongVersionCode
            // also carries the major version bits.
            return String.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? packageInfo.versionCode : packageInfo.getLongVersionCode());
        }
        catch (Exception e)
        {
            Log.d(TAG, "Get Version Code failed :" + e.toString());

        }

        return  "";
    }


    /**
     * Converts each byte to two lowercase hex digits, masking with 0xFF so negative bytes map to
     * 0-255: 0x0A becomes "0a" and -1 becomes "ff". Returns null, not "", for a null or empty
     * array.
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }



    /**
     * Reads the CDMA home operator numeric property through reflection on the hidden
     * SystemProperties class and takes its first three digits as the mobile country code. It maps
     * a fixed set of those codes to uppercase ISO country codes. Short values, unlisted codes,
     * non-numeric prefixes and reflection failures all give "".
     */
    private String getCDMACountryIso(){
        String iso = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored.
            iso = (String)get.invoke(c, "ro.cdma.home.operator.numeric");
            if (iso.length() < 3) return "";
            int mcc = Integer.parseInt(iso.substring(0, 3));

            switch(mcc) {
                case 310:
                case 311:
                case 312:
                case 316:
                    iso = "US";
                    break;
                case 330:
                    iso = "PR";
                    break;
                case 460:
                    iso = "CN";
                    break;
                case 414:
                    iso = "MM";
                    break;
                case 455:
                    iso = "MO";
                    break;
                case 450:
                    iso = "KR";
                    break;
                case 204:
                    iso = "NL";
                    break;
                case 232:
                    iso = "AT";
                    break;
                case 255:
                    iso = "UA";
                    break;
                case 247:
                    iso = "LV";
                    break;
                case 262:
                    iso = "DE";
                    break;
                case 283:
                    iso = "AM";
                    break;
                case 634:
                    iso = "SD";
                    break;
                case 434:
                    iso = "UZ";
                    break;
                case 619:
                    iso = "SL";
                    break;
                default:
                    iso = "";
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, "Get CDMA country code failed: "+e.toString());
            iso = "";
        }
        return iso;
    }

    /**
     * Tries the SIM country first, then the CDMA property for CDMA phones or the network country
     * for other phones, and returns the first two-letter result in lower case. If none qualifies,
     * whatever the last lookup gave is returned unchanged.
     */
    public String GetArea(){

        String countryCode = "";

        try {

            countryCode =  tm.getSimCountryIso();
            if(countryCode!=null && countryCode.length()==2){
                Log.d(TAG, "Get country code Success: "+countryCode);
                return countryCode.toLowerCase();
            }

            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = getCDMACountryIso();
            }
            else {
               countryCode = tm.getNetworkCountryIso();
            }

            if(countryCode!=null && countryCode.length()==2){
                return countryCode.toLowerCase();
            }
        }
        catch (Exception e){
            Log.d(TAG, "Get country code failed: "+e.toString());
        }
        return countryCode;
    }

    public String GetRom(){
       return android.os.Build.DISPLAY;
    }

    /**
     * Checks the secure settings keys in order and returns the first non-empty value. A failure on
     * one key is logged and the next key is still tried, and the result is "" when neither key has
     * a value.
     */
    public String GetDeviceName(){
        String names[] = {
            "device_name",
            "bluetooth_name"};

        for(int i=0; i<names.length; i++){
            String s = names[i];
            String name = "";
            try {
                name = Settings.Secure.getString(context.getContentResolver(), s);
                if(name!=null && !name.equals("")){
                    return name;
                }
            }
            catch (Exception e){
                Log.d(TAG, "Fetching device name failed: "+e);
            }
        }
       return "";
    }
}
