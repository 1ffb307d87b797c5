/*
 * Checks DeviceInfoHelper's answers against state set on Robolectric's shadows of the system
 * services. setUp takes the test Application and the shadow telephony manager. Each test then sets
 * shadow state and reads the helper. Several tests change that state after constructing the helper
 * and expect a new answer, so the helper must read the services on each call rather than at
 * construction.
 */
package com.pellavo.androidstatshelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHelperTest {
    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow lets tests set operator name, SIM and network country, and phone type.
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Mobile LTE must map to "4G", mobile HSPA to "3G", any Wi-Fi network to "WIFI", and no active
     * network to "N/A".
     */
    @Test
    public void networkTypeAndProvider() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        telephony.setNetworkOperatorName("Chunghwa Telecom");
        DeviceInfoHelper helper = new DeviceInfoHelper(app);
        assertEquals("4G", helper.GetNetworkType());
        assertEquals("Chunghwa Telecom", helper.GetNetworkProvider());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", helper.GetNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", helper.GetNetworkType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("N/A", helper.GetNetworkType());
    }

    @Test
    public void startTimeIsNowLessProcessUptime() {
        // The process is made to have started 300 000 ms ago, so with the clock at 1 000 000 s the
        // expected start is 999 700 s; the delta of 1 allows the second to tick between the two
        // reads.
        ShadowProcess.setStartElapsedRealtime(SystemClock.elapsedRealtime() - 300_000);
        long expected = System.currentTimeMillis() / 1000 - 300;
        assertEquals(expected, new DeviceInfoHelper(app).GetStartTime(), 1);
    }

    @Test
    public void guidHashesInstallTimeAndPid() throws Exception {
        long installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).firstInstallTime;
        // The guid is "v1-" plus the MD5 of "<firstInstallTime>-<pid>"; signum 1 keeps the digest
        // positive, and %032x keeps the leading zeros that BigInteger's own hex output would drop.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((installed + "-" + android.os.Process.myPid()).getBytes());
        assertEquals("v1-" + String.format("%032x", new BigInteger(1, md5)), new DeviceInfoHelper(app).GetGuid());
    }

    @Test
    public void appVersionFromThePackage() {
        DeviceInfoHelper helper = new DeviceInfoHelper(app);
        // Both values come from the manifest of the package under test, and the version code is
        // expected as a string.
        assertEquals("1.18.1", helper.GetPackageVersionName());
        assertEquals("18831", helper.GetPackageVersionCode());
    }

    @Test
    public void countryFromSimThenNetwork() {
        // The SIM country wins and comes back lower-cased.
        telephony.setSimCountryIso("TW");
        telephony.setNetworkCountryIso("JP");
        DeviceInfoHelper helper = new DeviceInfoHelper(app);
        assertEquals("tw", helper.GetArea());
        telephony.setSimCountryIso("");
        // Once the SIM country is empty and the phone type is GSM, the network country is expected
        // instead.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertEquals("jp", helper.GetArea());
    }

    @Test
    public void romAndDeviceName() {
        DeviceInfoHelper helper = new DeviceInfoHelper(app);
        // The ROM is expected to be Build.DISPLAY unchanged.
        assertEquals(Build.DISPLAY, helper.GetRom());
        // With neither secure setting present, the name is empty rather than null.
        assertEquals("", helper.GetDeviceName());
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Lee's phone");
        assertEquals("Lee's phone", helper.GetDeviceName());
        // Once "device_name" is also set it takes precedence over "bluetooth_name".
        Settings.Secure.putString(app.getContentResolver(), "device_name", "Lee");
        assertEquals("Lee", helper.GetDeviceName());
    }
}
