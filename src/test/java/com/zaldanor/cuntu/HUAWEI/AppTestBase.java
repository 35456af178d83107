/*
 * Robolectric helpers that drive the app through its views, as a user would. Work posted to the
 * main looper runs only when idle() or later() drains it, and click, press and page all drain it
 * after acting. launchController marks consent as given and grants storage before building
 * MainActivity. showSource and page reach the extractor through the my_js interface on the main
 * WebView, so they need a get() first.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** What the tests share: the app as a user meets it after the privacy dialog was accepted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static XmlSettings settings() {
        // Each call builds a new XmlSettings over the same application, so values set here are the
        // ones the activities read.
        return new XmlSettings(app());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long millis) {
        // Advances the clock and runs tasks due in that time; for example, later(900) lets three
        // 300 ms polls fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** MainActivity, shown and focused, after the privacy dialog was accepted and storage granted. */
    protected static ActivityController<MainActivity> launchController() {
        // setUser(1) counts as accepted consent, so no privacy dialog opens.
        settings().setUser(1);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() creates, starts and resumes the activity; the focus change then follows, as on a
        // real screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        idle();
        return controller;
    }

    protected static MainActivity launch() {
        return launchController().get();
    }

    protected static ActivityController<DoneActivity> doneController(TheData data) {
        // The TheData travels as the serializable data extra, the way the get tab sends it.
        Intent intent = new Intent(app(), DoneActivity.class).putExtra("data", data);
        ActivityController<DoneActivity> controller = Robolectric.buildActivity(DoneActivity.class, intent).setup();
        idle();
        return controller;
    }

    protected static DoneActivity done(TheData data) {
        return doneController(data).get();
    }

    protected static void click(Activity activity, int id) {
        // performClick calls the listener even on a hidden view; idle() then runs whatever the
        // listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean visible(Activity activity, int id) {
        // isShown is true only when this view and all of its ancestors are visible.
        return activity.findViewById(id).isShown();
    }

    protected static String toast() {
        // Null when no toast has been shown yet in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(int button) {
        // The button is looked up on the latest dialog only.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Puts the link in the input and taps get. */
    protected static void get(MainActivity activity, String link) {
        ((EditText) activity.findViewById(R.id.main_edit)).setText(link);
        click(activity, R.id.main_get_button);
    }

    /** Hands the html to the extractor's my_js bridge, on the calling thread. */
    protected static void showSource(MainActivity activity, String html) throws Exception {
        WebView webView = activity.findViewById(R.id.main_web_view);
        // This is null until a get() has registered my_js on this WebView.
        Object js = shadowOf(webView).getJavascriptInterface("my_js");
        Method showSource = js.getClass().getDeclaredMethod("showSource", String.class);
        // The bridge class sits in another package and is not public, so the reflective invoke
        // needs setAccessible.
        showSource.setAccessible(true);
        // Runs on the calling thread, so anything the extractor posts waits for the next idle().
        showSource.invoke(js, html);
    }

    /** Hands each page's html to the extractor's my_js bridge, as the page would. */
    protected static void page(MainActivity activity, String... htmls) throws Exception {
        for (String html : htmls) {
            // Idling after each dump lets posted scrolls and messages run before the next one,
            // like polls arriving one at a time.
            showSource(activity, html);
            idle();
        }
    }

    /** The result that the get tab hands to the result screen. */
    protected static TheData result(MainActivity activity) {
        // Takes the next started intent from the queue; a second call returns the one after it, or
        // null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return (TheData) intent.getSerializableExtra("data");
    }
}
