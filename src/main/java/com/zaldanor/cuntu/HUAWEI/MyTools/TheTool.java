/*
 * Bundles helpers for an Activity-backed screen: pixel conversion, a time-based id string, toasts
 * lifted a fifth of the screen up, status bar styling, extraction of a pasted link, and the
 * membership check. isVip asks the HMS IAP client for owned purchases and verifies each record
 * with doCheck against an embedded RSA public key. It writes the outcome into XmlSettings (Vip,
 * Body, EndDay, MustSend). Both purchase queries run asynchronously, and only the non-consumable
 * query can report back, by posting what=10 to the caller's Handler. The constructor's context is
 * cast to Activity for toasts and IAP calls, so it must be one.
 */
package com.zaldanor.cuntu.HUAWEI.MyTools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zaldanor.cuntu.HUAWEI.R;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.support.log.common.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class TheTool {
    /**
     * Cast to Activity in the toast and IAP methods, so any other Context fails there with
     * ClassCastException.
     */
    private Context context;
    /**
     * Preference store that the purchase callbacks write membership state into.
     */
    private XmlSettings xmlSettings;

    public TheTool(Context context){
        this.context = context;
        xmlSettings = new XmlSettings(context);
    }

    /**
     * Converts dp to whole pixels, adding 0.5 so truncation rounds the positive product: 10 dp at
     * density 2.75 gives 27.5 + 0.5, truncated to 28.
     */
    public int dp2px(Context context, float i){
        return (int) (i * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Keeps the last six digits of the epoch millis and adds 1000000, so the result is always a
     * seven-digit string from 1000000 to 1999999; millis ending in 123456 give "1123456". Values
     * repeat every 1000 seconds.
     */
    public String getNow(){
        return String.valueOf(System.currentTimeMillis() % 1000000 + 1000000);
    }

    /**
     * Short toast anchored to the bottom and raised by a fifth of the display height, e.g. 480 px
     * on a display 2400 px tall.
     */
    public void putToastOf5(String str){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        Toast toast = Toast.makeText(context,str,Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM,0,screenHeight/5);
        toast.show();
    }

    /**
     * Same placement as putToastOf5 but shown with LENGTH_LONG.
     */
    public void putLongToastOf5(String str){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        Toast toast = Toast.makeText(context,str,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM,0,screenHeight/5);
        toast.show();
    }

    /**
     * Uses its own argument rather than the field, which must be an AppCompatActivity, and colors
     * the status bar with the pan_ac resource.
     */
    public void setHeadColor(Context context1){
        Window window = ((AppCompatActivity)context1).getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.setStatusBarColor(context1.getResources().getColor(R.color.pan_ac,null));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //设置system bar 亮色主题
    }

    /**
     * Returns a two-element array: the first link found in the pasted text and a kind label that
     * WebMaster.doGo dispatches on. Any failed check shows a toast and returns the defaults {"no",
     * "？"}.
     */
    public String[] lookUrl(String str){
        String[] ans={"no","？"};
        //检测网址是否有效
        if(str.length() == 0){
            Toast.makeText(context,"输入为空",Toast.LENGTH_SHORT).show();
            return ans;
        }
        // Any non-empty input under 10 characters is rejected before the scheme check.
        if(str.length() < 10){
            Toast.makeText(context,"网址异常",Toast.LENGTH_SHORT).show();
            return ans;
        }
        if(!(str.contains("http://")||str.contains("https://"))){
            Toast.makeText(context,"网址必须包含http",Toast.LENGTH_SHORT).show();
            return ans;
        }
        Pattern pattern = Pattern.compile("http[^( |,|，|。)]+");
        Matcher matcher = pattern.matcher(str);
        if(matcher.find()){
            ans[0]=matcher.group(0);
        }
        // Order matters: the XHS product test, which needs "goods/", runs before the general XHS
        // test, so product links get "XHS 商品". A link matching none of the hosts keeps "？", which
        // doGo sends to OtherDo.
        if(ans[0].contains("m.tb.cn")||ans[0].contains("taobao.com")){
            ans[1] = "TB/TM";
        }else if(ans[0].contains("1688.com")){
            ans[1] = "1688";
        }else if(ans[0].contains("jd.com")){
            ans[1] = "JD";
        }else if(ans[0].contains("xiaohongshu.com")&&ans[0].contains("goods/")){
            ans[1] = "XHS 商品";
        }else if(ans[0].contains("xhslink.com")||ans[0].contains("xiaohongshu.com")){
            ans[1] = "XHS";
        }
        return ans;
    }

    /**
     * A stored Body of 1 is the non-consumable result, so in that case only that query runs;
     * otherwise the subscription query starts as well. Both are asynchronous and their callbacks
     * may finish in either order. see2isOk sends no message, so its write to Vip is not tied to
     * what=10.
     */
    public void isVip(Handler mainHandler){
        if(xmlSettings.getBody()==1){
            see1isOk(mainHandler);
        }else {
            see2isOk();
            see1isOk(mainHandler);
        }
    }

    /**
     * Queries owned subscriptions. An empty list sets Vip to 0. Records are walked in order, and
     * the first that fails signature verification ends the loop, leaving Vip as it was. A
     * purchased record (state 0) that has not yet expired stores the remaining days, sets Vip to 1
     * and stops; an expired one sets Vip to 0 and the loop goes on. No failure listener is
     * attached, so a failed query changes nothing.
     */
    private void see2isOk() {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        Task<OwnedPurchasesResult> task = Iap.getIapClient((Activity) context).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // Obtain the execution result.
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    int size=result.getInAppPurchaseDataList().size();
                    if(size<1){
                        xmlSettings.setVip(0);
                    }
                    for (int i = 0; i < size; i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        // Signatures are paired with data records by the same index.
                        String inAppSignature = result.getInAppSignature().get(i);
                        if(!doCheck(inAppPurchaseData, inAppSignature)){
                            break;
                        }
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                            if (purchaseState == 0) {
                                long l = inAppPurchaseDataBean.getExpirationDate();
                                if(System.currentTimeMillis()<l){
                                    xmlSettings.setEndDay(l);
                                    xmlSettings.setVip(1);
                                    break;
                                }
                                xmlSettings.setVip(0);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Queries owned non-consumables, and any successful response clears MustSend. The first
     * verified record in purchased state sets Body and Vip to 1 and returns. A verified record in
     * another state sets both to 0 and the loop continues. A record that fails verification
     * returns at once.
     */
    private void see1isOk(Handler mainHandler) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(IapClient.PriceType.IN_APP_NONCONSUMABLE);
        Task<OwnedPurchasesResult> task = Iap.getIapClient((Activity) context).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // Obtain the execution result.
                xmlSettings.setMustSend(0);
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        String inAppSignature = result.getInAppSignature().get(i);
                        if(!doCheck(inAppPurchaseData, inAppSignature)){
                            // This return skips the what=10 message below, as the purchased-state
                            // return does.
                            return;
                        }
                        try {
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                            if (purchaseState == 0) {
                                xmlSettings.setBody(1);
                                xmlSettings.setVip(1);
                                return;
                            }else {
                                xmlSettings.setBody(0);
                                xmlSettings.setVip(0);
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
                // Reached only when the loop ends without an early return, including for a null or
                // empty list; it then posts what=10.
                Message message=new Message();
                message.what=10;
                mainHandler.sendMessage(message);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed query posts the same what=10 and leaves all stored values unchanged.
                Message message=new Message();
                message.what=10;
                mainHandler.sendMessage(message);
            }
        });
    }

    /**
     * Verifies one purchase record against the embedded Base64 X.509 RSA public key using
     * SHA256WithRSA.
     */
    public boolean doCheck(String content, String sign) {
        String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAlWZbOJSbFpj9OoT+wWRrb2Ix+0zpyDIvMCG9BTqfpM1IhxoQ/bvbU8dHKnyWrP8L/ZkHcEEcoX9ucDgoPiGGhh30J1N3VbTt365n+ZEU/1VjrB2EQK7u8g9Zmd31UmkWbD+r4BndTkZpM6snEWdyUzC2WgpgixBcJGVCRzPNnUzkGFUjj4gSy+0dvO0/LkbGseAink66TBzWE3yXv2HF3xBf3Wb4y2W9JKqyJs7kNK76E9XP0QB1Vjm4n8EVg4YiqYe3tewU2ojvJkrILpmtgzavYbeNqFyQ0nsJZ/zRuRU6bxfH42PR/IZLhV+EGBiqKl93kp74xTv8C/HBMyuRviAtuf2yn2Wm5IAuOLc+ma3+vkdUwRZiTx3jGRt2qgd+gEeHiXij31FWei2vT4UWcFoqVepVAHMhaxFqiBsx7WXLMy1YhOa6oecBtcjZm8FVo71/Vua6l+eD4ercTx1/MPv7ytiO6dQnVz6bB/7nu3k3z5/oyxj4TPNTZVKqnwAZAgMBAAE=";
        String algorithm="SHA256WithRSA";
        return doCheck(content, sign, PUBLIC_KEY,algorithm);
    }

    /**
     * A null sign or key gives false, and an empty algorithm falls back to SHA256WithRSA. Checked
     * errors from key parsing, algorithm lookup or verification are printed and give false.
     * Runtime exceptions, such as the NullPointerException from a null content, are rethrown to
     * the caller.
     */
    private boolean doCheck(String content, String sign, String publicKey,
                            String algorithm) {
        if (sign == null) {
            return false;
        }

        if (publicKey == null) {
            return false;
        }
        if(algorithm == null || algorithm.length() == 0) {
            System.out.println("doCheck, algorithm: " + "SHA256WithRSA");
            algorithm = "SHA256WithRSA";
        }

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            byte[] encodedKey = Base64.decode(publicKey);
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));

            Signature signature = Signature.getInstance(algorithm);

            signature.initVerify(pubKey);
            // The key and the signature are both Base64 text, and content is verified as its UTF-8
            // bytes.
            signature.update(content.getBytes(StandardCharsets.UTF_8));

            return signature.verify(Base64.decode(sign));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
