/*
 * Checks the player's swing tracer gate and its ad banner against the app's billing code under
 * Robolectric. setUp opens MainActivity, writes a tiny video to the cache, opens it in
 * BKVideoActivity and drains the main looper, so billing set-up and the restore of owned purchases
 * have run before any test. Tests either click the swing tracer button and read the latest
 * AlertDialog, or pass a purchase straight to the player's purchase listener through buy. They
 * then check the static gates imported from BKBillingActivity (isCanUses, isPurchaseReg,
 * isBannerShow) against what the views show.
 */
package kr.velrovio.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import kr.velrovio.iclooplayer.BKVideoActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.iclooplayer.TestEnv;

import static kr.velrovio.billing.BKBillingActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Purchases against the billing stand-in, which owns nothing and sells nothing: the player's swing tracer gate. */
@RunWith(RobolectricTestRunner.class)
public class BKBillingActivityTest {
    /**
     * Kept because it owns mBiltools, the billing helper that the refusal test adds a product to
     * and asks for a purchase.
     */
    MainActivity main;
    /**
     * buy casts this to BKBillingActivity, so the player class must extend it or that cast throws
     * ClassCastException.
     */
    BKVideoActivity player;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String video = writeVideo();
        // The same path goes both as the intent's data URI and as its "file" extra.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(video), main, BKVideoActivity.class).putExtra("file", video);
        player = Robolectric.buildActivity(BKVideoActivity.class, open).setup().get();
        idle();     // billing set-up, then the restore of owned purchases on resume
    }

    /** A 16x16, 10-frame YUV4MPEG2 video: a format libavformat reads with no codec. */
    static String writeVideo() throws Exception {
        // A fixed name under the cache dir, so each test overwrites the same file rather than
        // adding new ones.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gate.y4m");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("YUV4MPEG2 W16 H16 F10:1 Ip A1:1 C420jpeg\n".getBytes());
            for (int i = 0; i < 10; i++) {
                out.write("FRAME\n".getBytes());
                // Each frame body is 16*16*3/2 = 384 zero bytes: a 256-byte luma plane plus two
                // 64-byte chroma planes, as 4:2:0 sampling needs.
                out.write(new byte[16 * 16 * 3 / 2]);
            }
        }
        return f.getAbsolutePath();
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock, so work
        // posted by clicks and billing callbacks finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whichever AlertDialog Robolectric saw last, which is an older dialog when the click
     * showed none; purchaseMadeByTestUnlocks relies on this.
     */
    AlertDialog clickSwingTracer() {
        player.findViewById(R.id.btnModeSwingTracer).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void lockedSwingTracerOpensBuyPrompt() {
        // Precondition: nothing is owned after setUp's restore, so the gate starts closed.
        assertFalse(isCanUses(ITEM_PREG_SWINGTRACER));
        AlertDialog prompt = clickSwingTracer();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(player.getString(R.string.notice_buy_swingtrace),
                ((TextView) prompt.findViewById(R.id.txtDescription)).getText().toString());
        // assertNotEquals accepts both GONE and INVISIBLE; it only requires that the tracer view
        // is not shown.
        assertNotEquals(View.VISIBLE, player.findViewById(R.id.viewmode_swingtracer).getVisibility());
    }

    @Test
    public void subscribeFromPromptIsRefused() throws Exception {
        // A product the store stand-in never lists, so that the attempt reaches launchBillingFlow.
        main.mBiltools.mListSKUDetails.add(new SkuDetails(
                "{\"productId\":\"subscribepro_m\",\"price\":\"9.99\",\"price_amount_micros\":9990000}"));
        // The prompt's positive button is expected to open the subscription dialog, read below as
        // the latest AlertDialog.
        clickSwingTracer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog subscribe = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(subscribe.isShowing());
        assertNotNull(subscribe.findViewById(R.id.btnsubscribe1));

        // The pro group is hidden on open for this purpose, so the code clicks it.
        ((RadioButton) subscribe.findViewById(R.id.chkPrice21)).setChecked(true);
        // After this click the dialog must close. The purchase is then asked for directly through
        // reqBilling, whose result must be BILLING_UNAVAILABLE.
        subscribe.findViewById(R.id.btnsubscribe2).performClick();
        idle();
        assertFalse(subscribe.isShowing());
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                main.mBiltools.reqBilling(BillingClient.SkuType.SUBS, ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH));
        idle();
        // After the refused request and an idle, neither the subscription nor the swing tracer
        // gate may be set.
        assertFalse(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH));
        assertFalse(isCanUses(ITEM_PREG_SWINGTRACER));
    }

    /** Hands a purchase made by the test to the listener the player registered with billing. */
    void buy(String sku) throws Exception {
        // The purchase JSON holds the product id, a fixed token, a purchase state and an
        // acknowledged flag. The signature argument is empty.
        Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"test-token\","
                + "\"purchaseState\":0,\"acknowledged\":true}", "");
        ((BKBillingActivity) player).mPurchaseListener.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        // Lets the work that the listener posts to the main thread run before the caller asserts.
        idle();
    }

    @Test
    public void playerBannerShownWhileUnpaid() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));     // the player's banner check
        // Both the static flag and the player's own ad view must agree that the banner is shown.
        assertTrue(isBannerShow());
        assertTrue(player.findViewById(R.id.adView_jog).isShown());
    }

    @Test
    public void playerBannerHiddenAfterNoAdsPurchase() throws Exception {
        buy(ITEM_PURPOSE_NOADS);
        // The same 1100 ms wait as in the unpaid case, so the banner check has run again after the
        // purchase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(isBannerShow());
        assertEquals(View.GONE, player.findViewById(R.id.adView_jog).getVisibility());
    }

    @Test
    public void purchaseMadeByTestUnlocks() throws Exception {
        buy(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);

        assertTrue(isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH));
        // Every gate key that the pro month subscription must open. The key is passed as the
        // assert message, so a failure names the key.
        for (String key : new String[]{ITEM_PREG_BANNER, ITEM_PREG_REMOVE_WATERMARK, ITEM_PREG_RECFHD,
                ITEM_PREG_REMOVE_RECTIMELIMIT, ITEM_PREG_DRAWPROTRACTOR, ITEM_PREG_DRAWTEXT, ITEM_PREG_SWINGTRACER,
                ITEM_PREG_USES_PRODOWNLOAD, ITEM_PREG_REMOVE_REWARDADS})
            assertTrue(key, isCanUses(key));
        assertFalse(isBannerShow());

        // With the gate open, the click must show no new dialog, so the latest dialog stays the
        // same object and the tracer view becomes visible.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(before, clickSwingTracer());
        assertEquals(View.VISIBLE, player.findViewById(R.id.viewmode_swingtracer).getVisibility());
    }
}
