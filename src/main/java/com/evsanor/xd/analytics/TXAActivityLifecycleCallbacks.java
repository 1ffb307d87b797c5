/*
 * Turns activity lifecycle callbacks into app-level session events. Visible activities are counted
 * in a weak-reference list under activityLock. When the list goes from empty to non-empty, the
 * first time it reports the previous process's session from persisted times, and every later time
 * it tracks "app_resume"; either way it then starts the session on a background HandlerThread.
 * While activities remain, a self-rescheduling heartbeat persists the last-seen time. When the
 * last activity stops, it tracks "app_end" with a duration and clears the persisted times.
 * DbAdapter keeps both times in SharedPreferences, so a process killed without a stop can still be
 * reported on the next launch.
 */
package com.evsanor.xd.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TXAActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = TXAActivityLifecycleCallbacks.class.getCanonicalName();
    /**
     * Heartbeat period in milliseconds.
     */
    private static final int TIME_INTERVAL = 3000;
    private static final int MESSAGE_CODE_START = 0X96;
    private static final int MESSAGE_CODE_STOP = 0XC8;
    private static final int MESSAGE_CODE_TIMER = 0X12C;
    private final DbAdapter adapter;
    private final String TIME = "time";
    private Handler handler;
    /**
     * Activities seen between start and stop; whether the list is empty decides session start and
     * end. Guarded by activityLock.
     */
    private final List<WeakReference<Activity>> aliveActivityList = new ArrayList<>();
    private final Object activityLock = new Object();
    /**
     * Written by the start message and read by the stop message, both on the handler thread. It
     * holds the construction time until the first start message is handled.
     */
    private long startTime;

    /**
     * Stays true until the first empty-to-active transition runs handleAppLaunch.
     */
    private volatile boolean shouldHandleLaunch = true;

    public TXAActivityLifecycleCallbacks(Context context) {
        adapter = DbAdapter.getInstance(context);
        initHandler();
        startTime = System.currentTimeMillis();
    }

    private void initHandler() {
        // Start and stop messages are handled on this single thread in the order they were sent. A
        // stop is only sent after its start, so it always sees the startTime that start wrote.
        HandlerThread thread = new HandlerThread("TXA_DATA_THREAD");
        thread.start();
        this.handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_CODE_START: {
                        handleActivityStartMessage(msg);
                    }
                    break;
                    case MESSAGE_CODE_STOP: {
                        handleActivityStopMessage(msg);
                    }
                    break;
                    case MESSAGE_CODE_TIMER: {
                        // Periodically record the last time the app was seen active
                        synchronized (activityLock) {
                            // The heartbeat runs only while an activity is alive. If the list
                            // emptied after the message was posted, the chain simply ends here.
                            if (aliveActivityList.size() > 0) {
                                adapter.commitAppEndTime(System.currentTimeMillis());
                                // Reschedules itself every 3000 ms, so the stored end time trails
                                // the real exit by at most about 3 s. One chain runs at a time; the
                                // last stop ends it.
                                handler.removeMessages(MESSAGE_CODE_TIMER);
                                handler.sendEmptyMessageDelayed(MESSAGE_CODE_TIMER, TIME_INTERVAL);
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Started, resumed and paused all go through handleAppActive. Only the first call for a
        // given activity adds it; checkActivityExist ignores repeats.
        handleAppActive(activity);
        TXALog.d(TAG,"onActivityStarted " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TXALog.d(TAG,"onActivityResumed " + activity);
        handleAppActive(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        handleAppActive(activity);
        TXALog.d(TAG,"onActivityPaused " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TXALog.d(TAG,"onActivityStopped " + activity);
        // Only stopping a tracked activity can end the session. Holding the lock makes the removal
        // and the empty check atomic against handleAppActive.
        synchronized (activityLock) {
            if (checkActivityExist(activity, true)) {
                if (aliveActivityList.size() == 0) {
                    // The heartbeat is cancelled before the reset so no pending run rewrites the
                    // end time. Clearing both times to -1 makes a later launch skip reporting this
                    // already-ended session.
                    handler.removeMessages(MESSAGE_CODE_TIMER);
                    sendActivityHandleMessage(MESSAGE_CODE_STOP);
                    adapter.resetAppEndTime();
                    adapter.resetAppStartTime();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Linear search by object identity. With isClearWhenExist set, it also removes the first
     * match. Re-entering the lock from callers that already hold it works because Java monitors
     * are reentrant.
     */
    private boolean checkActivityExist(Activity activity, boolean isClearWhenExist) {
        synchronized (activityLock) {
            boolean activityExist = false;
            for (Iterator<WeakReference<Activity>> iterator = aliveActivityList.iterator(); iterator.hasNext();) {
                WeakReference<Activity> activityWeakReference = iterator.next();
                if (activityWeakReference.get() == activity) {
                    activityExist = true;
                    if (isClearWhenExist) {
                        iterator.remove();
                    }
                    break;
                }
            }
            return activityExist;
        }
    }

    /**
     * Reports the previous process's session from its persisted start and last heartbeat, in whole
     * seconds. For example, start 1000000 and end 1045500 give 45. It is skipped when either value
     * is -1 (reset or never written) or when the duration is under one second. It runs at most
     * once per instance.
     */
    private void handleAppLaunch() {
        if (shouldHandleLaunch) {
            long start = adapter.getAppStartTime();
            long end = adapter.getAppEndTime();
            long duration = (end - start) / 1000;
            TXALog.d(TAG,"history start = " + start + "  end = " + end);
            if (start > 0 && end > 0 && duration > 0) {
                JSONObject properties = new JSONObject();
                try {
                    // These properties are merged after trackInternal sets its own "time", so the
                    // event carries the old end time instead of the current time.
                    properties.put(TIME, end);
                    properties.put("duration", duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TapDBXDAnalyticsAPI.track(null, "app", "app_end", properties);
            }
            shouldHandleLaunch = false;
        }
    }

    private void handleAppActive(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (activityLock) {
            // An empty list means the app is coming to the foreground.
            if (aliveActivityList.size() == 0) {
                if (shouldHandleLaunch) {
                    // The persisted times are read here on the caller's thread, before the start
                    // and timer messages below overwrite them on the handler thread.
                    handleAppLaunch();
                } else {
                    TapDBXDAnalyticsAPI.track(null, "app", "app_resume", null);
                }
                sendActivityHandleMessage(MESSAGE_CODE_START);
                // The first heartbeat needs activityLock, which this thread holds, so it sees the
                // activity added below and reschedules.
                handler.sendEmptyMessage(MESSAGE_CODE_TIMER);
            }
            if (!checkActivityExist(activity, false)) {
                aliveActivityList.add(new WeakReference<>(activity));
            }
        }
    }

    private void sendActivityHandleMessage(int code) {
        // The send time travels in the message under "time", so handling delay does not shift the
        // recorded time.
        Message msg = handler.obtainMessage();
        msg.what = code;
        Bundle bundle = new Bundle();
        bundle.putLong(TIME, System.currentTimeMillis());
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void handleActivityStartMessage(Message message) {
        Bundle bundle = message.getData();
        startTime = bundle.getLong(TIME);
        // Also persisted so that, if the process dies before a stop, the next launch still has a
        // start.
        adapter.commitAppStartTime(startTime);
    }

    private void handleActivityStopMessage(Message message) {
        Bundle bundle = message.getData();
        if (bundle != null) {
            long endTime = bundle.getLong(TIME);
            // Whole seconds since the matching start. For example, a 2.9 s session gives 2, and
            // anything under 1 s gives 0, so no event is tracked.
            long duration = (endTime - startTime) / 1000;
            if (startTime > 0 && endTime > 0 && duration > 0) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("duration", duration);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TapDBXDAnalyticsAPI.track(null, "app", "app_end", properties);
            }
        }
    }

    // Persists the session start and end times across process restarts.
    static class DbAdapter {
        private final SharedPreferences sp;
        /**
         * Created by the first getInstance(Context) call. The no-argument overload throws until
         * then.
         */
        private static DbAdapter sInstance;
        private static final String APP_START_TIME = "app_start_time";
        private static final String APP_END_TIME = "app_end_time";

        public static DbAdapter getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DbAdapter(context);
            }
            return sInstance;
        }

        public static DbAdapter getInstance() {
            if (sInstance == null) {
                throw new IllegalStateException(
                    "The static method " + "getInstance(Context context)" + " should be called before calling " + "getInstance()");
            } else {
                return sInstance;
            }
        }

        private DbAdapter(Context context) {
            // The store is named after the package plus a fixed suffix and opened in private mode.
            sp = context.getSharedPreferences(context.getPackageName() + "_txa_app_time", Context.MODE_PRIVATE);
        }

        public boolean commitAppStartTime(long time) {
            // commit() writes synchronously and returns whether it succeeded; the callers here
            // ignore that result.
            return sp.edit().putLong(APP_START_TIME, time).commit();
        }

        public boolean commitAppEndTime(long time) {
            return sp.edit().putLong(APP_END_TIME, time).commit();
        }

        public long getAppStartTime() {
            // -1 means unset, either never written or cleared by a reset. Callers treat values not
            // above 0 as absent.
            return sp.getLong(APP_START_TIME, -1);
        }

        public long getAppEndTime() {
            return sp.getLong(APP_END_TIME, -1);
        }

        public void resetAppStartTime() {
            commitAppStartTime(-1);
        }

        public void resetAppEndTime() {
            commitAppEndTime(-1);
        }
    }
}
