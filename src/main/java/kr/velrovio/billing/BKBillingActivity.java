/*
 * Keeps the app's purchase and feature flags and syncs them with Play Billing and a remote
 * service. Every flag is an int in MainActivity.g_main's private preferences, keyed by a product
 * or feature ID: 1 means granted, 0 means cleared, and a missing key counts as not granted.
 * onCreate clears every flag. Each onResume clears the purchase flags, starts CheckRegAsyncTask to
 * re-grant features from the service's reply, and restarts billing with mPurchaseListener, which
 * marks purchased SKUs and expands subscriptions into feature flags. Both paths end by sending
 * message 100 to MainActivity.g_main.mHandler. Static helpers show the purchase dialogs, and inner
 * AsyncTasks post user, token and notice data.
 */
package kr.velrovio.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManagerFactory;

import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.BKVideoActivity;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKRadioButton;
import kr.velrovio.tools.BKTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses inherit the flag helpers, the lifecycle sync and the network tasks, and share flag
 * state with every other screen through MainActivity.g_main's preferences.
 */
public class BKBillingActivity extends AppCompatActivity {

    public static final String TAG = BKBillingActivity.class.getSimpleName();
    /**
     * When true, the purchase listener consumes every purchase it receives as an "inapp" item once
     * it has recorded them.
     */
    public static boolean USING_ALWAY_CLEAR_PURPOSE = false;

    public static final String BKPREF_NOTICE_NEVERSHOW = "notice_nevershow";
    public static final String BKPREF_COMPARENOTICE_NEVERSHOW = "compare_notice_nevershow";
    public static final String BKPREF_RECLIMIT_NEVERSHOW = "notice_reclimit_nevershow";
    public static final String BKPREF_STREAM_URL_OPEN_COUNT = "streamurl_opencount";
    public static final String BKPREF_EVENT_LINK_LASTREAD = "eventlink_link_readid";
    public static final String BKPREF_USERNAME = "user_name";
    public static final String BKPREF_USEREMAIL = "user_email";
    public static final String BKPREF_USERPHONE = "user_phone";
    public static final String BKPREF_USEREPURPOSE = "user_purpose";
    public static final String BKPREF_USERRECOMM = "user_recomm";
    public static final String BKPREF_USERCLUB = "user_club";
    public static final String BKPREF_USERID = "user_id";
    public static final String BKPREF_USERISPRO = "user_isproplayer";
    public static final String BKPREF_PLAYBANNER_HIDE_DATE = "hide_playbanner_date";
    public static final String BKPREF_RECORD_CAMINDEX = "record_camindex";
    public static final String BKPREF_RECORD_SOUNDON = "record_sound";
    public static final String BKPREF_RECORD_OPTION = "record_option";
    public static final String BKPREF_RECORD_RESOLUTION = "record_resolution";
    public static final String BKPREF_PLAY_OPTION = "play_option";
    public static final String BKPREF_CAMERA_GHOTST = "camera_ghost_type";
    public static final String BKPREF_VIEW_OPTION = "view_option";
    public static final String BKPREF_BRIGHTNESS = "brightness";
    public static final String BKPREF_USERREGIST = "user_registinfo";
    public static final String BKPREF_USERREGIST_FIRSTTIME = "user_registinfo_firsttime";
    public static final String BKPREF_SORTTYPE = "view_sortcolumn";
    public static final String BKPREF_SORTASC = "view_sortasc";
    /**
     * The three settings keys are format patterns, not keys. For example,
     * String.format(BKPREF_SETTINGS_RECORD, 3) gives "setting_record03", and %02d pads single
     * digits to two.
     */
    public static final String BKPREF_SETTINGS_RECORD = "setting_record%02d";
    public static final String BKPREF_SETTINGS_VISIBLE = "setting_visible%02d";
    public static final String BKPREF_SETTINGS_GESTURE = "setting_gesture%02d";
    public static final String BKPREF_SETTINGS_PLAY_SEEKING = "setting_playseeking";
    public static final String BKPREF_EVENT_LINK_ID = "eventlink_id";
    public static final String BKPREF_EVENT_LINK_URL = "eventlink_url";
    public static final String BKPREF_EVENT_LINK_LINK = "eventlink_link";
    public static final String BKPREF_REGIST = "is_regist";
    public static final String BKPREF_GHOST_FIRST_OPEN = "first_open_ghost";
    public static final String BKPREF_NEVERSHOW_GUIDE01 = "nevershow_guide01";
    public static final String BKPREF_NEVERSHOW_GUIDE05 = "nevershow_guide05";
    public static final String BKPREF_NEVERSHOW_GUIDE02 = "nevershow_guide02";
    public static final String BKPREF_NEVERSHOW_GUIDE04 = "nevershow_guide04";
    public static final String BKPREF_NEVERSHOW_REMOVE_PLAYBANNER = "nevershow_playbanner";


    /**
     * Each ITEM_PURPOSE value is both a billing SKU ID and the preferences key for its flag.
     * purchase.getSku() is stored directly as the key, and skuDetails.getSku() is matched against
     * these values, so renaming one changes both the product it matches and the flag it reads.
     */
    public static String ITEM_PURPOSE_NOADS = "purchase";                               // 광고제거
    public static String ITEM_PURPOSE_DRAWPROTRACTOR = "draw_protractor";               // 각도기
    public static String ITEM_PURPOSE_DRAWTEXT = "draw_text";                           // 텍스트 쓰기
    public static String ITEM_PURPOSE_SWINGTRACER = "swingtrace";                       // 스윙 추적
    public static String ITEM_PURPOSE_REMOVE_WATERMARK = "remove_watermark";            // 워터마크 제거
    public static String ITEM_PURPOSE_REMOVE_RECTIMELIMIT = "remove_rectime_limit";     // 녹화 시간 제한 해제
    public static String ITEM_PURPOSE_RECFHD = "rec_fhd";                               // FHD 녹화 (1080P)
    public static String ITEM_PURPOSE_DOWNLOAD = "download";                            // 게시물 다운로드
    public static String ITEM_PURPOSE_REMOVE_REWARD = "reward_ads";                     // 리워드 광고 해제

