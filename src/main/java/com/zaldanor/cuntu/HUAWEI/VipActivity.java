/*
 * Lets the user pick one of four membership products and buy it through Huawei In-App Purchases.
 * onCreate binds views and handlers, checks the IAP environment, requests prices for three
 * subscriptions and one non-consumable, and asks TheTool to check membership with a handler that
 * redraws the status text. A product card tap calls changeMod, which records the choice in mod and
 * highlights that card. The buy button passes the matching product ID and price type to toBuy,
 * which opens checkout under request code 609. onActivityResult reads the outcome for that code
 * and, on success, returns result code 8 and closes.
 */
package com.zaldanor.cuntu.HUAWEI;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zaldanor.cuntu.HUAWEI.MyTools.ActivityAboutVip;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;
import com.zaldanor.cuntu.HUAWEI.MyTools.XmlSettings;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.paytask.IapApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ActivityAboutVip through showIsOrNotVip, which redraws the membership status line
 * from XmlSettings.
 */
public class VipActivity extends AppCompatActivity implements ActivityAboutVip {

    private Context context;
    private Activity activity;
    private TheTool theTool;
    private XmlSettings xmlSettings;

    private LinearLayout ll_1m,ll_6m,ll_1y,ll_body;
    private ImageView iv_1m,iv_6m,iv_1y,iv_body;
    private TextView tvPrice1;
    private TextView tvPrice2;
    private TextView tvPrice3;
    private TextView tvPrice4;

    private TextView tvShow1;
    private TextView tvShowMore;
    private TextView tvToast;
    private FrameLayout fl_buy;
    private ProgressBar progressBar;
    private TextView tvBuyText;
    //订阅商品的商品ID
    private  String gid1 = "VIP_1M";
    /**
     * getReq sends these product IDs in the price queries, and the price callbacks match them
     * against the returned IDs to pick a label. gid1 to gid3 are subscriptions and gid4 is the
     * non-consumable.
     */
    private  String gid2 = "VIP_6M";
    private  String gid3 = "VIP_1Y";
    //非消耗型商品的商品ID
    private  String gid4 = "VIP_BODY";
    private MyHandler myHandler;

    /**
     * Holds the selected product: 1 one month, 2 six months, 3 one year, 4 permanent. It starts at
     * 4, so pressing buy without tapping a card buys the permanent product. onActivityResult also
     * reads it to choose the success message.
     */
    private int mod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        context=this;
        activity=this;
        theTool=new TheTool(context);
        xmlSettings=new XmlSettings(context);
        // Created on the main thread in onCreate, so handleMessage runs there and may update
        // views; it is passed to theTool.isVip below.
        myHandler=new MyHandler();
        mod=4;
        theTool.setHeadColor(context);

