/*
 * Holds the process Application and tracks the foreground Activity. Lifecycle callbacks registered
 * once at init keep an ordered list of live activities. getApp falls back to reading the
 * Application from android.app.ActivityThread by reflection, and getTopActivity falls back to
 * scanning that thread's activity records when the list is empty.
 */
package com.xd.intl.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.Map;

public class LifeUtil {
    /**
     * Set only by the first init; later inits leave it unchanged.
     */
    private static Application sApplication;
    private static final XDActivityLifecycleImpl ACTIVITY_LIFECYCLE = new XDActivityLifecycleImpl();

    private LifeUtil() {
        throw new UnsupportedOperationException("can't instantiate!");
    }

    public static void init(Context context) {
        init((Application) context.getApplicationContext());
    }

    /**
     * The null check makes the first caller win, so the lifecycle callbacks are registered at most
     * once.
     */
    public static void init(Application app) {
        if (sApplication == null) {
            sApplication = app;
            sApplication.registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE);
        }
    }

    /**
     * If init was never called, the Application is fetched by reflection and passed through init,
     * so callbacks get registered here too. Throws NullPointerException if neither route yields an
     * Application.
     */
    public static Application getApp() {
        if (sApplication != null) return sApplication;

        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Object app = activityThread.getMethod("getApplication").invoke(thread);
            if (app == null)
                throw new NullPointerException("your should init LifeUtil first!");
            init((Application) app);
            return sApplication;
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            XDLogger.w("LifeUtil getApp exception: " + e.getMessage());
            throw new NullPointerException("your should init LifeUtil first!");
        }
    }

    public static Activity getTopActivity() {
        return ACTIVITY_LIFECYCLE.getTopActivity();
    }

    /**
     * mAtyList runs from least to most recently created, started or resumed, so its last element
     * is the top Activity. Pause and stop leave the order unchanged; destroy removes the entry.
     */
    static class XDActivityLifecycleImpl implements Application.ActivityLifecycleCallbacks {

        final LinkedList<Activity> mAtyList = new LinkedList<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            setTopActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            setTopActivity(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setTopActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mAtyList.remove(activity);
        }

        /**
         * Moves the activity to the end unless it is already last. Example: list [A, B] and A
         * resumes, giving [B, A]. A new activity is appended.
         */
        private void setTopActivity(final Activity activity) {
            if (mAtyList.contains(activity)) {
                if (!mAtyList.getLast().equals(activity)) {
                    mAtyList.remove(activity);
                    mAtyList.addLast(activity);
                }
            } else {
                mAtyList.addLast(activity);
            }
        }

        /**
         * Uses reflection only when no lifecycle event has been recorded.
         */
        Activity getTopActivity() {
            if (!mAtyList.isEmpty()) {
                final Activity topActivity = mAtyList.getLast();
                if (topActivity != null) {
                    return topActivity;
                }
            }
            return getTopActivityUseReflect();
        }

        /**
         * Returns the first ActivityThread record whose paused flag is false, in the map's
         * iteration order, and adds that activity to the list. Returns null when the map is null,
         * no record is unpaused, or reflection fails; failures are logged.
         */
        private Activity getTopActivityUseReflect() {
            Activity topActivity = null;
            try {
                Class activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);
                Map activities = (Map) activitiesField.get(activityThread);
                if (activities == null) return null;
                for (Object activityRecord : activities.values()) {
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        topActivity = (Activity) activityField.get(activityRecord);
                        setTopActivity(topActivity);
                        return topActivity;
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | NoSuchFieldException e) {
                XDLogger.e("getTopActivity" + e);
            }
            return topActivity;
        }
    }
}