    /**
     * The four subscription IDs unlock bundles of ITEM_PREG flags in the purchase listener: six
     * for the mania plans and nine for the pro plans.
     */
    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH = "subscribe_m";            // 매니아 구독
    public static String ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR = "subscribe_y";
    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH = "subscribepro_m";           // 프로 구독
    public static String ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR = "subscribepro_y";

    /**
     * Preferences key for the last non-empty reply from the device-info service. CheckRegAsyncTask
     * reads it back when no fresh reply is available.
     */
    public static final String ITEM_PURPOSE_CHK_STRING = "check_regstrings";             // 서버 정보

    /**
     * ITEM_PREG flags are feature grants rather than SKUs. They are set to 1 by subscriptions in
     * the purchase listener or by unexpired dates in the service's feature_info.
     */
    public static String ITEM_PREG_BANNER = "reg_no_banner_ad";                           // 배너 광고 제거
    public static String ITEM_PREG_NO_FILEINFO_AD = "reg_no_fileinfo_ad";                 // 파일 정보 광고 제거
    public static String ITEM_PREG_REMOVE_WATERMARK = "reg_no_watermark";                 // 워터마크 제거
    public static String ITEM_PREG_RECFHD = "reg_fhd_record";                             // FHD 녹화 (1080p)
    public static String ITEM_PREG_REMOVE_RECTIMELIMIT = "reg_unlimited_rectime";         // 녹화 시간 제한 해제
    public static String ITEM_PREG_DRAWPROTRACTOR = "reg_protractor";                     // 각도기 사용
    public static String ITEM_PREG_DRAWTEXT = "reg_text_effect";                          // 텍스트 쓰기
    public static String ITEM_PREG_SWINGTRACER = "reg_swing_trace";                       // 스윙 추적
    public static String ITEM_PREG_USES_PRODOWNLOAD = "reg_download";                     // 서비스 다운로드
    public static String ITEM_PREG_USES_GHOSTPRODOWNLOAD = "reg_ghostdownload";
    public static String ITEM_PREG_REMOVE_REWARDADS= "reg_no_reward_ad";                 // 리워드 광고 제거

    public static String NOTIFY_PUSH_INTENT_KEY = "notify_shortcut";

    /**
     * These 10 feature flags are reset to 0 only in onCreate, so a grant persists across resumes
     * until the activity is recreated. ITEM_PREG_NO_FILEINFO_AD is not in this list.
     */
    public static String strRegProductArray[] = {ITEM_PREG_BANNER,
            ITEM_PREG_DRAWPROTRACTOR, ITEM_PREG_DRAWTEXT, ITEM_PREG_SWINGTRACER, ITEM_PREG_REMOVE_WATERMARK,
            ITEM_PREG_REMOVE_RECTIMELIMIT, ITEM_PREG_RECFHD, ITEM_PREG_USES_PRODOWNLOAD, ITEM_PREG_USES_GHOSTPRODOWNLOAD
            , ITEM_PREG_REMOVE_REWARDADS};

    /**
     * These 11 product IDs are cleared on every create and resume and passed to BKBillTools as the
     * subscription SKU list. ITEM_PURPOSE_DOWNLOAD and ITEM_PURPOSE_REMOVE_REWARD are not in this
     * list.
     */
    public static String strPurposeArray[] = {ITEM_PURPOSE_NOADS, ITEM_PURPOSE_DRAWPROTRACTOR, ITEM_PURPOSE_DRAWTEXT,
            ITEM_PURPOSE_SWINGTRACER, ITEM_PURPOSE_REMOVE_WATERMARK, ITEM_PURPOSE_REMOVE_RECTIMELIMIT, ITEM_PURPOSE_RECFHD,
            ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH, ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR, ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH, ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR};

    /**
     * Filled from BKTools.getAndroidID in onCreate and sent as the uuid in every request. It stays
     * empty until onCreate has run.
     */
    String strDeviceID = "";
    public String getDeviceID() {
        return strDeviceID;
    }

    /**
     * Null unless assigned from outside. CheckRegAsyncTask uses it only to post the notice popup
     * back to the thread that owns it.
     */
    protected Handler mParentHandler = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  LIFECYCLE
    //

    boolean bFirstTimeRunning = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets every feature flag to 0 before any check runs, so only grants made in this activity
        // instance count.
        for (String strProduct : strRegProductArray) {
            setPurchaseReg(strProduct, 0);
        }

        for (String strProduct : strPurposeArray) {
            setPurchaseReg(strProduct, 0);
        }

