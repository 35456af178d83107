/*
 * Loads a goods page into the shared WebView and polls its body HTML every 300 ms through the
 * my_js bridge. Each dump goes to onSource, which shows the blocked message on a captcha, scrolls
 * down by high while lazyload placeholders remain, and otherwise extracts. Polling lives only
 * while webMaster.timeSign still equals the value it started with, so storing a new sign ends the
 * loop. mDoor lets only the first complete dump reach thePass, which fills one TheData with
 * images, text and video and passes it to sendMsg with code 777.
 */
package com.zaldanor.cuntu.HUAWEI.TheDo;

import android.webkit.JavascriptInterface;

import com.zaldanor.cuntu.HUAWEI.MyTools.WebMaster;
import com.zaldanor.cuntu.HUAWEI.TheImgData.ImgData;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives one XHS goods page: it scrolls until the detail images have loaded, then takes the goods'
 * images, title, description and video.
 */
public class XhsGoodsDo {
    /**
     * Supplies the WebView, the handler used for delays and posts, and timeSign, the token that
     * keeps polling alive.
     */
    private WebMaster webMaster;

    private TheData data;
    /**
     * Pixels scrolled per dump that still shows lazyload placeholders.
     */
    private int high;
    /**
     * 1 until the first extraction starts, then 0, so any later complete dump is ignored.
     */
    private int mDoor;

    public XhsGoodsDo(WebMaster webMaster, String string, int high){
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("XHS 商品");
        this.high = high;
        mDoor = 1;

        todo(string);
    }

    private void todo(String string){
        webMaster.webView.loadUrl(string);
        // Captures the current timeSign, so the loop stops once anything stores a new one.
        pollPage(webMaster.timeSign);
    }

    private void pollPage(long time) {
        // Checked here and again after the delay, so a sign changed in between drops the pending
        // poll.
        if (time == webMaster.timeSign) {
            webMaster.webHandler.postDelayed(()-> {
                if (time == webMaster.timeSign) {
                    // The dump reaches onSource asynchronously, so the next poll is scheduled
                    // without waiting for it.
                    webMaster.webView.loadUrl("javascript:window.my_js.showSource(document.getElementsByTagName('body')[0].innerHTML);");
                    pollPage(time);
                }
            }, 300);
        }
    }

    /**
     * Runs on the thread the bridge calls in on. A page that is neither blocked nor a goods-detail
     * page is ignored, and polling continues.
     */
    private void onSource(String html){
        // A verification page in place of the goods counts as blocked.
        if (html.contains("captcha")){
            webMaster.doShow("被拦截，请手动处理验证或重试");
        }else if (html.contains("class=\"goods-detail\"")){
            if (html.contains("lazyload-placeholder")){
                // detail images not loaded yet
                webMaster.sendMsg(3, "来源：XHS 商品 滚动加载中", 1);
                // Posted to the handler so the scroll runs on the handler's thread, not the bridge
                // thread; the next poll then sees the newly loaded content.
                webMaster.webHandler.post(() -> webMaster.webView.scrollBy(0, high));
            }else {
                // Stops polling, and mDoor keeps a late dump from extracting twice.
                webMaster.timeSign = System.currentTimeMillis();
                webMaster.sendMsg(3, "来源：XHS 商品 获取中", 1);
                if (mDoor == 1){
                    mDoor = 0;
                    thePass(html);
                }
            }
        }
    }

    private void thePass(String html){
        List<String> imgStList = new ArrayList<>();

        // Only img tags whose src contains xhscdn are captured; images on other hosts are skipped.
        Matcher imgMatcher = Pattern.compile("<img[^>]*?src\\=\"([^\"]*?xhscdn[^\"]*?)\"").matcher(html);
        while (imgMatcher.find()){
            // The HD image is the src without its query; the thumbnail is it resized.
            imgStList.add(Pattern.compile("(\\?|&amp;).*$").matcher(imgMatcher.group(1)).replaceFirst(""));
        }

        for (String matchs : imgStList) {
            // A protocol-relative src such as //host/x gets https: in front.
            matchs = (matchs.contains("http")) ? matchs : "https:" + matchs;

            // Rebuilt for each match from the images already kept. For example, g1?imageView2/…
            // and g1 both reduce to g1, and only the first is added.
            List<String> ivl = new ArrayList<>();
            for (ImgData imgData : data.imgDatas) {
                ivl.add(imgData.hdImg);
            }

            if (!ivl.contains(matchs)) {
                // The thumbnail is the HD URL with ?imageView2/2/w/200 appended.
                data.imgDatas.add(new ImgData(matchs + "?imageView2/2/w/200", matchs));
            }
        }

        String text = "";
        // Takes the text right after class="goods-title"> up to the next tag, so it matches only
        // when that class attribute closes the tag.
        Matcher titleMatcher = Pattern.compile("(?<=class\\=\"goods-title\">).*?(?=<)").matcher(html);
        if (titleMatcher.find()){
            text += titleMatcher.group(0);
        }
        // A description is joined after a blank line, so title T and description D give T\n\nD.
        Matcher descMatcher = Pattern.compile("(?<=class\\=\"goods-desc\">).*?(?=<)").matcher(html);
        if (descMatcher.find()){
            text = text + "\n\n" + descMatcher.group(0);
        }
        data.text = text;

        // Only the first video tag is read, and within it the first src. Without one, data.video
        // keeps its empty value.
        Matcher vMatcher = Pattern.compile("<video.*?>").matcher(html);
        String viW = (vMatcher.find()) ? vMatcher.group(0) : "";
        Matcher vMatcherN = Pattern.compile("(?<=src\\=\").*?(?=\")").matcher(viW);
        if (vMatcherN.find()){
            data.video = Pattern.compile("&amp;").matcher(vMatcherN.group(0)).replaceAll("&");
        }

        webMaster.sendMsg(777,data,0);
    }

    final class MyJs {
        @JavascriptInterface
        public void showSource(String html) {
            onSource(html);
        }
    }
}
