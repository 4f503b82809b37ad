/*
 * Covers the My tab, the terms and privacy screens, and the update check. myTab saves a logged-in
 * state and returns the fragment view once MainActivity has created it. opened clicks a button and
 * reads the next activity recorded on the application's shadow. One update test follows a newer
 * version through the DownloadManager shadow to the completion broadcast. The other starts a
 * second StubServer whose version.json matches the installed version and directs the update check
 * to it through http.proxyPort.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubserver.StubServer;

/** The My tab, the terms and privacy screens, and the update check. */
public class MyFragmentTest extends AppTestBase {

    private View myTab() throws Exception {
        saveState("admin");
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.myFragment != null && main.myFragment.getView() != null);
        return main.myFragment.getView();
    }

    private String opened(View tab, int button) {
        tab.findViewById(button).performClick();
        // Started activities are read from the application's shadow, not the activity's.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsAddressVersionAndOpensItsScreens() throws Exception {
        View tab = myTab();
        assertEquals(appUrl, ((TextView) tab.findViewById(R.id.my_app_url)).getText().toString());
        // The installed version name is 1.0.512; the update offered by the stub server is 1.0.513.
        assertEquals("v1.0.512", ((TextView) tab.findViewById(R.id.my_version)).getText().toString());
        assertEquals(DownloadsActivity.class.getName(), opened(tab, R.id.my_downloads_button));
        assertEquals(ServiceActivity.class.getName(), opened(tab, R.id.my_service_button));
        assertEquals(PrivateActivity.class.getName(), opened(tab, R.id.my_private_button));
    }

    @Test
    public void termsAndPrivacyShowTheirTextAndUpCloses() {
        ServiceActivity service = start(ServiceActivity.class);
        assertEquals("服务协议", ((Toolbar) service.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((TextView) service.findViewById(R.id.text_content)).getText().toString().startsWith("服务协议\n"));
        // The Up item finishes the screen.
        shadowOf(service).clickMenuItem(android.R.id.home);
        assertTrue(service.isFinishing());

        PrivateActivity privacy = start(PrivateActivity.class);
        assertEquals("隐私政策", ((Toolbar) privacy.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(((TextView) privacy.findViewById(R.id.text_content)).getText().toString().startsWith("隐私政策\n"));
    }

    @Test
    public void newerVersionIsDownloadedAndRefusedWhenItsSignatureDoesNotMatch() throws Exception {
        myTab().findViewById(R.id.my_update_button).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Pressing update queues exactly one download request and shows the downloading toast.
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        assertEquals("正在下载最新版本，请稍候", ShadowToast.getTextOfLatestToast());

        long id = 0;
        while (shadowOf(dm).getRequest(id) == null) id++;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        String url = shadowOf(request).getUri().toString();
        assertEquals("http://download.vendor.example/c5/app/android/com.galvevio.mclient-v1.0.513-release.apk", url);
        File apk = new File(shadowOf(request).getDestination().getPath());
        // The package is saved under the app's external "update" folder, with the file name taken
        // from the URL.
        assertEquals(new File(app.getExternalFilesDir("update"), "com.galvevio.mclient-v1.0.513-release.apk"), apk);

        // the host's download manager fetches it; the stand-in's package is unsigned
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(apk)) {
            // The DownloadManager shadow does not fetch anything, so the test copies the bytes
            // into the destination itself.
            out.write(in.readAllBytes());
        }
        // The completion broadcast with the request id is what sets off the signature check.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // A mismatched signature deletes the file, shows the refusal toast and starts no
        // installer.
        assertFalse(apk.exists());
        assertEquals("更新包签名不符，已取消安装", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameVersionIsReportedUpToDate() throws Exception {
        File data = Files.createTempDirectory("stub-data").toFile();
        // Copies only the top-level files of the stub data into a temp folder, so version.json can
        // be replaced without touching the shared data.
        for (File file : new File("stubs/server/data").listFiles()) {
            if (file.isFile()) Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // Same code and name as the installed build, so the check finds nothing newer.
        Files.write(new File(data, "version.json").toPath(), "{\"versionCode\": 512, \"versionName\": \"1.0.512\"}".getBytes());
        StubServer updates = new StubServer(data);
        updates.start(0);
        // The update check reaches this second server through the http.proxyPort system property.
        System.setProperty("http.proxyPort", String.valueOf(updates.getPort()));
        try {
            app.checkAppUpdate();
            waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
            // When the app is up to date, no download is queued.
            assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        } finally {
            updates.stop();
        }
    }
}
