/*
 * Static helpers for files shared into the app: formatting a byte count for display, reading a
 * whole file or stream into a byte array, and turning a content, document or file URI into a
 * filesystem path. getPathFromUri picks the KitKat or older route by API level, and both routes
 * end, for provider URIs, in a query of the data column through the private three-argument
 * overload. The readers return null on I/O failure, and the path lookups return null when no path
 * is found.
 */
package com.galvevio.mclient;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;

public class Util {
    /**
     * Divides by 1024 up to three times, truncating to two decimals after each step and stopping
     * at the first value below 1024: 1023 gives 1023.0 B, 1536 gives 1.5 KB, and 1600000 gives
     * 1562.5 and then 1.52 MB. Values of 1024 GB or more are still printed in GB.
     */
    public static String formatFileSize(long lngFileSize) {
        BigDecimal decimal;

        double dblFileSize = lngFileSize;

        if (dblFileSize < 1024) {
            return String.valueOf(dblFileSize) + " B";
        } else {
            dblFileSize /= 1024;

            decimal = new BigDecimal(dblFileSize);

            // ROUND_DOWN truncates rather than rounds, so 1.999 KB is shown as 1.99.
            dblFileSize = decimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        }

        if (dblFileSize < 1024) {
            return String.valueOf(dblFileSize) + " KB";
        } else {
            dblFileSize /= 1024;

            decimal = new BigDecimal(dblFileSize);

            dblFileSize = decimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        }

        if (dblFileSize < 1024) {
            return String.valueOf(dblFileSize) + " MB";
        } else {
            dblFileSize /= 1024;

            decimal = new BigDecimal(dblFileSize);

            dblFileSize = decimal.setScale(2, BigDecimal.ROUND_DOWN).doubleValue();
        }

        return String.valueOf(dblFileSize) + " GB";
    }

    public static byte[] readBytes(File file) {
        byte[] bytes;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
            FileChannel channel = fileInputStream.getChannel();

            // An empty file returns null, not an empty array, so callers treat it like a failed
            // read.
            if (channel.size() == 0) {
                return null;
            } else {
                bytes = new byte[fileInputStream.available()];
                fileInputStream.read(bytes);

                return bytes;
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path, including the early returns; an error while
            // closing is ignored.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    public static byte[] readBytes(InputStream inputStream) {
        try {
            // available() may report less than the whole content, so read to the end.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads 8192-byte chunks until read returns -1; an empty stream yields a zero-length
            // array, not null.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }

            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getPathFromUri(Activity activity, Uri uri) {
        // API 19 and above also handles DocumentsContract URIs; older versions query the URI
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getPathFromUriOnKitKat(activity, uri);
        } else {
            return getPathFromUriBeforeKitKat(activity, uri);
        }
    }

    public static String getPathFromUriOnKitKat(Activity activity, Uri uri) {
        String path = null;

        if (DocumentsContract.isDocumentUri(activity, uri)) {// Document URIs
            String docId = DocumentsContract.getDocumentId(uri);

            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {// Media documents
                //split docId into parts using ':' as divider
                String[] split = docId.split(":");

                //the first part of docId is the media type, the second part is the media id
                String selection = MediaStore.Images.Media._ID + "=" + split[1];
                // For a document id such as image:42 the selection is _id=42 on the images table;
                // video or audio ids switch the table, and any other type stays on images.
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                path = getPathFromUri(activity, contentUri, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())
                    && TextUtils.isDigitsOnly(docId)) {// Download documents; newer ids such as "msf:12" are left to the caller's stream
                // A numeric download id is appended as the last path segment of the public
                // downloads URI, e.g. id 15 ends the URI with /15.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));

                path = getPathFromUri(activity, contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {//content scheme: query the providing app
            path = getPathFromUri(activity, uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) { //file scheme: the path is in the URI
            path = uri.getPath();
        }

        return path;
    }

    public static String getPathFromUriBeforeKitKat(Activity activity, Uri uri) {//Get Path From Uri for API Level lesser than 19 i.e Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT

        return getPathFromUri(activity, uri, null);
    }

    private static String getPathFromUri(Activity activity, Uri uri, String selection) {// Reads the _data column of the first matching row
        String path = null;
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        // Returns null when the query gives no cursor, no rows or no data column; the cursor is
        // closed whenever one is returned.
        Cursor cursor = activity.getContentResolver().query(uri, projection, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
            }

            cursor.close();
        }

        return path;
    }
}
