/*
 * Runs a WebView load for a link kind from TheTool.lookUrl and relays progress to the screen's
 * Handler. doGo resets the WebView, opens the message gate and stamps timeSign. It then constructs
 * the matching handler class, passing this instance with the URL and the frame's measured height.
 * sendMsg forwards what/obj pairs to mainHandler, while doShow and doStop act on the current load.
 */
package com.zaldanor.cuntu.HUAWEI.MyTools;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zaldanor.cuntu.HUAWEI.TheDo.A1688Do;
import com.zaldanor.cuntu.HUAWEI.TheDo.JdDo;
import com.zaldanor.cuntu.HUAWEI.TheDo.OtherDo;
import com.zaldanor.cuntu.HUAWEI.TheDo.TbTmDo;
import com.zaldanor.cuntu.HUAWEI.TheDo.XhsDo;
import com.zaldanor.cuntu.HUAWEI.TheDo.XhsGoodsDo;

public class WebMaster {
    public Handler webHandler;
    public Handler mainHandler;
    public WebView webView;
    /**
     * Start time of the current load in epoch millis; it is 0 after construction and after doStop.
     */
    public long timeSign;
    /**
     * While 1, messages that are not forced get through; the first sendMsg with stub 0 sets it to
     * 0 until the next doGo.
     */
    private int msgDoor;
    /**
     * Stays 0 until doShow sends; settingWebView resets it, so doShow fires at most once per doGo.
     */
    private int isShow;

    public WebMaster(WebView webView, Handler handler){
        this.webView = webView;
        mainHandler = handler;
        webHandler = new Handler();
        timeSign = 0;
        msgDoor = 1;
    }

    private void settingWebView(){
        webView.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        isShow = 0;
    }

    public void doStop(){
        webView.loadUrl("about:blank");
        timeSign = 0;
    }

    public void doShow(String str){
        if(isShow == 0){
            isShow = 1;
            sendMsg(2, str,1);
        }
    }

    /**
     * source must be a kind returned by TheTool.lookUrl, and any other value starts nothing.
     * The measured height is 0 if the frame has not been laid out yet.
     */
    public void doGo(String source, String url, FrameLayout frameLayout, int autoP){
        settingWebView();
        msgDoor = 1;
        timeSign = System.currentTimeMillis();
        if(autoP == 1){
            webView.setVisibility(View.VISIBLE);
        }
        if(source.equals("？")){
            new OtherDo(this, url, frameLayout.getMeasuredHeight());
        }else if(source.equals("TB/TM")){
            new TbTmDo(this, url, frameLayout.getMeasuredHeight());
        }else if(source.equals("1688")){
            new A1688Do(this, url, frameLayout.getMeasuredHeight());
        }else if(source.equals("JD")){
            new JdDo(this, url, frameLayout.getMeasuredHeight());
        }else if(source.equals("XHS 商品")){
            new XhsGoodsDo(this, url, frameLayout.getMeasuredHeight());
        }else if(source.equals("XHS")){
            new XhsDo(this, url, frameLayout.getMeasuredHeight());
        }
    }

    /**
     * With the gate open, a stub 0 message is sent and closes the gate; stub 1 always sends and
     * leaves the gate alone. For example, (5, x, 0) sends, a later (6, y, 0) is dropped, and (2,
     * s, 1) from doShow still sends.
     */
    public void sendMsg(int i,Object o,int stub){
        if(msgDoor == 1 || stub == 1){
            if(stub == 0){
                msgDoor = 0;
            }
            Message message=new Message();
            message.what=i;
            message.obj=o;
            mainHandler.sendMessage(message);
        }

    }
}
