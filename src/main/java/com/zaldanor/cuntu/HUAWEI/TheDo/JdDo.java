/*
 * Scrapes a product page in a WebView using this site's markup. Every 300 ms the body HTML goes to
 * onSource. That method scrolls until the description block holds real images and then runs
 * mod1Pass once to gather the main images, the detail images and the SKU name. If a video link
 * exists, it clicks the link until a video tag supplies the source. A change to webMaster.timeSign
 * ends each polling loop, and the door flags keep each phase's extraction to a single run.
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

public class JdDo {
    private WebMaster webMaster;

    private TheData data;
    private int high;
    private int mod;
    private int m1Door;
    private int m2Door;

    public JdDo(WebMaster webMaster, String string, int high) {
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("JD");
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
     * The captured stamp is checked before scheduling and again before each dump, so replacing
     * webMaster.timeSign stops the loop within one 300 ms tick.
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
        // A page with image tags but neither the first-image marker nor a video tag is taken as a
        // verification page, not the product.
        if (html.contains("<img") && (!html.contains("<video src=")) && (!html.contains("<img id=\"firstImg\""))){
            webMaster.doShow("被拦截，请手动处理验证或重试");
        }else if (mod == 1) {
            // The description block runs from id="commDesc" to the first </div>. The (.|\n) lets
            // the match cross lines.
            Matcher dcMatcher = Pattern.compile("id\\=\"commDesc\"(.|\n)*?</div>").matcher(html);
            String dcString = (dcMatcher.find()) ? dcMatcher.group(0) : "";

            if ((html.contains("<img id=\"firstImg\"")) && (!(dcString.contains("img")) || html.contains("/transparent"))) {
                // detail images not loaded yet (none, or still placeholders)
                webMaster.sendMsg(3, "来源：JD 滚动加载中", 1);
                webMaster.webHandler.post(() -> webMaster.webView.scrollBy(0, high));
            } else if (html.contains("<img id=\"firstImg\"")) {
                // A fresh stamp ends this loop, and m1Door blocks a dump already in flight from
                // running the pass again.
                webMaster.timeSign = System.currentTimeMillis();
                webMaster.sendMsg(3, "来源：JD 获取中", 1);
                if (m1Door == 1) {
                    m1Door = 0;
                    mod1Pass(html);
                }

            }
        } else if (m2Door == 1) {
            if (html.contains("<video src=")) {
                // Zeroing the stamp ends the video-phase loop, and m2Door keeps the data from
                // being sent twice.
                webMaster.timeSign = 0;
                m2Door = 0;

                String videoVi = "";
                Matcher videoMatcher = Pattern.compile("(?<=\\<video src\\=\").*?(?=\")").matcher(html);
                if (videoMatcher.find()) {
                    videoVi = (videoMatcher.group(0));
                }

                data.video = videoVi;
                webMaster.sendMsg(777,data,0);
            } else if (html.contains("id=\"videoUrl\"")) {
                webMaster.webHandler.post(()->{
                    try {
                        webMaster.webView.loadUrl("javascript:document.getElementById('videoUrl').click();");
                    } catch (Exception e) {

                    }
                });

            }
        }
    }

    private void mod1Pass(String html) {
        List<String> imgStList = new ArrayList<>();
        String imgVi;

        // Main images come from the "image":[...] array. Each quoted run of at least 10 characters
        // with no parenthesis, comma, pipe or quote is one path. Everything before its first jfs
        // is replaced by the fixed 400x400 prefix.
        Matcher mainImgMatcher = Pattern.compile("\"image\":\\[.*?\\]").matcher(html);
        imgVi = (mainImgMatcher.find()) ? mainImgMatcher.group(0) : "";
        Matcher vMatcher = Pattern.compile("(?<=\")[^(,|\")]{10,}?(?=\")").matcher(imgVi);
        while (vMatcher.find()) {
            String matchs = vMatcher.group(0);
            Pattern p = Pattern.compile("^.*?jfs");
            Matcher m = p.matcher(matchs);
            matchs = m.replaceFirst("https://m.360buyimg.com/mobilecms/s400x400_jfs");
            imgStList.add(matchs);
        }

        // Detail images are the jfs paths inside the description, each ending at the next ) or
        // quote. Anything from a ! onward is cut before the prefix is applied, so jfs/t1/a.jpg!q70
        // gives .../s400x400_jfs/t1/a.jpg.
        Matcher dcMatcher = Pattern.compile("id\\=\"commDesc\"(.|\n)*?\\<\\!--").matcher(html);
        imgVi = (dcMatcher.find()) ? dcMatcher.group(0) : "";
        Matcher vMatcherImg = Pattern.compile("jfs.*?(?=(\\)|\"))").matcher(imgVi);

        while (vMatcherImg.find()) {
            String matchs = vMatcherImg.group(0);

            Pattern pSt = Pattern.compile("\\!.+");
            Matcher mSt = pSt.matcher(matchs);
            String sTo = mSt.replaceFirst("");

            Pattern p = Pattern.compile("^.*?jfs");
            Matcher m = p.matcher(sTo);
            matchs = m.replaceFirst("https://m.360buyimg.com/mobilecms/s400x400_jfs");
            imgStList.add(matchs);
        }

        for (String matchs : imgStList) {
            matchs = (matchs.contains("http")) ? matchs : "https:" + matchs;

            List<String> ivl = new ArrayList<>();
            for (ImgData imgData : data.imgDatas){
                ivl.add(imgData.img);
            }

            // Removing s400x400_ gives the full-size address, stored as the second ImgData value.
            // Duplicates are checked on the 400x400 address, and ivl is rebuilt each round.
            Matcher mIvl = Pattern.compile("s400x400_").matcher(matchs);
            String ivlS = mIvl.replaceFirst("");

            if (!ivl.contains(matchs)) {
                data.imgDatas.add(new ImgData(matchs, ivlS));
            }
        }

        // The title is the skuName string value. If it is missing, data.text is left as it was.
        Matcher tMatcher = Pattern.compile("(?<=skuName\":\").*?(?=\")").matcher(html);
        if (tMatcher.find()) {
            data.text = tMatcher.group(0);
        }

        // If a video link exists, polling restarts under the current stamp for the video phase.
        // Otherwise the data is sent now.
        if (html.contains("id=\"videoUrl\"")) {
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