        strDeviceID = BKTools.getAndroidID(this);
        // Clearing this flag makes the next CheckRegAsyncTask query the service again instead of
        // using the cached reply.
        MainActivity.CHECKED_DEVICE_INFO = false;
    }

    /**
     * 액티비티 화면에 나타난 경우
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Records this screen as the foreground activity, which the notice popup is shown on. The
        // CheckRegAsyncTask started next runs in the background, so its grants may land after the
        // resets and billing setup below.
        MainActivity.mForgroundActivity = this;

        //----------------------------------------------------
        // 입장권 검사
        //----------------------------------------------------
        new CheckRegAsyncTask().execute();

        //------------------------------------------------------------------
        // 초기화
        //------------------------------------------------------------------
        for (String strProduct : strPurposeArray) {
            // Clears the purchase flags on every resume, so they reflect only the purchases the
            // listener marks after initBilling.
            setPurchaseReg(strProduct, 0);
        }

        // The BKBillTools instance is created once and then reused across resumes; only its SKU
        // list and listener are set again.
        if (mBiltools == null) mBiltools = new BKBillTools();
        mBiltools.setSkuList_subs(strPurposeArray);
        mBiltools.initBilling(this, mPurchaseListener);
    }


    /**
     * 디버깅 용도.
     */
    public void print_purchase_info() {
        // Logs only. It reads each flag through isPurchaseReg, so keys never written show as
        // false.
        Log.d(TAG, "PURS-LOG : ShowBanner =" + isBannerShow());
        for (String strProduct : strRegProductArray) {
            Log.d(TAG, "= PURS-LOG (Reg contents): '" + strProduct + "'  : " + isPurchaseReg(strProduct));
        }

        for (String strProduct : strPurposeArray) {
            Log.d(TAG, "= PURS-LOG (In-app contents): '" + strProduct + "'  : " + isPurchaseReg(strProduct));
        }
    }

    /**
     * 액티비티 화면에서 사라진 경우
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  BILLING
    //
    //------------------------------------------------------------------------------------------------------------------------------------------
    //
    //------------------------------------------------------------------------------------------------------------------------------------------
    public static boolean isBannerShow() {

        Log.d(TAG, "isBAnnerShow : " + MainActivity.isPurchaseReg(ITEM_PREG_BANNER));

        // Banners are hidden if any one of these is granted: the one-time no-ads purchase, any of
        // the four subscriptions, or the banner feature flag granted by the service or a
        // subscription.
        if ( MainActivity.isPurchaseReg(ITEM_PURPOSE_NOADS) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                MainActivity.isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ||
                MainActivity.isPurchaseReg(ITEM_PREG_BANNER))
            return false;
        return true;
    }


    /**
     * Returns whatever MainActivity.isPurchaseReg reports for the ID.
     */
    public static boolean isCanUses(final String strID) {
        if (MainActivity.isPurchaseReg(strID))
            return true;
        return false;
    }

    /**
     * Writes the flag into g_main's activity preferences rather than the caller's, so every screen
     * reads and writes one shared store. It does nothing while g_main is null, and an empty ID
     * writes BKPREF_REGIST. The write is asynchronous through apply().
     */
    public static void setPurchaseReg(final String strID, int nValue) {
        if (MainActivity.g_main == null) return;

        SharedPreferences.Editor pref = MainActivity.g_main.getPreferences(MODE_PRIVATE).edit();

        String strTemp = strID;
        // An empty ID falls back to the general registration key, and isPurchaseReg maps empty IDs
        // the same way.
        if (strID.length() < 1) strTemp = BKPREF_REGIST;
        Log.d(TAG, "setPurchaseReg  strID:" + strID + ", value:" + nValue);
        pref.putInt(strTemp, nValue);
        pref.apply();
    }

    /**
     * Returns true only when the stored int is exactly 1. A missing key reads as 2 and so as
     * false, and it returns false while g_main is null.
     */
    public static boolean isPurchaseReg(final String strID) {
        if (MainActivity.g_main == null) return false;
        int nTemp = MainActivity.g_main.getPreferences(MODE_PRIVATE).getInt((strID.length() < 1)
                ? BKPREF_REGIST : strID, 2);

        // The == compares references, so this override applies only when the caller passes the
        // constant itself. In that case BKCore.bSuperAccept grants the pro monthly plan whatever
        // is stored.
        if ( ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH == (strID) ) {
            if ( BKCore.bSuperAccept == true ) return true;
        }

        return (nTemp == 1);
    }


    /**
     * Shows the item-purchase prompt on BKVideoActivity.pMain with the given image and message.
     * Its positive button leads on to the subscription chooser for the same item.
     */
    public static void popup_buyitem( final String strItemPurpose, String strMessage, int nResIdImg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BKVideoActivity.pMain);
        builder.setTitle(BKVideoActivity.pMain.getString(R.string.title_buycomplete));

        LayoutInflater inflater = (LayoutInflater) BKVideoActivity.pMain.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.popup_buyitem, null);

        ((ImageView) dialogView.findViewById(R.id.imageView)).setImageResource(nResIdImg);
        ((TextView) dialogView.findViewById(R.id.txtDescription)).setText(strMessage);

        builder.setView(dialogView);

        builder.setNegativeButton(BKVideoActivity.pMain.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        // Opens the subscription dialog with g_main's billing tool only when both activities
        // exist. Any exception thrown on the way is caught and ignored, so the prompt just closes.
        builder.setPositiveButton(BKVideoActivity.pMain.getString(R.string.title_buycomplete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            if ((BKVideoActivity.pMain != null) && (MainActivity.g_main != null))
                                popup_buysubscribe(BKVideoActivity.pMain, MainActivity.g_main.mBiltools, strItemPurpose);
                        } catch (Exception ex) {}
                    }
                });

        builder.create().show();
    }

    public static void CancPrice(String strItemPurpose, String strPrice)
    {
    }

    /**
     * Builds the subscription chooser with a mania group and a pro group, each with a short price
     * line and a radio-button detail view. It fills prices from billingTool.mListSKUDetails and
     * sends the chosen plan to reqBilling as a "subs" request.
     */
    public static void popup_buysubscribe(final BKBillingActivity pActivity, BKBillTools billingTool, final String strItemPurpose) {

        AlertDialog.Builder builder = new AlertDialog.Builder(pActivity);

        LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.popup_buysubscribe, null);
        builder.setView(dialogView);

        // The dialog is created before the listeners are attached so each button can dismiss it.
        final AlertDialog alertDialog = builder.create();

        dialogView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        ///////////////////////////////////////////////////////////////////////////////////
        //
        // 1번째 그룹
        //

        //------------------------------------------------------
        // 가격 선택 버튼 -> 상세 표시
        //------------------------------------------------------
        dialogView.findViewById(R.id.btnselect_price1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the first group from its short price line to the detailed radio choices
                // and hides the second group.
                dialogView.findViewById(R.id.layBuysub02).setVisibility(View.GONE);     // 2번째 그룹
                dialogView.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);

                dialogView.findViewById(R.id.layBuysubgroup1_pre).setVisibility(View.GONE);     // 간편가격
                dialogView.findViewById(R.id.layBuysubgroup1).setVisibility(View.VISIBLE);      // 상세가격
            }
        });

        //------------------------------------------------------
        // 구독하기 버튼
        //------------------------------------------------------
        dialogView.findViewById(R.id.btnsubscribe1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioGroup chkPrice = dialogView.findViewById(R.id.chkPrice1);
                // Maps the checked radio button to the monthly or yearly mania SKU. With no button
                // checked, no billing request is made, but the dialog is still dismissed.
                switch (chkPrice.getCheckedRadioButtonId()) {
                    case R.id.chkPrice11:
                        billingTool.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH);
                        break;
                    case R.id.chkPrice12:
                        billingTool.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR);
                        break;
                    default:
                        break;
                }
                alertDialog.dismiss();
            }
        });

        //////////////////////////////////////////////////////////////////////////////
        //
        // 2번째 구독 그룹
        //

        //------------------------------------------------------
        // 가격 선택 버튼 -> 상세 표시
        //------------------------------------------------------
        dialogView.findViewById(R.id.btnselect_price2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the first group: shows the pro detail choices and hides the mania group.
                dialogView.findViewById(R.id.layBuysub01).setVisibility(View.GONE);
                dialogView.findViewById(R.id.btnselect_price2).setVisibility(View.GONE);

                dialogView.findViewById(R.id.layBuysubgroup2_pre).setVisibility(View.GONE);     // 간편가격
                dialogView.findViewById(R.id.layBuysubgroup2).setVisibility(View.VISIBLE);      // 상세가격
            }
        });

        //------------------------------------------------------
        // 구독하기 버튼
        //------------------------------------------------------
        dialogView.findViewById(R.id.btnsubscribe2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the checked pro radio button to the monthly or yearly pro SKU, following
                // the same no-selection rule as the mania group.
                RadioGroup chkPrice = dialogView.findViewById(R.id.chkPrice2);
                switch (chkPrice.getCheckedRadioButtonId()) {
                    case R.id.chkPrice21:
                        billingTool.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH);
                        break;
                    case R.id.chkPrice22:
                        billingTool.reqBilling("subs", ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR);
                        break;
                    default:
                        break;
                }
                alertDialog.dismiss();
            }
        });


        // Initial state: both detail views and the second group are hidden, so only the first
        // group's short price line and select button show.
        dialogView.findViewById(R.id.layBuysubgroup1).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layBuysubgroup2).setVisibility(View.GONE);
        dialogView.findViewById(R.id.layBuysub02).setVisibility(View.GONE);


        //////////////////////////////////////////////////////////////////////////////////////////
        //
        //  종목에 따른 설정
        //
        if ( strItemPurpose.equals(ITEM_PURPOSE_SWINGTRACER)) {
            // For the swing tracer and download items, the mania select button is hidden, so those
            // items lead to the pro plans only.
            dialogView.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);        // 매니아 구독 숨김
        }

        if ( strItemPurpose.equals(ITEM_PURPOSE_DOWNLOAD)) {
            dialogView.findViewById(R.id.btnselect_price1).setVisibility(View.GONE);        // 매니아 구독 숨김
        }


        /////////////////////////////////////////////////////////////////////////////////////
        //
        //  가격 표시
        //
        long nPriceMicrs1 = 0, nPriceMicrs2 = 0;
        // Labels each radio button from the cached SKU details. Monthly entries also save their
        // price in micros for the yearly discount.
        for (SkuDetails skuDetails : billingTool.mListSKUDetails) {
            Log.d(TAG, " SkuDetails:" + skuDetails.getOriginalJson());

            if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH)) {
                BKRadioButton chk = dialogView.findViewById(R.id.chkPrice11);
                chk.setTextColor(pActivity.getColor( R.color.colorActionbarTitle), pActivity.getColor( R.color.colorFocus));
                chk.setString("", skuDetails.getPrice(), pActivity.getString(R.string.title_price_range1));
                nPriceMicrs1 = skuDetails.getPriceAmountMicros();
            } else if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR)) {
                BKRadioButton chk = dialogView.findViewById(R.id.chkPrice12);
                chk.setTextColor( pActivity.getColor( R.color.colorActionbarTitle), pActivity.getColor( R.color.colorFocus));
                // The discount compares the yearly price with twelve times the monthly price
                // captured by an earlier iteration, truncated to int. For example, monthly
                // 3,000,000 and yearly 30,000,000 micros give 30/36 = 83.33%, then 100 − 83.33 =
                // 16.67, shown as "16% Off".
                chk.setString(String.format("%d%% Off", (int) (100 - (float) skuDetails.getPriceAmountMicros() / (float) (nPriceMicrs1 * 12) * 100)),
                              skuDetails.getPrice(), pActivity.getString(R.string.title_price_range2));
            } else if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH)) {
                BKRadioButton chk = dialogView.findViewById(R.id.chkPrice21);
                chk.setTextColor( pActivity.getColor( R.color.colorActionbarTitle), pActivity.getColor( R.color.colorFocus));
                chk.setString("", skuDetails.getPrice(), pActivity.getString(R.string.title_price_range1));
                nPriceMicrs2 = skuDetails.getPriceAmountMicros();
            } else if (skuDetails.getSku().equals(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR)) {
                BKRadioButton chk = dialogView.findViewById(R.id.chkPrice22);
                chk.setTextColor( pActivity.getColor( R.color.colorActionbarTitle), pActivity.getColor( R.color.colorFocus));
                chk.setString(String.format("%d%% Off", (int) (100 - (float) skuDetails.getPriceAmountMicros() / (float) (nPriceMicrs2 * 12) * 100)),
                              skuDetails.getPrice(), pActivity.getString(R.string.title_price_range2));
            }
        }

        alertDialog.show();
    }



    /**
     * Static so it can run without an activity instance. It reports a one-time purchase (method
     * and SKU) to the service, using the given context for the package info.
     */
    public static class NoticeAsyncTask2 extends AsyncTask {

        String strPurchase = "";
        String strMethod = "";
        Context mContext = null;

        public NoticeAsyncTask2(Context context, String strMethod, String strPurchase) {
            this.strMethod = strMethod;
            this.strPurchase = strPurchase;
            mContext = context;

            Log.d(TAG, "NoticeAsyncTask2 start");
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The version falls back to "0.0" when package info cannot be read.
            String strVersion = "0.0";

            // Without a context there is nothing to query, so the task ends without a request.
            if (mContext == null) return null;

            try {
                if (MainActivity.g_main != null)
                    strVersion = mContext.getPackageManager().getPackageInfo(MainActivity.g_main.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String strPkgName = BKTools.getPkgname(mContext);

            int nIsPurchase = (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 1 : 0) + (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 2 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_DRAWPROTRACTOR) ? 4 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_DRAWTEXT) ? 8 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SWINGTRACER) ? 16 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ? 512 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ? 1024 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ? 2048 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ? 4096 : 0);

            try {
                String strRecomm = MainActivity.getPrefString(BKPREF_USERRECOMM);
                // Any failure while building or sending the request, including a null g_main when
                // reading the device ID, is caught and only printed.
                String strTemp = String.format("http://service.example/player/main_ad_m2.html?pkg=%s&version=%s&uid=%s&method=%s&recommender=%s&purchase_info=%s",
                        strPkgName, strVersion, MainActivity.g_main.getDeviceID(), strMethod, strRecomm, strPurchase);
                BKTools.requestURL(strTemp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }
    }


    //------------------------------------------------------------------------------------------------------------------------------------------
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  BKBillTools 에서 사용하는 리스너.
    //
    //------------------------------------------------------------------------------------------------------------------------------------------

    public BKBillTools mBiltools = null;
    /**
     * Passed to BKBillTools.initBilling on every resume. Its callbacks run inside this activity,
     * so getBaseContext and mBiltools refer to this instance.
     */
    PurchasesUpdatedListener mPurchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Forwards only the response code. Purchases reported this way are therefore treated
            // as one-time purchases, since the code is below 100.
            onPurchasesUpdated_Process(billingResult.getResponseCode(), purchases);
        }

        // Records the purchases reported with a response code and then recomputes
        // subscription-based feature grants. A code of 100 or more marks a subscription purchase:
        // for example, 100 becomes code 0 (OK) with type 2.
        public void onPurchasesUpdated_Process(int nResString, @Nullable List<Purchase> purchases) {

            Log.d(TAG, String.format(" onPurchasesUpdated (type:%d)", nResString));

            int nPurchaseType = 1;      // 일회성 결제 상품 (Type 2 = 구독 결제 상품, 응답 코드에 100 을 더해 전달됨)
            if (nResString >= 100) {
                nResString = nResString - 100;
                nPurchaseType = 2;
            }

            // Only a successful result with a purchase list records anything. Cancelled and failed
            // results change no flags, but the consume and subscription-grant steps below still
            // run.
            if ((nResString == BillingClient.BillingResponseCode.OK) && (purchases != null)) {

                for (Purchase purchase : purchases) {
                    // Each purchase goes to BKBillTools.handlePurchase before its state is
                    // checked, so pending purchases reach it as well.
                    if (mBiltools != null) mBiltools.handlePurchase(purchase);

                    Log.d(TAG, String.format(" onPurchasesUpdated > '%s'  (type:%d)", purchase.getSku(), nPurchaseType));
                    // Only PURCHASED items set their flag; pending or other states are skipped.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // The SKU string is used directly as the flag key, which is why the purpose
                    // IDs must match the store SKUs.
                    setPurchaseReg(purchase.getSku(), 1);

                    // Only one-time purchases (type 1) are reported to the service with method
                    // "P"; subscriptions are not.
                    if (nPurchaseType == 1) {
                        new NoticeAsyncTask2(getBaseContext(), "P", purchase.getSku()).execute("");
                    }
                }
            } else if (nResString == BillingClient.BillingResponseCode.USER_CANCELED) {

                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                    }
                }

            } else {

                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        purchase.getSku();
                    }
                }
            }

            ////////////////////////////////////////////////////////////////////////////////
            //
            //  구매 처리 완료 후 ...  소모시킨다.
            //
            if ((USING_ALWAY_CLEAR_PURPOSE) && (purchases != null)) {
                // Runs for every reported purchase whatever the response code, requesting
                // consumption with the "inapp" type.
                for (Purchase purchase : purchases) {
                    Log.d(TAG, String.format(" onPurchasesUpdated  reqBillingConsume (type:%s)", purchase.getSku()));
                    if (mBiltools != null) {
                        mBiltools.reqBillingConsume(purchase.getSku(), "inapp");
                    }
                }
            }



            ////////////////////////////////////////////////////////////////////////////////
            // 매니아 구매 후
            //
            if ( isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ||
                    isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ) {
                // Reads the stored flags, not the reported list, so a subscription marked earlier
                // keeps these six feature grants on every callback.
                setPurchaseReg(ITEM_PREG_BANNER, 1);
                setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
                setPurchaseReg(ITEM_PREG_RECFHD, 1);
                setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
                setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);
            }

            ////////////////////////////////////////////////////////////////////////////////
            // 프로 구매 후
            //
            if ( isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ||
                    isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ) {

                // The pro plans grant the mania set plus swing tracing, downloads and reward-ad
                // removal. Both blocks only ever set flags to 1.
                setPurchaseReg(ITEM_PREG_BANNER, 1);
                setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
                setPurchaseReg(ITEM_PREG_RECFHD, 1);
                setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
                setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);
                setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);

                setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
            }



            // Message 100 asks the main screen to refresh once the flags have been written.
            if ((MainActivity.g_main != null) && (MainActivity.g_main.mHandler != null))
                MainActivity.g_main.mHandler.sendEmptyMessage(100);
        }

    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 사용자 정보 등록
    //
    public class RegUserInfoTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {

            // Posts the profile fields saved in preferences to the user-registration endpoint. The
            // version defaults to "0.0" if package info is missing.
            String strVersion = "0.0";
            try {
                strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String strUsename = MainActivity.getPrefString(BKPREF_USERNAME);
            String strUseremail = MainActivity.getPrefString(BKPREF_USEREMAIL);
            String strUsephone = MainActivity.getPrefString(BKPREF_USERPHONE);
            String strUsePurpose = MainActivity.getPrefString(BKPREF_USEREPURPOSE);
            String strUseRecomm = MainActivity.getPrefString(BKPREF_USERRECOMM);
            String strUseClub = MainActivity.getPrefString(BKPREF_USERCLUB);
            int nIsProPlayer = MainActivity.getPref( BKPREF_USERISPRO, 0);

            // Free-text fields pass through BKTools.ParamEncode before being placed in the JSON
            // template; authcode is always empty and proplayer is written as a number inside
            // quotes.
            String strParmOrg = String.format(
                    "{ \"uuid\":\"%s\",  \"email\":\"%s\",  \"authcode\":\"%s\",  \"name\":\"%s\",  \"phone\":\"%s\",   \"wheretouse\":\"%s\",   \"recommender\":\"%s\",   \"package\":\"%s\",   \"club\":\"%s\",   \"proplayer\":\"%d\"  }",
                    getDeviceID(), BKTools.ParamEncode(strUseremail), "", BKTools.ParamEncode(strUsename),  BKTools.ParamEncode(strUsephone), BKTools.ParamEncode(strUsePurpose), BKTools.ParamEncode(strUseRecomm), BKTools.getPkgname(MainActivity.g_main), BKTools.ParamEncode(strUseClub), nIsProPlayer);
            // The JSON is wrapped by BKTools.makeAuthString and sent as the authinfo form field.
            String strParm = BKTools.makeAuthString(getBaseContext(), strParmOrg);

            String strResultOrg = BKTools.requestURL("http://service.example/player/user_register.html", "authinfo=" + strParm);

            Log.d(TAG, "URLTEST:  strParmOrg :" + strParmOrg);
            Log.d(TAG, "URLTEST:  strParm :" + strParm);

            return null;
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 토큰 등록
    //
    public class RegAuthKeyTask extends AsyncTask {

        /**
         * The token to register, which is set only through the constructor.
         */
        String strToken = "";

        public RegAuthKeyTask(String strToken) {
            this.strToken = strToken;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Sends the device ID, package and token wrapped with makeAuthString, then unwraps the
            // reply with makeAuthResult before parsing it.
            String strParmOrg = String.format(
                    "{ \"uuid\":\"%s\",  \"package\":\"%s\",   \"token\":\"%s\"  }",
                    getDeviceID(), BKTools.getPkgname(MainActivity.g_main), strToken);
            String strParm = BKTools.makeAuthString(getBaseContext(), strParmOrg);
            String strResultOrg = BKTools.requestURL("http://service.example/player/token_register.html", "authinfo=" + strParm);
            String strResult = BKTools.makeAuthResult(strResultOrg);
            // These defaults reach the handler unchanged if the reply is not valid JSON: −999 and
            // an empty description.
            int nReturn = -999;
            String retDesc = "";

            try {
                JSONObject jObj = new JSONObject(strResult);
                nReturn = BKTools.getJSONInt(jObj, "return");
                retDesc = BKTools.getJSONString(jObj, "retDesc");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "URLTEST :   strResultOrg:" + strResultOrg);
            Log.d(TAG, "URLTEST :   strResult:" + strResult);
            Log.d(TAG, "URLTEST :   return:" + nReturn);

            // Message 500 carries the numeric result in arg1 and the description in obj, and is
            // sent only when the main handler exists.
            if ((MainActivity.g_main != null) && (MainActivity.g_main.mHandler != null)) {
                Message msg = new Message();
                msg.what = 500;
                msg.obj = retDesc;
                msg.arg1 = nReturn;
                MainActivity.g_main.mHandler.sendMessage(msg);
            }
            return null;
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // KPGA 인증 정보 등록
    //
    public class RegKPGAAuthKeyTask extends AsyncTask {

        /**
         * Number, name and phone are placed into the query string, each passed through Uri.encode.
         */
        String strToken = "";
        String strName = "";
        String strPhone= "";

        public RegKPGAAuthKeyTask(String strToken, String strName, String strPhone) {
            this.strToken = strToken;
            this.strName = strName;
            this.strPhone = strPhone;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            String strUrl = String.format("http://service.example/kpga/regactionapp_m.php?kpga_number=%s&phone=%s&name=%s", Uri.encode(strToken), Uri.encode(strPhone), Uri.encode(strName));

            String strUseremail = MainActivity.getPrefString(BKPREF_USEREMAIL);
            // The auth parameter is built from the saved email with an empty second argument.
            String strParm = BKTools.makeAuthParam(getApplicationContext(), strUseremail, "");

            // An empty token skips the request entirely, so no result message is sent.
            if (strToken.length() > 0) {
                Log.d(TAG, "URL TEST   strURL:" + strUrl);
                Log.d(TAG, "URL TEST   authinfo=" + strParm);
                String strResultOrg = BKTools.requestURL(strUrl, "authinfo=" + strParm);
                String strResult = BKTools.makeAuthResult(strResultOrg);
                Log.d(TAG, "URL TEST   strResultOrg:" + strResultOrg);
                Log.d(TAG, "URL TEST   strResult:" + strResult);
                // Message 111 carries the decoded reply in obj and BKTools.parseAuthResult's code
                // in arg1.
                if ((MainActivity.g_main != null) && (MainActivity.g_main.mHandler != null)) {
                    Message msg = new Message();
                    msg.what = 111;
                    msg.obj = strResult;
                    msg.arg1 = BKTools.parseAuthResult(strResult);
                    MainActivity.g_main.mHandler.sendMessage(msg);
                }
            }

            return null;
        }

    }


    /**
     * Reports a usage event for the given method, together with the purchase bitmask and
     * recommender, as a single GET request whose reply is not read.
     */
    public class NoticeAsyncTask extends AsyncTask {

        String strMethod = "";

        public NoticeAsyncTask(String strMethod) {
            this.strMethod = strMethod;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            String strVersion = "0.0";
            try {
                strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String strPkgName = BKTools.getPkgname(BKBillingActivity.this);

            // Adds a fixed weight for each owned product. For example, owning the protractor and
            // the yearly pro plan gives 4 + 4096 = 4100.
            int nIsPurchase = (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 1 : 0) + (isPurchaseReg(ITEM_PURPOSE_NOADS) ? 2 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_DRAWPROTRACTOR) ? 4 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_DRAWTEXT) ? 8 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SWINGTRACER) ? 16 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_MONTH) ? 512 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_MANIA_YEAR) ? 1024 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_MONTH) ? 2048 : 0)
                    + (isPurchaseReg(ITEM_PURPOSE_SUBSCRIBE_PRO_YEAR) ? 4096 : 0);

            String strRecomm = MainActivity.getPrefString(BKPREF_USERRECOMM);
            String strTemp = String.format("http://service.example/player/main_ad_m.html?pkg=%s&version=%s&uid=%s&method=%s&purchase=%d&recommender=%s",
                    strPkgName, strVersion, getDeviceID(), strMethod, nIsPurchase, strRecomm);
            BKTools.requestURL(strTemp);

            return null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    //
    // 서버 정보 확인
    //
    public class CheckRegAsyncTask extends AsyncTask {

        /**
         * Filled only by initTrustStore and not read elsewhere in this class.
         */
        TrustManagerFactory tmf = null;

        /**
         * Builds a TrustManagerFactory from an empty keystore that holds only the ca.crt
         * certificate loaded from the app's assets.
         */
        private void initTrustStore() throws CertificateException, FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException {
            String certificateFile = "ca.crt";
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The stream is closed in the finally block even if certificate parsing throws.
            BufferedInputStream bis = new BufferedInputStream(getResources().getAssets().open(certificateFile));
            Certificate cert = null;
            try {
                cert = cf.generateCertificate(bis);
                Log.d(TAG, "ca-root DN=" + ((X509Certificate)cert).getSubjectDN());
            } finally {
                bis.close();
            }

            trustStore.setCertificateEntry("ca", cert);
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Stays empty when the service is skipped, which sends the code below to the cached
            // reply.
            String strResult = "";

            // Contacts the service only until one non-empty reply has been received since the flag
            // was last cleared in onCreate.
            if ( MainActivity.CHECKED_DEVICE_INFO == false) {
                String strVersion = "0.0";
                try {
                    strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String strParmOrg = String.format(
                        "{ \"uuid\":\"%s\",  \"package\":\"%s\", \"version\":\"%s\", \"lang\":\"%s\", \"debug\":\"%d\" }",
                        getDeviceID(), BKTools.getPkgname(BKBillingActivity.this), strVersion, getString(R.string.lang_name), 0);
                String strParm = BKTools.makeAuthString(getBaseContext(), strParmOrg);
                String strPostData = "authinfo=" + strParm;

                // The query JSON is wrapped with makeAuthString, posted as authinfo, and the reply
                // unwrapped with makeAuthResult.
                String strResultOrg = BKTools.requestURL("http://service.example/player/get_device_info2.html", strPostData);
                strResult = BKTools.makeAuthResult(strResultOrg);
                Log.d(TAG, "LOG : strParmOrg:" + strParmOrg);
                Log.d(TAG, "LOG : strParm:" + strParm);
                Log.d(TAG, "LOG : strResultOrg:" + strResultOrg);
                Log.d(TAG, "LOG : strResult (decoded):" + strResult);
            }

            // An empty reply, or a skipped request, falls back to the cached reply. A non-empty
            // reply is cached and marks the check as done, so later resumes reuse it without a
            // network call.
            if (strResult.length() < 1) {
                strResult = MainActivity.getPrefString(ITEM_PURPOSE_CHK_STRING);
            } else {
                MainActivity.CHECKED_DEVICE_INFO = true;
                MainActivity.setPrefString(ITEM_PURPOSE_CHK_STRING, strResult);
            }
            // The same reply text feeds both BKDeviceInfo through Gson and the manual JSON parsing
            // below.
            MainActivity.mDeviceInfo = new Gson().fromJson(strResult, BKDeviceInfo.class);

            JSONObject returnJObj = null;
            try {
                // Any JSONException, including an empty cached string, jumps past everything up to
                // the feature_info read. The main handler still gets message 100.
                JSONObject jObj = new JSONObject(strResult);

                //--------------------------------------------------------------
                // return check
                String strRetCode = BKTools.getJSONString(jObj, "return");

                //--------------------------------------------------------------
                // download option check
                String strTemp = BKTools.getJSONString(jObj, "uses_download");
                // Download settings apply only when the flag is exactly "1"; otherwise the URL is
                // cleared and the wait time left as it was.
                if ((strTemp != null) && (strTemp.equals("1"))) {
                    MainActivity.strDownloadURL = BKTools.getJSONString(jObj, "download_url");
                    MainActivity.nDownloadWaittime = BKTools.getJSONInt(jObj, "download_waittime");
                } else {
                    MainActivity.strDownloadURL = "";
                }

                strTemp = BKTools.getJSONString(jObj, "uses_ghost_download");
                if ((strTemp != null) && (strTemp.equals("1"))) {
                    MainActivity.strGhostDownloadURL = BKTools.getJSONString(jObj, "ghost_download_url");
                    MainActivity.nGhostDownloadWaittime = BKTools.getJSONInt(jObj, "ghost_download_waittime");
                } else {
                    MainActivity.strGhostDownloadURL = "";
                }

                //--------------------------------------------------------------
                // event item
                MainActivity.mDataEventitem.clear();
                // Builds at most one event entry of type 2. Empty title, subtitle or thumbnail
                // fields leave its defaults, and it is added only if the reply has a URL.
                BKTools.BKMetaData bkv = new BKTools.BKMetaData();
                bkv.type = 2;   // 이벤트 항목 타입
                bkv.rec_key = 0;

                String strMain = BKTools.getJSONString(jObj, "eventitem_main_title");
                if ( strMain != null && strMain.length() > 0) bkv.strFolder = strMain;
                String strSub = BKTools.getJSONString(jObj, "eventitem_sub_title");
                if ( strSub != null && strSub.length() > 0) bkv.strSubFolder = strSub;
                String strThumb = BKTools.getJSONString(jObj, "eventitem_thumb");
                if ( strThumb != null && strThumb.length() > 0) bkv.strThumb = strThumb;
                String strUrl = BKTools.getJSONString(jObj, "eventitem_url");
                if ( strUrl != null && strUrl.length() > 0) {
                    bkv.strFilename = strUrl;
                    MainActivity.mDataEventitem.add(bkv);
                }

                strTemp = BKTools.getJSONString(jObj, "uses_eventitem");
                // An explicit "0" for uses_eventitem removes the entry just added; a missing flag
                // keeps it.
                if ((strTemp != null) && (strTemp.equals("0"))) {
                    MainActivity.mDataEventitem.clear();
                }

                //--------------------------------------------------------------
                // video banner option check
                strTemp = BKTools.getJSONString(jObj, "uses_video_banner");
                // The player banner is on unless the reply says "0", and the hide-today check
                // below can still turn it off.
                if ((strTemp != null) && (strTemp.equals("0"))) {
                    MainActivity.bShowPlayerBanner = false;
                } else {
                    MainActivity.bShowPlayerBanner = true;
                }

                // 오늘 하루 배널 숨김
                Date c = Calendar.getInstance().getTime();
                // The stored hide date is matched as a string in this day, month-abbreviation,
                // year pattern under the default locale, so only a value written with the same
                // pattern and locale matches.
                String strToday = new SimpleDateFormat("ddMMMyyyy").format(c);
                Log.d(TAG, "run_hidebanner_today(READ)  :" + strToday + ",  bShowPlayerBanner : " + MainActivity.bShowPlayerBanner);
                if (MainActivity.getPrefString(BKPREF_PLAYBANNER_HIDE_DATE).equals(strToday)) {
                    Log.d(TAG, "run_hidebanner_today(READ)  : TRUE   (Banner hide...)");
                    MainActivity.bShowPlayerBanner = false;
                }


                //--------------------------------------------------------------
                // eventlink option check
                boolean isNewNotice = false;
                // A notice counts as new only when the link is enabled and its ID is non-empty and
                // differs from the last-read ID. The ID, image URL and link are then saved, with
                // missing values stored as empty strings.
                strTemp = BKTools.getJSONString(jObj, "uses_eventlink");
                if ((strTemp != null) && (strTemp.equals("1"))) {
                    strTemp = BKTools.getJSONString(jObj, "eventlink_id");

                    if ((strTemp != null) && (strTemp.length() > 0) &&
                        !MainActivity.getPrefString(BKPREF_EVENT_LINK_LASTREAD).equals(strTemp)) {
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_ID, strTemp);
                        strTemp = BKTools.getJSONString(jObj, "eventlink_url");
                        if (strTemp == null || strTemp.length() < 1) strTemp = "";
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_URL, strTemp);
                        strTemp = BKTools.getJSONString(jObj, "eventlink_link");
                        if (strTemp == null || strTemp.length() < 1) strTemp = "";
                        MainActivity.setPrefString(BKPREF_EVENT_LINK_LINK, strTemp);
                        isNewNotice = true;         // 읽지 않은 새 공지가 있습니다.
                    }
                }

                // bFirstTimeRunning is an instance field, so this block runs once per activity
                // instance even though the task starts on every resume.
                if (bFirstTimeRunning) {
                    // On the very first launch the stored marker is set to 1. Message 230 is sent
                    // only for Korean or Japanese device languages, and no notice popup is shown
                    // on that run.
                    if (MainActivity.getPref(BKPREF_USERREGIST_FIRSTTIME, 0) == 0) {
                        MainActivity.setPref(BKPREF_USERREGIST_FIRSTTIME, 1);
                        String strLanguage = Locale.getDefault().getLanguage().trim().toLowerCase();
                        if ( (strLanguage.equals("ko")) || (strLanguage.equals("ja"))) {
                            if ((MainActivity.g_main != null) && (MainActivity.g_main.mHandler != null))
                                MainActivity.g_main.mHandler.sendEmptyMessage(230);
                        }
                    } else if ((isNewNotice) && (mParentHandler != null)) {
                        //--------------------------------------------------
                        // 부모 핸들러로 공지 팝업을 요청한다.
                        mParentHandler.post(new Runnable() {
                            // Runs on mParentHandler's thread and shows the notice on the activity
                            // recorded by onResume.
                            public void run() {
                                MainActivity.popup_notice(MainActivity.mForgroundActivity);
                            }
                        });
                    }
                    // Cleared only after a successful parse. If the reply fails to parse, the next
                    // resume tries this block again.
                    bFirstTimeRunning = false;
                }


                //----------------------------------------------------------
                // 기능 정보
                //
                returnJObj = jObj.getJSONObject("feature_info");

            } catch (JSONException e) { e.printStackTrace(); }


            //----------------------------------------------------------
            // 기능 정보 업데이트
            //
            if (returnJObj != null) {
                // Each feature is granted when BKTools.checkExpireDate accepts its value. Nothing
                // here resets flags to 0, so a grant lasts until onCreate clears it. If
                // feature_info was missing, this whole block is skipped, and message 100 is still
                // sent afterwards.
                String strReturnTerms = BKTools.getJSONString(returnJObj, "all_features");
                String strReturnBanner = BKTools.getJSONString(returnJObj, "no_banner_ad");
                Log.d(TAG, "LOG : no_banner_ad:" + strReturnBanner + " expire :" + BKTools.checkExpireDate(strReturnBanner));

                // The banner check re-runs the same expiry test as the log line above.
                if (BKTools.checkExpireDate(strReturnBanner)) setPurchaseReg(ITEM_PREG_BANNER, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"protractor"))) setPurchaseReg(ITEM_PREG_DRAWPROTRACTOR, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"text_effect"))) setPurchaseReg(ITEM_PREG_DRAWTEXT, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"no_watermark"))) setPurchaseReg(ITEM_PREG_REMOVE_WATERMARK, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"unlimited_rectime"))) setPurchaseReg(ITEM_PREG_REMOVE_RECTIMELIMIT, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"fhd_record"))) setPurchaseReg(ITEM_PREG_RECFHD, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"swing_trace"))) setPurchaseReg(ITEM_PREG_SWINGTRACER, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"download"))) setPurchaseReg(ITEM_PREG_USES_PRODOWNLOAD, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"no_reward_ad"))) setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
                if (BKTools.checkExpireDate(BKTools.getJSONString(returnJObj,"ghost_download"))) setPurchaseReg(ITEM_PREG_REMOVE_REWARDADS, 1);
            }

            ///////////////////////////////////////////////////////////////////////////////////////
            //
            //  UI 쓰레드를 사용해서 .. 그림을 다시 그림
            //
            if ((MainActivity.g_main!= null) && (MainActivity.g_main.mHandler != null))
                MainActivity.g_main.mHandler.sendEmptyMessage(100);

            return null;
        }
    }



}
