/*
 * Tests for the get tab: checking a pasted link and naming its source, spending daily trials, and
 * the auto-paste and always-show settings. Every test starts from launch(), so consent is already
 * given. Trial counts are read back from the settings after each tap.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;

import org.junit.Test;

public class GetLinkTest extends AppTestBase {
    /**
     * A recognised link, reused so that the free repeat can be shown.
     */
    private static final String JD = "https://item.jd.com/100012043978.html";

    @Test
    public void getSpendsATrialShowsGettingStateAndStopReturnsToIdle() {
        MainActivity activity = launch();
        get(activity, JD);
        // A fresh install has three trials, and one get leaves two.
        assertEquals(2, settings().getNum());
        assertEquals("剩 余  2  次", text(activity, R.id.main_small_2_title));
        assertEquals("获取素材中……", text(activity, R.id.main_title_a));
        assertTrue(visible(activity, R.id.main_stop_button));
        assertFalse(visible(activity, R.id.main_get_button));
        // 900 ms lets the first polls run, so the source label appears; the small_r button appears
        // with it.
        later(900);
        assertEquals("来源：JD", text(activity, R.id.main_title_b));
        assertTrue(visible(activity, R.id.main_small_r));

        click(activity, R.id.main_small_r);
        // Tapping small_r shows the page being worked on.
        assertTrue(visible(activity, R.id.main_web_view));

        click(activity, R.id.main_stop_button);
        // Stop brings back the idle title and the get button, and hides the page.
        assertEquals("粘贴链接到输入框", text(activity, R.id.main_title_a));
        assertTrue(visible(activity, R.id.main_get_button));
        assertFalse(visible(activity, R.id.main_web_view));
    }

    @Test
    public void linkCheckAndSourceNaming() {
        TheTool tool = new TheTool(launch());
        // Each rejected input yields no and ？ and shows its own toast: empty input, a too-short
        // URL, and text without http.
        String[][] rejected = {{"", "输入为空"}, {"http://a", "网址异常"}, {"复制这段话打开淘宝看看吧", "网址必须包含http"}};
        for (String[] input : rejected) {
            assertArrayEquals(new String[]{"no", "？"}, tool.lookUrl(input[0]));
            assertEquals(input[1], toast());
        }
        // The URL is cut out of the surrounding text and trailing punctuation, full-width or not,
        // and the host and path choose the tag. For example, xhslink and explore links give XHS,
        // and goods links give XHS 商品.
        String[][] named = {
                {"【淘宝】https://m.tb.cn/h.UaBc12 点击链接", "https://m.tb.cn/h.UaBc12", "TB/TM"},
                {"https://item.taobao.com/item.htm?id=2。", "https://item.taobao.com/item.htm?id=2", "TB/TM"},
                {"https://detail.1688.com/offer/3.html，好物", "https://detail.1688.com/offer/3.html", "1688"},
                {JD, JD, "JD"},
                {"https://www.xiaohongshu.com/goods/abc,", "https://www.xiaohongshu.com/goods/abc", "XHS 商品"},
                {"看笔记 http://xhslink.com/a/Xy1 复制", "http://xhslink.com/a/Xy1", "XHS"},
                {"https://www.xiaohongshu.com/explore/abc", "https://www.xiaohongshu.com/explore/abc", "XHS"},
                {"https://example.org/page", "https://example.org/page", "？"}};
        for (String[] input : named) {
            assertArrayEquals(input[0], new String[]{input[1], input[2]}, tool.lookUrl(input[0]));
        }
    }

    @Test
    public void trialRules() {
        // Only one trial left.
        settings().setNum(1);
        MainActivity activity = launch();
        // a rejected input leaves the count
        get(activity, "");
        // The rejected input shows its toast and spends nothing.
        assertEquals("输入为空", toast());
        assertEquals(1, settings().getNum());
        get(activity, JD);
        // This get spent the last trial, and stop ends it.
        click(activity, R.id.main_stop_button);
        // the same link again is free
        get(activity, JD);
        // The count stays at 0, yet the repeat still starts getting.
        assertEquals(0, settings().getNum());
        assertTrue(visible(activity, R.id.main_stop_button));
        click(activity, R.id.main_stop_button);
        // a new link at 0 is refused
        get(activity, "https://item.jd.com/1.html");
        // A different link at 0 is refused with a toast, and the get button stays.
        assertEquals("获取次数已用尽", toast());
        assertTrue(visible(activity, R.id.main_get_button));

        // a lifetime member spends none
        settings().setBody(1);
        // Relaunched so that the member flag is read.
        activity = launch();
        get(activity, "https://item.jd.com/2.html");
        assertEquals(0, settings().getNum());
        // The trials line shows the member label instead of a count.
        assertEquals("永 久 会 员", text(activity, R.id.main_small_2_title));
        assertTrue(visible(activity, R.id.main_stop_button));
    }

    @Test
    public void autoPasteAndAlwaysShowPage() {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds text around the link; auto-paste copies it whole.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "分享 " + JD));
        // with auto-paste off the input stays empty
        settings().setAutoP(0);
        assertEquals("", text(launch(), R.id.main_edit));

        settings().setAutoP(1);
        // mustShow shows the WebView from the start, so the small_r button that opens it stays
        // hidden after polling begins.
        settings().setMustShow(1);
        MainActivity activity = launch();
        assertEquals("分享 " + JD, text(activity, R.id.main_edit));
        click(activity, R.id.main_get_button);
        assertTrue(((WebView) activity.findViewById(R.id.main_web_view)).isShown());
        later(900);
        assertFalse(visible(activity, R.id.main_small_r));
    }
}
