/*
 * Handles pages that have no site-specific rules: it scrolls blindly for 25 polls and then scrapes
 * once with generic tag matching. pollPage dumps the whole html element every 300 ms, so the title
 * in the head is included. onSource counts rollNum down and then sets a fresh timeSign, which ends
 * the loop. theDoor lets thePass run only once before the data is sent out.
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

public class OtherDo {
    private WebMaster webMaster;

    private TheData data;
    private int high;
    private int rollNum;
    private int theDoor;

    public OtherDo(WebMaster webMaster, String string, int high) {
        this.webMaster = webMaster;
        this.webMaster.webView.addJavascriptInterface(new MyJs(), "my_js");

        data = new TheData("？");
        this.high = high;
        rollNum = 25;
        theDoor = 1;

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
                    webMaster.webView.loadUrl("javascript:window.my_js.showSource(document.getElementsByTagName('html')[0].innerHTML);");
                    pollPage(time);
                }
            }, 300);
        }
    }

    private void onSource(String html) {
        // At 300 ms per poll, the 25 scrolls take about 7.5 s, and nothing checks what has loaded
        // meanwhile.
        if (rollNum > 0) {
            webMaster.sendMsg(3, "来源：？ 滚动加载中", 1);
            webMaster.webHandler.post(() -> webMaster.webView.scrollBy(0, high));
            rollNum--;
        } else {
            // A fresh stamp stops the loop, and theDoor covers a dump already in flight.
            webMaster.timeSign = System.currentTimeMillis();
            if (theDoor == 1) {
                theDoor = 0;
                thePass(html);
            }
        }
    }

    private void thePass(String html) {
        webMaster.sendMsg(3, "来源：？ 获取中", 1);
        List<String> imgStList = new ArrayList<>();
        String imgW;

        Matcher imgMatcher = Pattern.compile("\\<img(?:.|\n)*?\\>").matcher(html);
        while (imgMatcher.find()) {
            try {
                imgW = imgMatcher.group(0);

                imgW = Pattern.compile("^(?:.|\n)*?src\\=\"").matcher(imgW).replaceFirst("");
                imgW = Pattern.compile("\"(?:.|\n)*?$").matcher(imgW).replaceFirst("");
                // Every &amp; is decoded.
                imgW = Pattern.compile("&amp;").matcher(imgW).replaceAll("&");
                // A tag without src=" keeps its leading text and fails this test, as do relative
                // paths. No deduplication is done, and each address serves as both thumbnail and
                // full image.
                if (imgW.contains("http")) {
                    imgStList.add(imgW);
                }
            } catch (Exception ignored) {

            }
        }
        for (String matchs : imgStList) {
            data.imgDatas.add(new ImgData(matchs, matchs));
        }

        // Only the first video tag is read, with the same cleanup as the images.
        Matcher videoMatcher = Pattern.compile("\\<video(?:.|\n)*?\\>").matcher(html);
        String videoW;
        if (videoMatcher.find()) {
            try {
                videoW = videoMatcher.group(0);

                videoW = Pattern.compile("^(?:.|\n)*?src\\=\"").matcher(videoW).replaceFirst("");
                videoW = Pattern.compile("\"(?:.|\n)*?$").matcher(videoW).replaceFirst("");
                videoW = Pattern.compile("&amp;").matcher(videoW).replaceAll("&");
                if (videoW.contains("http")) {
                    data.video = videoW;
                }
            } catch (Exception ignored) {

            }
        }

        // The title is the text between the end of the opening title tag and the next '<'.
        Matcher titleMatcher = Pattern.compile("\\<title(?:.|\n)*?\\<").matcher(html);
        String titleW;
        if (titleMatcher.find()) {
            try {
                titleW = titleMatcher.group(0);

                titleW = Pattern.compile("^(?:.|\n)*?\\>").matcher(titleW).replaceFirst("");
                titleW = Pattern.compile("\\<(?:.|\n)*?$").matcher(titleW).replaceFirst("");

                data.text = titleW;
            } catch (Exception ignored) {

            }
        }

        // Sent even when nothing was found.
        webMaster.sendMsg(777,data,0);

    }

    final class MyJs {
        @JavascriptInterface
        public void showSource(String html) {
            onSource(html);
        }

    }
}
