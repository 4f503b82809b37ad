package com.galvevio.mclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Job 15: files shared by another app are uploaded to the server. */
public class ReceiverActivityTest extends AppTestBase {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Uri shared(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    private Uri shared(String name, String content) throws IOException {
        return shared(app.getExternalFilesDir("other-app"), name, content);
    }

    private ReceiverActivity receive(Intent intent) {
        return Robolectric.buildActivity(ReceiverActivity.class, intent).setup().get();
    }

    @Test
    public void oneSharedFileIsUploadedAfterStoragePermissionIsGranted() throws Exception {
        saveState("admin");
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("报告.txt", "内容")));
        waitFor(() -> shadowOf(receiver).getLastRequestedPermission() != null);
        assertEquals(appUrl, ((TextView) receiver.findViewById(R.id.receiver_app_url)).getText().toString());
        assertArrayEquals(STORAGE, shadowOf(receiver).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        receiver.onRequestPermissionsResult(ReceiverActivity.REQUEST_CODE_REQUEST_PERMISSIONS_STORAGE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> receiver.isFinishing());
        assertEquals("内容", new String(server.uploads.get("报告.txt"), "UTF-8"));
        assertEquals("已上传文件 报告.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalSharedFilesAreAllUploadedBeforeFinishing() throws Exception {
        saveState("admin");
        shadowOf(app).grantPermissions(STORAGE);
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("a.txt", "A"));
        uris.add(shared("b.txt", "B"));
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        waitFor(() -> receiver.isFinishing());
        waitFor(() -> server.uploads.size() == 2);
        assertEquals("A", new String(server.uploads.get("a.txt")));
        assertEquals("B", new String(server.uploads.get("b.txt")));
    }

    @Test
    public void notLoggedInShowsCannotShareAndOkCloses() throws Exception {
        saveState(null);
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("a.txt", "A")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("无法分享", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.isFinishing());
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void fileInsideTheAppsOwnDataIsRefused() throws Exception {
        saveState("admin");
        shadowOf(app).grantPermissions(STORAGE);
        Uri own = shared(new File(app.getApplicationInfo().dataDir, "shared_prefs"), "App.xml", "secret");
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, own));
        waitFor(() -> receiver.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传失败！"));
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void missingStreamFinishesAtOnce() {
        ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(receiver.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
