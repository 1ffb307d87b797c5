/*
 * Public entry point for the analytics SDK. configAndInit does the one-time wiring: it sets the
 * upload URL, enables orientation tracking, registers the lifecycle callbacks, calls
 * ExceptionHandler.init, gathers device properties on an Async task and tracks "app_start". Each
 * track call stamps public properties, tag, name, a running index and a timestamp on the calling
 * thread. It then finishes the event on Async by adding a log id, orientation and battery, merging
 * the caller's properties, layering everything over the preset device properties and handing the
 * result to EventPost.commit. The Unity variants take their properties as JSON text.
 */
package com.evsanor.xd.analytics;

import android.app.Application;
import android.content.Context;

import com.evsanor.xd.analytics.util.AppInfoUtils;
import com.evsanor.xd.analytics.util.DeviceUtils;
import com.evsanor.xd.analytics.util.GMSAdIDUtils;
import com.evsanor.xd.analytics.util.NetworkUtils;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TapDBXDAnalyticsAPI {
    private static final String TAG = TapDBXDAnalyticsAPI.class.getCanonicalName();
    private static final String SDK_VERSION = "1.0.2";
    /**
     * Filled by initPresetProperties on an Async task. Every event copies it as its base layer.
     */
    private static final JSONObject presetProperties = new JSONObject();
    /**
     * Copied into an event at the moment track is called, so later changes do not reach events
     * already built.
     */
    private static final JSONObject publicProperties = new JSONObject();
    /**
     * Incremented under trackInternal's class lock, so indices run 1, 2, 3 and so on in call order
     * within a process.
     */
    private static int eventIndex = 0;
    private static boolean inited = false;

    public static void setDebug(boolean isDebug) {
        TXALog.setDebug(isDebug);
    }

    public static void setPublicProperty(String key, String value) {
        try {
            publicProperties.put(key, value);
        } catch (JSONException e) {
            TXALog.printStackTrace(e);
        }
    }

    public static void trackForUnity(final Context context, final String tag, final String name, final String propertiesString) {
        try {
            JSONObject properties = null;
            if (propertiesString != null) {
                // A null string means no extra properties. Malformed JSON is logged and the event
                // is not tracked.
                properties = new JSONObject(propertiesString);
            }
            trackInternal(context, tag, name, properties);
        } catch (JSONException e) {
            TXALog.printStackTrace(e);
        }
    }

    public static void track(final Context context, final String tag, final String name, final JSONObject properties) {
        try {
            trackInternal(context, tag, name, properties);
        } catch (JSONException e) {
            TXALog.printStackTrace(e);
        }
    }

    public static void configAndInitForUnity(final Context context, final String url, final String propertiesString) {
        JSONObject properties = null;
        if (propertiesString != null) {
            try {
                properties = new JSONObject(propertiesString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        configAndInit(context, url, properties);
    }

    public static void configAndInit(final Context context, final String url, final JSONObject properties) {
        if (inited) {
            TXALog.i(TAG, "SDK has been initialized");
            return;
        }
        // Set before any other work so that any repeat call returns early.
        inited = true;
        EventPost.setUrl(url);
        new ScreenOrientationDetector(context).enable();
        ((Application) context.getApplicationContext())
            .registerActivityLifecycleCallbacks(new TXAActivityLifecycleCallbacks(context.getApplicationContext()));
        ExceptionHandler.init();
        Async.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    initPresetProperties(context);
                } catch (Exception e) {
                    TXALog.printStackTrace(e);
                }
            }
        });
        try {
            trackInternal(context, "app", "app_start", properties);
        } catch (JSONException e) {
            TXALog.printStackTrace(e);
        }
    }

    /**
     * Being static synchronized keeps the index increment and the copy of publicProperties
     * consistent across calling threads.
     */
    private static synchronized void trackInternal(final Context context, final String tag, final String name, final JSONObject properties)
        throws JSONException {
        // Copied through its text form so that later setPublicProperty calls cannot change this
        // event.
        final JSONObject theProperties = new JSONObject(publicProperties.toString());
        theProperties.put("tag", tag);
        theProperties.put("name", name);
        theProperties.put("event_index", ++eventIndex);
        theProperties.put("time", System.currentTimeMillis());
        Async.submit(new Runnable() {
            @Override
            public void run() {
                JSONObject data;
                try {
                    // Later layers win. Caller properties override SDK keys such as "time" and
                    // "battery", and the combined event overrides preset keys; for example, the
                    // per-event "battery" replaces the preset one.
                    theProperties.put("logid", UUID.randomUUID().toString());
                    theProperties.put("orientation", ScreenOrientationDetector.getOrientation());
                    if (null != context) {
                        theProperties.put("battery", DeviceUtils.getBattery(context));
                    }
                    mergeJSONObject(properties, theProperties);
                    data = new JSONObject(presetProperties.toString());
                    mergeJSONObject(theProperties, data);
                } catch (JSONException e) {
                    TXALog.printStackTrace(e);
                    // If building fails, an empty object is still posted.
                    data = new JSONObject();
                }
                // commit blocks until the server accepts, so this task holds its Async thread
                // through every retry.
                EventPost.commit(data);
            }
        });
    }

    private static void initPresetProperties(Context context) throws JSONException {
        presetProperties.put("device_id", DeviceUtils.getEvsaNorDeviceId(context));
        presetProperties.put("source", "client");
        presetProperties.put("os", "Android");
        presetProperties.put("app_version", AppInfoUtils.getAppVersionName(context));
        presetProperties.put("sdk_version", SDK_VERSION);

        presetProperties.put("os_version", DeviceUtils.getOS());
        presetProperties.put("brand", DeviceUtils.getBrand());
        presetProperties.put("model", DeviceUtils.getModel());
        presetProperties.put("imei", DeviceUtils.getIMEI(context));
        presetProperties.put("imei1", DeviceUtils.getSlotImei(context, 1));
        presetProperties.put("imei2", DeviceUtils.getSlotImei(context, 2));
        presetProperties.put("android_id", DeviceUtils.getAndroidID(context));
        presetProperties.put("google_id",GMSAdIDUtils.getGmsAdId(context));
        presetProperties.put("session_uuid", UUID.randomUUID().toString());

        presetProperties.put("provider", DeviceUtils.getCarrier(context));
        int[] deviceSize = DeviceUtils.getDeviceSize(context);
        presetProperties.put("width", deviceSize[0]);
        presetProperties.put("height", deviceSize[1]);
        presetProperties.put("structure", DeviceUtils.getCPUAbi());
        presetProperties.put("network", NetworkUtils.networkType(context));
        presetProperties.put("battery",  DeviceUtils.getBattery(context));
        presetProperties.put("lang", Locale.getDefault().getLanguage());
    }

    /**
     * Shallow copy: each top-level key of source replaces the same key in dest, and nested objects
     * are shared rather than duplicated. A null source leaves dest unchanged. An exception partway
     * through is logged, and keys already copied stay in dest.
     */
    public static void mergeJSONObject(final JSONObject source, final JSONObject dest) {
        try {
            if (source != null) {
                for (Iterator<String> keys = source.keys(); keys.hasNext();) {
                    String key = keys.next();
                    Object value = source.get(key);
                    dest.put(key, value);
                }
            }
        } catch (Exception e) {
            TXALog.printStackTrace(e);
        }
    }
}
