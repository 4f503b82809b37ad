/*
 * Checks the menu grid on MainActivity's menus tab: its layout, labels, icons, badge counts polled
 * from the server, rebinding of a row, and the browser intent opened by a tap. showMenus is static
 * and takes the running test as a parameter, so any AppTestBase test can call it. It saves a
 * logged-in state, starts MainActivity, waits for the fragment view and lays the grid out at
 * 1080×1920, so every item is a child. Badges are read as the last child of each item's image
 * container.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import q.rorbin.badgeview.QBadgeView;

/** The menu grid with live badges, and opening a menu. */
public class MenusFragmentTest extends AppTestBase {

    /**
     * Returns the grid and hands the activity back through the one-element array, since the method
     * has only one return value.
     */
    static RecyclerView showMenus(AppTestBase test, MainActivity[] mainOut) throws Exception {
        test.saveState("admin");
        final MainActivity main = test.start(MainActivity.class);
        test.waitFor(() -> main.menusFragment != null && main.menusFragment.getView() != null);
        RecyclerView grid = main.menusFragment.getView().findViewById(R.id.menus_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        mainOut[0] = main;
        return grid;
    }

    private static QBadgeView badge(View item) {
        ViewGroup container = item.findViewById(R.id.menu_entry_imgcontainer);
        // The badge view is the last child of the container, added after the icon.
        return (QBadgeView) container.getChildAt(container.getChildCount() - 1);
    }

    @Test
    public void gridShowsMenusWithIconsLabelsAndBadgesThatFollowTheServer() throws Exception {
        MainActivity[] main = new MainActivity[1];
        RecyclerView grid = showMenus(this, main);
        // Four columns, holding three menu entries.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getChildCount());

        View todo = grid.getChildAt(0);
        assertEquals("待办", ((TextView) todo.findViewById(R.id.menu_entry_label)).getText().toString());
        final NetworkImageView icon = todo.findViewById(R.id.menu_entry_img);
        // The icon is loaded over the network, so the test waits for a drawable before checking
        // the badge.
        waitFor(() -> icon.getDrawable() != null);
        assertEquals("3", badge(todo).getText().toString());
        assertEquals(View.VISIBLE, badge(todo).getVisibility());

        final QBadgeView uploads = badge(grid.getChildAt(1));
        // A zero count hides the badge with GONE rather than showing 0.
        assertEquals(View.GONE, uploads.getVisibility());
        // the all-zero scalarId gets no badge
        assertEquals(View.GONE, badge(grid.getChildAt(2)).getVisibility());

        // an upload changes the server's count, and the polling brings it to the badge
        app.uploadTempFile("x".getBytes(), "a.txt", "", null);
        waitFor(() -> "1".equals(uploads.getText().toString()) && uploads.getVisibility() == View.VISIBLE);
    }

    @Test
    public void recycledRowNoLongerTakesItsOldMenusCount() throws Exception {
        MainActivity[] main = new MainActivity[1];
        RecyclerView grid = showMenus(this, main);
        View row = grid.getChildAt(0);
        // Waits for the row's own count first, so that a later reply for this menu can be tested
        // after the row is rebound.
        waitFor(() -> "3".equals(badge(row).getText().toString()));

        // the todo row's holder is bound again, as scrolling does, to the menu without a count
        ((RecyclerView.Adapter) grid.getAdapter()).bindViewHolder(grid.getChildViewHolder(row), 2);
        assertEquals("通讯录", ((TextView) row.findViewById(R.id.menu_entry_label)).getText().toString());
        // Leaves time for any poll reply for the old menu; it must not turn the badge back on for
        // the new one.
        idleFor(1000);
        assertEquals(View.GONE, badge(row).getVisibility());
    }

    @Test
    public void tapOpensBrowserWithFramePageAndLabel() throws Exception {
        MainActivity[] main = new MainActivity[1];
        RecyclerView grid = showMenus(this, main);
        grid.getChildAt(0).performClick();

        Intent intent = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("待办", intent.getStringExtra(BrowserActivity.INTENT_EXTRA_LABEL));
        // The URL is the server's frame page, with the menu's page path percent-encoded in the url
        // parameter and the current session appended.
        assertEquals(appUrl + "Libra.Web.Frame.aspx?url=" + Uri.encode("pages/todo.html?view=mine") + "&session=" + app.getSession(),
                intent.getStringExtra(BrowserActivity.INTENT_EXTRA_URL));
        // The tap also sets the slide-in-from-right transition.
        assertEquals(R.anim.in_from_right, shadowOf(main[0]).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void pollingStopsWhenServerAnswersTheExceptionId() throws Exception {
        saveState("admin");
        final MainActivity main = start(MainActivity.class);
        waitFor(() -> main.menusFragment != null);
        final AtomicInteger replies = new AtomicInteger();
        // Java cannot create generic arrays, so a raw array holds the last reply for the callback
        // to fill in.
        final HashMap<String, String>[] last = new HashMap[1];
        // Asks for one scalar by id and counts every callback; more than one reply shows that the
        // request is repeated.
        app.getScalars(new String[]{"6a1f0c2e-8b3d-4c5a-9e7f-1d2c3b4a5e6f"}, new IGetScalarsCallbackListener() {
            @Override
            public void callback(HashMap<String, String> result) {
                replies.incrementAndGet();
                last[0] = result;
            }
        });
        // At least two replies prove polling is running before the session is changed.
        waitFor(() -> replies.get() >= 2);
        assertEquals("3", last[0].get("6a1f0c2e-8b3d-4c5a-9e7f-1d2c3b4a5e6f"));

        // The server does not know this session, so its reply is the exception id, after which
        // polling must stop.
        app.setSession("unknown");
        // A real sleep lets any request already in flight return, and idling then runs its
        // callback, so the count taken next is final.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        int stopped = replies.get();
        idleFor(1000);
        // No new replies after another second means polling has ended.
        assertEquals(stopped, replies.get());
        // The exception reply is not handed to the callback: the last result delivered is still an
        // ordinary one.
        assertNull(last[0].get("exception"));
        assertTrue(stopped >= 2);
    }
}
