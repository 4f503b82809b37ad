package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Scanner;

/** The menu page in BrowserActivity, and what the page asks of the app. */
public class BrowserActivityTest extends AppTestBase {
    private BrowserActivity browser;
    private WebView webView;

    private void open() throws Exception {
        saveState("admin");
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.menusFragment != null);
        String url = app.getAppSettings().getFramePageUrl() + "?url=pages%2Ftodo.html&session=" + app.getSession();
        Intent intent = new Intent(app, BrowserActivity.class)
                .putExtra(BrowserActivity.INTENT_EXTRA_URL, url)
                .putExtra(BrowserActivity.INTENT_EXTRA_LABEL, "待办");
        browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        webView = browser.findViewById(R.id.browser_webview);
    }

    private JavascriptBridge bridge() {
        return (JavascriptBridge) shadowOf(webView).getJavascriptInterface("mclient");
    }

    @Test
    public void showsFramePageWithBridgeTheServerPageCallsAndUpCloses() throws Exception {
        open();
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url.startsWith(appUrl + "Libra.Web.Frame.aspx?url="));
        assertEquals("待办", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge());
        try (InputStream in = new URL(url).openStream()) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("mclient.scan(") && page.contains("mclient.locate(") && page.contains("pages/todo.html"));
        }

        browser.callbackBrowser("done", "{\"a\":1}");
        assertEquals("done({\"a\":1})", shadowOf(webView).getLastEvaluatedJavascript());

        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void pageScanReturnsScannedTextToItsCallback() throws Exception {
        open();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge().scan("onScan", "");
        ShadowActivity.IntentForResult scan = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());

        shadowOf(browser).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "编号 \"A-1\""));
        assertEquals("onScan(\"编号 \\\"A-1\\\"\")", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void scanWithoutPermissionsIsThrottledFor48Hours() throws Exception {
        open();
        bridge().scan("onScan", "");
        assertNotNull(shadowOf(browser).getNextStartedActivityForResult());

        bridge().scan("onScan", "");
        assertNull(shadowOf(browser).getNextStartedActivityForResult());
        assertEquals("已拒绝权限申请，本功能暂不可用，48小时后可再次申请权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionTimesAreSavedAndTheWindowEndsAfter48Hours() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        long hour = 60L * 60 * 1000;
        app.getSharedPreferences("REQUEST_PERMISSIONS", Context.MODE_PRIVATE).edit()
                .putLong(camera[0], System.currentTimeMillis() - 10 * hour)
                .putLong(location[0], System.currentTimeMillis() - 49 * hour)
                .commit();
        app.onCreate(); // a new process reads the saved times

        assertEquals(38, app.canRequestPermissions(camera));
        assertEquals(0, app.canRequestPermissions(location));
        long saved = app.getSharedPreferences("REQUEST_PERMISSIONS", Context.MODE_PRIVATE).getLong(location[0], 0);
        assertTrue(System.currentTimeMillis() - saved < hour);
        assertEquals(48, app.canRequestPermissions(location));
        assertEquals(0, app.canRequestPermissions(new String[0]));
    }

    @Test
    public void locateRunsTheLocationClientAndItsListenerAnswersThePage() throws Exception {
        open();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        bridge().locate("onLocate", "");

        // AMap's service gives no fix here: its listener is fed as the client would feed it
        Class<?> listenerClass = Class.forName(JavascriptBridge.class.getName() + "$LocationListener");
        Constructor<?> constructor = listenerClass.getDeclaredConstructor(JavascriptBridge.class, AMapLocationClient.class, String.class);
        constructor.setAccessible(true);
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(31.5);
        location.setLongitude(120.25);
        location.setAddress("测试路 1 号");
        ((AMapLocationListener) constructor.newInstance(bridge(), new AMapLocationClient(browser), "onLocate")).onLocationChanged(location);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onLocate({") && js.contains("\"errorCode\":0") && js.contains("31.5") && js.contains("测试路 1 号"));

        ((AMapLocationListener) constructor.newInstance(bridge(), new AMapLocationClient(browser), "onLocate")).onLocationChanged(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"errorCode\":1"));
    }

    @Test
    public void pageDownloadGoesToItsOwnFolderWithFlagUntilComplete() throws Exception {
        open();
        String url = appUrl + "files/sample.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", "", "application/pdf", 26);

        File[] folders = app.getExternalFilesDir("attachments").listFiles();
        assertEquals(1, folders.length);
        File flag = new File(folders[0], "downloading.flag");
        assertTrue(flag.exists());

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        File target = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(folders[0], "sample.pdf"), target);

        // the host's download manager does the fetching and announces the end
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(target)) {
            out.write(in.readAllBytes());
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(flag.exists());
        assertTrue(target.length() > 0);
    }
}
