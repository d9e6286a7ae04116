/*
 * Sets up in-app billing through IabHelper when the screen is created, and only after that
 * asynchronous setup succeeds does it query the owned inventory for PRODUCT_ID. onBuyButtonClicked
 * starts the purchase flow. Its result comes back through onActivityResult, which passes the data
 * to mHelper.handleActivityResult so the helper can invoke mPurchaseFinishedListener. Every
 * callback first checks that mHelper is not null, so it does nothing once the helper is gone. All
 * outcomes are only written to the log.
 */
package com.garrolor.g_ignitionmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.util.IabHelper;
import com.garrolor.g_ignitionmobile.util.IabResult;
import com.garrolor.g_ignitionmobile.util.Inventory;
import com.garrolor.g_ignitionmobile.util.Purchase;

public class BillingActivity extends Activity {
    /**
     * Only some log calls use this tag; most use the literal "IAB".
     */
    private static final String TAG = BillingActivity.class.getSimpleName();
    // IAB
    IabHelper mHelper;
    /**
     * The same SKU is used for the inventory lookup, the purchase request and the SKU check after
     * purchase, so all three stay consistent.
     */
    static final String PRODUCT_ID = "";

    // onCreate()
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Setup is asynchronous, so inventory queries and purchases must wait for the listener
        // below to report success.
        mHelper = new IabHelper(this, "");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("IAB", "セットアップ完了");

                // On failure no inventory query is issued and only a log line records it.
                if (!result.isSuccess()) {
                    //セットアップに失敗
                    Log.d("IAB", "セットアップ失敗");
                } else {
                    // mHelper が既に破棄されていれば何もしない
                    if (mHelper == null) return;

                    //セットアップに成功
                    Log.d(TAG, "セットアップ成功。購入済みアイテムを取得する");

                    //購入済み商品は何かを問い合わせる
                    mHelper.queryInventoryAsync(mGotInventoryListener);

                }

            }
        });
    }

    //**********************************************************
    // 処理の説明
    //  --- 購入済み商品は何か、を問い合わせるクエリが完了したら受け取るリスナー(a)---
    //  ①引数のResult はクエリの結果（成功か、失敗か）
    //  ②Inventoryは購入済みの商品。アイテムの情報やオーダーIDなど。
    //**********************************************************
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after queryInventoryAsync completes; inventory is read only on the success branch.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("IAB", "購入済みアイテムの取得完了");

            // mHelper が既に破棄されていれば何もしない
            if (mHelper == null) return;

            if (result.isFailure()) {
                //失敗した場合の処理
                Log.d("IAB", "購入済みアイテムの取得失敗");
            } else {
                //成功した場合の処理
                Log.d("IAB", "購入済みアイテムの取得成功");

                // A null result means the SKU is not among the owned purchases, so the purchased
                // branch is skipped.
                Purchase purchase = inventory.getPurchase(PRODUCT_ID);
                // 商品が購入済みか否か
                if (purchase != null) {
                    //ユーザーが商品を購入済みの場合に行う処理
                    Log.d("IAB", "商品を購入済みです。");
                }
            }
        }
    };

    // ---　 購入ボタンが押されたら購入処理の開始

    public void onBuyButtonClicked() {
        Log.d("IAB", "購入処理を開始");

        try {
            // Request code 10001 reappears in onActivityResult, where handleActivityResult
            // receives it along with the returned data.
            mHelper.launchPurchaseFlow(
                    BillingActivity.this,
                    PRODUCT_ID,
                    IabHelper.ITEM_TYPE_INAPP,
                    10001,
                    mPurchaseFinishedListener, null);
        } catch (IllegalStateException e) {
            // After logging, the exception is rethrown unchecked, so the caller receives it
            // instead of a silent return.
            Log.d(TAG, "例外：購入処理中です。");
            throw new RuntimeException(e);
        }
    }

    //*******************************************************************
    // 処理の説明
    // --- 購入完了時に受け取るリスナー(b) ---
    //   ①IabResult は購入の結果（成功か、失敗か）
    //   ②Purchase は購入した商品の情報
    //*******************************************************************
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                // Receives the purchase outcome after handleActivityResult has processed the
                // returned intent.
                public void onIabPurchaseFinished(IabResult result,
                                                  Purchase purchase) {

                    Log.d("IAB", "購入完了 result:" + result
                            + ", purchase: " + purchase);

                    // mHelper が既に破棄されていれば何もしない
                    if (mHelper == null) return;

                    // The purchase object is inspected only on the success branch.
                    if (result.isFailure()) {
                        //アプリ内課金失敗時の処理

                        Log.d("IAB", "購入失敗");
                    } else {
                        //アプリ内課金成功時の処理

                        Log.d("IAB", "購入成功");

                        // Only a purchase whose SKU equals PRODUCT_ID gets its order id and JSON
                        // logged.
                        if (purchase.getSku().equals(PRODUCT_ID)) {
                            //成功した商品が購入したいもの

                            Log.d("IAB",
                                    "あなたの商品：を購入しました。");

                            //orderIdはユーザーが課金に成功することで生成される一意の値です。
                            Log.d("IAB", "orderIdは：" + purchase.getOrderId());

                            // Logs the raw purchase JSON exactly as the helper's Purchase holds
                            // it.
                            Log.d("IAB", "INAPP_PURCHASE_DATAのJSONは："
                                    + purchase.getOriginalJson());

                        }
                    }
                }
            };

    // *********************************************************************
    // この下のコードは、、 onActivityResult() の処理をキックするための決まり文句
    // ここでは super.onActivityResult で終わらせている
    // ********************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Pass on the activity result to the helper for handling

        if (mHelper != null
                && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when the helper exists and reports that it did not handle this request
            // code.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
