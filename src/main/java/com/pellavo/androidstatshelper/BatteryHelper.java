/*
 * Samples battery level, instantaneous current, power and charge status in one run() call and
 * caches them in fields that the getters return unchanged until the next run(). Level, voltage and
 * status come from the sticky battery-changed intent and current comes from BatteryManager. Power
 * is derived from voltage and current, so it depends on current having been read in the same or an
 * earlier run.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class BatteryHelper extends BaseHelper {

    private final String TAG = "[Info] BatteryHelper";

    private final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    private BatteryManager mBatteryManager;
    private Intent battery;
    private final Context context;

    //Instantaneous battery current
    private int batteryElectricity;

    //Current multiplied by voltage
    private float batteryEnergy;

    //Remaining battery levels
    private float batteryPercentage;

    //Battery status
    private int batteryState;

    public BatteryHelper(Context context) {
        this.context = context;
        this.mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
    }

    public void run(){
        try {
            // Sticky broadcast, no receiver needed
            battery = context.getApplicationContext().registerReceiver(null, ifilter);
            if (CheckFeatureEnable(Enum_FeaturePower.BATTERYLEVEL)) {
                // The cast makes the division floating point: level 45 of scale 100 gives 0.45 *
                // 100 = 45.0.
                batteryPercentage = (float) battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                        / battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100.0f;
            }
            if (CheckFeatureEnable(Enum_FeaturePower.ELECTRICITY)) {
                batteryElectricity = mBatteryManager.getIntProperty(
                        BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
            }
            if (CheckFeatureEnable(Enum_FeaturePower.POWER)) {
                int batteryVoltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                // Power uses the current stored by this or an earlier run, so it stays 0 when
                // ELECTRICITY has never been enabled; Integer.MIN_VALUE is what BatteryManager
                // returns for an unsupported property.
                if(batteryVoltage != -1 && batteryElectricity != Integer.MIN_VALUE)
                {
                    batteryEnergy = BatteryHelper.GetBatteryVoltage(batteryVoltage) * batteryElectricity;
                }
                else
                {
                    batteryEnergy = -9.223372E18f;
                }
            }
            // Status is read on every run, whatever features are enabled.
            batteryState = battery.getIntExtra(BatteryManager.EXTRA_STATUS,-1);
        } catch (Exception e) {
            // Any failure, including a null sticky intent, leaves every field at its previous
            // value.
            Log.e(TAG, "Exception occurred when fetching battery stats: " + e.toString());
        }
    }

    public float GetBatteryPercent_(){
        return batteryPercentage;
    }

    public int GetBatteryCurrent_(){
        return batteryElectricity;
    }

    public float GetBatteryEnergy_(){
        return batteryEnergy;
    }

    public int GetBatteryState_(){
        return batteryState;
    }

    /**
     * Treats readings above 1000 as millivolts and converts them to volts, so 3850 becomes 3.85;
     * smaller values are returned as they are.
     */
    public static float GetBatteryVoltage(int voltage) {
        if (voltage > 1000) {
            return  (voltage / 1000f);
        }
        else
        {
            return  voltage;
        }
    }

}
