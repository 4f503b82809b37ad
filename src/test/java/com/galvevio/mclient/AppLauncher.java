package com.galvevio.mclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as the launcher does, in Robolectric against the server stand-in, and prints
 * what the screen then shows. Run by the README's start command; surefire's default run leaves it
 * out. With -Dlaunch.user=admin the stand-in's address and a session of that user are saved first.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        String user = System.getProperty("launch.user", "");
        if (!user.isEmpty()) {
            saveState(user);
        }
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.isFinishing() || main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        Activity shown = main.isFinishing() ? follow(main) : main;
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("\n== server stand-in: " + appUrl);
        System.out.println("== screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView(), "");
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 && view.getResources() != null ? resourceName(view) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), id.isEmpty() ? indent : indent + "  ");
            }
        }
    }

    private static String resourceName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
