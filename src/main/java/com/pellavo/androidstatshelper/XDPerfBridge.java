/*
 * Feeds values from Android metric collectors into a native performance library through static
 * native methods, using one instance that Initialize creates with one collector per metric area.
 * Creating the instance starts two endless worker threads. One samples the collectors and pushes
 * values through PostData, and the other calls PostSecondStats roughly every 50 ms while tracking.
 * Neither does work until isVerify is set, which happens when StatsHelper_Init's native Init
 * succeeds or through ForceQualify; both require the native library to have loaded.
 * StatsHelper_Begin and StatsHelper_End switch tracking, which decides what is sampled and how
 * often.
 */
package com.pellavo.androidstatshelper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class XDPerfBridge
{
    /**
     * Sleep in ms between record-thread rounds while tracking; the running thread picks up a
     * change at its next sleep.
     */
    public  static  int RECORD_DATA_INTERVAL = 500;
    /**
     * Threshold for the summed frame durations in _PostFrame, in whatever unit callers pass.
     */
    private final   float POST_DATA_INTERVAL = 1;

    private static  XDPerfBridge INSTANCE = null;
    /**
     * Checked before either path that sets isVerify, so the worker threads, which wait for
     * verification, reach native methods only once the library has loaded.
     */
    private static  Boolean nativeConnected;
    private         Boolean isTracking;
    private         boolean isVerify;
    /**
     * GC count since the last PostData; because it is a byte, more than 127 increments between
     * posts wrap it to negative values.
     */
    private         byte gcCount;
    private         float elapsedTime;

    Context         context;
    private         Timer screenCaptureTimer;

    private CPUHelper cpuHelper;
    private MemoryHelper memoryHelper;
    private BatteryHelper batteryHelper;
    private TemperatureHelper temperatureHelper;
    private NetworkHelper networkHelper;
    private DeviceInfoHelper deviceInfoHelper;
    private GPUHelper gpuHelper;
    /**
     * Baselines for the network byte counters, captured by the first tracked PostData after
     * StatsHelper_Begin zeros them.
     */
    private long originNetworkSendBytes = 0;
    private long originNetworkRecvBytes = 0;

    static
    {
        try
        {
            // Runs once when the class is first loaded, before Initialize can create the instance.
            System.loadLibrary("xdperf");
            nativeConnected = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            Log.e("XDPERF", "Failed to load XDPerf native dynamic library.\n" + e);
            nativeConnected = false;
        }
    }
    private String TAG          = "XDPERF";

    private Thread recordThread;
    private Thread postThread;

    private XDPerfBridge()
    {
    }

    /**
     * Every collector gets the same context; the two threads started here idle in 100 ms sleeps
     * until isVerify turns true.
     */
    private XDPerfBridge(Context ctx)
    {
        this.context = ctx;
        this.deviceInfoHelper = new DeviceInfoHelper(ctx);
        this.batteryHelper = new BatteryHelper(ctx);
        this.cpuHelper = new CPUHelper(ctx);
        this.gpuHelper = new GPUHelper(ctx);
        this.memoryHelper = new MemoryHelper(ctx);
        this.networkHelper = new NetworkHelper(ctx);
        this.temperatureHelper = new TemperatureHelper(ctx);

        this.isTracking = false;
        this.isVerify = false;
        this.elapsedTime = 0;

        Log.i(TAG, "XDPerfBridge initialized: RELEASE");
        Log.i(TAG, "XDPerfBridge KWSDK Version: 2.1.0");

        recordThread = new Thread(new InternalRecordRunnable());
        recordThread.start();

        postThread = new Thread(new InternalUpdateRunnable());
        postThread.start();
    }

    public static XDPerfBridge getInstance()
    {
        return INSTANCE;
    }

    public static void Initialize(Context ctx)
    {
        // Only the first call creates the instance; later calls, even with another context, change
        // nothing.
        if (INSTANCE == null)
        {
            INSTANCE = new XDPerfBridge(ctx);
        }
    }

    /**
     * Sets isVerify only when the Base64 payload decodes to exactly "frontend" and the native
     * library is loaded. Any other payload leaves it unchanged. Does nothing before Initialize.
     */
    public static void ForceQualify(String serializedQualification)
    {
        XDPerfBridge instance = getInstance();
        if (instance != null)
        {
            String rawQualification = new String(Base64.decode(serializedQualification, Base64.DEFAULT));
            if (nativeConnected && rawQualification.equals("frontend"))
            {
                instance.isVerify = true;
            }
        }
    }

    public static void StatsHelper_Init(String uid, String appKey, String gameId, String engineName,
                                     String outPath)
    {
        if (!nativeConnected)
            return;

        // Init and the reports run on a separate thread so the caller does not wait; if the
        // instance does not exist when this thread runs, nothing happens.
        Thread initThread = new Thread()
        {
            @Override public void run()
            {
                XDPerfBridge instance = XDPerfBridge.getInstance();
                if (instance != null)
                {
                    boolean result = Init(appKey, gameId, instance.context.getPackageName(),
                                          android.os.Build.BRAND + " " + android.os.Build.MODEL);
                    if (result)
                    {
                        // Report device related information (at the initialization stages)
                        instance.PreReportData();
                        PostInit(uid, outPath, instance.gpuHelper.GetGpuModel(), engineName,
                                 instance.getAndroidVersion(), instance.getDeviceId());

                        // Verification turns on after the device report and PostInit, so the
                        // record thread may start sampling here. CPU temperature reads 0 until the
                        // sensor path search below finishes.
                        instance.SetVerify(result);
                        instance.ReportData();

                        // Runs once per successful init, after all the reports.
                        instance.temperatureHelper.GetCorrectCPUTemperatureSensorPath();
                    }
                }
            }
        };
        initThread.start();
    }

    public static void StatsHelper_Begin(String deviceId)
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance == null)
            return;

        if (!instance.isVerify)
            return;

        // Calls made while already tracking are ignored, so a second Begin does not reset the
        // counters or the baselines.
        if (!instance.isTracking)
        {
            instance.lock.lock();
            try
            {
                instance.gcCount = 0;
                // Zeroing both baselines makes the next tracked PostData take fresh counter values
                // as the new origin.
                instance.originNetworkSendBytes = 0;
                instance.originNetworkRecvBytes = 0;
                instance.networkHelper.Clear();
                instance.BeginTracking();

                if (nativeConnected)
                {
                    Begin(deviceId);

                    // Each section started here reports a new random identifier.
                    String randUuid = XDPerfUtils.uuid_random_generator();
                    ReportUuid(randUuid);
                }
            }
            finally
            {
                instance.lock.unlock();
            }
        }
    }

    public static void StatsHelper_End()
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance == null)
            return;

        if (!instance.isVerify)
            return;

        // Ending while not tracking does nothing; once tracking is off, the post thread goes back
        // to idling.
        if (instance.isTracking)
        {
            instance.lock.lock();
            try
            {
                instance.EndTracking();
                if (nativeConnected)
                {
                    End();
                }
            }
            finally
            {
                instance.lock.unlock();
            }
        }
    }

    /**
     * @param cpuFeature CPU feature flags.
     * @param gpuFeature GPU feature flags (not used).
     * @param memoryFeature Memory feature flags.
     * @param temperatureFeature Temperature feature flags.
     * @param powerFeature Power feature flags.
     * @param networkFeature Network feature flags.
     * @param exceptionFeature Exception feature flags (not used).
     */
    public static void StatsHelper_FeatureEnable(long cpuFeature, long gpuFeature, long memoryFeature,
                                                 long temperatureFeature, long powerFeature,
                                                 long networkFeature, long exceptionFeature)
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance == null)
            return;

        // Each collector keeps its own flags, which CheckFeatureEnable later queries before
        // sampling or posting.
        instance.cpuHelper.SetFeatureEnable(cpuFeature);
        instance.memoryHelper.SetFeatureEnable(memoryFeature);
        instance.temperatureHelper.SetFeatureEnable(temperatureFeature);
        instance.batteryHelper.SetFeatureEnable(powerFeature);
        instance.networkHelper.SetFeatureEnable(networkFeature);
    }

    @Deprecated
    public void _PostFrame(float duration)
    {
        if (!nativeConnected)
            return;

        if (isTracking)
        {
            PostFrame(duration);
            elapsedTime += duration;
            // With an interval of 1, durations of 0.4, 0.4 and 0.4 sum to 1.2, so the third call
            // posts and carries 0.2 over to the next interval.
            if (elapsedTime >= POST_DATA_INTERVAL)
            {
                // once a full interval of frame time has accumulated, post values.
                PostData();
                elapsedTime -= POST_DATA_INTERVAL;
            }
        }
    }

    /**
     * Synchronized on the instance, like the block in PostData, so an increment cannot fall
     * between reading and resetting the count.
     */
    public synchronized void AddGCCount()
    {
        gcCount += 1;
    }

    /**
     * Returns null before Initialize, as do the other two getters below.
     */
    public static MemoryHelper GetMemoryHelper()
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance != null)
        {
            return instance.memoryHelper;
        }
        return null;
    }

    public static CPUHelper GetCPUHelper()
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance != null)
        {
            return instance.cpuHelper;
        }
        return null;
    }

    public static NetworkHelper GetNetworkHelper()
    {
        XDPerfBridge instance = XDPerfBridge.getInstance();
        if (instance != null)
        {
            return instance.networkHelper;
        }
        return null;
    }

    private void BeginTracking()
    {
        this.isTracking = true;
    }

    private void EndTracking()
    {
        this.isTracking = false;
    }

    private void SetVerify(boolean isVerifiedValue)
    {
        this.isVerify = isVerifiedValue;
    }

    /**
     * Runs on the init thread right after Init succeeds, before verification is set.
     */
    private void PreReportData()
    {
        // Get gpu info at initialization stage
        gpuHelper.GetInfomation();

        // transfer info by native
        ReportDeviceInfo(android.os.Build.BRAND, android.os.Build.MODEL,
                         deviceInfoHelper.GetDeviceName(), getAndroidVersion(),
                         getApiLevelVersion());
    }

    /**
     * Called once from the init thread; cpuMaxFreqs is read directly as a field of the CPU
     * collector.
     */
    private void ReportData()
    {
        // PackageInfo
        ReportPackageInfo(deviceInfoHelper.GetPackageVersionName(),
                          deviceInfoHelper.GetPackageVersionCode());

        // Memory info
        ReportDeviceMemory(memoryHelper.GetTotalRam_(), memoryHelper.GetInternalTotalStorage_(),
                           memoryHelper.GetInternalAvailableStorage_());

        // CPU info
        ReportCpuInfo(android.os.Build.CPU_ABI, cpuHelper.cpuMaxFreqs);

        // Network
        ReportNetworkType(deviceInfoHelper.GetNetworkType());
        ReportNetworkProvider(deviceInfoHelper.GetNetworkProvider());

        // Area
        ReportArea(deviceInfoHelper.GetArea());

        // Rom
        ReportRom(deviceInfoHelper.GetRom());

        // UpTime
        ReportUpTime(deviceInfoHelper.GetStartTime());

        // GUID
        ReportGuid(deviceInfoHelper.GetGuid());

        // GPU os info
        ReportGpuInfoFromOs(gpuHelper.GetGpuVendor());
    }

    private void PostDataByInterval() throws InterruptedException
    {
        if (!nativeConnected)
            return;

        PostSecondStats();
        // Paces the post thread at about 20 rounds per second, plus the time the native call
        // itself takes.
        Thread.sleep(50);
    }

    /**
     * Posts the values the collectors cached on their last run and does no sampling itself. PSS,
     * battery status, both temperatures and thermal status are sent on every call, and the rest
     * only while tracking.
     */
    private void PostData()
    {
        byte gcCountSinceLastPost;
        synchronized (this)
        {
            // Read and reset together under the instance lock, so each AddGCCount increment lands
            // in exactly this post or the next.
            gcCountSinceLastPost = gcCount;
            gcCount = 0;
        }

        if (memoryHelper.CheckFeatureEnable(Enum_FeatureMemory.PSS))
        {
            PostPss(memoryHelper.GetCurrentProcessPss_());
        }

        if (batteryHelper.CheckFeatureEnable(Enum_FeaturePower.STATUS))
        {
            PostBatteryStatus(batteryHelper.GetBatteryState_());
        }

        if (temperatureHelper.CheckFeatureEnable(Enum_FeatureTemperature.BATTERY))
        {
            PostBatteryTemperature(temperatureHelper.GetBatteryTemperature_());
        }

        if (temperatureHelper.CheckFeatureEnable(Enum_FeatureTemperature.CPU))
        {
            PostCPUTemperature(temperatureHelper.GetCPUTemperature_());
        }

        // Has no feature flag and is posted on every call, with 0 meaning unavailable.
        PostThermalStatus(temperatureHelper.GetThermalStatus_());

        if (isTracking)
        {
            PostGCCollectCount(gcCountSinceLastPost);

            if (memoryHelper.CheckFeatureEnable(Enum_FeatureMemory.USS))
            {
                PostUss(memoryHelper.GetCurrentProcessUss_());
            }

            if (memoryHelper.CheckFeatureEnable(Enum_FeatureMemory.RSS))
            {
                PostRss(memoryHelper.GetCurrentProcessRss_());
            }

            if (memoryHelper.CheckFeatureEnable(Enum_FeatureMemory.JAVAPSS))
            {
                PostJavaPss(memoryHelper.GetCurrentProcessJavaPss_());
            }

            if (memoryHelper.CheckFeatureEnable(Enum_FeatureMemory.SWAP))
            {
                PostSwappedMemory(memoryHelper.GetCurrentProcessSwap_());
            }

            if (cpuHelper.CheckFeatureEnable(Enum_FeatureCPU.CPUUSAGE))
            {
                PostCPUUsage(cpuHelper.GetCpuUsageByPs_());
            }

            if (cpuHelper.CheckFeatureEnable(Enum_FeatureCPU.CPUFREQUENCIES))
            {
                PostCPUFrequencies(cpuHelper.GetCPUsCurFreq_());
            }

            if (batteryHelper.CheckFeatureEnable(Enum_FeaturePower.BATTERYLEVEL))
            {
                PostBattery(batteryHelper.GetBatteryPercent_());
            }

            if (batteryHelper.CheckFeatureEnable(Enum_FeaturePower.ELECTRICITY))
            {
                PostBatteryElectricity(batteryHelper.GetBatteryCurrent_());
            }

            if (batteryHelper.CheckFeatureEnable(Enum_FeaturePower.POWER))
            {
                PostBatteryPower(batteryHelper.GetBatteryEnergy_());
            }

            long sendBytes = networkHelper.GetNetworkSendBytes_();
            long recvBytes = networkHelper.GetNetworkRecvBytes_();

            // Both baselines at zero marks the first tracked sample after Begin: the current
            // counters become the origin and zero traffic is posted. If 1000 bytes are sent then
            // and 1800 later, the later call posts 800; counters that themselves read 0 leave the
            // baseline to be taken again next call.
            if (0 == originNetworkSendBytes && 0 == originNetworkRecvBytes)
            {
                originNetworkSendBytes = sendBytes;
                originNetworkRecvBytes = recvBytes;
                PostNetworkStats(0, 0);
            }
            else
            {
                // A disabled direction is posted as 0 while the other still reports its delta.
                PostNetworkStats(
                    networkHelper.CheckFeatureEnable(Enum_FeatureNetwork.SEND) ? sendBytes
                                                                               - originNetworkSendBytes : 0,
                    networkHelper.CheckFeatureEnable(Enum_FeatureNetwork.RECEIVED) ? recvBytes
                                                                                   - originNetworkRecvBytes
                        : 0);
            }
        }
    }
    
    private String getAndroidVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }
    
    private String getDeviceId()
    {
        return "";
    }

    private String getApiLevelVersion()
    {
        return "Android SDK " + android.os.Build.VERSION.SDK_INT;
    }
    
    private String getHost()
    {
        return android.os.Build.HOST;
    }

    private String getFingerprint()
    {
        return android.os.Build.FINGERPRINT;
    }
    
    private String getProductName()
    {
        return android.os.Build.PRODUCT;
    }

    /**
     * When verified and tracking, each round samples every collector, posts, then sleeps
     * RECORD_DATA_INTERVAL ms. When not tracking, it wakes every 100 ms, and every fifth wake
     * refreshes only memory, battery and temperature before posting, roughly every 500 ms.
     */
    private class InternalRecordRunnable implements Runnable
    {
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    if (!isVerify)
                    {
                        Thread.sleep(100);
                        continue;
                    }
                    
                    if (isTracking)
                    {
                        PermanentRecordDataByInterval();
                        RecordDataByInterval();

                        PostData();

                        Thread.sleep(RECORD_DATA_INTERVAL);
                    }
                    else
                    {
                        if (PermanentCanUpdate())
                        {
                            PermanentRecordDataByInterval();
                            PostData();
                        }
                        Thread.sleep(100);
                    }
                } 
                catch (InterruptedException e)
                {
                    // The interrupt is printed and the loop keeps going, so interrupting the
                    // thread does not end it.
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Drives the native per-interval statistics only while both verified and tracking.
     */
    private class InternalUpdateRunnable implements Runnable
    {
        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    if (!isVerify || !isTracking)
                    {
                        Thread.sleep(100);
                        continue;
                    }
                    PostDataByInterval();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void RecordDataByInterval() throws InterruptedException
    {
        RecordData();
    }

    private void RecordData()
    {
        cpuHelper.run();
        networkHelper.run();
    }

    private void PermanentRecordDataByInterval() throws InterruptedException
    {
        PermanentRecordData();
    }

    private void PermanentRecordData()
    {
        memoryHelper.run();
        batteryHelper.run();
        temperatureHelper.run();
    }

    private int recordDataCount = 0;
    private final int PERMANENT_RECORD_DATA_INTERVAL  = 5;
    /**
     * Returns true on the 1st, 6th, 11th call and so on: the counter is 0 at first, reset and then
     * raised to 1, and it climbs through 4 before the next multiple of 5. It is not reset by Begin
     * or End, so the cadence carries across them.
     */
    private Boolean PermanentCanUpdate()
    {
        Boolean result = recordDataCount % PERMANENT_RECORD_DATA_INTERVAL == 0;
        if (result)
        {
            recordDataCount = 0;
        }
        recordDataCount++;
        return result;
    }

    /**
     * Held only around the switches in Begin and End; the worker threads read isTracking without
     * taking it.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * <p>
     * Initializes XDPerf with the given app key and project key
     * </p>
     *
     * @param appKey        The AppKey of XDPerf used by this application
     * @param gameKey       The project key of XDPerf used by this application
     * @param packageName   The package name of the current application
     * @param deviceModel   brand and model name of the device
     *
     * @return              true if initialize succeed, or false if failed
     */
    private static native boolean Init(String appKey, String gameKey, String packageName, String deviceModel);
    
    /**
     * The last argument receives getDeviceId from StatsHelper_Init.
     */
    private static native void PostInit(String uid, String imageDir, String gpuModel,
                                         String engineType, String versionName, String extra);

    /**
     * <p>
     * Starts capturing a performance section
     * </p>
     *
     * @param name
     */
    private static native void Begin(String name);

    /**
     * Closes the section opened by Begin; called from StatsHelper_End only while tracking.
     */
    private static native void End();

    @Deprecated
    private static native void PostFrame(float duration);

    private static native void PostSecondStats();

    public static native void PostScreenShot(long timestamp, String filePath);

    private static native void ReportDeviceInfo(String brand, String model, String deviceName,
                                                String androidVersion,String apiLevel);

    private static native void ReportDeviceMemory(float totalRam, float totalStorage, float availableStorage);

    private static native void ReportCpuInfo(String cpuAbi, float[] cpuMaxFreqs);

    @Deprecated
    private static native void ReportSystemInfo(
        String brand, String model, String deviceName,
        float totalRam, float internalTotal, float internalAvailable,
        String cpuAbi, String androidVersion, String apiLevel,
        float[] cpuMaxFreqs,
        String netWorkType, String netWorkProvider, String area, float maxFreq);

    private static native void PostCPUFrequencies(float[] nodesFreq);

    private static native void PostCPUTemperature(float currentTemperature);

    private static native void PostCPUUsage(float cpuUsage);

    private static native void ReportNetworkType(String type);

    private static native void ReportNetworkProvider(String provider);

    private static native void ReportArea(String area);

    private static native void ReportUpTime(long upTime);
    private static native void ReportGuid(String guid);
    private static native void ReportRom(String rom);
    private static native void ReportPackageInfo(String versionName, String versionCode);

    /**
     * Receives byte deltas against the baselines taken after Begin, not the raw counters.
     */
    private static native void PostNetworkStats(long sendBytes, long recvBytes);

    private static native void ReportProcessorName(String name);

    /**
     * Receives the shifted status from TemperatureHelper, which is 0 when unavailable.
     */
    private static native void PostThermalStatus(int thermalStatus);

    private static native void PostBattery(float batteryPercent);
    private static native void PostBatteryStatus(int status);
    private static native void PostBatteryElectricity(float electricity);//电流
    private static native void PostBatteryPower(float power);
    private static native void PostBatteryTemperature(float temperature);

    private static native void PostSwappedMemory(float memorySize);

    private static native void PostUss(float memorySize);

    private static native void PostRss(float memorySize);

    private static native void PostPss(float memorySize);

    private static native void PostJavaPss(float memorySize);

    /**
     * Receives the GC count since the previous PostData, held in a byte.
     */
    private static native void PostGCCollectCount(byte count);

    private static native void PostGPUTime(float gpuTime);

    private static native void ReportGpuInfoFromOs(String gpuInfo);

    public static native void GetMemInfo(long[] memData);

    private static native void ReportUuid(String uuid);

}
