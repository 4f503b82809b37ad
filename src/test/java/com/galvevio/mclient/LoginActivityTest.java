/*
 * Covers signing in and out against the stub server. loginScreen clears the saved session, starts
 * MainActivity, waits for it to finish and follows it to LoginActivity. login fills in the name
 * and password and presses the button. Each test then waits for the activity to finish or for a
 * dialog. It checks the session stored both on the app object and in the SAVE_KEY preferences.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in through LoginActivity, log out from the My tab. */
public class LoginActivityTest extends AppTestBase {

    /** As the app gets there: the launcher finds the settings but no session. */
    private LoginActivity loginScreen() throws Exception {
        // With a null session, MainActivity cannot open the menus and passes control on instead.
        saveState(null);
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.isFinishing());
        return (LoginActivity) follow(main);
    }

    private void login(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        click(login, R.id.login_button);
    }

    @Test
    public void loginSavesSessionAndOpensMainScreenThenLogoutOpensLogin() throws Exception {
        final LoginActivity login = loginScreen();
        login(login, "admin", "123456");
        waitFor(() -> login.isFinishing());
        String session = app.getSession();
        // The same session value is held in memory and saved under "session" in the preferences.
        assertEquals(session, app.getSharedPreferences(MyApp.SAVE_KEY, 0).getString("session", null));
        // The session settings for this user carry three menus, the same three the menu grid tests
        // show.
        assertEquals(3, app.getSessionSettings().getMenus().length());

        final MainActivity main = (MainActivity) follow(login);
        // Runs pending main-thread work, so the fragment transaction that shows the menus tab
        // completes before its visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.menusFragment.isVisible());

        // 14: log out
        main.myFragment.getView().findViewById(R.id.my_logout_button).performClick();
        waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout stores an empty string rather than removing the key, so the preference reads ""
        // and not null.
        assertEquals("", app.getSharedPreferences(MyApp.SAVE_KEY, 0).getString("session", null));

        // a restart lands on the login screen: the server dropped the session
        final MainActivity restarted = start(MainActivity.class);
        waitFor(() -> restarted.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerReasonAndStaysOnForm() throws Exception {
        final LoginActivity login = loginScreen();
        login(login, "admin", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && login.findViewById(R.id.login_button).isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message is the reason text sent by the server, shown as is.
        assertEquals("密码错误", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(login.isFinishing());
        // A failed login saves nothing, so the key is still absent.
        assertNull(app.getSharedPreferences(MyApp.SAVE_KEY, 0).getString("session", null));
    }

    @Test
    public void passwordIsSentPlainWhenSettingsDoNotAskForMd5() throws Exception {
        // The setting is changed before the login screen loads the settings, so the password goes
        // out unhashed; login still succeeds for this user.
        server.settings.put("PasswordMd5Preprocessed", false);
        final LoginActivity login = loginScreen();
        login(login, "zhang", "abc123");
        waitFor(() -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changeServerButtonOpensConfig() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.login_config_button);
        assertEquals(ConfigActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
