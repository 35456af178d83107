/*
 * Drives a WebView through a product page and collects its images, title and, if there is one, its
 * video into a TheData that webMaster sends out. Every 300 ms pollPage has the page pass its body
 * HTML to showSource, which calls onSource. In the first phase the page is scrolled until its
 * detail images lose their lazy-load placeholders, and then mod1Pass runs once. A second phase
 * starts only when a video button exists: it clicks the button until a video element appears.
 * Writing a new value to webMaster.timeSign ends a polling loop, and the door flags let each
 * extraction run only once.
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

public class A1688Do {
    private WebMaster webMaster;

    private TheData data;
    private int high;
    private int mod;
    private int m1Door;
    private int m2Door;

    public A1688Do(WebMaster webMaster, String string, int high) {
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("1688");
        this.high = high;
        mod = 1;
        m1Door = 1;
        m2Door = 1;

        todo(string);
    }

    private void todo(String string) {
        webMaster.webView.loadUrl(string);
        pollPage(webMaster.timeSign);
    }

    /**
     * Each tick checks the captured stamp again, so any change to webMaster.timeSign ends this
     * loop at its next tick. The first check keeps a loop from starting for a stamp that has
     * already been replaced.
     */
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
        if (html.contains("id=\"bg-img\"")) {
            webMaster.doShow("被拦截，请手动处理验证或重试");
        }else if (mod == 1) {
            // While placeholders remain, lazy loading is unfinished, so the view is scrolled down
            // by high and a later tick checks again.
            if (html.contains("图文详情") & html.contains("lazyload.png") & html.contains("offer-template-0")) {
                webMaster.sendMsg(3, "来源：1688 滚动加载中", 1);
                webMaster.webHandler.post(() -> webMaster.webView.scrollBy(0, high));
            }else if (html.contains("图文详情") & (!(html.contains("lazyload.png"))) & html.contains("offer-template-0")) {
                // A fresh stamp stops the current loop. m1Door still guards against a dump that is
                // already in flight reaching this branch a second time.
                webMaster.timeSign = System.currentTimeMillis();
                webMaster.sendMsg(3, "来源：1688 获取中", 1);
                if (m1Door == 1) {
                    m1Door = 0;
                    mod1Pass(html);
                }
            }
        } else if (m2Door == 1) {
            if (html.contains("id=\"top-turn-video\"")) {
                // Zeroing the stamp ends the video-phase loop, and m2Door keeps a late dump from
                // sending the data twice.
                webMaster.timeSign = 0;
                m2Door = 0;
                String formV = "";
                // Takes the video element's attributes up to the next '>' and then the src value
                // inside them. If either is missing, the video stays empty.
                Matcher matcherFormV = Pattern.compile("(?<=\"top-turn-video\").*?(?=>)").matcher(html);
                if (matcherFormV.find()){
                    formV = matcherFormV.group(0);
                }
                String targetV = "";
                Matcher matcherTargetV = Pattern.compile("(?<=src\\=\").*?(?=\")").matcher(formV);
                if (matcherTargetV.find()){
                    targetV = matcherTargetV.group(0);
                }

                data.video = targetV;
                webMaster.sendMsg(777,data,0);
            }else if (html.contains("class=\"video-play-btn\"")){
                webMaster.webHandler.post(()->{
                    try {
                        webMaster.webView.loadUrl("javascript:document.getElementsByClassName('video-play-btn')[0].click();");
                    } catch (Exception e) {

                    }
                });

            }
        }
    }

    private void mod1Pass(String html) {
        List<String> viStringList = new ArrayList<>();

        // Collects src values that follow an img or data-once attribute and start with an optional
        // scheme and //cbu, keeping only those on the image path. Protocol-relative ones get
        // https: added below.
        Matcher matcher = Pattern.compile("(?<=(img|data-once\\=\"true\") src\\=\")(https:|http:)?//cbu.*?(?=\")").matcher(html);
        while (matcher.find()) {
            if (matcher.group(0).contains("alicdn.com/img")) {
                viStringList.add(matcher.group(0));
            }
        }
        for (String matchs : viStringList) {
            matchs = (matchs.contains("http")) ? matchs : "https:" + matchs;

            List<String> ivl = new ArrayList<>();
            for (ImgData imgData : data.imgDatas){
                ivl.add(imgData.img);
            }

            Matcher mIvl = Pattern.compile("\\.[^\\.]*?$").matcher(matchs);
            String ivlS = mIvl.replaceFirst(".300x300.jpg");

            if (!ivl.contains(ivlS)) {
                data.imgDatas.add(new ImgData(ivlS, matchs));
            }
        }

        Matcher tMatcher = Pattern.compile("(?<=title-first-text).*?(?=<)").matcher(html);
        String tString = (tMatcher.find()) ? tMatcher.group(0) : "";

        // The title text follows the first '>' after the marker, so ">Cup< gives Cup.
        Matcher tnMatcher = Pattern.compile("(?<=>).+").matcher(tString);
        if (tnMatcher.find()) {
            data.text = tnMatcher.group(0);
        }

        // onSource has just reset the stamp and nothing has changed it since, so this starts a new
        // loop for the video phase instead of sending now.
        if (html.contains("class=\"video-play-btn")){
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
