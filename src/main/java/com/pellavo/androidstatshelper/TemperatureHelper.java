/*
 * Samples battery temperature, CPU temperature and the platform thermal status on each run call,
 * and keeps the latest values in fields that the getters return until the next run. Battery data
 * comes from the sticky battery-changed broadcast. CPU data comes from a thermal-zone temp file,
 * whose path GetCorrectCPUTemperatureSensorPath must find first. Thermal status comes from
 * PowerManager on API 29 and above, and feature flags from the base class decide whether battery
 * and CPU readings are refreshed.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.HardwarePropertiesManager;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

public class TemperatureHelper extends BaseHelper
{
    Context context;
    private final String TAG = "[Info] TemperatureHelper";
    private final IntentFilter ifilter;
    private final PowerManager powerManager;
    private Intent battery;

    private float cpuTemperature;
    private float batteryTemperature;

    /**
     * Stays 0 below API 29 or without a PowerManager, because run only overwrites it on that
     * branch.
     */
    private int thermalStatus = 0; // 0 = unavailable
    HardwarePropertiesManager hardwarePropertiesManager;

    public TemperatureHelper(Context c)
    {
        this.context = c;
        ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public float GetCPUTemperature_()
    {
        return cpuTemperature;
    }

    public float GetBatteryTemperature_()
    {
        return batteryTemperature;
    }

    public int GetThermalStatus_()
    {
        return thermalStatus;
    }

    public void run()
    {
        try
        {
            // A null receiver only fetches the last sticky battery-changed intent. If that intent
            // is missing, getIntExtra throws and the catch skips the rest of this run, thermal
            // status included.
            battery = context.getApplicationContext().registerReceiver(null, ifilter);
            if (CheckFeatureEnable(Enum_FeatureTemperature.BATTERY))
            {
                // The extra is in tenths of a degree, so 312 becomes 31.2; a missing extra gives
                // the -1 default, stored as -0.1.
                batteryTemperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0f;
            }
            if (CheckFeatureEnable(Enum_FeatureTemperature.CPU))
            {
                cpuTemperature = getCPUTemperature();
            }

            if (powerManager != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
            {
                // Shifted by one so that 0 stays reserved for "unavailable"
                thermalStatus = powerManager.getCurrentThermalStatus() + 1;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Cannot get battery temperature");
        }
    }

    private float getCPUTemperature()
    {
        try
        {
            // Empty until a sensor has been chosen, in which case this method falls through to 0.
            String path = cpuSensorFilePath.get();
            if (!path.isEmpty())
            {
                String temperatureStr = readFirstLine(path);

                // The raw number is tried as Celsius, then tenths, then thousandths, and the first
                // scale in range wins: 45000 gives 45.0, 452 gives 45.2 and 45 stays 45. A null
                // first line makes parseFloat throw, and the catch returns 0.
                float rawVal = Float.parseFloat(temperatureStr);
                float val = rawVal;

                // Check if unit is Celsius
                if (IsTemperatureValid(val))
                {
                    return val;
                }

                // Check if unit is deciCelsius
                val = rawVal * 0.1f;
                if (IsTemperatureValid(val))
                {
                    return val;
                }

                // Check if unit is millicelsius
                val = rawVal * 0.001f;
                if (IsTemperatureValid(val))
                {
                    return val;
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "Cannot read cpu temperature at path: " + cpuSensorFilePath);
        }

        // Also the result when no scale lands in range; for example, 500000 scales to 50000 and
        // then 500, and all three are rejected.
        return 0.0f;
    }

    /**
     * Written by the init thread and read by the record thread in run.
     */
    private AtomicReference<String> cpuSensorFilePath = new AtomicReference<>("");
    /**
     * Upper bound on zone indices probed under each base directory; a missing index is skipped,
     * not treated as the end of the scan.
     */
    final int MAX_SENSOR_FILES = 256;
    String[] defaultSensorFilePathFormats = {
        "/sys/class/thermal/thermal_zone%d", "/sys/devices/virtual/thermal/thermal_zone%d"};

    /**
     * The first pass accepts zone types starting with cpu or tsens_tz_sensor, ignoring case. Only
     * if none match does a second pass accept types starting with soc. The first match stores that
     * zone's temp file and returns; with no match, the path keeps its previous value.
     */
    public void GetCorrectCPUTemperatureSensorPath()
    {
        try
        {
            for (String path : defaultSensorFilePathFormats)
            {

                for (int i = 0; i < MAX_SENSOR_FILES; i++)
                {
                    String filePath = String.format(path, i);
                    if (!new File(filePath + "/type").exists())
                    {
                        continue;
                    }

                    try
                    {
                        // A null first line makes toLowerCase throw, and the inner catch moves on
                        // to the next zone instead of ending the scan.
                        String temperatureTypeStr = readFirstLine(filePath + "/type");

                        if (temperatureTypeStr.toLowerCase().startsWith("cpu") ||
                            temperatureTypeStr.toLowerCase().startsWith("tsens_tz_sensor"))
                        {
                            cpuSensorFilePath.set(filePath + "/temp");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "CPU Temperature Exception Detail:" + e.toString());
                        continue;
                    }
                }
            }

            // Runs only when the first pass found nothing, so a soc zone is a fallback even when
            // its index is lower.
            for (String path : defaultSensorFilePathFormats)
            {
                for (int i = 0; i < MAX_SENSOR_FILES; i++)
                {
                    String filePath = String.format(path, i);
                    if (!new File(filePath + "/type").exists())
                    {
                        continue;
                    }

                    try
                    {
                        String temperatureTypeStr = readFirstLine(filePath + "/type");

                        if (temperatureTypeStr.toLowerCase().startsWith("soc"))
                        {
                            cpuSensorFilePath.set(filePath + "/temp");
                            return;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "CPU Temperature Exception Detail:" + e.toString());
                        continue;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage());
        }
        finally
        {
            Log.d(TAG, "Finally, CPU Temperature Path: " + cpuSensorFilePath);
        }
    }

    private boolean IsTemperatureValid(float temperatureCelsius)
    {
        // Both bounds are inclusive, so exactly -30 or 250 passes.
        return (temperatureCelsius >= -30 && temperatureCelsius <= 250);
    }

    /**
     * The first line of the file, or null when it is empty. The file is closed also when the read
     * fails.
     */
    private static String readFirstLine(String path) throws IOException
    {
        try (RandomAccessFile reader = new RandomAccessFile(path, "r"))
        {
            return reader.readLine();
        }
    }
}
