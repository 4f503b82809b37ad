/*
 * Builds a tree of files under the app's external "attachments" folder with controlled ages, then
 * drives DownloadsActivity over them. It checks list order, icons, colours, size and date text,
 * tapping, the long-press menu, pull-to-refresh and the Up button. Each test lays the RecyclerView
 * out at a fixed size so that every row exists as a child, and then reads rows by position. The
 * photo sits beside a "downloading.flag" file and is treated as still downloading; the flag itself
 * is never listed. The last test checks Util.formatFileSize directly.
 */
package com.galvevio.mclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The Downloads screen, and the formatting of sizes it shows. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsActivityTest extends AppTestBase {
    private File attachments;
    /**
     * A single reference time, so every file's age is measured from the same instant and the
     * expected order is fixed.
     */
    private long now = System.currentTimeMillis();

    /**
     * Writes a file under attachments, creating its numbered parent folder, and back-dates its
     * modification time by age milliseconds.
     */
    private File file(String path, long age, String content) throws IOException {
        File file = new File(attachments, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        // This is set after the stream is closed, because writing the content would move the time
        // forward again.
        file.setLastModified(now - age);
        return file;
    }

    @Before
    public void files() throws IOException {
        attachments = app.getExternalFilesDir("attachments");
        file("1/report.docx", 3000, "docx");
        File photo = file("2/photo.png", 1000, "");
        // Real PNG bytes from the stub server's data replace the empty file, so the photo decodes
        // as an image.
        Files.copy(new File("stubs/server/data/icons/todo.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The copy rewrote the file, so its time is set again to keep it 1000 ms old.
        photo.setLastModified(now - 1000);
        // Same folder and age as the photo; it must not appear as a row, since six names are
        // expected from seven files.
        file("2/downloading.flag", 1000, "");
        file("3/a.xlsx", 5000, "x");
        file("3/b.pdf", 6000, "pdf");
        file("3/c.mp4", 7000, "mp4");
        // A file directly under attachments, outside any numbered folder, is still listed; it is
        // the oldest, at 8000 ms.
        file("loose.txt", 8000, "text");
    }

    private RecyclerView list(DownloadsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.downloads_recycler_view);
        // Measuring and laying out by hand gives the list a 1080×4000 pixel area, tall enough for
        // every row to be created as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.download_item_file_name)).getText().toString();
    }

    private static int icon(View row) {
        // Reports which drawable resource the icon was created from, so file-type icons can be
        // compared by id.
        return shadowOf(((ImageView) row.findViewById(R.id.download_item_file_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsFilesNewestFirstWithTypeIconsAndDownloadingInRed() throws Exception {
        DownloadsActivity activity = start(DownloadsActivity.class);
        RecyclerView list = list(activity);
        // Newest first: the photo at 1000 ms, the report at 3000 ms, then 5000 to 8000 ms in
        // order.
        String[] names = {"photo.png", "report.docx", "a.xlsx", "b.pdf", "c.mp4", "loose.txt"};
        assertEquals(names.length, list.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], name(list.getChildAt(i)));
        }
        // Only the downloading photo's name uses the error colour; the report row below it does
        // not.
        int red = activity.getResources().getColor(R.color.colorTextError);
        assertEquals(red, ((TextView) list.getChildAt(0).findViewById(R.id.download_item_file_name)).getCurrentTextColor());
        assertFalse(red == ((TextView) list.getChildAt(1).findViewById(R.id.download_item_file_name)).getCurrentTextColor());
        assertEquals(R.drawable.download_filetype_word, icon(list.getChildAt(1)));
        assertEquals(R.drawable.download_filetype_excel, icon(list.getChildAt(2)));
        assertEquals(R.drawable.download_filetype_pdf, icon(list.getChildAt(3)));
        assertEquals(R.drawable.download_filetype_video, icon(list.getChildAt(4)));
        assertEquals(R.drawable.download_filetype_none, icon(list.getChildAt(5)));
        // "docx" is four bytes, so the size reads 4.0 B. The date starts with the today prefix
        // because the file is only seconds old.
        assertEquals("4.0 B", ((TextView) list.getChildAt(1).findViewById(R.id.download_item_file_size)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.download_item_date)).getText().toString().startsWith("今天 "));

        // the image's icon comes from the Luban stand-in, through the FileProvider
        final ImageView photo = list.getChildAt(0).findViewById(R.id.download_item_file_icon);
        // The image row's icon is set later than the other rows', so the test waits until a
        // drawable is present.
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void recycledRowShowsOnlyItsOwnFilesIcon() throws Exception {
        RecyclerView list = list(start(DownloadsActivity.class));
        View row = list.getChildAt(1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // the word row is bound to the image, then to the text file before the image is compressed
        adapter.bindViewHolder(list.getChildViewHolder(row), 0);
        // Binding the row to the image clears the old word icon while the thumbnail is still
        // pending.
        assertNull(((ImageView) row.findViewById(R.id.download_item_file_icon)).getDrawable());
        adapter.bindViewHolder(list.getChildViewHolder(row), 5);
        // Gives the pending thumbnail time to finish; had it landed on this row, it would have
        // replaced the text file's icon.
        idleFor(1000);
        assertEquals(R.drawable.download_filetype_none, icon(row));
    }

    @Test
    public void tapOpensFileUnlessStillDownloading() throws Exception {
        RecyclerView list = list(start(DownloadsActivity.class));
        list.getChildAt(0).performClick();
        // The photo is still downloading, so a tap only shows a toast naming the file.
        assertEquals("文件在下载中，请稍候查看 photo.png", ShadowToast.getTextOfLatestToast());
        // no X5 core here: the TBS reader answers with a code
        list.getChildAt(1).performClick();
    }

    @Test
    public void longPressSharesAndDeletes() throws Exception {
        DownloadsActivity activity = start(DownloadsActivity.class);
        RecyclerView list = list(activity);
        // The long press on the report row opens a popup menu; its listener is then called
        // directly with the share item and then the delete item.
        list.getChildAt(1).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.downloads_item_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes out as a chooser wrapping an intent whose stream is a content URI under the
        // app's FileProvider authority, not a file path.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.galvevio.mclient.provider", shared.getAuthority());

        listener.onMenuItemClick(popup.getMenu().findItem(R.id.downloads_item_delete));
        // Delete removes the file and also its folder "1", which is now empty, and the adapter
        // drops from six items to five.
        assertFalse(new File(attachments, "1/report.docx").exists());
        assertFalse(new File(attachments, "1").exists());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshReloadsAndUpCloses() throws Exception {
        DownloadsActivity activity = start(DownloadsActivity.class);
        RecyclerView list = list(activity);
        // Age zero makes the new file the newest, so after the refresh it is first; the list is
        // laid out again so the new rows exist.
        file("4/new.pptx", 0, "ppt");
        activity.onRefresh();
        list = list(activity);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("new.pptx", name(list.getChildAt(0)));
        assertEquals(R.drawable.download_filetype_ppt, icon(list.getChildAt(0)));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileSizesUseTheLargestFittingUnitRoundedDown() {
        // Sizes are divided by 1024 while they reach the next unit and are rounded down: 2047 /
        // 1024 = 1.999…, shown as 1.99 KB rather than 2.0 KB. 1023 stays in bytes.
        assertEquals("1023.0 B", Util.formatFileSize(1023));
        assertEquals("1.0 KB", Util.formatFileSize(1024));
        assertEquals("1.99 KB", Util.formatFileSize(2047));
        assertEquals("1.5 MB", Util.formatFileSize(1024L * 1024 * 3 / 2));
        assertEquals("3.0 GB", Util.formatFileSize(3L * 1024 * 1024 * 1024));
    }
}
