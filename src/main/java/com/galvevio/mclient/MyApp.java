/*
 * Application object holding process-wide client state: the server URL and session, which are
 * persisted in shared preferences, the AppSettings and SessionSettings built from them, one Volley
 * queue and an in-memory image cache. Startup goes through initialize or directlyEnsureInit, which
 * reload the saved URL and session and then build the settings and the session in that order,
 * reporting through ICheckResultListener. Once appSettings is loaded, the request helpers (scalar
 * polling and the two-step temporary file upload) add the session as a query parameter to URLs
 * taken from it. It also downloads update packages over Wi-Fi, checks their signatures against the
 * installed app before launching the installer, and limits permission prompts to one per
 * permission per 48 hours using saved timestamps.
 */
package com.galvevio.mclient;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
    /**
     * Preference file holding appUrl and session; SAVE_KEY_REQUEST_PERMISSIONS names a separate
     * file mapping each permission name to the epoch-millisecond time it was last requested.
     */
    public static String SAVE_KEY = "App";
    private static String SAVE_KEY_REQUEST_PERMISSIONS = "REQUEST_PERMISSIONS";

    private static final String APP_VERSION_URL = "http://download.vendor.example/c5/app/android/version.txt";
    private static final String APP_URL_DIR = "http://download.vendor.example/c5/app/android/";

    /**
     * Set on every request sent through addRequest so onTerminate can cancel them together.
     */
    static String TAG = "TAG";

    RequestQueue requestQueue;

    private String appUrl;
    private AppSettings appSettings;
    private String session;
    private SessionSettings sessionSettings;
    private HashMap<String, Bitmap> imageCache = new HashMap<>();

    private BroadcastReceiver broadcastDownloadCompleteReceiver;
    /**
     * Id that DownloadManager returned for the update package, -1 until checkAppUpdate enqueues
     * one; updateFileName is the file name inside the "update" external files directory that the
     * receiver opens.
     */
    private long updateDownloadId = -1;
    private String updateFileName;
    /**
     * Download ids registered through registerDownloadingFile, mapped to full file paths; the
     * completion receiver checks these before the update id.
     */
    private HashMap<Long, String> downloadingFiles = new HashMap<>();

    /**
     * In-memory copy of the saved permission request times, loaded in onCreate and written back in
     * full by canRequestPermissions.
     */
    private HashMap<String, Date> requestPermissionDates;

    public String getAppUrl() {
        return appUrl;
    }
    /**
     * Switching servers drops everything tied to the old one: settings, session, session settings
     * and cached images. save must run before initialize, because initialize starts with reload,
     * which would otherwise bring back the old URL and session from preferences; saving the null
     * session also removes the stored one.
     */
    public void setAppUrl(String appUrl, final ICheckResultListener resultListener) {
        this.appUrl = appUrl;
        appSettings = null;
        session = null;
        sessionSettings = null;
        imageCache.clear();

        save();

        initialize(resultListener);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public String getSession() {
        return session;
    }
    public void setSession(String session) {
        this.session = session;
    }
    public SessionSettings getSessionSettings() {
        return sessionSettings;
    }

    /**
     * The tag is set after queueing and is only used by cancelAll in onTerminate.
     */
    public void addRequest(JsonObjectRequest request) {
        requestQueue.add(request);
        request.setTag(TAG);
    }

    /**
     * Needs appSettings loaded and a session. Posts {"scalars":[ids]} and reads a flat object of
     * id to value. Each good response goes to the listener and is followed at once by the same
     * request, and any Volley error also sends it again, so this is a continuous poll with the
     * same ids and listener. It stops only on the exception id checked below or a JSONException
     * while reading keys. Example: ids ["a","b"] and reply {"a":3,"b":0} give callback {a=3, b=0},
     * then a new POST.
     */
    public void getScalars(final String[] scalarIds, final IGetScalarsCallbackListener callbackListener) {
        String url = appSettings.getGetScalarsUrl() + "?" + appSettings.getSessionQueryStringName() + "=" + session;
        JSONObject params = new JSONObject();
        try {
            JSONArray scalarArray = new JSONArray();
            for (String scalarId : scalarIds) {
                scalarArray.put(scalarId);
            }
            params.put("scalars", scalarArray);
        } catch (JSONException e) {}

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        HashMap<String, String> result = new HashMap<>();
                        try {
                            Iterator<String> it = response.keys();
                            while (it.hasNext()) {
                                String scalarId = it.next();
                                // getString converts numbers to text, so 3 arrives as "3".
                                String scalarValue = response.getString(scalarId);

                                result.put(scalarId, scalarValue);
                            }

                            // keep polling unless the server reports this exception id
                            if (!result.containsKey("exception") || !"c4749a6d-0119-4321-ad2f-81a5b6d78ae8".equals(result.get("exception"))) {
                                callbackListener.callback(result);

                                getScalars(scalarIds, callbackListener);
                            }
                        } catch (JSONException e) {
                            // ignore
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getScalars(scalarIds, callbackListener);
                    }
                });

        addRequest(request);
    }

    /**
     * True for any non-empty URL; it says nothing about whether appSettings or the session are
     * ready.
     */
    public Boolean isValid() {
        return appUrl != null && appUrl.length() > 0;
    }

    /**
     * Each call replaces sessionSettings with a new instance, dropping the previous one even if
     * the new one then fails; login below does the same with credentials.
     */
    public void initializeSession(ICheckResultListener resultListener) {
        sessionSettings = new SessionSettings(this);
        sessionSettings.initialize(session, resultListener);
    }

    public void login(String userName, String password, ICheckResultListener resultListener) {
        sessionSettings = new SessionSettings(this);
        sessionSettings.login(userName, password, resultListener);
    }

    /**
     * Writes only appUrl and session; apply stores them asynchronously, and a null value removes
     * its key.
     */
    public void save() {
        SharedPreferences settings = getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = settings.edit();
        sharedPrefEditor.putString("appUrl", appUrl);
        sharedPrefEditor.putString("session", session);
        sharedPrefEditor.apply();
    }
    /**
     * Overwrites the in-memory URL and session with the saved ones, null when never saved.
     */
    private void reload() {
        SharedPreferences settings = getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);

        appUrl = settings.getString("appUrl", null);
        setSession(settings.getString("session", null));
    }

    /**
     * Each call builds a new ImageLoader, but all of them share imageCache keyed by URL, so a
     * bitmap fetched once is reused until setAppUrl clears the map; the map has no size limit.
     */
    public ImageLoader GetImageLoader() {
        return new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return imageCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCache.put(url, bitmap);
            }
        });
    }

    /**
     * First upload step: shows the size in a toast (0 for a null buffer), posts the raw bytes to
     * the write-blob URL, reads "TemporaryId" from the JSON text reply and passes it on to
     * addToUploadTempFile. resultListener may be null; on failure it gets false and the message.
     * This request is added to the queue directly, so it carries no TAG.
     */
    public void uploadTempFile(byte[] fileBuffer, final String fileName, final String mimeType, final ICheckResultListener resultListener) {
        Toast.makeText(this, "上传数据 " + Util.formatFileSize(fileBuffer == null ? 0 : fileBuffer.length), Toast.LENGTH_LONG).show();

        String writeBlobUrl = appSettings.getApiWriteBlobUrl() + "?" + appSettings.getSessionQueryStringName() + "=" + session;

        BlobRequest request = new BlobRequest(Request.Method.POST, writeBlobUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            String blobId = result.getString("TemporaryId");

                            addToUploadTempFile(blobId, fileName, mimeType, resultListener);
                        } catch (JSONException e) {
                            if (resultListener != null) {
                                resultListener.callback(false, e.getMessage());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (resultListener != null) {
                            resultListener.callback(false, error.getMessage());
                        }
                    }
                });
        request.setBody(fileBuffer);

        getRequestQueue().add(request);
    }
    /**
     * Second upload step: records the blob as a new _UploadTempFile entity through the batch-write
     * API, with the body
     * {"Items":[{"AddOperationId":id,"Data":{"EntityName":"_UploadTempFile","Status":"New","Items":{FileName,
     * TemporaryId, MimeType}}}]}. The listener gets true only after this write succeeds, together
     * with a toast naming the file.
     */
    private void addToUploadTempFile(String blobId, final String fileName, final String mimeType, final ICheckResultListener resultListener) {
        final MyApp app = this;
        JSONObject container = new JSONObject();
        try {
            JSONObject item = new JSONObject();
            item.put("FileName", fileName);
            item.put("TemporaryId", blobId);
            item.put("MimeType", mimeType);

            JSONArray batchOperations = new JSONArray();
            // The array is attached before it is filled; it is the same object, so the operation
            // put into it below still appears in container.
            container.put("Items", batchOperations);

            JSONObject batchOperation = new JSONObject();
            batchOperation.put("AddOperationId", appSettings.getAddUploadTempFileOperationId());
            batchOperations.put(batchOperation);

            JSONObject entity = new JSONObject();
            entity.put("EntityName", "_UploadTempFile");
            entity.put("Status", "New");
            entity.put("Items", item);

            batchOperation.put("Data", entity);
        } catch (JSONException e) {
            if (resultListener != null) {
                resultListener.callback(false, e.getMessage());
            }
        }

        String batchWriteApiUrl = appSettings.getApiBatchWriteUrl() + "?" + appSettings.getSessionQueryStringName() + "=" + session;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, batchWriteApiUrl, container,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Toast.makeText(app, "已上传文件 " + fileName, Toast.LENGTH_LONG).show();

                        if (resultListener != null) {
                            resultListener.callback(true, null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (resultListener != null) {
                            resultListener.callback(false, error.getMessage());
                        }
                    }
                });

        addRequest(request);
    }

    /**
     * Fetches the version JSON from the fixed URL; only a versionCode above 512 starts a download.
     * Example: {"versionCode":513,"versionName":"1.0.513"} fetches
     * "com.galvevio.mclient-v1.0.513-release.apk" from APP_URL_DIR, while 512 or lower only shows
     * a toast. Network errors and malformed replies are ignored without notice.
     */
    public void checkAppUpdate() {
        final MyApp app = this;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, APP_VERSION_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int versionCode = response.getInt("versionCode");

                            if (versionCode > 512) {
                                Toast.makeText(app, "正在下载最新版本，请稍候", Toast.LENGTH_LONG).show();

                                String versionName = response.getString("versionName");
                                updateFileName = "com.galvevio.mclient-v" + versionName + "-release.apk";

                                String url = APP_URL_DIR + updateFileName;

                                DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
                                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                // Together with the Wi-Fi network type this keeps the download off
                                // metered networks; DownloadManager holds it until such a network
                                // is available.
                                downloadRequest.setAllowedOverMetered(false);
                                downloadRequest.setAllowedOverRoaming(true);
                                downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                                downloadRequest.setDestinationInExternalFilesDir(app, "update", updateFileName);
                                DownloadManager dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                                // Kept so the completion receiver can tell the update apart from
                                // other downloads.
                                updateDownloadId = dm.enqueue(downloadRequest);
                            } else {
                                Toast.makeText(app, "当前已是最新版本", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // ignore
                    }
                });

        addRequest(request);
    }

    @Override
    public void onCreate() {
        // The crash handler is installed before anything else, and the queue must exist before any
        // request helper runs.
        super.onCreate();

        CrashHandler.getInstance().init(this);

        requestQueue = Volley.newRequestQueue(this);

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);

        requestPermissionDates = new HashMap<>();

        SharedPreferences settings = getSharedPreferences(SAVE_KEY_REQUEST_PERMISSIONS, Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String, ?>> permissions = settings.getAll().entrySet();
        for (Map.Entry<String, ?> permission : permissions) {
            String key = permission.getKey();
            // Values of zero or below are skipped, so a permission that was never stored or was
            // saved as 0 counts as never requested.
            long value = settings.getLong(permission.getKey(), 0L);
            if (value > 0) {
                requestPermissionDates.put(key, new Date(value));
            }
        }

        // 注册下载广播
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastDownloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 when the broadcast carries no id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // Registered downloads are matched first; for those, the file at the registered
                // path is deleted and the update branch is not reached.
                if (downloadingFiles.containsKey(downloadId)) {
                    String fileName = downloadingFiles.get(downloadId);

                    File file = new File(fileName);
                    file.delete();
                } else if (downloadId == updateDownloadId) {
                    // Rebuilds the same directory and file name that
                    // setDestinationInExternalFilesDir used.
                    File apk = new File(getExternalFilesDir("update") + File.separator + updateFileName);
                    // A package that fails the signature check is deleted, a toast is shown, and
                    // no installer is started.
                    if (!matchesInstalledPackage(apk)) {
                        apk.delete();
                        Toast.makeText(context, "更新包签名不符，已取消安装", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // 通过Intent安装APK文件
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkUri = FileProvider.getUriForFile(context, "com.galvevio.mclient.provider", apk);
                        newIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    } else {
                        newIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                    }
                    context.startActivity(newIntent);

                    // 结束自己
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        registerReceiver(broadcastDownloadCompleteReceiver, intentFilter);
    }

    /**
     * True only when the archive parses, has this app's package name, carries at least one
     * signature, and its signature set equals the installed app's; comparing sets ignores order. A
     * missing installed package gives false.
     */
    private boolean matchesInstalledPackage(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)
                    || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        requestQueue.cancelAll(TAG);

        unregisterReceiver(broadcastDownloadCompleteReceiver);
    }

    /**
     * Reloads first, so settings are always built from the saved URL rather than the in-memory
     * one. With no URL the listener is told at once and no AppSettings is created; otherwise it is
     * passed on to AppSettings.initialize.
     */
    public void initialize(ICheckResultListener resultListener) {
        reload();
        if (appUrl == null || appUrl.length() == 0) {
            resultListener.callback(false, "未设置应用地址");
            return;
        }

        appSettings = new AppSettings(this);

        appSettings.initialize(resultListener);
    }

    /**
     * Brings the app to a usable state with as few steps as needed. It reloads; fails with no URL;
     * runs initialize then initializeSession when appSettings is missing or invalid; runs only
     * initializeSession when there is no session; otherwise succeeds at once. Failure prompts get
     * a prefix naming the stage. resultListener is called without a null check, so it must not be
     * null.
     */
    public void directlyEnsureInit(final ICheckResultListener resultListener) {
        reload();

        if (!isValid()) {
            resultListener.callback(false, "未设置应用地址");
            return;
        }

        if (appSettings == null || !appSettings.getIsValid()) {
            initialize(new ICheckResultListener() {
                @Override
                public void callback(Boolean result, String prompt) {
                    if (!result) {
                        resultListener.callback(false, "初始化应用设置失败：" + prompt);
                    } else {
                        initializeSession(new ICheckResultListener() {

                            @Override
                            public void callback(Boolean result, String prompt) {
                                if (result) {
                                    resultListener.callback(true, null);
                                } else {
                                    resultListener.callback(false, "初始化会话失败：" + prompt);
                                }
                            }
                        });
                    }
                }
            });
            return;
        }

        if (sessionSettings == null || sessionSettings.getSession() == null || sessionSettings.getSession().length() == 0) {
            initializeSession(new ICheckResultListener() {

                @Override
                public void callback(Boolean result, String prompt) {
                    if (result) {
                        resultListener.callback(true, null);
                    } else {
                        resultListener.callback(false, "初始化会话失败：" + prompt);
                    }
                }
            });

            return;
        }

        resultListener.callback(true, null);
    }

    public void registerDownloadingFile(long downloadId, String fullFileName) {
        downloadingFiles.put(downloadId, fullFileName);
    }

    /**
     * 查看权限申请请求动作是否可以发起
     * @return 0为可以，其它表示要等待的小时数
     */
    public int canRequestPermissions(String[] permissions) {
        // A null or empty array returns 0 and stores nothing.
        if (permissions == null || permissions.length == 0) return 0;

        // A permission last asked at time last must wait until last plus 48 hours, which is last
        // minus begin. Example: asked 10.5 hours ago gives 37.5 hours, rounded up to 38 and
        // returned at once for the first permission still inside the window.
        Date begin = new Date(new Date().getTime() - 1000L * 60 * 60 * 48);

        Boolean needWrite = false;
        for (String permission : permissions) {
            if (requestPermissionDates.containsKey(permission)) {
                Date last = requestPermissionDates.get(permission);
                if (last.getTime() > begin.getTime()) {
                    return (int)Math.ceil(((double)last.getTime() - (double)begin.getTime()) / (1000 * 60 * 60));
                } else {
                    // An expired stamp is replaced by the current time, so an allowed call counts
                    // as a new request.
                    requestPermissionDates.remove(permission);
                    requestPermissionDates.put(permission, new Date());
                }
            } else {
                requestPermissionDates.put(permission, new Date());
            }
            needWrite = true;
        }

        // commit writes synchronously and rewrites every stored permission, not only the changed
        // ones.
        if (needWrite) {
            SharedPreferences settings = getSharedPreferences(SAVE_KEY_REQUEST_PERMISSIONS, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPrefEditor = settings.edit();

            for (String permission : requestPermissionDates.keySet()) {
                sharedPrefEditor.putLong(permission, requestPermissionDates.get(permission).getTime());
            }

            sharedPrefEditor.commit();
        }

        return 0;
    }
}
