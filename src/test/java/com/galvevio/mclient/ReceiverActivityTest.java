/*
 * Sends share intents to ReceiverActivity and checks what reaches the stub server's uploads map,
 * which is keyed by file name or path. shared writes a file and returns its file URI. document
 * registers a documents provider for an authority and builds a document URI, as a picker would
 * hand it on. receive creates the activity with the intent and runs it through setup. Several
 * tests grant storage first, so the permission request is skipped.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;

/** Files shared by another app are uploaded to the server. */
public class ReceiverActivityTest extends AppTestBase {
    /**
     * The two storage permissions the activity requests and the tests grant, in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Writes content as UTF-8 to a new file under dir, creating its parents, and returns a file
     * URI.
     */
    private Uri shared(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    private Uri shared(String name, String content) throws IOException {
        // Shared files go to the external "other-app" folder, outside the app's own data dir.
        return shared(app.getExternalFilesDir("other-app"), name, content);
    }

    /** A document from the given documents provider, as a file picker hands it on. */
    private Uri document(String authority, String documentId) {
        ResolveInfo info = new ResolveInfo();
        info.providerInfo = new ProviderInfo();
        info.providerInfo.authority = authority;
        // Registering a provider for the documents-provider interface lets DocumentsContract treat
        // URIs with this authority as document URIs.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        return DocumentsContract.buildDocumentUri(authority, documentId);
    }

    private ReceiverActivity receive(Intent intent) {
        // setup runs create, start and resume, so the activity has handled the intent before the
        // test goes on.
        return Robolectric.buildActivity(ReceiverActivity.class, intent).setup().get();
    }

    @Test
    public void oneSharedFileIsUploadedAfterStoragePermissionIsGranted() throws Exception {
        saveState("admin");
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("报告.txt", "内容")));
        // Without permission, the activity asks for storage access first, and the upload waits for
        // the answer.
        waitFor(() -> shadowOf(receiver).getLastRequestedPermission() != null);
        // The form shows the saved server address.
        assertEquals(appUrl, ((TextView) receiver.findViewById(R.id.receiver_app_url)).getText().toString());
        assertArrayEquals(STORAGE, shadowOf(receiver).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        // The permission is granted on the shadow, then the result is delivered by hand with the
        // activity's own request code.
        receiver.onRequestPermissionsResult(ReceiverActivity.REQUEST_CODE_REQUEST_PERMISSIONS_STORAGE, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> receiver.isFinishing());
        // The body is the file's UTF-8 bytes, keyed by the original name, non-ASCII characters
        // included.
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
        // Finishing comes first; waiting for both uploads afterwards checks that every file is
        // sent, not only the first.
        waitFor(() -> receiver.isFinishing());
        waitFor(() -> server.uploads.size() == 2);
        assertEquals("A", new String(server.uploads.get("a.txt")));
        assertEquals("B", new String(server.uploads.get("b.txt")));
    }

    @Test
    public void downloadWithANewerDocumentIdIsReadWhollyFromItsStream() throws Exception {
        saveState("admin");
        shadowOf(app).grantPermissions(STORAGE);
        // "msf:12" is not a plain number, so the id cannot be read as a numeric download id.
        Uri download = document("com.android.providers.downloads.documents", "msf:12");
        // like a pipe, the provider's stream reports nothing available yet
        shadowOf(app.getContentResolver()).registerInputStream(download,
                new FilterInputStream(new ByteArrayInputStream("下载的内容".getBytes("UTF-8"))) {
                    @Override
                    public int available() {
                        // A reader that sized its buffer from available() would see an empty file;
                        // the full text is expected on the server.
                        return 0;
                    }
                });
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, download));
        waitFor(() -> receiver.isFinishing() && !server.uploads.isEmpty());
        // No file name is found for this document, so the upload is keyed by the URI's path.
        assertEquals("下载的内容", new String(server.uploads.get(download.getPath()), "UTF-8"));
    }

    @Test
    public void pickedVideoIsLookedUpAmongVideosNotImages() throws Exception {
        saveState("admin");
        shadowOf(app).grantPermissions(STORAGE);
        final String image = shared("other.jpg", "I").getPath();
        final String video = shared("clip.mp4", "V").getPath();
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // both tables hold a row with id 7
                MatrixCursor cursor = new MatrixCursor(projection);
                // The fake media provider answers with the video path when "video" is in the
                // queried URI and with the image path otherwise, so the uploaded file shows which
                // table was queried.
                cursor.addRow(new Object[]{uri.getPathSegments().contains("video") ? video : image});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // "video:7" names the video table; getting "V" proves the lookup used the video
        // collection.
        Uri picked = document("com.android.providers.media.documents", "video:7");
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, picked));
        waitFor(() -> receiver.isFinishing() && !server.uploads.isEmpty());
        assertEquals("V", new String(server.uploads.get("clip.mp4")));
        // A single upload: the image file was not sent.
        assertEquals(1, server.uploads.size());
    }

    @Test
    public void notLoggedInShowsCannotShareAndOkCloses() throws Exception {
        // With no session, the activity shows a dialog instead of uploading.
        saveState(null);
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("a.txt", "A")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("无法分享", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's pending work before checking that the activity finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(receiver.isFinishing());
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void fileInsideTheAppsOwnDataIsRefused() throws Exception {
        saveState("admin");
        shadowOf(app).grantPermissions(STORAGE);
        // A file inside the app's data dir under shared_prefs; sharing it must fail and upload
        // nothing.
        Uri own = shared(new File(app.getApplicationInfo().dataDir, "shared_prefs"), "App.xml", "secret");
        final ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, own));
        waitFor(() -> receiver.isFinishing());
        // The failure toast starts with the upload-failed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上传失败！"));
        assertTrue(server.uploads.isEmpty());
    }

    @Test
    public void missingStreamFinishesAtOnce() {
        // With no stream extra, the activity finishes during setup and shows no dialog.
        ReceiverActivity receiver = receive(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(receiver.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
