/*
 * Drives ConfigActivity through its three ways of setting the server address: typing into the
 * address field, tapping a demo button, and returning a scan result. Each test starts the activity
 * through the base class, acts on it, then waits either for the activity to finish or for an error
 * dialog. It then reads the address back from the app object and from its SAVE_KEY preferences.
 * The helper type fills the field and presses save in one step. dialogAfter waits until the save
 * attempt has settled before any dialog text is read.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Set the server by typing, by a demo button, or by scanning. */
public class ConfigActivityTest extends AppTestBase {

    /**
     * The text goes in exactly as given, spaces included, so the trimming being tested is done by
     * the activity and not by the test.
     */
    private void type(ConfigActivity config, String text) {
        ((EditText) config.findViewById(R.id.appUrl)).setText(text);
        click(config, R.id.save_button);
    }

    private Dialog dialogAfter(ConfigActivity config) throws Exception {
        // Both conditions are needed: a dialog alone can be showing before the save button is
        // enabled again, and then the form state asserted afterwards would not be final yet.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && config.findViewById(R.id.save_button).isEnabled());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a text view inside a dialog by id, such as the AlertDialog title or its message.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void typedAddressIsNormalisedSavedAndOpensLogin() throws Exception {
        final ConfigActivity config = start(ConfigActivity.class);
        type(config, "  127.0.0.1:" + server.getPort() + "/MRP  ");
        waitFor(() -> config.isFinishing());

        assertEquals(appUrl + "mrp/", app.getAppUrl());
        assertEquals(appUrl + "mrp/", app.getSharedPreferences(MyApp.SAVE_KEY, 0).getString("appUrl", null));
        assertTrue(app.getAppSettings().getIsValid());
        // The login URL is built under the saved address, so a valid settings object here means
        // settings were fetched from the server at that address.
        assertEquals(appUrl + "mrp/Libra.Web.Authentication.Login.aspx", app.getAppSettings().getLoginUrl());
        assertEquals(LoginActivity.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAddressShowsInputError() throws Exception {
        ConfigActivity config = start(ConfigActivity.class);
        type(config, "   ");
        // A blank address is refused before anything is saved, so the app's address stays null.
        assertEquals("输入错误", text(dialogAfter(config), androidx.appcompat.R.id.alertTitle));
        assertEquals(null, app.getAppUrl());
    }

    @Test
    public void addressWithoutServerShowsSaveErrorAndFormIsUsableAgain() throws Exception {
        ConfigActivity config = start(ConfigActivity.class);
        // With the server stopped, the save attempt cannot reach it, so the error path runs
        // instead of finishing.
        server.stop();
        type(config, appUrl);
        Dialog dialog = dialogAfter(config);
        assertEquals("应用地址保存错误", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(dialog, android.R.id.message).length() > 0);
        // After the failure, the input field is enabled again and the activity stays open for
        // another attempt.
        assertTrue(config.findViewById(R.id.appUrl).isEnabled());
        assertTrue(!config.isFinishing());
    }

    @Test
    public void demoButtonSavesItsAddress() throws Exception {
        final ConfigActivity config = start(ConfigActivity.class);
        // The demo button carries its own fixed address, which is saved as is, with a trailing
        // slash.
        click(config, R.id.config_demo_oa_button);
        waitFor(() -> config.isFinishing());
        assertEquals("http://oa.demo.example/", app.getAppUrl());
        assertTrue(app.getAppSettings().getIsValid());
    }

    @Test
    public void scannedAddressIsSaved() throws Exception {
        final ConfigActivity config = start(ConfigActivity.class);
        click(config, R.id.config_scan_button);
        // The scan button starts the journeyapps capture activity for a result; the test then
        // hands a result back itself, as the scanner would.
        ShadowActivity.IntentForResult scan = shadowOf(config).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());

        Intent result = new Intent().putExtra(Intents.Scan.RESULT, "127.0.0.1:" + server.getPort());
        shadowOf(config).receiveResult(scan.intent, Activity.RESULT_OK, result);
        waitFor(() -> config.isFinishing());
        // The scanned text is put into the field unchanged, while the saved address is its
        // normalised form.
        assertEquals("127.0.0.1:" + server.getPort(), ((EditText) config.findViewById(R.id.appUrl)).getText().toString());
        assertEquals(appUrl, app.getAppUrl());
    }
}
