/*
 * SettingsActivity is checked for the two column counts and three on/off switches. Each button
 * press updates the shown label and the value kept in settings(). A second activity built
 * afterwards must show the kept values, which proves they were stored and not only displayed.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsCycleToggleAndAreKept() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("版本 1.2.0", text(activity, R.id.set_version));
        // The default column count is 3.
        assertEquals("3", text(activity, R.id.set_1_2));

        // Two presses take 3 to 1. One press of set_1_1 then takes 1 to 4, so the count wraps
        // within its range rather than stopping at the end.
        click(activity, R.id.set_1_3);
        click(activity, R.id.set_1_3);
        assertEquals("1", text(activity, R.id.set_1_2));
        assertEquals(1, settings().getLieNum());
        click(activity, R.id.set_1_1);
        assertEquals(4, settings().getLieNum());

        // Three presses of set_15_1 reach 4, and set_15_3 then takes 4 to 1, again wrapping.
        click(activity, R.id.set_15_1);
        click(activity, R.id.set_15_1);
        click(activity, R.id.set_15_1);
        assertEquals("4", text(activity, R.id.set_15_2));
        click(activity, R.id.set_15_3);
        assertEquals(1, settings().getHisLieNum());

        // Each switch press flips both the label between 开 (on) and 关 (off) and the stored 1 or 0.
        click(activity, R.id.set_2_1);
        assertEquals("关", text(activity, R.id.set_2_2));
        assertEquals(0, settings().getAutoP());
        click(activity, R.id.set_3_3);
        assertEquals("开", text(activity, R.id.set_3_2));
        assertEquals(1, settings().getMustShow());
        click(activity, R.id.set_4_1);
        assertEquals("关", text(activity, R.id.set_4_2));
        assertEquals(0, settings().getTwo());

        // a new screen reads what was kept
        activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("4", text(activity, R.id.set_1_2));
        assertEquals("1", text(activity, R.id.set_15_2));
        assertEquals("关", text(activity, R.id.set_2_2));
        assertEquals("开", text(activity, R.id.set_3_2));
        assertEquals("关", text(activity, R.id.set_4_2));
    }
}
