/*
 * Samples this process's memory use (PSS, USS, RSS, Java heap PSS, swappable PSS) in run() and
 * caches it in fields for the getters. It also answers RAM and internal-storage size queries on
 * demand. On Android Q and later, process totals combine the smaps slots passed to XDPerfBridge
 * with the graphics figure from Debug.MemoryInfo; earlier versions use the Debug.MemoryInfo totals
 * alone. RAM figures come from /proc/meminfo when it parses and from ActivityManager otherwise,
 * and storage figures come from StatFs on the data directory.
 */
package com.pellavo.androidstatshelper;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MemoryHelper extends BaseHelper {
    private final String TAG = "[Info] MemoryHelper";

    /**
     *  当前进程的Uss数值
     */
    long totalUss = 0;
    /**
     * 当前进程的Pss数值
     */
    long totalPss = 0;
    /**
     * 当前进程的Rss数值
     */
    long totalRss = 0;

    int javaPss = 0;
    /**
     * 当前进程的Swap数值
     */
    long swap = 0;

    private final Context context;

    ActivityManager activityManager;
    ActivityManager.MemoryInfo amMemoryInfo;

    int myProcessID;

    private MemoryInfoSmaps memoryInfoSmaps = new MemoryInfoSmaps();

    public MemoryHelper(Context context) {
        this.context = context;
        activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        amMemoryInfo = new ActivityManager.MemoryInfo();
        internalPath = Environment.getDataDirectory();
        oneStorage = false;

        myProcessID = android.os.Process.myPid();
    }

    private File internalPath;
    private File externalPath;
    private boolean oneStorage;

    public void run(){
        try
        {
            if (CheckFeatureEnable(Enum_FeatureMemory.PSS) || CheckFeatureEnable(Enum_FeatureMemory.USS) ||
                    CheckFeatureEnable(Enum_FeatureMemory.RSS) || CheckFeatureEnable(Enum_FeatureMemory.SWAP) ||
                    CheckFeatureEnable(Enum_FeatureMemory.JAVAPSS))
            {
                // Only index 0 is read, since a single pid is queried.
                android.os.Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] { myProcessID });
                if (memoryInfo.length > 0)
                {
                    if(CheckFeatureEnable(Enum_FeatureMemory.PSS) || CheckFeatureEnable(Enum_FeatureMemory.USS) )
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            // The bridge call is given outArray, whose slots MemoryInfoSmaps reads
                            // by offset. Each total is the smaps value plus the graphics summary
                            // minus the GL device slot, e.g. RSS 200000 + graphics 30000 - GL
                            // 10000 = 220000. When RSS is 0 the previous totals are kept.
                            XDPerfBridge.GetMemInfo(memoryInfoSmaps.outArray);
                            // getMemoryStat returns a string. A missing key makes parseLong throw,
                            // which the outer catch swallows, leaving all totals unchanged.
                            long graphicsNumber = Long.parseLong(memoryInfo[0].getMemoryStat("summary.graphics"));
                            if (memoryInfoSmaps.GetRss() >0){
                                totalRss = memoryInfoSmaps.GetRss() + graphicsNumber - memoryInfoSmaps.GetGLDev();
                                totalPss =  memoryInfoSmaps.GetPss() + graphicsNumber - memoryInfoSmaps.GetGLDev();
                                totalUss =  memoryInfoSmaps.GetUss() + graphicsNumber - memoryInfoSmaps.GetGLDev();
                            }
                        }
                        else {
                            // totalRss is written only in the Q-and-later branch under the PSS or
                            // USS check, so on this path it keeps its last value.
                            totalUss = memoryInfo[0].getTotalPrivateDirty() + memoryInfo[0].getTotalPrivateClean();
                            totalPss = memoryInfo[0].getTotalPss();
                        }

                    }
                    if (CheckFeatureEnable(Enum_FeatureMemory.JAVAPSS)) {
                        String java  = memoryInfo[0].getMemoryStat("summary.java-heap");
                        if(java != null){
                            javaPss = Integer.parseInt(java);
                        }
                        else {
                            javaPss = 0;
                        }
                    }
                    if (CheckFeatureEnable(Enum_FeatureMemory.SWAP)) {
                        swap = memoryInfo[0].getTotalSwappablePss();
                    }
                }
                else
                {
                    Log.d(TAG, "activityManager.getProcessMemoryInfo(int[]): infos.length <= 0");
                }
            }
        }
        catch (Exception ignored){
        }
    }

    /**
     * Gives names to the five slots of outArray, which is handed to the bridge call in run() and
     * reused on every run.
     */
    class MemoryInfoSmaps
    {
        public static final int OFFSET_RSS = 0;
        public static final int OFFSET_PSS = 1;
        public static final int OFFSET_USS = 2;
        public static final int OFFSET_SWAP_PSS = 3;
        public static final int OFFSET_GL_DEV = 4;
        long[] outArray = new long[5];

        public long GetRss() {
            return outArray[OFFSET_RSS];
        }

        public long GetPss() {
            return outArray[OFFSET_PSS];
        }

        public long GetUss() {
            return outArray[OFFSET_USS];
        }
        public long GetSwapPss() {
            return outArray[OFFSET_SWAP_PSS];
        }
        public long GetGLDev() {
            return outArray[OFFSET_GL_DEV];
        }
    }

    public int GetProcessId_(){
        return myProcessID;
    }

    public long GetCurrentProcessPss_(){
        return totalPss;
    }
    public long GetCurrentProcessJavaPss_() { return javaPss; }
    public long GetCurrentProcessUss_(){
        return totalUss;
    }
    public long GetCurrentProcessRss_(){
        return totalRss;
    }
    public long GetCurrentProcessSwap_(){
        return swap;
    }

    /**
     * Returns the bytes available to the app (block size times available blocks) in MiB: 4096-byte
     * blocks times 1,000,000 blocks give about 3906.25. Returns -1 on failure.
     */
    public float GetInternalAvailableStorage_(){
        try
        {
            StatFs statFs = new StatFs(internalPath.getAbsolutePath());
            long blockSize,availableBlocks;
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
            return (blockSize * availableBlocks) / 1024.f / 1024.f;
        }
        catch (Exception e)
        {
            Log.d(TAG, "GetInternalAvailableStorage_: Can not get internal available space from" + internalPath + " with Error:" + e.getMessage());
            return -1;
        }
    }

    public float GetInternalTotalStorage_(){
        try
        {
            StatFs statFs = new StatFs(internalPath.getAbsolutePath());
            long blockSize,totalBlocks;
            blockSize = statFs.getBlockSizeLong();
            totalBlocks = statFs.getBlockCountLong();
            return (blockSize * totalBlocks) / 1024.f / 1024.f;
        }
        catch (Exception e)
        {
            Log.d(TAG, "GetInternalTotalStorage_: Can not get internal total space from" + internalPath + " with Error:" + e.getMessage());
            return -1;
        }
    }
    /**
     * Returns available RAM in MB. The third /proc/meminfo line is in kB and is divided by 1024,
     * while the ActivityManager fallback is in bytes and is divided twice. Returns -1 if both
     * sources fail.
     */
    public long GetAvailableRam_(){
        long availableRamSize = -1;
        try
        {
            availableRamSize = getMemoryInfo(false);
            if(availableRamSize != -1)
                return availableRamSize / 1024;
            activityManager.getMemoryInfo(amMemoryInfo);
            availableRamSize = amMemoryInfo.availMem / 1024 / 1024;
        }
        catch (Exception e)
        {
            Log.d(TAG, "GetAvailableRam_: Can not get ram available space from ActivityManager.MemoryInfo with Error:" + e.getMessage());
        }
        return availableRamSize;
    }
    /**
     * Returns total RAM in MB as a float, either from the first /proc/meminfo line (kB divided by
     * 1024 with integer division) or from ActivityManager.totalMem converted from bytes to kB to
     * MB. Returns -1 if both sources fail.
     */
    public float GetTotalRam_()
    {
        long totalRamSize = -1;
        try
        {
            totalRamSize = getMemoryInfo(true);
            if(totalRamSize != -1)
                return totalRamSize / 1024;

            activityManager.getMemoryInfo(amMemoryInfo);

            totalRamSize = amMemoryInfo.totalMem / 1024;
        }
        catch (Exception e)
        {
            Log.d(TAG, "GetTotalRam_: Can not get ram total space from ActivityManager.MemoryInfo with Error:" + e.getMessage());
            return totalRamSize;
        }
        return totalRamSize /1024.f ;


    }
    // Get ram from /proc/meminfo file if possible
    private long getMemoryInfo(Boolean total){

        // Row 1 of /proc/meminfo is MemTotal and row 3 is MemAvailable, so the loop leaves the
        // wanted row in line. A file with fewer rows leaves line null, and the result is -1.
        int numberRowsToRead= total?1:3;
        RandomAccessFile reader=null;
        String line=null;
        long memoryRAM=-1;
        try{
            reader = new RandomAccessFile("/proc/meminfo", "r");
            for(int i = 0;i<numberRowsToRead;i++) {
                line = reader.readLine();
            }
            memoryRAM = getMemoryValueFromString(line);
        }catch(IOException ioe){
            Log.d(TAG, "Error while reading memory info");
        }finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                Log.d(TAG, "Error closing RandomAccessFile");
            }
        }
        return memoryRAM;
    }

    private long getMemoryValueFromString(String line){
        if(line == null)
            return -1;
        line = line.trim();
        // Takes the text between the colon and the last space, so "MemTotal:  3809012 kB" gives
        // 3809012. A line without that shape makes parsing throw, and the exception reaches the
        // RAM getter's catch.
        String value = line.substring(line.indexOf(":")+1, line.lastIndexOf(" ")).trim();
        return Long.parseLong(value);

    }

    /**
     * Always returns 0; the sampled value comes from GetCurrentProcessPss_.
     */
    public long GetTotalPss_(){
        return 0L;
    }

}
