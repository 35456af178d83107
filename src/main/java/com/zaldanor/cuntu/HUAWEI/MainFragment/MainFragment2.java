/*
 * Takes a pasted link and loads it in the embedded WebView through WebMaster, switching the screen
 * between an idle mode (1) and a fetching mode (2) held in mainMod. A tap on the get button parses
 * the input with lookUrl. Non-members are charged one use per new link from the count in
 * XmlSettings. changeMod(2, ...) then starts WebMaster, and changeMod(1, ...) stops it; both swap
 * the buttons, titles and animations to match. MyHandler is handed to WebMaster and to isVip, and
 * its message codes drive the rest: 10 refreshes the quota label, 777 ends a fetch and opens
 * DoneActivity, 1 resets with a toast, 2 reveals the page, and 3 sets the subtitle. mainMod is
 * shared with the delayed callbacks and the animation loop, which check it when they run to decide
 * whether to act.
 */
package com.zaldanor.cuntu.HUAWEI.MainFragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.zaldanor.cuntu.HUAWEI.DoneActivity;
import com.zaldanor.cuntu.HUAWEI.HelpActivity;
import com.zaldanor.cuntu.HUAWEI.MyTools.ActivityAboutVip;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.MyTools.WebMaster;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.zaldanor.cuntu.HUAWEI.R;
import com.zaldanor.cuntu.HUAWEI.TheImgData.ImgData;
import com.zaldanor.cuntu.HUAWEI.TheImgData.TheData;
import com.zaldanor.cuntu.HUAWEI.VipActivity;

public class MainFragment2 extends Fragment implements ActivityAboutVip {

    private Context context;
    private TheTool theTool;
    private WebMaster webMaster;
    private XmlSettings xmlSettings;
    /**
     * Created in onCreateView, so its no-argument Handler binds to the main thread's looper and
     * every message it receives is handled on the UI thread.
     */
    private MyHandler myHandler;
    private WebView webView;// 内置浏览器

    private FrameLayout flPanA;
    private FrameLayout flPanB;
    private FrameLayout flPanC;
    private FrameLayout flBMask;
    private FrameLayout flCBody;
    private ImageView ivLogo;
    private TextView tvTitleA;
    private TextView tvTitleB;
    private FrameLayout flClearBut;
    private FrameLayout flGetBut;
    private FrameLayout flStopBut;
    private FrameLayout flSmallBut1;
    private FrameLayout flSmallBut2;
    private FrameLayout flSmallR;
    private TextView tvSmall2Tit;

    private EditText etInput;

    private int mainMod;// 1未获取，初始状态  2获取中状态
    private int srMod;// sr状态，用于sr切换状态比较
    private String inputText;// 输入的文字
    /**
     * Holds the last link a non-member was charged for, so fetching that same link again costs
     * nothing.
     */
    private String inputTemp;// 临时存放的的上一次输入文字内容

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // 绑定xml
        View view = inflater.inflate(R.layout.fragment_main_2, container, false);

        context = getActivity();
        theTool = new TheTool(context);
        xmlSettings = new XmlSettings(context);
        myHandler = new MyHandler();

        // 初始化变量
        inputText = "";
        inputTemp = "";
        // Starting at 1 matches the first changeMod(1), so changeSR sees no mode change and runs
        // no cancel-button animation on entry.
        srMod = 1;

        // 动态获取内部浏览器
        webView = view.findViewById(R.id.main_web_view);
        webView.setVisibility(View.GONE);// 防止第一次进入显示先，再隐藏的闪现问题
        // WebMaster gets myHandler so it can report progress and results back through the message
        // codes handled below.
        webMaster = new WebMaster(webView, myHandler);

