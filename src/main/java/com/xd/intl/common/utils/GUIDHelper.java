/*
 * Keeps a GUID mirrored between two one-line files: files/.tds_GUIDHelper/GUID in app storage and
 * .tds_GUIDHelper/GUID_<gameClientId> at the external storage root. init must run before getUID,
 * which otherwise finds both file fields null and returns "". getUID never creates an ID; it reads
 * the external copy first, then the internal one, and copies whichever it finds into the other
 * file. The internal path is the same one DeviceUtils.makeCacheRandomId writes its random UUID to.
 */
package com.xd.intl.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public enum GUIDHelper {

    /**
     * The single enum constant makes this a process-wide singleton, so every caller shares the two
     * file fields.
     */
    INSTANCE;

    private static final String CACHE_DIR_NAME = ".tds_GUIDHelper";
    private static final String GUID_FILE_NAME = "GUID";

    private File mInternalCacheFile;
    private File mExternalCacheFile;

    /**
     * Returns at once if either file already exists, so a later call with a different gameClientId
     * keeps the first external file; the external file needs both storage permissions.
     */
    public void init(Context context, String gameClientId) {

        if(mExternalCacheFile != null && mExternalCacheFile.exists())
            return;

        if(mInternalCacheFile != null && mInternalCacheFile.exists())
            return;

        initInternalFile(context);
        initExternalFile(context, gameClientId);

    }

    private boolean checkWriteReadPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void initInternalFile(Context context) {
        String internalFilePath = context.getFilesDir() + File.separator + CACHE_DIR_NAME;
        try {
            File internalDir = new File(internalFilePath);
            if(internalDir.exists() || internalDir.mkdirs()) {
                // The field is assigned before creation, so it is non-null even if createNewFile
                // fails; a newly created file is empty and reads back as null.
                mInternalCacheFile = new File(internalFilePath + File.separator + GUID_FILE_NAME);
                if(mInternalCacheFile.exists()) {
                    XDLogger.i("GUID internal file is exists");
                } else {
                    boolean newFileResult = mInternalCacheFile.createNewFile();
                    XDLogger.i("GUID internal file createNewFile result: " + newFileResult);
                }
            }
        } catch (Exception e) {
            XDLogger.e("GUIDHelper init internalFile error: " + e.getMessage());
        }
    }

    private void initExternalFile(Context context, String gameClientId) {
        if(!checkWriteReadPermission(context)) {
            XDLogger.i("No write and read storage permission!");
            return;
        }

        String externalFilePath = Environment.getExternalStorageDirectory() + File.separator + CACHE_DIR_NAME;
        try {
            File externalDir = new File(externalFilePath);
            if(externalDir.exists() || externalDir.mkdirs()) {
                mExternalCacheFile = new File(externalFilePath + File.separator + GUID_FILE_NAME + "_" + gameClientId);
                if(mExternalCacheFile.exists()) {
                    XDLogger.i("GUID external file is exists");
                } else {
                    boolean newFileResult = mExternalCacheFile.createNewFile();
                    XDLogger.i("GUID external file createNewFile result: " + newFileResult);
                }
            }
        } catch (Exception e) {
            XDLogger.e("GUIDHelper init externalFile error: " + e.getMessage());
        }
    }

    public String getUID() {
        String externalUID = "";
        if(mExternalCacheFile != null) {
            externalUID = readGUIDFromFile(mExternalCacheFile.getAbsolutePath());
            XDLogger.i("read external cache uid: " + externalUID);
        }
        // A non-empty external value wins and overwrites the internal copy, so both files end up
        // holding the external GUID.
        if(!TextUtils.isEmpty(externalUID)) {
            if(mInternalCacheFile != null) {
                writeGUIDToFile(mInternalCacheFile.getAbsolutePath(), externalUID);
            }
            return externalUID;
        }

        String internalUID = "";
        if(mInternalCacheFile != null) {
            internalUID = readGUIDFromFile(mInternalCacheFile.getAbsolutePath());
            XDLogger.i("read internal cache uid: " + internalUID);
        }
        if(!TextUtils.isEmpty(internalUID)) {
            if(mExternalCacheFile != null) {
                writeGUIDToFile(mExternalCacheFile.getAbsolutePath(), internalUID);
            }
            return internalUID;
        }

        return "";
    }

    /**
     * Returns the first line, or null for a missing, empty or unreadable file; TextUtils.isEmpty
     * treats that null as empty.
     */
    private String readGUIDFromFile(String file) {
        String readGUID = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            readGUID = reader.readLine();
        } catch (IOException e) {
            XDLogger.w(e.getMessage());
        }

        return readGUID;
    }

    private void writeGUIDToFile(String file, String data) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(data);
        } catch (IOException e) {
            XDLogger.w(e.getMessage());
        }
    }
}
