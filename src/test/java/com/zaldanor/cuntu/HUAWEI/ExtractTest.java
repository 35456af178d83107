/*
 * End-to-end extraction tests. Each test starts with ten trials, pastes a link, feeds hand-written
 * HTML dumps through the bridge, and checks the TheData handed to the result screen. The number of
 * identical dumps per case is what that case needs before a result is started: 33 for TB/TM and 26
 * for other pages. Two further tests check that scrolling is posted to the main looper, and that
 * each blocked page shows its toast together with the page.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.zaldanor.cuntu.HUAWEI.TheImgData.ImgData;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ExtractTest extends AppTestBase {

    /**
     * Pairs each thumbnail with its HD URL, so one list comparison checks order, duplicates and
     * both URLs.
     */
    private static List<String> images(TheData data) {
        List<String> list = new ArrayList<>();
        for (ImgData imgData : data.imgDatas) {
            list.add(imgData.img + " " + imgData.hdImg);
        }
        return list;
    }

    private static MainActivity start(String link) {
        // Ten trials, so no test is refused for running out.
        settings().setNum(10);
        MainActivity activity = launch();
        get(activity, link);
        return activity;
    }

    @Test
    public void tbTm() throws Exception {
        MainActivity activity = start("https://m.tb.cn/h.abc");
        String html = "<div class=\"x\"></div><div class=\"lazyload-wrapper\"><div data-spm=\"头图区块\">"
                + "<img src=\"//img.alicdn.com/bao/a.jpg_400x400.jpg_.webp\"><img src=\"//img.alicdn.com/bao/a.jpg_400x400.jpg_.webp\">"
                + "<img src=\"//gw.alicdn.com/icon.png\"></div></div>"
                + "<span style=\"color: rgb(17, 17, 17); font-size: 18px;\">好物标题</span>"
                + "<div class=\"desc-txt\">第一行</div><div class=\"desc-txt\">第二行</div>";
        // The same dump is repeated, as steady polls of an unchanging page would be.
        String[] polls = new String[33];
        Arrays.fill(polls, html);
        page(activity, polls);
        TheData data = result(activity);
        assertEquals("TB/TM", data.tag);
        // The two identical head images become one entry, and the icon outside the head block is
        // left out. The HD URL drops the _400x400.jpg_.webp suffix.
        assertEquals(Collections.singletonList("https://img.alicdn.com/bao/a.jpg_400x400.jpg_.webp https://img.alicdn.com/bao/a.jpg"), images(data));
        // The title comes first, then a blank line, then each desc-txt line ending in a line
        // break.
        assertEquals("好物标题\n\n第一行\n第二行\n", data.text);
        assertEquals("", data.video);
    }

    @Test
    public void tbTmVideo() throws Exception {
        MainActivity activity = start("https://m.tb.cn/h.abc");
        // The app-video div marks a page that has a video, so extraction does not finish on these
        // polls alone.
        String[] polls = new String[33];
        Arrays.fill(polls, "<div class=\"x\"></div><div class=\"lazyload-wrapper\"><div data-spm=\"头图区块\">"
                + "<img src=\"//img.alicdn.com/bao/a.jpg\"></div></div><div class=\"app-video\"></div>");
        page(activity, polls);
        // the click leads to the video's own page, which is no blocked product page
        page(activity, "<video src=\"blob:x\"></video>");
        // The label still shows the getting state, because the video page alone gives no result.
        assertEquals("来源：TB/TM 获取中", text(activity, R.id.main_title_b));
        WebView webView = activity.findViewById(R.id.main_web_view);
        // Loading the mp4 URL makes it the page the next dump comes from; the result's video must
        // equal it.
        webView.loadUrl("https://tbm.alicdn.com/v.mp4?auth_key=k");
        page(activity, "<video src=\"blob:x\"></video>");
        // No toast, because the video page is not taken as blocked.
        assertNull(toast());
        assertEquals("https://tbm.alicdn.com/v.mp4?auth_key=k", result(activity).video);
    }

    @Test
    public void a1688WithVideo() throws Exception {
        MainActivity activity = start("https://detail.1688.com/offer/1.html");
        String body = "<div class=\"offer-template-0\">图文详情<div class=\"title-first-text\">1688标题</div>"
                + "<img src=\"https://cbu01.alicdn.com/img/ibank/O1.jpg\"><div class=\"video-play-btn\"></div>";
        // A lazyload image keeps the 1688 extractor scrolling, and the label says so.
        page(activity, body + "<img src=\"https://x/lazyload.png\">");
        assertEquals("来源：1688 滚动加载中", text(activity, R.id.main_title_b));
        // The dump without the lazyload image completes the page, and the next one supplies the
        // top video.
        page(activity, body, "<video id=\"top-turn-video\" src=\"https://cloud.video.taobao.com/v.mp4\">");
        TheData data = result(activity);
        // The thumbnail inserts .300x300 before the HD URL's extension.
        assertEquals(Collections.singletonList("https://cbu01.alicdn.com/img/ibank/O1.300x300.jpg https://cbu01.alicdn.com/img/ibank/O1.jpg"), images(data));
        assertEquals("1688标题", data.text);
        assertEquals("https://cloud.video.taobao.com/v.mp4", data.video);
    }

    @Test
    public void jdWithVideo() throws Exception {
        MainActivity activity = start("https://item.jd.com/1.html");
        // The first dump holds the main images as a JSON image list and the detail images inside
        // commDesc; the second supplies the video.
        page(activity, "<img id=\"firstImg\" src=\"x\">{\"image\":[\"jfs/t1/main1.jpg\"],\"skuName\":\"京东标题\"}"
                        + "<div id=\"commDesc\"><img src=\"//img30.360buyimg.com/sku/jfs/t1/d1.jpg!q70\"></div><!-- end -->"
                        + "<div id=\"videoUrl\"></div>",
                "<video src=\"https://jvod.300hu.com/v.mp4\"></video>");
        TheData data = result(activity);
        assertEquals("JD", data.tag);
        // Both kinds of image move to the same mobile path. The thumbnail adds s400x400_ in front
        // of jfs, and the detail image loses its !q70 suffix.
        assertEquals(Arrays.asList(
                "https://m.360buyimg.com/mobilecms/s400x400_jfs/t1/main1.jpg https://m.360buyimg.com/mobilecms/jfs/t1/main1.jpg",
                "https://m.360buyimg.com/mobilecms/s400x400_jfs/t1/d1.jpg https://m.360buyimg.com/mobilecms/jfs/t1/d1.jpg"), images(data));
        assertEquals("京东标题", data.text);
        assertEquals("https://jvod.300hu.com/v.mp4", data.video);
    }

    @Test
    public void xhsNote() throws Exception {
        MainActivity activity = start("http://xhslink.com/a/Xy1");
        // The repeated traceId t1 yields one image, and the escaped \n in desc becomes a real line
        // break.
        page(activity, "<div class=\"gallery-cover\"></div>"
                + "{\"generatedTitle\":\"笔记标题\",\"desc\":\"第一行\\n第二行\",\"imageList\":[{\"traceId\":\"t1\"},{\"traceId\":\"t1\"},{\"traceId\":\"t2\"}]}"
                + "<video class=\"v\" src=\"https://sns-video.xhscdn.com/v.mp4?a=1&amp;b=2\"></video>");
        TheData data = result(activity);
        assertEquals("XHS", data.tag);
        assertEquals(Arrays.asList(
                "https://sns-img-qn.xhscdn.com/t1?imageView2/2/w/200 https://sns-img-qn.xhscdn.com/t1",
                "https://sns-img-qn.xhscdn.com/t2?imageView2/2/w/200 https://sns-img-qn.xhscdn.com/t2"), images(data));
        assertEquals("笔记标题\n\n第一行\n第二行", data.text);
        // The &amp; in the video src is turned back into &.
        assertEquals("https://sns-video.xhscdn.com/v.mp4?a=1&b=2", data.video);
    }

    @Test
    public void xhsGoods() throws Exception {
        MainActivity activity = start("https://www.xiaohongshu.com/goods/6512ab");
        // The swiper holds g1 twice, once with a resize query, which gives one entry. The image on
        // another host is skipped.
        String goods = "<div class=\"goods-swiper\"><img class=\"i\" src=\"https://sns-img-qn.xhscdn.com/g1?imageView2/2/w/540&amp;q=1\">"
                + "<img src=\"https://sns-img-qn.xhscdn.com/g1\"><img src=\"https://ci.other.com/x.png\"></div>"
                + "<div class=\"goods-title\">商品标题</div><div class=\"goods-desc\">商品描述</div>"
                + "<video src=\"https://sns-video.xhscdn.com/g.mp4?a=1&amp;b=2\"></video><div class=\"goods-detail\">";
        // The placeholder inside goods-detail makes the extractor scroll rather than finish.
        page(activity, goods + "<div class=\"lazyload-placeholder\"></div></div>");
        assertEquals("来源：XHS 商品 滚动加载中", text(activity, R.id.main_title_b));
        // Without the placeholder the page counts as complete; the detail image d1 follows g1.
        page(activity, goods + "<img src=\"https://sns-img-qn.xhscdn.com/d1\"></div>");
        TheData data = result(activity);
        assertEquals("XHS 商品", data.tag);
        assertEquals(Arrays.asList(
                "https://sns-img-qn.xhscdn.com/g1?imageView2/2/w/200 https://sns-img-qn.xhscdn.com/g1",
                "https://sns-img-qn.xhscdn.com/d1?imageView2/2/w/200 https://sns-img-qn.xhscdn.com/d1"), images(data));
        assertEquals("商品标题\n\n商品描述", data.text);
        assertEquals("https://sns-video.xhscdn.com/g.mp4?a=1&b=2", data.video);
    }

    @Test
    public void otherPage() throws Exception {
        MainActivity activity = start("https://example.org/page");
        String[] polls = new String[26];
        // A page of an unknown kind: only the absolute src is kept, the relative one is dropped.
        Arrays.fill(polls, "<head><title>页面标题</title></head><body><img alt=\"a\" src=\"https://example.org/a.png?x=1&amp;y=2\">"
                + "<img src=\"/relative.png\"><video src=\"https://example.org/v.mp4\"></video></body>");
        page(activity, polls);
        TheData data = result(activity);
        // An unrecognised link gets the ？ tag.
        assertEquals("？", data.tag);
        // The same URL, with &amp; unescaped, serves as both thumbnail and HD image.
        assertEquals(Collections.singletonList("https://example.org/a.png?x=1&y=2 https://example.org/a.png?x=1&y=2"), images(data));
        // The head's title tag becomes the text.
        assertEquals("页面标题", data.text);
        assertEquals("https://example.org/v.mp4", data.video);
    }

    @Test
    public void scrollsOnTheUiThread() throws Exception {
        // link, polls that do not scroll yet, the page that scrolls
        String[][] pages = {
                {"https://m.tb.cn/h.abc", "10", "<div></div>"},
                {"https://detail.1688.com/offer/1.html", "0", "<div class=\"offer-template-0\">图文详情<img src=\"https://x/lazyload.png\"></div>"},
                {"https://item.jd.com/1.html", "0", "<img id=\"firstImg\" src=\"x\">"},
                {"https://www.xiaohongshu.com/goods/1", "0", "<div class=\"goods-detail\"><div class=\"lazyload-placeholder\"></div></div>"},
                {"https://example.org/page", "0", "<p></p>"}};
        // Per case, the listed number of polls brings the extractor to the point where the next
        // dump scrolls.
        for (String[] page : pages) {
            MainActivity activity = start(page[0]);
            String[] polls = new String[Integer.parseInt(page[1])];
            Arrays.fill(polls, page[2]);
            page(activity, polls);
            // the bridge calls in on a thread of its own
            AtomicReference<Exception> failure = new AtomicReference<>();
            // Any exception from the call is kept in failure and asserted null after the join.
            Thread bridge = new Thread(() -> {
                try {
                    showSource(activity, page[2]);
                } catch (Exception e) {
                    failure.set(e);
                }
            });
            bridge.start();
            bridge.join();
            assertNull(failure.get());
            WebView webView = activity.findViewById(R.id.main_web_view);
            // Nothing has scrolled yet, because the scroll is only posted from the bridge thread.
            assertEquals(page[0], 0, webView.getScrollY());
            idle();
            // Draining the main looper performs the posted scroll.
            assertTrue(page[0], webView.getScrollY() > 0);
            // Stop ends polling before the next case starts a new activity.
            click(activity, R.id.main_stop_button);
        }
    }

    @Test
    public void blockedPagesShowThePage() throws Exception {
        // Each row holds a link, the dump to send and the expected toast; TB/TM shows a more
        // tentative message.
        String[][] blocked = {
                {"https://m.tb.cn/h.abc", "<img id=\"bg-img\">", "可能被拦截，请手动处理验证或重试"},
                {"https://detail.1688.com/offer/1.html", "<img id=\"bg-img\">", "被拦截，请手动处理验证或重试"},
                {"https://item.jd.com/1.html", "<img src=\"verify.png\">", "被拦截，请手动处理验证或重试"},
                {"http://xhslink.com/a/Xy1", "<div>请验证</div>", "被拦截，请手动处理验证或重试"},
                {"https://www.xiaohongshu.com/goods/1", "<div class=\"captcha\"></div>", "被拦截，请手动处理验证或重试"}};
        for (String[] page : blocked) {
            MainActivity activity = start(page[0]);
            page(activity, page[1]);
            assertEquals(page[0], page[2], toast());
            // The WebView is shown so the user can solve the check by hand.
            assertTrue(page[0], visible(activity, R.id.main_web_view));
            click(activity, R.id.main_stop_button);
        }
    }
}
