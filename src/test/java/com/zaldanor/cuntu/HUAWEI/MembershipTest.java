/*
 * Tests of the membership screen against the in-memory store in IapClient. PRODUCTS and OWNED are
 * static and shared, so each test fills them and the @After method clears them. VipActivity reads
 * prices and owned purchases through tasks whose listeners are posted to the main looper, so the
 * screen is idled before any check. The tests follow a buy through the cashier intent and its
 * three results, the result code 8 back to the main screen, and how the stored Body and Vip flags
 * follow the store.
 */
package com.zaldanor.cuntu.HUAWEI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.zaldanor.cuntu.HUAWEI.MyTools.TheTool;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Base64;

public class MembershipTest extends AppTestBase {

    @After
    public void emptyStore() {
        // Without clearing, products or purchases added by one test would leak into the next
        // through these static collections.
        IapClient.PRODUCTS.clear();
        IapClient.OWNED.clear();
    }

    private static VipActivity vip() {
        VipActivity activity = Robolectric.setupActivity(VipActivity.class);
        // The store stub posts its success listeners to the main looper, and idling runs them so
        // the prices and flags are filled in before the test reads them.
        idle();
        return activity;
    }

    @Test
    public void plansPricesAndBuying() {
        // No half-year product is added, which is why vip_price_2 shows its label without a price.
        IapClient.PRODUCTS.add(new ProductInfo(IapClient.PriceType.IN_APP_SUBSCRIPTION, "VIP_1M", "6.00"));
        IapClient.PRODUCTS.add(new ProductInfo(IapClient.PriceType.IN_APP_SUBSCRIPTION, "VIP_1Y", "60.00"));
        IapClient.PRODUCTS.add(new ProductInfo(IapClient.PriceType.IN_APP_NONCONSUMABLE, "VIP_BODY", "98.00"));
        MainActivity main = launch();
        click(main, R.id.main_small_2_button);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VipActivity.class.getName(), opened.getComponent().getClassName());

        VipActivity activity = vip();
        assertEquals("包月  6元", text(activity, R.id.vip_price_1));
        assertEquals("包半年", text(activity, R.id.vip_price_2));
        assertEquals("包年  60元", text(activity, R.id.vip_price_3));
        assertEquals("永久  98元", text(activity, R.id.vip_price_4));
        assertEquals("您目前不是会员\n剩余体验次数 3 次", text(activity, R.id.vip_toast));
        assertEquals("购 买 永 久 会 员", text(activity, R.id.vip_buy_text));
        assertFalse(visible(activity, R.id.vip_show_1));

        click(activity, R.id.vip_button_1m);
        assertEquals("订 购 一 个 月 会 员", text(activity, R.id.vip_buy_text));
        assertTrue(visible(activity, R.id.vip_show_more));
        click(activity, R.id.vip_button_buy);
        assertTrue(visible(activity, R.id.vip_pb));
        ShadowActivity.IntentForResult cashier = shadowOf(activity).getNextStartedActivityForResult();
        // The cashier is started for result with request code 609, carrying the chosen plan's
        // product id.
        assertEquals(609, cashier.requestCode);
        assertEquals("VIP_1M", cashier.intent.getStringExtra("productId"));

        // cancelled, then already bought, then paid
        shadowOf(activity).receiveResult(cashier.intent, 0, new Intent());
        assertFalse(visible(activity, R.id.vip_pb));
        assertNull(toast());
        shadowOf(activity).receiveResult(cashier.intent, -1, new Intent().putExtra("returnCode", 60051));
        assertEquals("已经购买", toast());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(cashier.intent, -1, new Intent().putExtra("returnCode", 0));
        assertTrue(activity.isFinishing());
        assertEquals(8, shadowOf(activity).getResultCode());

        // result 8 makes the get tab ask the store again after 2 s
        settings().setNum(5);
        settings().setMustSend(1);
        shadowOf(main).receiveResult(opened, 8, null);
        // The title still shows the old count right after the result. The new count of 5 appears
        // only after the delayed store query.
        assertEquals("剩 余  3  次", text(main, R.id.main_small_2_title));
        // 2100 ms passes the 2 s delay, so the re-query runs, shows 5 and resets MustSend to 0.
        later(2100);
        assertEquals("剩 余  5  次", text(main, R.id.main_small_2_title));
        assertEquals(0, settings().getMustSend());
    }

    @Test
    public void membershipFlags() {
        // Body forces Vip
        settings().setBody(1);
        settings().setVip(0);
        // While Body is 1, writing Vip 0 reads back as 1.
        assertEquals(1, settings().getVip());
        VipActivity activity = vip();
        assertEquals("您目前已经是永久会员", text(activity, R.id.vip_toast));
        // A lifetime member's buy tap only toasts, so no cashier is started.
        click(activity, R.id.vip_button_buy);
        assertEquals("您已经是永久会员", toast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a store with no subscription clears a stored one
        settings().setBody(0);
        settings().setVip(1);
        settings().setNum(2);
        // OWNED is empty here, so the new screen finds no subscription and writes Vip back to 0.
        // The trial count shown is the stored 2.
        activity = vip();
        assertEquals(0, settings().getVip());
        assertEquals("您目前不是会员\n剩余体验次数 2 次", text(activity, R.id.vip_toast));
    }

    @Test
    public void badSignatureNeverMakesAMember() {
        // The purchase is unpaid-state 0 and expires a day from now (86400000 ms). Apart from its
        // signature, it would read as active.
        String purchase = "{\"purchaseState\":0,\"expirationDate\":" + (System.currentTimeMillis() + 86400000L) + "}";
        String signature = Base64.getEncoder().encodeToString(new byte[384]);
        // The same purchase is filed under both price types, 1 (non-consumable) and 2
        // (subscription), so both checks see it.
        for (int type = 1; type <= 2; type++) {
            OwnedPurchasesResult owned = new OwnedPurchasesResult();
            owned.getInAppPurchaseDataList().add(purchase);
            owned.getInAppSignature().add(signature);
            IapClient.OWNED.put(type, owned);
        }
        VipActivity activity = vip();
        // doCheck must reject this signature, so neither flag may be set from it.
        assertFalse(new TheTool(activity).doCheck(purchase, signature));
        assertEquals(0, settings().getBody());
        assertEquals(0, settings().getVip());
        assertEquals("您目前不是会员\n剩余体验次数 -1 次", text(activity, R.id.vip_toast));
    }
}
