/*
 * Turns a documents-provider URI for an image into a file path. It takes the part of the document
 * id after the first ':' and looks up that _ID in the external MediaStore images table, reading
 * its DATA column. The result is "" when no row matches.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class RealPathUtils {

    public static String getRealPathFromURI_API19(Context mContext, Uri uri) {
        String filePath = "";
        // The id must contain ':'; for example "image:42" gives the row id "42".
        String wholeID = DocumentsContract.getDocumentId(uri);

        // 使用':'分割
        String id = wholeID.split(":")[1];

        String[] column = {MediaStore.Images.Media.DATA};

        // where id=

        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = mContext.getContentResolver().

                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }
}
