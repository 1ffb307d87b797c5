/*
 * Tracks the device's physical rotation from sensor callbacks and keeps the latest quarter-turn in
 * a static field. getOrientation maps that field to "portrait" or "landscape" for any caller, and
 * callbacks only arrive after enable() has been called.
 */
package com.evsanor.xd.analytics;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class ScreenOrientationDetector extends OrientationEventListener {
    /**
     * Shared by all instances and starts at 0, so "portrait" is reported before any reading
     * arrives.
     */
    private static int mCurrentOrientation;

    public ScreenOrientationDetector(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public static String getOrientation() {
        switch (mCurrentOrientation) {
            case 0:
            case 180:
                return "portrait";
            case 90:
            case 270:
                return "landscape";
            default:
                return null;
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (ORIENTATION_UNKNOWN == orientation) {
            return;
        }
        // Angles within 45° of 0 snap to 0. The exact boundaries 45, 135, 225 and 315 match no
        // inner branch and keep the previous value; for example, 135 leaves the field unchanged.
        if ((orientation >= 45) && (orientation <= 315)) {
            if ((orientation > 45) && (orientation < 135)) {
                mCurrentOrientation = 90;
            } else if ((orientation > 135) && (orientation < 225)) {
                mCurrentOrientation = 180;
            } else if ((orientation > 225) && (orientation < 315)) {
                mCurrentOrientation = 270;
            }
        } else {
            mCurrentOrientation = 0;
        }
    }
}
