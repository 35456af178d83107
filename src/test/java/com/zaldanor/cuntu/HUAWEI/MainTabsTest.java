/*
 * Robolectric tests of the main screen, driven through the shared helpers of AppTestBase (launch,
 * click, visible, toast, later, settings). They check that each bottom tab swaps the panels shown,
 * enlarges its own label and shows its underline. They check that a recreated screen keeps exactly
 * one of its two fragments visible, both on the main screen and on the result screen. They also
 * cover the double-back exit rule with its time window and its off switch, and that a touch
 * outside the focused input hides the soft keyboard.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainTabsTest extends AppTestBase {

    /**
     * TextView.getTextSize reports pixels, so expected sizes given in dp are converted with the
     * activity's own display metrics before comparing. For example, 22 dp at density 1.5 is 33 px.
     */
    private static float dip(MainActivity activity, int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }

    @Test
    public void tabsSwitchAndBackTwiceExits() {
        MainActivity activity = launch();
        click(activity, R.id.main_bbb_1);
        assertTrue(visible(activity, R.id.main_left_show));
        assertFalse(visible(activity, R.id.main_get_button));
        assertTrue(visible(activity, R.id.main_bbb_1_line));
        assertEquals(dip(activity, 22), ((TextView) activity.findViewById(R.id.main_bbb_1_text)).getTextSize(), 0.01);

        click(activity, R.id.main_bbb_3);
        assertTrue(visible(activity, R.id.main_right_1));
        assertFalse(visible(activity, R.id.main_left_show));
        assertFalse(visible(activity, R.id.main_bbb_1_line));
        assertEquals(dip(activity, 18), ((TextView) activity.findViewById(R.id.main_bbb_1_text)).getTextSize(), 0.01);

        click(activity, R.id.main_bbb_2);
        assertTrue(visible(activity, R.id.main_get_button));
        // The first press only shows the "press again" toast and leaves the activity running. The
        // second press, made with no clock advance, finishes it.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreensShowOneTab() {
        ActivityController<MainActivity> main = launchController();
        click(main.get(), R.id.main_bbb_1);
        // recreate destroys and rebuilds the activity, so the fragment manager restores both
        // fragments. The counts below check that the restore does not leave both of them visible.
        main.recreate();
        idle();
        // After the rebuild the get tab's button is the one visible, not the tab clicked before
        // the recreate.
        assertEquals("1 of 2", shown(main.get()));
        assertTrue(visible(main.get(), R.id.main_get_button));

        ActivityController<DoneActivity> done = doneController(new TheData("JD"));
        click(done.get(), R.id.done_head_1);
        done.recreate();
        idle();
        assertEquals("1 of 2", shown(done.get()));
        assertTrue(visible(done.get(), R.id.f_img_none));
    }

    /** How many of the screen's fragments show, of how many. */
    private static String shown(AppCompatActivity activity) {
        // The count goes over every fragment the manager holds. Two fragments with one hidden give
        // "1 of 2", and none hidden would give "2 of 2".
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        int shown = 0;
        for (Fragment fragment : fragments) {
            shown += fragment.isHidden() ? 0 : 1;
        }
        return shown + " of " + fragments.size();
    }

    @Test
    public void backRules() {
        // the second press must come within 1.6 s
        MainActivity activity = launch();
        activity.onBackPressed();
        // Advancing 1700 ms passes the 1.6 s window, so the next press counts as a first press
        // again: another toast and no finish.
        later(1700);
        // Clearing the toasts makes toast() report only what the second press shows, not the
        // leftover toast from the first.
        ShadowToast.reset();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出程序", toast());

        // with double back off the first press exits
        settings().setTwo(0);
        activity = launch();
        ShadowToast.reset();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(toast());
    }

    @Test
    public void tapOutsideInputHidesKeyboard() {
        MainActivity activity = launch();
        EditText input = activity.findViewById(R.id.main_edit);
        // Advancing the clock 300 ms lets the opening animation finish so the input panel is on
        // screen before focusing.
        later(300);  // the input panel shows after the opening animation
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The shadow makes the activity report the input as its current focus, which the touch
        // handling consults.
        shadowOf(activity).setCurrentFocus(input);
        imm.showSoftInput(input, 0);
        int[] at = new int[2];
        input.getLocationInWindow(at);
        touch(activity, at[0] + 1, at[1] + 1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        touch(activity, at[0] + 1, at[1] - 1);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    /**
     * Only an ACTION_DOWN is dispatched, with no UP, so the checks depend on the activity acting
     * on the down event alone.
     */
    private static void touch(MainActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }
}
