/*
 * Wraps a single BillingClient for in-app and subscription purchases. initBilling builds the
 * client around the caller's listener and connects; once setup reports OK, checkBilling pushes the
 * owned in-app and subscription purchases to that same listener and loads subscription SKU details
 * into mListSKUDetails in the background. reqBilling and reqBilling_auto start a purchase flow
 * only for a SKU already in that details list, so setSkuList_subs has to be called before
 * initBilling. reqBillingConsume consumes owned purchases that match a SKU.
 */
package kr.velrovio.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import kr.velrovio.iclooplayer.MainActivity;

public class BKBillTools {
    public static final String TAG = BKBillTools.class.getSimpleName();
    /**
     * Stays null until initBilling runs; every method except closeBilling uses it without a null
     * check, so initBilling must be called first.
     */
    private BillingClient mBillingClient = null;
    private Activity mContext;

    /**
     * Gets live purchase updates, because it is set on the client, and also the purchase snapshots
     * that checkBilling and reqBilling_auto pass to it directly.
     */
    PurchasesUpdatedListener mPurchaseListenerCustom = null;
    AcknowledgePurchaseResponseListener mAcknowPurchaseListener = null;
    /**
     * Acknowledges only purchases that are PURCHASED and not yet acknowledged, so pending or
     * already acknowledged purchases are left alone; the response code is read and then dropped.
     */
    void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) { // 구매 완료 상태이고 아직 승인되지 않은 경우
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    billingResult.getResponseCode();

                }
            });
        }
    }

    /**
     * Only logs the code; the purchase list is not looked at.
     */
    public void onPurchasesUpdated_Process(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, String.format(" onPurchasesUpdated (type:%d)", responseCode));


    }





     List<String> mListSKU_Inapp = new ArrayList<String>();
    List<String> mListSKU_Subs = new ArrayList<String>();
    /**
     * Replaces the list rather than adding to it: passing an empty array clears it, and a null
     * array throws in the for-each loop.
     */
    public void setSkuList_inapp(String[] lst)
    {
        mListSKU_Inapp.clear();
        for(String item : lst)
        {
            mListSKU_Inapp.add(item);
        }
    }
    /**
     * This list is the only SKU source for the details query in checkBilling, so only SKUs set
     * here can later be found by reqBilling_auto.
     */
    public void setSkuList_subs(String[] lst)
    {
        mListSKU_Subs.clear();
        for(String item : lst)
        {
            mListSKU_Subs.add(item);
        }
    }




    /**
     * Does nothing if initBilling never ran.
     */
    public void closeBilling()
    {
        if(mBillingClient!=null) {
            mBillingClient.endConnection();
        }
    }
    public void initBilling(Activity context, PurchasesUpdatedListener purchaseListenerCustom){
        Log.d(TAG, "  initBilling");
        mContext = context;
        mPurchaseListenerCustom = purchaseListenerCustom;

        // The same listener is registered with the client and also called by hand elsewhere, so it
        // must cope with both kinds of call.
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(mPurchaseListenerCustom)  // 구매 성공 과 취소
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) { // The billing client is ready. You can query purchases here.
                int billingResponseCode = billingResult.getResponseCode();
                // Only an OK setup triggers checkBilling; with any other code, or after a
                // disconnect, the details list stays empty and reqBilling_auto returns -1.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    checkBilling();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
   });

    }

    /**
     * queryPurchases answers synchronously, and each result's purchase list may be null, so the
     * listener has to handle a null list.
     */
    public void checkBilling() {
        // 인앱 상품 조회 ( 이곳에서 구매정보를 조회 할 수 있습니다. )
        Purchase.PurchasesResult inAppPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (mPurchaseListenerCustom != null )
        {
                mPurchaseListenerCustom.onPurchasesUpdated(inAppPurchasesResult.getBillingResult(), inAppPurchasesResult.getPurchasesList());
        }
        // 정기 결제 조회 ( 이곳에서 구매정보를 조회 할 수 있습니다. )
        Purchase.PurchasesResult subscriptionPurchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (mPurchaseListenerCustom != null )
        {
                mPurchaseListenerCustom.onPurchasesUpdated(subscriptionPurchasesResult.getBillingResult(), subscriptionPurchasesResult.getPurchasesList());
        }


        // 구독 상품 가져오기
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(mListSKU_Subs).
                        setType(BillingClient.SkuType.SUBS).build();

        // The details arrive asynchronously. If skuDetailsList is null, size() throws before
        // clear(), the exception is caught, and the previous details are kept.
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    try {
                            Log.d(TAG, "details response received!  size:"+skuDetailsList.size());
                            Log.d(TAG, Integer.toString(billingResult.getResponseCode()));
                            if(mListSKUDetails!=null)
                            {
                                mListSKUDetails.clear();
                                mListSKUDetails.addAll(skuDetailsList);
                            }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "  > EXCEPTION onSkuDetailsResponse ");
                    }

            }
        });

        // Posted right after the asynchronous request is issued, so the handler can run before the
        // details list has been filled.
        if(MainActivity.g_main!= null && MainActivity.g_main.mHandler!=null)
            MainActivity.g_main.mHandler.sendEmptyMessage(100);

    }





    /**
     * Read by reqBilling_auto and rewritten by the details callback in checkBilling; it starts
     * empty.
     */
    List<SkuDetails> mListSKUDetails = new ArrayList<SkuDetails>();


    /**
     * Passes only the first owned purchase of the given type on as the purchase to replace. With
     * no purchase, or if inspecting the list throws, it calls reqBilling_auto with null instead.
     */
    public int reqBilling(String sku_type, String sku)
    {
        Purchase.PurchasesResult puPresult =  mBillingClient.queryPurchases(sku_type);
        try
        {
            if(puPresult.getPurchasesList()!=null && puPresult.getPurchasesList().iterator().hasNext())
            {
                Purchase bill = puPresult.getPurchasesList().iterator().next();
                return reqBilling_auto(sku_type, sku, bill);
            }
        }
        catch (Exception e){

        }
        // 위에께 오류나도 여기까지 오는부분은 방어처리 가능
        return reqBilling_auto(sku_type, sku, null);
    }

    public int reqBilling_auto(String sku_type, String sku, Purchase bill)
    {
        // Stays -1 when the SKU is not in the details cache or when an exception happens before
        // the launch result is read.
        int response_code =- 1;
        try {
            SkuDetails selectedSkuDetails = null;


            // Exact, case-sensitive match on the SKU string; the first match wins.
            for (SkuDetails details : mListSKUDetails){
                if (details.getSku().equals(sku)){
                    selectedSkuDetails = details;
                    break;
                }
            }
            if (selectedSkuDetails == null) {
                return response_code;
            }


            BillingFlowParams billingFlowParams;
            // setOldSku with the owned purchase's SKU and token makes the flow a replacement of
            // that purchase rather than a new purchase.
            if(bill != null)
            {
                 billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSkuDetails)
                         .setOldSku(bill.getSku(), bill.getPurchaseToken())
                        .build();
            }
            else{
                 billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedSkuDetails)
                        .build();
            }



            BillingResult result = mBillingClient.launchBillingFlow(mContext, billingFlowParams);
            response_code = result.getResponseCode();

            // OK only means the purchase screen opened; the query below reports what is owned at
            // that moment, and the final result comes later through the client listener.
            if (response_code == BillingClient.BillingResponseCode.OK) {  // 결제창 열림

                Purchase.PurchasesResult puPresult = mBillingClient.queryPurchases(sku_type);
                if (mPurchaseListenerCustom != null )
                {
                    mPurchaseListenerCustom.onPurchasesUpdated(puPresult.getBillingResult(), puPresult.getPurchasesList());
                }
            }
        }catch (Exception e)
        {
        }
        // Exceptions are swallowed, so the caller sees either -1 or the launch response code.
        return response_code;
    }

    /**
     * Arguments come as (sku, sku_type), the reverse order of reqBilling. Every owned purchase
     * whose SKU equals sku is consumed, consume results are only logged, and the method returns 0
     * in every case, including when a null purchase list throws.
     */
    public int reqBillingConsume( String sku, String sku_type)
    {
        try {

                Purchase.PurchasesResult puPresult =  mBillingClient.queryPurchases(sku_type);
                for (Purchase bill : puPresult.getPurchasesList()){
                    if(sku.equals(bill.getSku())) {
                        ConsumeParams params = ConsumeParams.newBuilder()
                                .setPurchaseToken(bill.getPurchaseToken())
                                .build();
                        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                Log.d(TAG, " onConsumeResponse :"+billingResult.getResponseCode() +", token:"+purchaseToken);
                            }
                        });
                    }
                }

        }
        catch (Exception e)
        {

        }
        return 0;

    }






}
