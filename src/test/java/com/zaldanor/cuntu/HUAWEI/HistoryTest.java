/*
 * Tests the history tab on real files written under Download/存图大师 on the emulated external
 * storage. The root lists folders, and a folder lists only its .jpg and .mp4 files. Tapping a
 * folder enters it, tapping a file starts a view intent, back climbs to the root before the exit
 * prompt, and a long press deletes after a confirm dialog.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class HistoryTest extends AppTestBase {

    private static File master() {
        return new File(Environment.getExternalStorageDirectory(), "Download/存图大师");
    }

    /**
     * Creates the parent folders and writes three bytes, so the file exists with content.
     */
    private static File make(String path) throws Exception {
        File file = new File(master(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    /**
     * Searches only the rows laid out at this moment, matching on their text.
     */
    private static View item(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.main_left_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (text(child, R.id.holder_history_text).equals(name)) {
                return child.findViewById(R.id.holder_history_root);
            }
        }
        throw new AssertionError("no item " + name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static MainActivity history() {
        MainActivity activity = launch();
        // Tapping main_bbb_1 opens the history tab, which reads the folders as they are at that
        // moment.
        click(activity, R.id.main_bbb_1);
        return activity;
    }

    @Test
    public void listsFoldersOpensFilesAndGoesBack() throws Exception {
        File jpg = make("20260101_120000/1234567.jpg");
        make("20260101_120000/1234568.mp4");
        // The .txt file is there to show that only the jpg and the mp4 are listed.
        make("20260101_120000/notes.txt");
        MainActivity activity = history();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.main_left_rv)).getAdapter().getItemCount());
        // The root shows one row, labelled as a folder.
        assertEquals("文件夹", text(item(activity, "20260101_120000"), R.id.holder_history_mask));

        item(activity, "20260101_120000").performClick();
        idle();
        // The path line shows the folder relative to external storage.
        assertEquals("/Download/存图大师/20260101_120000", text(activity, R.id.main_left_path));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.main_left_rv)).getAdapter().getItemCount());
        assertEquals("视频", text(item(activity, "1234568.mp4"), R.id.holder_history_mask));

        item(activity, "1234567.jpg").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The image is handed over as a content URI under the app's provider, not as a file path.
        assertEquals("content://com.zaldanor.cuntu.HUAWEI.provider/download/20260101_120000/1234567.jpg", view.getData().toString());
        assertTrue(jpg.exists());
        // With checkActivities(true), an intent that no app handles throws, so the video tap falls
        // back to the not-found toast.
        shadowOf(app()).checkActivities(true);
        item(activity, "1234568.mp4").performClick();
        assertEquals("未找到视频播放应用", toast());

        // back climbs to the root first, then asks to exit
        activity.onBackPressed();
        idle();
        assertEquals("/Download/存图大师", text(activity, R.id.main_left_path));
        // The first back only climbs to the root.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The second back at the root asks for one more press instead of closing.
        assertEquals("再按一次退出程序", toast());
    }

    @Test
    public void emptyTexts() {
        MainActivity activity = history();
        // With no master folder, the empty message shows and the path line is hidden.
        assertEquals("未曾获取过素材", text(activity, R.id.main_left_show));
        assertFalse(visible(activity, R.id.main_left_path));

        master().mkdirs();
        new File(master(), "20260101_120000").mkdirs();
        // Tapping the tab again reloads the list, which now holds the empty folder.
        click(activity, R.id.main_bbb_1);
        item(activity, "20260101_120000").performClick();
        idle();
        // An empty folder gets its own message, and the path line shows.
        assertEquals("该文件夹为空", text(activity, R.id.main_left_show));
        assertTrue(visible(activity, R.id.main_left_path));
    }

    @Test
    public void longPressDeletesAfterConfirming() throws Exception {
        File folder = make("20260101_120000/1234567.jpg").getParentFile();
        // A second folder shows that deleting one leaves its neighbour.
        make("20260101_120001/1234567.jpg");
        MainActivity activity = history();
        item(activity, "20260101_120000").performLongClick();
        assertEquals("确定删除此项吗？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog keeps the folder.
        assertTrue(folder.exists());

        item(activity, "20260101_120000").performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the folder with its file, and the list shrinks to one row.
        assertFalse(folder.exists());
        assertTrue(new File(master(), "20260101_120001").exists());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.main_left_rv)).getAdapter().getItemCount());
    }
}
