/*
 * Tests what happens at launch: the consent dialog on first run, the storage request and its
 * refusals, and the daily top-up of trials. Unlike launch(), firstLaunch builds MainActivity
 * without the consent flag or the permission. Permission answers are fed in by calling
 * onRequestPermissionsResult directly with request code 1.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LaunchTest extends AppTestBase {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static MainActivity firstLaunch() {
        // No consent flag and no grant, so the activity behaves as on a fresh install.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void firstLaunchAsksConsentOnGetTabThenStorage() {
        MainActivity activity = firstLaunch();
        assertTrue(visible(activity, R.id.main_get_button));
        // The get tab is the one shown behind the dialog, with the three trials of a fresh
        // install.
        assertEquals("剩 余  3  次", text(activity, R.id.main_small_2_title));
        assertTrue(dialog().isShowing());
        TextView notice = dialog().findViewById(R.id.textview_text);
        assertEquals(app().getText(R.string.main_content).toString(), notice.getText().toString());
        // The notice text carries link spans, and the first one must point to the user agreement
        // page.
        URLSpan[] links = ((Spanned) notice.getText()).getSpans(0, notice.length(), URLSpan.class);
        assertEquals("https://app-pages.example/page_user", links[0].getURL());

        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, settings().getUser());
        // Accepting stores user 1 and goes straight to the storage request.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusingConsentCloses() {
        MainActivity activity = firstLaunch();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("不同意用户协议和隐私政策，您将无法使用存图大师APP", toast());
        // Refusing closes the app and leaves the consent flag at 0.
        assertTrue(activity.isFinishing());
        assertEquals(0, settings().getUser());
    }

    @Test
    public void storageDeniedThreeTimesCloses() {
        settings().setUser(1);
        MainActivity activity = firstLaunch();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(1, STORAGE, denied);
        activity.onRequestPermissionsResult(1, STORAGE, denied);
        // Two denials leave the activity open.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(1, STORAGE, denied);
        // The third denial closes it with the reason toast.
        assertTrue(activity.isFinishing());
        assertEquals("存图大师需要存储访问权限才能正常获取、保存素材。", toast());
    }

    @Test
    public void rationaleAfterDenialAsksAgainOrCloses() {
        settings().setUser(1);
        // With a rationale due, launch shows an explanation dialog before asking.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        MainActivity activity = firstLaunch();
        assertEquals("提示", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button asks for storage again.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        // A further denial brings the dialog back, and its negative button closes the app.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newDayTopsUpTrials() {
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        // Pairs of the count before and after a day change: -1 becomes 3, 0 becomes 1, and 2 stays
        // 2.
        int[][] numBeforeAfter = {{-1, 3}, {0, 1}, {2, 2}};
        for (int[] num : numBeforeAfter) {
            settings().setToday(Integer.parseInt(yesterday));
            settings().setNum(num[0]);
            launch();
            assertEquals(num[1], settings().getNum());
        }
        // the same day of month a month ago counts as a new day
        Calendar now = Calendar.getInstance();
        Calendar monthAgo = (Calendar) now.clone();
        monthAgo.add(Calendar.MONTH, -1);
        if (monthAgo.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {// a shorter month: the one before it
            // For example, on the 31st, one month back can land on a 30th; going back one more
            // month and setting the 31st gives a month that has that day.
            monthAgo.add(Calendar.MONTH, -1);
            monthAgo.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        }
        settings().setToday(Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(monthAgo.getTime())));
        settings().setNum(0);
        launch();
        // The same day of the month, one month earlier, is still a new day, so 0 becomes 1.
        assertEquals(1, settings().getNum());
        // the same day leaves the count alone
        settings().setNum(0);
        launch();
        // A second launch on the same day leaves 0 alone.
        assertEquals(0, settings().getNum());
    }
}
