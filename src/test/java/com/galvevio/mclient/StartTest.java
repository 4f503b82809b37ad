package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

/** The launcher sends the user where the saved state allows. */
public class StartTest extends AppTestBase {

    private String startedFrom(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void noAddressOpensConfig() throws Exception {
        final MainActivity main = start(MainActivity.class);
        assertEquals(ConfigActivity.class.getName(), startedFrom(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsThatCannotLoadOpenConfig() throws Exception {
        app.getSharedPreferences(MyApp.SAVE_KEY, 0).edit().putString("appUrl", appUrl + "nothing/here/x/").commit();
        server.stop();
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.isFinishing());
        assertEquals(ConfigActivity.class.getName(), startedFrom(main));
    }

    @Test
    public void refusedSessionOpensLogin() throws Exception {
        saveState(null);
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedFrom(main));
    }

    @Test
    public void validSessionShowsTwoTabsMenusFirst() throws Exception {
        saveState("admin");
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.menusFragment.isVisible());
        assertTrue(main.myFragment.isHidden());

        click(main, R.id.main_tab_my);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.myFragment.isVisible());
        assertTrue(main.menusFragment.isHidden());
    }
}