        theTool.setHeadColor(context);// 设置沉浸式头部
        bindView(view);// 绑定xml的按钮等东西
        bindButton();// 绑定xml的点击事件
        // Must follow bindView, because changeMod shows and hides the bound views; it also calls
        // webMaster.doStop, so webMaster has to exist already.
        changeMod(1, null, null);// 居然在绑定点击事件后执行，需要切换未获取状态
        startMainAnim();// 启动进入APP时界面的动画效果
        theTool.isVip(myHandler);//  验证时候vip成功则会给一个成功数据
        showIsOrNotVip();// 显示是否vip，进入页面时先根据本地的显示，vip状态回调后在此刷新vip显示

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // 自动粘贴一下
        if (xmlSettings.getAutoP() == 1) {
            ((Activity) context).getWindow().getDecorView().getViewTreeObserver()
                    .addOnWindowFocusChangeListener(
                            new ViewTreeObserver.OnWindowFocusChangeListener() {
                                @Override
                                public void onWindowFocusChanged(boolean hasFocus) {
                                    if (hasFocus) {
                                        inputText = getClipboardData();// 获取剪切板内容
                                        etInput.setText(inputText);
                                        ((Activity) context).getWindow().getDecorView().getViewTreeObserver()
                                                .removeOnWindowFocusChangeListener(this);
                                    }
                                }
                            });
        }
    }

    @Override
    public void showIsOrNotVip() {
        // getVip() == 1 marks a member: getBody() == 1 shows permanent, otherwise the remaining
        // term from getEndDay(). Anyone else sees the remaining count from getNum(). Called on
        // creation, after a charge, on message 10 and on return from VipActivity.
        if (xmlSettings.getVip() == 1) {// 永久
            if (xmlSettings.getBody() == 1) {
                tvSmall2Tit.setText("永 久 会 员");// 不知道为什么直接写到xml里有的就不支持空格，有的却可以
            } else {
                tvSmall2Tit.setText("会 员 剩 余 " + xmlSettings.getEndDay());
            }
        } else {// 获取次数
            tvSmall2Tit.setText("剩 余  " + xmlSettings.getNum() + "  次");
        }
    }

    // 绑定xml
    private void bindView(View view) {
        flPanA = view.findViewById(R.id.main_a_pan);
        flPanB = view.findViewById(R.id.main_b_pan);
        flPanC = view.findViewById(R.id.main_c_pan);
        flBMask = view.findViewById(R.id.main_b_mask);
        flCBody = view.findViewById(R.id.main_c_body);
        ivLogo = view.findViewById(R.id.main_logo);
        tvTitleA = view.findViewById(R.id.main_title_a);
        tvTitleB = view.findViewById(R.id.main_title_b);
        flClearBut = view.findViewById(R.id.main_clear_button);
        flGetBut = view.findViewById(R.id.main_get_button);
        flStopBut = view.findViewById(R.id.main_stop_button);
        flSmallBut1 = view.findViewById(R.id.main_small_1_button);
        flSmallBut2 = view.findViewById(R.id.main_small_2_button);
        flSmallR = view.findViewById(R.id.main_small_r);
        tvSmall2Tit = view.findViewById(R.id.main_small_2_title);
        etInput = view.findViewById(R.id.main_edit);

        flSmallR.setVisibility(View.GONE);// 中间的取消按钮初始化隐藏在外部
    }
    private void bindButton() {// 绑定xml的点击事件
        // 清除按钮
        flClearBut.setOnClickListener(view -> etInput.setText(""));
        // 退出按钮
        flStopBut.setOnClickListener(view -> changeMod(1, null, null));
        // 获取  按钮
        flGetBut.setOnClickListener(view -> {
            // The code treats index 0 as the link, or "no" when nothing usable was found, and
            // index 1 as the source label that is passed to doGo and shown in the subtitle.
            String []urls = theTool.lookUrl(inputText);// 解析出的链接和来源
            // Members are never charged; the status re-check runs on each get only when
            // getMustSend() returns 1.
            if (xmlSettings.getVip() == 1){// 是vip就可以无限获取，对会员的尊重
                if (xmlSettings.getMustSend()==1){
                    theTool.isVip(myHandler);// 每次提取一次都验证一下
                }
                buttonToGet(urls);
            }else {// 不是vip就减次数
                theTool.isVip(myHandler);// 每次提取一次都验证一下
                // Example: with num 3 and a new link A, 3 > 0 passes, num is saved as 2 and
                // inputTemp becomes A. A second tap with A matches inputTemp, so it passes without
                // a charge even once num reaches 0. With num 0 and a different link B, the toast
                // is shown and nothing starts.
                int temp1 = xmlSettings.getNum();
                boolean temp2 = urls[0].equals(inputTemp);
                if(temp1 > 0 || temp2){// 次数大于0或重复链接(防止用掉次数)的可以继续获取
                    if(!temp2 && !urls[0].equals("no")) {// 不是重复链接，则次数减一、保存临时链接
                        // A rejected input ("no" from lookUrl) is no link and costs nothing.
                        xmlSettings.setNum(temp1 - 1);
                        inputTemp = urls[0];
                    }
                    // Refreshes the remaining-count label right after the decrement, before the
                    // fetch starts.
                    showIsOrNotVip();
                    buttonToGet(urls);
                }else {
                    Toast.makeText(context, "获取次数已用尽", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // help按钮
        flSmallBut1.setOnClickListener(view -> startActivity(new Intent(context, HelpActivity.class)));
        // vip按钮
        flSmallBut2.setOnClickListener(view -> startActivityForResult(new Intent(context, VipActivity.class), 8));
        // 取消按钮
        flSmallR.setOnClickListener(view -> {
            // Shows the page being loaded; the page is hidden again only by changeModView in idle
            // mode.
            webView.setVisibility(View.VISIBLE);// 显示网页
        });
        // 输入框监听
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputText = s.toString();// 实时获取输入框内容，而不是等获取时再获取，可以稍稍加快速度
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }
    private void buttonToGet(String []urls){
        // "no" means nothing usable was parsed, so the mode stays idle and nothing is shown.
        if (!urls[0].equals("no")) {
            changeMod(2, urls[0], urls[1]);
        }
    }

    private void changeMod(int mod, String url, String source) {
        // Set first because changeSR and changeModView both read mainMod. A mod other than 1 or 2
        // only updates mainMod and the cancel-button animation.
        mainMod = mod;// 更改获取状态
        changeSR();// 改变右上角取消按钮和中间获取时显示图片

        if (mainMod == 1) {
            webMaster.doStop();
        } else if (mainMod == 2) {
            // Passes flPanC and the getMustShow() flag along with the source and link.
            webMaster.doGo(source, url, flPanC, xmlSettings.getMustShow());// 开始内置浏览器获取网页
        }
        changeModView(source);// 更改按钮bui
    }
    private void changeModView(String source) {
        if (mainMod == 1) {// 未获取
            flGetBut.setVisibility(View.VISIBLE);
            flClearBut.setVisibility(View.VISIBLE);
            flStopBut.setVisibility(View.GONE);

            webView.setVisibility(View.GONE);// 隐藏网页

            tvTitleA.setText("粘贴链接到输入框");
            tvTitleB.setText("一键获取 图片/视频/文案");
            tvTitleB.setVisibility(View.VISIBLE);
        } else if (mainMod == 2) {// 获取中
            // Starts the logo loop, which keeps rescheduling itself for as long as mainMod stays
            // 2.
            startLoadingAnim();

            flGetBut.setVisibility(View.GONE);
            flClearBut.setVisibility(View.GONE);
            flStopBut.setVisibility(View.VISIBLE);

            tvTitleA.setText("获取素材中……");
            tvTitleB.setVisibility(View.GONE);
            // The source line appears 800 ms after the title changes, using the source captured at
            // this call, unless the get was stopped by then.
            new Handler().postDelayed(() -> {
                if (mainMod == 2) {
                    tvTitleB.setText("来源：" + source);
                    tvTitleB.setVisibility(View.VISIBLE);
                }
            }, 800);
        }
    }
    private void changeSR() {
        // Animates only when the mode differs from the last animated one and force-show is off
        // (getMustShow() == 0). With force-show on, srMod is left unchanged. From idle to
        // fetching, the cancel button grows from scale 0 to 1 while rotating 360 to 0 over 250 ms;
        // from fetching to idle it does the reverse.
        if (mainMod != srMod && xmlSettings.getMustShow() == 0) {// sr状态变了且没开启强制显示网页

            ObjectAnimator animator1, animator2, animator3;
            if (mainMod == 1) {// a-未获取
                animator1 = ObjectAnimator.ofFloat(flSmallR, "rotation", 0f, 360f);
                animator2 = ObjectAnimator.ofFloat(flSmallR, "scaleX", 1f, 0f);
                animator3 = ObjectAnimator.ofFloat(flSmallR, "scaleY", 1f, 0f);
            } else {// 获取中
                animator1 = ObjectAnimator.ofFloat(flSmallR, "rotation", 360f, 0f);
                animator2 = ObjectAnimator.ofFloat(flSmallR, "scaleX", 0f, 1f);
                animator3 = ObjectAnimator.ofFloat(flSmallR, "scaleY", 0f, 1f);
            }
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.playTogether(animator1, animator2, animator3);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    // The listener reads mainMod when the animation starts and ends, not when it
                    // was built. The button is made visible before growing, so the growth can be
                    // seen, and is hidden only after it has shrunk to 0.
                    if (mainMod != 1) {
                        flSmallR.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (mainMod == 1) {
                        flSmallR.setVisibility(View.GONE);
                    }
                }
            });
            set.start();

            srMod = mainMod;// 记录他变化了
        }
    }

    private void startLoadingAnim() {
        // Every 1500 ms, spins the logo from 0 to 270 degrees over 1500 ms. Each tick reschedules
        // the next only while mainMod is 2, so the loop ends at the first tick after the mode
        // returns to 1.
        new Handler().postDelayed(() -> {
            ObjectAnimator animator;
            animator = ObjectAnimator.ofFloat(ivLogo, "rotation", 0f, 270f);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(1500);
            set.playTogether(animator);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.start();

            if (mainMod == 2) {
                startLoadingAnim();
            }
        }, 1500);
    }
    private void startMainAnim() {
        // The mask covers the body at first. After 200 ms, panel C slides down from 150 dp above
        // into place and the body replaces the mask. Meanwhile the logo turns -180 degrees over 1
        // s, starting immediately.
        flBMask.setVisibility(View.VISIBLE);
        flCBody.setVisibility(View.GONE);
        new Handler().postDelayed(() -> {
            ObjectAnimator animator = ObjectAnimator.ofFloat(flPanC, "translationY", -theTool.dp2px(context, 150), 0);
            AnimatorSet set2 = new AnimatorSet();
            set2.setDuration(300);
            set2.setInterpolator(new AccelerateDecelerateInterpolator());
            set2.playTogether(animator);
            set2.start();
            flBMask.setVisibility(View.GONE);
            flCBody.setVisibility(View.VISIBLE);
        }, 200);

        ObjectAnimator animator = ObjectAnimator.ofFloat(ivLogo, "rotation", 0f, -180f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(1000);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.playTogether(animator);
        set.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 8:
                // Result code 8 re-runs isVip after 2 s instead of reading local state; any other
                // result redraws the label from what is stored now.
                if (resultCode == 8) {// 购买成功
                    new Handler().postDelayed(() -> theTool.isVip(myHandler), 2000);
                }else {// 其他情况
                    showIsOrNotVip();// 显示开通了或剩余获取次数
                }
                break;
        }
    }



    // 消息处理器
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 10 redraws the member or remaining-count label from XmlSettings.
            if (msg.what == 10){// 更新vip剩余信息显示
                showIsOrNotVip();
            }else if (msg.what == 777){// 提取视频完成后
                // Setting mainMod to 1 at once stops the logo loop, the delayed subtitle, and the
                // mode-2 guards for codes 2 and 3. The full switch to idle waits 1 s.
                mainMod = 1;
                webMaster.doStop();
                new Handler().postDelayed(() -> changeMod(1, null, null), 1000);// 延迟1s切换状态、界面等待读取图片源码完成

                Intent intent = new Intent(context, DoneActivity.class);
                // msg.obj is cast to TheData here and in the log lines below; the whole object is
                // handed to DoneActivity under the "data" key.
                intent.putExtra("data", (TheData) msg.obj);
                startActivity(intent);

                // Logs the text, each image's img, then each image's hdImg, and the video field.
                Log.e("TITLE",((TheData) msg.obj).text);
                for (ImgData ig:((TheData) msg.obj).imgDatas) {
                    Log.e("IMG",ig.img);
                }
                for (ImgData ig:((TheData) msg.obj).imgDatas) {
                    Log.e("HD",ig.hdImg);
                }
                Log.e("VIDEO",((TheData) msg.obj).video);

            }else if (msg.what == 1){
                // Code 1 returns to idle and shows the string carried in msg.obj as a long toast.
                changeMod(1, null, null);// 切换状态
                Toast.makeText(context,(String) msg.obj,Toast.LENGTH_LONG).show();
            }else if (msg.what == 2){// js执行方法返回数据
                if (mainMod == 2){// 获取中、防止二次获取成功
                    webView.setVisibility(View.VISIBLE);
                    // js传来的字符串不为空时提示出来
                    String jsResult = (String) msg.obj;
                    // An empty string from the page only reveals the WebView, with no toast.
                    if (!jsResult.equals("")){
                        Toast.makeText(context,jsResult,Toast.LENGTH_LONG).show();
                    }
                }
            }else  if (msg.what == 3){
                if (mainMod == 2) {
                    // Only updated while fetching, so a late message can't overwrite the idle
                    // subtitle.
                    tvTitleB.setText((String) msg.obj);// 设置提取方式英文文字
                }
            }
        }
    }


    // 获取剪切板内容
    private String getClipboardData() {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns the first clip item's text. It returns "" when there is no clipboard service, no
        // clip, no items, or empty or missing text (getText() of a non-text item).
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence content = cm.getPrimaryClip().getItemAt(0).getText();
            if (!TextUtils.isEmpty(content)) {
                return content.toString();
            }
        }
        return "";
    }
}
