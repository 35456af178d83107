/*
 * Scrapes a note page in a WebView. Every 300 ms the body HTML goes to onSource, which waits for
 * the embedded imageList JSON. It then runs thePass once to build the image addresses, the title
 * and description text and the video source before sending the data. Setting a fresh timeSign when
 * the JSON appears ends the polling loop, and mDoor stops a late dump from starting a second pass.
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

public class XhsDo {
    private WebMaster webMaster;

    private TheData data;
    private int high;
    private int mDoor;
    private int seeNum;
    private String url;


    public XhsDo(WebMaster webMaster, String string, int high){
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("XHS");
        this.high = high;
        mDoor = 1;
        seeNum = 18;

        this.url = string;

        todo(string);
    }

    private void todo(String string){
        webMaster.webView.loadUrl(string);
        pollPage(webMaster.timeSign);
    }

    private void pollPage(long time) {
        if (time == webMaster.timeSign) {
            webMaster.webHandler.postDelayed(()-> {
                if (time == webMaster.timeSign) {
                    webMaster.webView.loadUrl("javascript:window.my_js.showSource(document.getElementsByTagName('body')[0].innerHTML);");
                    pollPage(time);
                }
            }, 300);
        }
    }

    private void onSource(String html){
        // A loaded body without a gallery cover counts as blocked. The dump is the body's inner
        // html, so a body still empty has not loaded.
        if (!html.isEmpty() && !html.contains("class=\"gallery-cover\"")){
            webMaster.doShow("被拦截，请手动处理验证或重试");
        }else if (html.contains(",\"imageList\":")){
            // A fresh stamp ends the loop, and mDoor covers a dump that is already in flight.
            webMaster.timeSign = System.currentTimeMillis();
            if (mDoor == 1){
                mDoor = 0;
                thePass(html);
            }
        }else {
            // After 18 polls without the image list (about 5.4 s), a hint is shown. seeNum keeps
            // falling past zero, so the hint appears only once.
            if (seeNum == 0){
                webMaster.doShow("若页面长时间未响应，可取消重试");
            }
            seeNum--;
        }

    }

    private void thePass(String html){
        List<String> imgStList = new ArrayList<>();
        String imgW = "";

        // The image list runs to its first ]. Each traceId in it is added to the fixed CDN host to
        // give the full-size address.
        Matcher imgMatcher = Pattern.compile("\"imageList\":(.|\n)*?\\]").matcher(html);
        imgW = (imgMatcher.find()) ? imgMatcher.group(0) : "";
        Matcher idMatcher = Pattern.compile("(?<=\"traceId\":\").*?(?=\")").matcher(imgW);
        while (idMatcher.find()){
            imgStList.add("https://sns-img-qn.xhscdn.com/" + idMatcher.group(0));
        }

        for (String matchs : imgStList) {
            List<String> ivl = new ArrayList<>();
            for (ImgData imgData : data.imgDatas) {
                ivl.add(imgData.hdImg);
            }

            // The thumbnail adds an image-view query for a width of 200. Duplicates are checked on
            // the full-size address, and ivl is rebuilt each round.
            String matchsIv = matchs + "?imageView2/2/w/200";

            if (!ivl.contains(matchs)) {
                data.imgDatas.add(new ImgData(matchsIv, matchs));
            }
        }

        String text = "";
        // The text is the generated title, then a blank line, then the desc value, which ends at
        // the next ",". Its literal \n escapes become real line breaks, so a\nb becomes two lines.
        Matcher textTitleMatcher = Pattern.compile("(?<=\"generatedTitle\":\").*?(?=\")").matcher(html);
        if (textTitleMatcher.find()){
            text += textTitleMatcher.group(0);
        }
        Matcher textMatcher = Pattern.compile("(?<=\",\"desc\":\").*?(?=\",\")").matcher(html);
        if (textMatcher.find()){
            String t = textMatcher.group(0);
            t = Pattern.compile("\\\\n").matcher(t).replaceAll("\n");
            text = text + "\n\n" + t;
        }

        data.text = text;

        String viW ="";
        // Only the first video tag is read. If it has no src, the video is left unset.
        Matcher vMatcher = Pattern.compile("<video.*?>").matcher(html);
        viW = (vMatcher.find()) ? vMatcher.group(0) : "";
        Matcher vMatcherN = Pattern.compile("(?<=src\\=\").*?(?=\")").matcher(viW);
        if (vMatcherN.find()){
            // Every &amp; in the video src is decoded.
            data.video =Pattern.compile("&amp;").matcher(vMatcherN.group(0)).replaceAll("&");
        }

        // Sent even when no images were found.
        webMaster.sendMsg(777,data,0);
    }

    final class MyJs {
        @JavascriptInterface
        public void showSource(String html) {
            onSource(html);
        }
    }
}
