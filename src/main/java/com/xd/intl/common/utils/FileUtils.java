package com.xd.intl.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * The text of a file in the app's assets, or null when it can't be read.
     */
    public static String getJsonFromAssetsFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            XDLogger.e("read assets file " + fileName + " error: " + e.getMessage());
            return null;
        }
    }

    public static boolean isContentScheme(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    public static boolean isFileScheme(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    /**
     * The file path behind a Uri: a file Uri gives its path, a document Uri the image it names, a
     * media content Uri its data column. Null when none is found.
     */
    public static String getMatchedPath(Context context, Uri uri) {
        if (uri == null) return null;
        if (isFileScheme(uri)) {
            return uri.getPath();
        }
        if (isContentScheme(uri)) {
            try {
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    String path = RealPathUtils.getRealPathFromURI_API19(context, uri);
                    return TextUtils.isEmpty(path) ? null : path;
                }
                try (Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (index >= 0) {
                            return cursor.getString(index);
                        }
                    }
                }
            } catch (Exception e) {
                XDLogger.w("getMatchedPath error: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * The media content Uri of an image file, adding the file to the media store when it is not
     * there yet. Null when the path is empty or the store refuses it.
     */
    public static Uri getImageContentUriByFilePath(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) return null;
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
        } catch (Exception e) {
            XDLogger.w("query image content uri error: " + e.getMessage());
        }
        if (!new java.io.File(filePath).exists()) return null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        try {
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            XDLogger.w("insert image content uri error: " + e.getMessage());
            return null;
        }
    }
}
