/*
 * Scrapes a product page in a WebView. Polls of the body HTML every 300 ms feed onSource. The
 * first phase waits, scrolls until the header and detail blocks stop showing lazy-load
 * placeholders, and then runs mod1Pass once. If an app-video element exists, a second phase clicks
 * it until the WebView's own URL carries the video. A possible verification page is reported for
 * at most 50 polls before extraction is forced. Changing webMaster.timeSign ends each polling
 * loop.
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

public class TbTmDo {
    private WebMaster webMaster;

    private TheData data;
    private int high;
    private int mod;
    private int m1Door;
    private int m2Door;
    private int rollNum;
    private int isToped;
    private int wait;

    public TbTmDo(WebMaster webMaster, String string, int high) {
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("TB/TM");
        this.high = high;
        mod = 1;
        m1Door = 1;
        m2Door = 1;
        // With rollNum at 32, the first 10 polls only count down (about 3 s for the page to
        // settle) and the next 22 scroll.
        rollNum = 32;
        isToped = 0;
        wait = 50;

        todo(string);
    }

    private void todo(String string) {
        webMaster.webView.loadUrl(string);
        pollPage(webMaster.timeSign);
    }

    private void pollPage(long time) {
        if (time == webMaster.timeSign) {
            webMaster.webHandler.postDelayed(() -> {
                if (time == webMaster.timeSign) {
                    webMaster.webView.loadUrl("javascript:window.my_js.showSource(document.getElementsByTagName('body')[0].innerHTML);");
                    pollPage(time);
                }
            }, 300);
        }
    }

    private void onSource(String html) {
        // && binds tighter than ||. The page counts as blocked when the slider image shows, or,
        // on the product page (mod 1; the video's page has no such marker), when scrolling is done
        // but the lazyload wrapper marker is missing. Only 50 such polls are granted; after that
        // extraction goes ahead.
        if (wait > 0 && (html.contains("id=\"bg-img\"") || mod == 1 && (rollNum <= 0) && !html.contains("\"></div><div class=\"lazyload-wrapper"))){
            webMaster.doShow("可能被拦截，请手动处理验证或重试");
            webMaster.sendMsg(3, "等待手动滚动加载详情图 " + wait, 1);

            // Returns to the top once, so the user starts from the top of the page; isToped keeps
            // later blocked polls from moving the view again.
            if (isToped == 0){
                webMaster.webHandler.post(() -> webMaster.webView.scrollTo(0,0));
                isToped =1;
            }

            wait--;

        }else if (mod == 1) {
            // Scrolling ends once the count is spent, unless the header block still has
            // placeholders. In that case the else branch keeps scrolling while rollNum drops below
            // zero.
            if (rollNum <= 0 && (!html.contains("=\"头图区块") || !html.contains("lazyload-placeholder"))) {
                // Extraction needs the header block and the lazyload wrapper with no placeholders
                // left, or an exhausted wait. Otherwise this poll does nothing and the next one
                // tries again.
                if ((wait <= 0) || html.contains("=\"头图区块") && html.contains("lazyload-wrapper") && !html.contains("lazyload-placeholder")) {
                    webMaster.timeSign = System.currentTimeMillis();
                    webMaster.sendMsg(3, "来源：TB/TM 获取中", 1);
                    if (m1Door == 1) {
                        m1Door = 0;
                        mod1Pass(html);
                    }
                }

            } else {
                if (rollNum <= 22) {
                    webMaster.sendMsg(3, "来源：TB/TM 滚动加载中", 1);
                    webMaster.webHandler.post(() -> webMaster.webView.scrollBy(0, high));
                }
                rollNum--;
            }
        } else if (m2Door == 1) {
            // showSource runs off the UI thread, and WebView calls such as getUrl belong on it, so
            // the check is posted. html is captured for the click fallback.
            webMaster.webHandler.post(()->{
                String url = webMaster.webView.getUrl();
                // Once the clicked video has navigated to a URL containing auth_key, that URL
                // itself is stored as the video.
                if (url.contains("auth_key")) {
                    webMaster.timeSign = 0;
                    m2Door = 0;

                    data.video = url;
                    webMaster.sendMsg(777,data,0);
                } else if (html.contains("class=\"app-video\"")) {
                    try {
                        webMaster.webView.loadUrl("javascript:document.getElementsByClassName('app-video')[0].click();");
                    } catch (Exception e) {

                    }
                }
            });

        }
    }

    private void mod1Pass(String html) {
        List<String> imgStList = new ArrayList<>();
        String text;

        // Collects src values after img src=" or img" src=" and keeps those containing the
        // image-host fragment tested below. Protocol-relative ones get https: further down.
        Matcher matcher = Pattern.compile("(?<=img\"? src\\=\").*?(?=\")").matcher(html);
        while (matcher.find()) {
            String matchs = matcher.group(0);
            if (matchs.contains("img.alicdn")){
                imgStList.add(matchs);
            }
        }

        for (String matchs : imgStList) {
            matchs = (matchs.contains("http")) ? matchs : "https:" + matchs;

            List<String> ivl = new ArrayList<>();
            List<String> imgl = new ArrayList<>();
            for (ImgData imgData : data.imgDatas){
                ivl.add(imgData.img);
            }
            for (ImgData imgData : data.imgDatas){
                imgl.add(imgData.hdImg);
            }

            // The full-size address drops the first _..._.webp suffix, so a.jpg_q90.jpg_.webp
            // gives a.jpg. If only the thumbnail is new, it serves as both images; if only the
            // full image is new, it serves as both. If both were seen before, nothing is added.
            Matcher mIvl = Pattern.compile("_[^_]*?_\\.webp").matcher(matchs);
            String ivlS = mIvl.replaceFirst("");

            if (!ivl.contains(matchs) && !imgl.contains(ivlS)) {
                data.imgDatas.add(new ImgData(matchs, ivlS));
            }else if (!ivl.contains(matchs)){
                data.imgDatas.add(new ImgData(matchs, matchs));
            }else if (!imgl.contains(ivlS)){
                data.imgDatas.add(new ImgData(ivlS, ivlS));
            }
        }

        text = data.text;
        // The title is the text of the element styled color rgb(17, 17, 17) with a one- or
        // two-digit font size. Without it, the existing data.text is kept.
        Matcher tMatcher = Pattern.compile("(?<=color: rgb\\(17, 17, 17\\); font-size: (\\d\\d|\\d)px;\">).*?(?=<)").matcher(html);
        if (tMatcher.find()) {
            text = tMatcher.group(0);
        }
        // The first desc-txt text follows a blank line, and each one ends with a newline.
        Matcher descMatcher = Pattern.compile("(?<=class\\=\"desc-txt\">).*?(?=<)").matcher(html);
        if (descMatcher.find()) {
            text += "\n\n" + descMatcher.group(0) +"\n";
        }
        while (descMatcher.find()) {
            text += descMatcher.group(0) +"\n";
        }

        data.text = text;

        // If a video element exists, polling restarts under the current stamp for the video phase.
        // Otherwise the data is sent now.
        if (html.contains("class=\"app-video\"")) {
            mod = 2;
            pollPage(webMaster.timeSign);
        }else {
            webMaster.sendMsg(777,data,0);
        }
    }

    final class MyJs {
        @JavascriptInterface
        public void showSource(String html) {
            onSource(html);
        }

    }
}
