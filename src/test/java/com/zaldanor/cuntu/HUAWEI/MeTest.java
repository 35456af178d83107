/*
 * Tests of the "me" tab and the help and about screens. Each click is checked by reading the next
 * activity the shadow recorded as started. The settings, about and help rows open screens of the
 * app. The four web rows first ask for confirmation in a dialog and then open a page by URL, and
 * declining opens nothing.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MeTest extends AppTestBase {

    private static String next(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void meTabOpensScreensAndPages() {
        MainActivity activity = launch();
        click(activity, R.id.main_small_1_button);
        assertEquals(HelpActivity.class.getName(), next(activity));

        click(activity, R.id.main_bbb_3);
        click(activity, R.id.main_right_1);
        assertEquals(SettingsActivity.class.getName(), next(activity));
        click(activity, R.id.main_right_6);
        assertEquals(AboutActivity.class.getName(), next(activity));

        String[] pages = {"https://app-pages.example/page_user", "https://app-pages.example/page_ysq",
                "https://app-pages.example/page_pay", "https://app-pages.example/"};
        int[] rows = {R.id.main_right_2, R.id.main_right_3, R.id.main_right_4, R.id.main_right_5};
        // Row i and page i share an index. Each row opens the confirm dialog, and its positive
        // button starts a VIEW intent for that page.
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(Intent.ACTION_VIEW + " " + pages[i], next(activity));
        }
        click(activity, R.id.main_right_5);
        // The same row is clicked again so the dialog can be checked. Its negative button must
        // start nothing, so no further intent is recorded.
        assertEquals("是否打开网页？", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aboutShowsVersionAndHelpOpens() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("版本：1.2.0", text(activity, R.id.about_1));
        // HelpActivity is only set up; the test passes as long as creating it does not throw.
        Robolectric.setupActivity(HelpActivity.class);
    }
}
