/*
 * Handles files shared into the app through a send or send-multiple intent. onCreate pulls one
 * stream URI into uri or a list into uris, closes at once when neither is present, and hands the
 * activity to the application's init as its listener. callback then shows the app URL and, once
 * both storage permissions are held (now or after onRequestPermissionsResult), uploadUriOrUris
 * reads each URI's bytes and passes them to the application's temp-file upload. URIs that resolve
 * inside the app's own data directory are never read, and the activity finishes after the last
 * URI's upload reports back or fails to load.
 */
package com.galvevio.mclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReceiverActivity extends AppCompatActivity implements ICheckResultListener {
    /**
     * Request code matched in onRequestPermissionsResult, so only this storage request leads to an
     * upload.
     */
    static final int REQUEST_CODE_REQUEST_PERMISSIONS_STORAGE = 101;

    TextView appUrlTextView;
    /**
     * uri holds a single shared stream and uris the multiple-share list; at most one is set, and
     * uploadUriOrUris checks uri first.
     */
    Uri uri = null;
    ArrayList<Uri> uris = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_receiver);

        appUrlTextView = findViewById(R.id.receiver_app_url);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Both branches need a MIME type; an intent without one leaves uri and uris null, and the
        // activity closes below.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        // Nothing to upload: a missing stream or an empty list finishes the activity before any
        // init or network work starts.
        if (uri == null) {
            if (uris == null) {
                finish();

                return;
            } else {
                if (uris.size() == 0) {
                    finish();

                    return;
                }
            }
        }

        MyApp myApp = (MyApp)getApplication();

        // The activity passes itself, so its callback method is the ICheckResultListener this call
        // receives.
        myApp.directlyEnsureInit(this);
    }

    @Override
    public void callback(Boolean bSuccess, String strBrief) {
        // On failure a dialog whose button closes the activity is shown, with the brief text
        // appended to the message.
        if (!bSuccess) {
            new AlertDialog.Builder(this)
                    .setTitle("无法分享")
                    .setMessage("应用尚未登录，无法接收文件，请登录后再分享！" + strBrief)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            MyApp myApp = (MyApp)getApplication();

            appUrlTextView.setText(myApp.getAppUrl());

            String[] permissions = new String[]{
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"};

            int hasReadExternalStoragePermission = ActivityCompat.checkSelfPermission(this, permissions[0]);
            int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(this, permissions[1]);

            // Both read and write must already be granted to upload now; otherwise the system
            // prompt is shown and the upload waits for onRequestPermissionsResult.
            if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED
                    && hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                // We have permission so continue
                uploadUriOrUris();
            } else {
                Toast.makeText(this, "We don't have permission so prompt the user", Toast.LENGTH_LONG).show();

                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_REQUEST_PERMISSIONS_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Toast.makeText(this, "grantResults", Toast.LENGTH_LONG).show();

        // Only the first entry, the read permission, is checked; a denial leaves the activity open
        // with nothing uploaded.
        if (grantResults != null && grantResults.length != 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CODE_REQUEST_PERMISSIONS_STORAGE) {
                uploadUriOrUris();
            }
        }
    }

    private void uploadUriOrUris() {
        if (uri != null) {
            uploadFile(uri, true);
        } else if (uris != null) {
            if (uris.size() > 0) {
                for (int i = 0; i < uris.size(); i++) {
                    final Uri uriT = uris.get(i);
                    // Marks only the last URI, e.g. for three URIs isEnd is false, false, true, so
                    // finish is reached once.
                    final boolean isEnd = (i + 1) == uris.size();

                    uploadFile(uriT, isEnd);
                }
            }
        }
    }

    private void uploadFile(final Uri uriT, final boolean isEnd) {
        String path = Util.getPathFromUri(this, uriT);

        File file = null;
        byte[] bytesContent = null;
        String strName = null;

        // A URI counts as private if its resolved path or its file-scheme path lies inside the app
        // data directory; private URIs skip both reads below and so end in the failure toast.
        boolean isPrivate = (path != null && isInAppDataDir(new File(path)))
                || ("file".equalsIgnoreCase(uriT.getScheme()) && uriT.getPath() != null
                        && isInAppDataDir(new File(uriT.getPath())));

        if (path != null && !isPrivate) {
            file = new File(path);

            bytesContent = Util.readBytes(file);

            strName = file.getName();
        }

        // Fallback when no path was found or the file read gave null, including an empty file,
        // which this stream read returns as a zero-length array that is still uploaded.
        if (bytesContent == null && !isPrivate) {
            try {
                InputStream inputStream = getContentResolver().openInputStream(uriT);

                bytesContent = Util.readBytes(inputStream);
            } catch (FileNotFoundException e) {
                bytesContent = null;
            }
        }

        // Without a file name, the URI path is used as the upload name.
        if (strName == null) {
            strName = uriT.getPath();
        }

        if (bytesContent != null) {
            MyApp myApp = (MyApp)getApplication();

            myApp.uploadTempFile(bytesContent, strName, "", new ICheckResultListener() {
                @Override
                public void callback(Boolean bSuccess, String strBrief) {
                    // The activity finishes after the last upload reports back, whether it
                    // succeeded or not.
                    if (isEnd) {
                        finish();
                    }
                }
            });
        } else {
            Toast.makeText(this, "上传失败！无权限获取文件：" + uriT.getPath(), Toast.LENGTH_LONG).show();

            if (isEnd) {
                finish();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links, so a path is judged by where
     * it really lands. The separator suffix keeps a sibling such as /data/data/app2 from matching
     * /data/data/app. If either path cannot be resolved, the file is treated as private, which
     * blocks its upload.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();

            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