        bindView();
        bindButton();
        // The environment check and both price queries run asynchronously, so their callbacks fill
        // labels or show toasts later, in any order.
        huaweiSignIn();
        showPrice2();
        showPrice1();
        theTool.isVip(myHandler);
        // Shows the stored membership state at once; MyHandler redraws it when message 10 arrives.
        showIsOrNotVip();
        // The subscription notes start hidden, which matches mod 4, the case where changeMod also
        // hides them.
        tvShow1.setVisibility(View.GONE);
        tvShowMore.setVisibility(View.GONE);

    }

    /**
     * Chooses among three texts from XmlSettings. Vip 1 with Body 1 gives the permanent-member
     * text, Vip 1 with any other Body gives the remaining period from getEndDay, and any other Vip
     * value gives the remaining trial count from getNum.
     */
    @Override
    public void showIsOrNotVip() {
        if(xmlSettings.getVip()==1){
            if (xmlSettings.getBody()==1){
                tvToast.setText("您目前已经是永久会员");
            }else {
                tvToast.setText("会员剩余 "+xmlSettings.getEndDay());
            }
        }else {
            tvToast.setText("您目前不是会员\n剩余体验次数 "+xmlSettings.getNum()+" 次");
        }
    }

    private void bindView() {
        ll_1m= findViewById(R.id.vip_button_1m);
        ll_6m= findViewById(R.id.vip_button_6m);
        ll_1y= findViewById(R.id.vip_button_1y);
        ll_body= findViewById(R.id.vip_button_body);

        iv_1m= findViewById(R.id.vip_img_1m);
        iv_6m= findViewById(R.id.vip_img_6m);
        iv_1y= findViewById(R.id.vip_img_1y);
        iv_body= findViewById(R.id.vip_img_body);

        tvPrice1= findViewById(R.id.vip_price_1);
        tvPrice2= findViewById(R.id.vip_price_2);
        tvPrice3= findViewById(R.id.vip_price_3);
        tvPrice4= findViewById(R.id.vip_price_4);

        tvShow1= findViewById(R.id.vip_show_1);
        tvShowMore= findViewById(R.id.vip_show_more);

        fl_buy= findViewById(R.id.vip_button_buy);
        tvBuyText= findViewById(R.id.vip_buy_text);
        progressBar= findViewById(R.id.vip_pb);
        tvToast= findViewById(R.id.vip_toast);

        progressBar.setVisibility(View.GONE);

    }

    private void bindButton() {
        ll_1m.setOnClickListener((view)-> changeMod(1));

        ll_6m.setOnClickListener((view)-> changeMod(2));

        ll_1y.setOnClickListener((view)-> changeMod(3));

        ll_body.setOnClickListener((view)-> changeMod(4));

        tvShowMore.setOnClickListener((view)->{
            AlertDialog.Builder builder =new AlertDialog.Builder(context);
            builder.setTitle("关于订阅");
            builder.setMessage("1.拥有会员身份时可享受存图大师APP所提供的全部功能。\n\n2.除永久会员外，我们将在会员权益到期时为您自动续费；\n\n3.可随时取消服务，取消后会员权益到期时将不再自动续费，但在有效期内仍然有效。\n\n4.取消订阅的方法是，进入华为手机设置 - 账号中心 - 付款与账单 - 自动扣费/免密支付，解约存图大师自动扣费服务。");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        });

        fl_buy.setOnClickListener((view)->{
            // A stored Body flag of 1 blocks every purchase, subscriptions included, and shows a
            // toast instead. Otherwise the progress bar appears before the asynchronous request;
            // onActivityResult hides it for request 609.
            if(xmlSettings.getBody()!=1){
                progressBar.setVisibility(View.VISIBLE);
                switch (mod){
                    case 1:
                        toBuy(gid1,IapClient.PriceType.IN_APP_SUBSCRIPTION);
                        break;
                    case 2:
                        toBuy(gid2,IapClient.PriceType.IN_APP_SUBSCRIPTION);
                        break;
                    case 3:
                        toBuy(gid3,IapClient.PriceType.IN_APP_SUBSCRIPTION);
                        break;
                    case 4:
                        toBuy(gid4,IapClient.PriceType.IN_APP_NONCONSUMABLE);
                        break;
                }
            }else {
                theTool.putToastOf5("您已经是永久会员");
            }
        });
    }

    /**
     * Resets all four cards and icons to their unselected drawables, then applies the selected
     * drawables to the card matching module, so at most one card is highlighted. Subscription
     * choices show the notes and the more-info link; the permanent choice hides them.
     */
    private void changeMod(int module){
        mod=module;
        ll_1m.setBackground(getResources().getDrawable(R.drawable.vip_pan_no,null));
        ll_6m.setBackground(getResources().getDrawable(R.drawable.vip_pan_no,null));
        ll_1y.setBackground(getResources().getDrawable(R.drawable.vip_pan_no,null));
        ll_body.setBackground(getResources().getDrawable(R.drawable.vip_pan_no,null));

        iv_1m.setImageDrawable(getResources().getDrawable(R.drawable.vip1m,null));
        iv_6m.setImageDrawable(getResources().getDrawable(R.drawable.vip6m,null));
        iv_1y.setImageDrawable(getResources().getDrawable(R.drawable.vip1y,null));
        iv_body.setImageDrawable(getResources().getDrawable(R.drawable.vipbody,null));

        switch (mod){
            case 1:
                ll_1m.setBackground(getResources().getDrawable(R.drawable.vip_pan_yes,null));
                iv_1m.setImageDrawable(getResources().getDrawable(R.drawable.vip1m_s,null));
                tvBuyText.setText("订 购 一 个 月 会 员");
                tvShow1.setVisibility(View.VISIBLE);
                tvShowMore.setVisibility(View.VISIBLE);
                break;
            case 2:
                ll_6m.setBackground(getResources().getDrawable(R.drawable.vip_pan_yes,null));
                iv_6m.setImageDrawable(getResources().getDrawable(R.drawable.vip6m_s,null));
                tvBuyText.setText("订 购 六 个 月 会 员");
                tvShow1.setVisibility(View.VISIBLE);
                tvShowMore.setVisibility(View.VISIBLE);
                break;
            case 3:
                ll_1y.setBackground(getResources().getDrawable(R.drawable.vip_pan_yes,null));
                iv_1y.setImageDrawable(getResources().getDrawable(R.drawable.vip1y_s,null));
                tvBuyText.setText("订 购 一 年 会 员");
                tvShow1.setVisibility(View.VISIBLE);
                tvShowMore.setVisibility(View.VISIBLE);
                break;
            case 4:
                ll_body.setBackground(getResources().getDrawable(R.drawable.vip_pan_yes,null));
                iv_body.setImageDrawable(getResources().getDrawable(R.drawable.vipbody_s,null));
                tvBuyText.setText("购 买 永 久 会 员");
                tvShow1.setVisibility(View.GONE);
                tvShowMore.setVisibility(View.GONE);
                break;
        }
    }


    //检查IAP环境，未登录华为帐号时拉起登录界面
    private void huaweiSignIn(){
        // Only a failure listener is attached, so a ready environment produces no visible effect.
        // For status 60050, described below as no signed-in account, the status resolution is
        // started with request code 733. For 60054, a toast reports that the account's region does
        // not support payment.
        Task<IsEnvReadyResult> task = Iap.getIapClient(activity).isEnvReady(); //Call the isEnvReady API of IAP.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 判断是否是因为没有登录帐号导致的onFailure。
                if (e instanceof IapApiException) {
                    IapApiException iapApiException = (IapApiException) e;
                    Status status = iapApiException.getStatus();
                    if (status.getStatusCode() == 60050) {
                        // 如果是因为没有登录帐号导致的onFailure，则需要拉起登录的界面。
                        if (status.hasResolution()) {
                            try {
                                status.startResolutionForResult(activity, 733);
                            } catch (IntentSender.SendIntentException exp) {
                            }
                        }
                    } else if (status.getStatusCode() == 60054) {
                        theTool.putLongToastOf5("帐号所在的地不在支持结算的国家/地区中");
                    }
                }
            }
        });
    }


    //查询订阅商品价格并显示
    private void showPrice2() {
        Iap.getIapClient(activity).obtainProductInfo(getReq(IapClient.PriceType.IN_APP_SUBSCRIPTION)).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> list = result.getProductInfoList();
                for(ProductInfo info:list){
                    String gid = info.getProductId();
                    // The lazy digit run followed by a lookahead for a dot captures the integer
                    // part before the first decimal point. For "¥12.00" the first match is 12, so
                    // the suffix is "  12元". A price without a dot leaves the suffix as two
                    // spaces, and the while loop with break acts as a single if.
                    Pattern pa=Pattern.compile("\\d+?(?=\\.)");
                    Matcher ma=pa.matcher(info.getPrice());
                    String price="  ";
                    while (ma.find()){
                        price="  "+ma.group(0)+"元";
                        break;
                    }
                    // Each returned product updates only the label whose ID matches; labels for
                    // products missing from the result keep their layout text.
                    if(gid.equals(gid1)){
                        tvPrice1.setText("包月"+price);
                    }
                    else if(gid.equals(gid2)){
                        tvPrice2.setText("包半年"+price);
                    }
                    else if(gid.equals(gid3)){
                        tvPrice3.setText("包年"+price);
                    }
                }
            }
        }).addOnFailureListener(new ShowPriceErr());
    }

    //查询永久会员价格并显示
    private void showPrice1() {
        // Uses the same price parsing as showPrice2, for the single non-consumable product, and
        // fills tvPrice4.
        Iap.getIapClient(activity).obtainProductInfo(getReq(IapClient.PriceType.IN_APP_NONCONSUMABLE)).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
            @Override
            public void onSuccess(ProductInfoResult result) {
                List<ProductInfo> list = result.getProductInfoList();
                for(ProductInfo info:list){
                    String gid = info.getProductId();
                    Pattern pa=Pattern.compile("\\d+?(?=\\.)");
                    Matcher ma=pa.matcher(info.getPrice());
                    String price="  ";
                    while (ma.find()){
                        price="  "+ma.group(0)+"元";
                        break;
                    }
                    if(gid.equals(gid4)){
                        tvPrice4.setText("永久"+price);
                    }
                }
            }
        }).addOnFailureListener(new ShowPriceErr());
    }


    //获取价格的请求
    private ProductInfoReq getReq(int type) {
        // The subscription type asks for gid1 to gid3, the non-consumable type asks for gid4, and
        // any other type sends an empty ID list.
        List<String> skuIds =new ArrayList<String>();
        if(type==IapClient.PriceType.IN_APP_SUBSCRIPTION){
            //订阅商品
            skuIds.add(gid1);
            skuIds.add(gid2);
            skuIds.add(gid3);
        }else if(type==IapClient.PriceType.IN_APP_NONCONSUMABLE) {
            //获取买断的
            skuIds.add(gid4);
        }
        ProductInfoReq productInfoReq=new ProductInfoReq();
        productInfoReq.setPriceType(type);
        productInfoReq.setProductIds(skuIds);
        return productInfoReq;
    }

    //发送购买请求，并拉起华为IAP的收银台
    private void toBuy(String productId,int priceType){
        // Checkout opens only when the returned status has a resolution. Request code 609 is the
        // code onActivityResult checks, so the two must change together.
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(productId);
        req.setPriceType(priceType);
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                Status status = result.getStatus();
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(activity, 609);
                    } catch (IntentSender.SendIntentException exp) {
                    }
                }
            }
        });
    }

    //判断IAP的支付结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress bar is hidden as soon as request 609 returns and before the null check, so
        // it clears even when checkout returns no data. Return code 60051 shows an
        // already-purchased toast, 0 shows a message chosen by mod and then finishes, and any
        // other code leaves the screen open.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 609) { // 处理非消耗型商品以及订阅商品的购买结果。
            progressBar.setVisibility(View.GONE);
            if (null == data) {
                return;
            }

            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data); //Obtain the IAP payment result.
            switch(purchaseResultInfo.getReturnCode()) {
                case 60051:
                    theTool.putLongToastOf5("已经购买");
                    break;
                case 0: //Payment success
                    if(mod==4){
                        theTool.putLongToastOf5("如果您同时有按时间订阅，请在手机 设置 > 账号中心 中手动取消续订");
                    }else {
                        theTool.putLongToastOf5("支付成功，如果应用状态没有及时变化，请重启");
                    }
                    // Result code 8 with no data is returned only on payment success; it is set
                    // before finish so the calling activity receives it.
                    setResult(8,null);
                    finish();
                    break;
            }
        }
    }

    /**
     * Redraws the status line when a message with what equal to 10 arrives and ignores all other
     * messages. As an inner class, it calls showIsOrNotVip on this activity.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==10){
                showIsOrNotVip();
            }
        }
    }

    //查看商品价格异常的回调
    private class ShowPriceErr implements OnFailureListener {
        /**
         * Shared by both price queries, so any failure, whatever its cause, produces the same
         * check-your-network toast.
         */
        @Override
        public void onFailure(Exception e) {
            theTool.putLongToastOf5("获取商品信息错误，请检查网络");
        }
    }


}
