/*
 * Shows the store page for one icon set and carries a purchase through to local storage. The view
 * fills its text from fragment arguments, binds the Play in-app billing service and downloads each
 * preview image. When five images have arrived, their sizes drive the pager build, and only then
 * are the buy and scroll buttons enabled. A purchase result with request code 1001 posts the
 * signed purchase to the server and writes the returned rows into the SQLCipher purchase tables.
 * It then posts the purchased set ids and the mobile id, and the fragment pops itself.
 */
package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.adapter.StoreIconPagerAdapter;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.PurchaseDetailInfo;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;
import com.garrolor.g_ignitionmobile.view.CustomViewPager;
import com.garrolor.g_ignitionmobile.view.GIFImageView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BackKeyListener so the host can route its back key through onBackKeyPressed, which
 * reuses the on-screen back button.
 */
public class IconSetStoreFragment extends BaseFragment implements BackKeyListener{

    public static final String TAG= IconSetStoreFragment.class.getSimpleName();

    /**
     * Google Play billing reports success as RESPONSE_CODE 0; checkPurchaseData compares the
     * purchase result against this value.
     */
    public static final Integer BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Container the pager is added to; resizeImageView uses its width and height to compute the
     * preview scale.
     */
    public LinearLayout mLinearLayoutStoreIcon;
    /**
     * The signed purchase JSON and its signature from the billing result. checkPurchaseData saves
     * them here so AsyncHttpGetItemRequest can post them from its background thread.
     */
    public String jsonPurchase;
    public String jsonSignature;
    /**
     * Server-side id of the icon set, from the item_id argument. It is sent with the purchase and
     * stored as the SERVER_ID of the purchase row.
     */
    public String itemId;
    /**
     * Host activity captured in onAttach and cleared in onDetach; the purchase path uses it for
     * runOnUiThread.
     */
    public Activity mActivity;
    /**
     * Counts successfully decoded preview images; getServerImage resets it to 0.
     */
    public int getImageCount;

    /**
     * Shape classes for a preview image. setUpImageSize assigns them by comparing height with
     * width, and calcScale uses them to pick a divisor.
     */
    private final static int FORM_SQUARE = 0;
    private final static int FORM_LENGTH = 1;
    private final static int FORM_BESIDE = 2;

    /**
     * Static, so it outlives onDestroyView. SelectPurchaseInfoDB builds it as comma-separated
     * SERVER_IDs of every purchased set, and AsyncHttpSetPurchaseDataRequest posts it.
     */
    private static String purchasedIconset = "";
    private static String mobileID = "";

    /**
     * Status values that the setPurchaseData response is compared against.
     */
    private static int SET_PURCHASE_STATUS_SUCCESS = 0;
    private static int SET_PURCHASE_STATUS_FAILED = 1;

    private LinearLayout layoutImage1;
    private LinearLayout layoutImage2;
    private LinearLayout layoutImage3;
    private LinearLayout layoutImage4;
    private LinearLayout layoutImage5;
    /**
     * Created in setViewpager rather than inflated, so it stays null until all five previews have
     * arrived; the scroll buttons are enabled only after that point.
     */
    private CustomViewPager mViewPager;

    /**
     * Five page-indicator dots; only the dot at the pager's current index shows the "on" drawable.
     */
    private ImageView[] iconPoint;
    /**
     * Preview file names keyed by decimal index as a string ("0", "1", ...), from the file_name
     * argument. Each value is appended to the str_url resource to form its download URL.
     */
    private TreeMap<String, String> fileNameMap;
    private String productId;
    private String title;
    private String description;
    /**
     * Result data of the most recent onActivityResult call, read by checkPurchaseData.
     */
    private Intent intent;
    private IInAppBillingService mService;
    /**
     * Keeps mService in step with the billing binding: set once connected and null after a
     * disconnect. The buy path must therefore check it before each use.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Sizes of the downloaded preview bitmaps, appended as each download succeeds; the fifth entry
     * triggers the pager build. At that point imageFormList receives one FORM_ value per entry.
     */
    private List<Integer> imageHeightList;
    private List<Integer> imageWidthList;
    private List<Integer> imageFormList;
    /**
     * True when bindService accepted the billing binding. onDestroy unbinds only in that case, and
     * the buy dialog refuses to go on without it.
     */
    private boolean blnBind;
    private Button backButton;

    private MobileApplication mobileApplication;
    private SQLiteDbHelper mSQLiteDbHelper;
    //URLリンクのパターン
    private static final Pattern URL_MATCH_PATTERN = Pattern.compile("(http|https):" + "([^\\x00-\\x20()\"<>\\x7F-\\xFF])*", Pattern.CASE_INSENSITIVE);
    /**
     * 画像取得失敗時のメッセージを一度だけ表示するためのフラグ
     */
    private boolean getImageShowMessage;
    /**
     * Progress dialog taken from the application while a purchase is being registered; it is
     * closed through mobileApplication.dialogDismiss.
     */
    private CustomProgressDialog dialog;
    private Space spaceButtonTop;
    /**
     * Stays -1 until a result arrives; only 1001, the purchase request code, leads anywhere.
     */
    private int mShowDialogNo = -1;  //onActivityResultで受け取ったリクエストコード

    /**
     * Caches the application object and the shared database helper, which the purchase path and
     * the SQL methods use later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileApplication = (MobileApplication)getActivity().getApplication();
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_iconsetstore, container,
                false);
        return view;
    }

    /**
     * Reads the store item from the fragment arguments, starts the preview downloads and binds
     * billing. The buy and scroll controls stay disabled until setViewpager enables them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every key is read without a check. getArguments() must be non-null and file_name must
        // hold a TreeMap, or the cast here or getServerImage fails.
        itemId = getArguments().getString("item_id");
        productId = getArguments().getString("product_id");
        fileNameMap = (TreeMap<String, String>) getArguments().getSerializable("file_name");
        String licence = getArguments().getString("licence");
        title = getArguments().getString("title");
        description = getArguments().getString("description");
        String price = getArguments().getString("price");

        TextView text_store_Title = (TextView) view.findViewById(R.id.text_store_title);
        TextView text_store_Note = (TextView) view.findViewById(R.id.text_store_note);
        TextView text_store_Price = (TextView) view.findViewById(R.id.text_store_price);
        TextView text_store_SubTitle = (TextView) view.findViewById(R.id.text_store_sub_title);
        Button button_store_Scroll_Right = (Button) view.findViewById(R.id.button_store_scroll_right);
        Button button_store_Scroll_Left = (Button) view.findViewById(R.id.button_store_scroll_left);
        ImageView image_store_Scroll_Right = (ImageView) view.findViewById(R.id.image_store_scroll_right);
        ImageView image_store_Scroll_Left = (ImageView) view.findViewById(R.id.image_store_scroll_left);
        backButton = (Button) view.findViewById(R.id.iconSetStore_backButton);

        ImageButton button_store_Buy = (ImageButton) view.findViewById(R.id.button_store_buy);
        button_store_Buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonBuyItem();
            }
        });
        mLinearLayoutStoreIcon = (LinearLayout) view.findViewById(R.id.store_layout);

        // Downloads start before iconPoint is filled. This works because AsyncTask delivers
        // results on this thread, which cannot happen until this method has returned.
        getServerImage();

        iconPoint = new ImageView[5];

        iconPoint[0] = (ImageView) view.findViewById(R.id.iconPoint00);
        iconPoint[1] = (ImageView) view.findViewById(R.id.iconPoint01);
        iconPoint[2] = (ImageView) view.findViewById(R.id.iconPoint02);
        iconPoint[3] = (ImageView) view.findViewById(R.id.iconPoint03);
        iconPoint[4] = (ImageView) view.findViewById(R.id.iconPoint04);
        // Dot 0 starts lit because the pager opens on its first page.
        for(int i = 0; i < 5; i++){
            if(i == 0) {
                iconPoint[i].setImageResource(R.drawable.info_indicator_on);
            }else{
                iconPoint[i].setImageResource(R.drawable.info_indicator_off);
            }
        }

        text_store_Title.setText(title);

        //概要とリンクの設定
        SpannableString spannable = new SpannableString(description);
        // Each URL match in the description becomes a span that opens it. The pattern stops at
        // spaces, control characters, parentheses, quotes and angle brackets, so a link written
        // inside parentheses ends before the closing one.
        Matcher matcher = URL_MATCH_PATTERN.matcher(description);
        while(matcher.find()) {
            //リンク化
            spannable.setSpan(new UrlClickableSpan(matcher.group()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text_store_Note.setText(spannable);
        // LinkMovementMethod makes the ClickableSpans react to taps; without it the links render
        // but do nothing.
        text_store_Note.setMovementMethod(LinkMovementMethod.getInstance());

        text_store_Price.setText(price);
        text_store_SubTitle.setText(licence);

        // Binds the Play Store billing service, with setPackage limiting the intent to that
        // package. The connection arrives later through mServiceConn, so mService can still be
        // null when the buy dialog first runs.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        blnBind = getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        button_store_Scroll_Right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //GoogleAnalytics通信
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "スライドボタン:1:通知設定画面");

                // A false return from AppUtils.oneClickEvent drops the click. Index 4 is the last
                // of the five pages.
                if (!AppUtils.oneClickEvent()) return;
                if (mViewPager.getCurrentItem() < 4) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });
        // Hidden and disabled until setViewpager has built a pager these buttons can move.
        button_store_Scroll_Right.setEnabled(false);
        button_store_Scroll_Right.setVisibility(View.INVISIBLE);
        image_store_Scroll_Right.setVisibility(View.INVISIBLE);

        button_store_Scroll_Left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //GoogleAnalytics通信
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "スライドボタン:0:通知設定画面");

                if (!AppUtils.oneClickEvent()) return;
                // Stops at page 0.
                if (mViewPager.getCurrentItem() > 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            }
        });
        button_store_Scroll_Left.setEnabled(false);
        button_store_Scroll_Left.setVisibility(View.INVISIBLE);
        image_store_Scroll_Left.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //GoogleAnalytics通信
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click", "戻るボタン(ストア画面):通知設定画面");

                // Same double-tap guard as the scroll buttons; after it, the fragment removes
                // itself through its parent container.
                if (!AppUtils.oneClickEvent()) return;

                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });

        //ボタンを無効にする
        button_store_Buy.setEnabled(false);
        // Greys the price to match the disabled buy button.
        text_store_Price.setTextColor(Color.rgb(157,157,157));
    }

    /**
     * Drops view-bound references and server data once the view is gone; any exception in the
     * block is caught and ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            iconPoint = null;
            layoutImage1 = null;
            layoutImage2 = null;
            layoutImage3 = null;
            layoutImage4 = null;
            layoutImage5 = null;

            mViewPager = null;
            mLinearLayoutStoreIcon = null;

            itemId = null;
            productId = null;
            fileNameMap = null;
            title = null;
            description = null;
            spaceButtonTop = null;

            // purchasedIconset and mobileID are kept: the registration sent as this screen closes
            // reads them in the background.
            jsonPurchase = null;
            jsonSignature = null;

            imageHeightList = null;
            imageWidthList = null;
            imageFormList = null;

            //ガベージコレクション
            System.gc();
        }catch(Exception e){
        }
    }

    /**
     * Asks for confirmation, then looks up productId in the billing service and launches its
     * purchase flow. Each early return (no binding, no service yet, remote error, non-zero
     * response, empty list) ends with no message once the dialog has closed. Only an exception
     * while handling a returned item shows the invalid-purchase alert.
     */
    private void buttonBuyItem(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;
        // ダイアログの設定
        builder.setMessage(getResources().getString(R.string.str_IconSetStoreFragment_check));
        builder.setPositiveButton(getResources().getString(R.string.str_IconSetStoreFragment_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both checks cover a tap made before the asynchronous bind has completed or after
                // the service has disconnected.
                if (!blnBind) return;
                if (mService == null) return;
                ArrayList<String> skuList = new ArrayList<> ();
                skuList.add(productId);
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = null;
                try {
                    // Version 3 query for in-app products. The reply Bundle carries RESPONSE_CODE
                    // and a DETAILS_LIST holding one JSON string per product found.
                    skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                } catch (RemoteException e) {
                    return;
                }

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response != 0) return;
                // アイテムの情報を取り出す
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList.size() == 0) return;

                // Only the entry whose productId equals ours is bought. JSON missing productId,
                // title or price throws and reaches the alert below.
                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String title = object.getString("title");
                        String price = object.getString("price");
                        if(sku.equals(productId)){
                            // The last argument is the developer payload string sent along with
                            // the purchase request.
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                            if (buyIntentBundle.getInt("RESPONSE_CODE") != 0) continue;
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // Opens the Play purchase screen. The outcome arrives later as an
                            // activity result carrying request code 1001, which is the value
                            // checkPurchaseData waits for.
                            getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        }
                    }catch(Exception e){
                        AlertDialog alertDialog2;
                        alertDialog2 = new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.str_IconSetStoreFragment_invalid_purchase))
                                .setPositiveButton(getString(R.string.caption_close), null).show();
                        alertDialog2.setCanceledOnTouchOutside(false);
                    }
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.str_IconSetStoreFragment_back), null);
        alertDialog = builder.show();     // ダイアログを表示
        // A touch outside doesn't cancel; the user has to choose yes or back.
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Every request code is recorded, but checkPurchaseData acts only on 1001.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mShowDialogNo = requestCode;
        intent = data;
        checkPurchaseData();
    }

    /**
     * The cast to MainActivity throws ClassCastException when another activity hosts this
     * fragment. mActivity is later used to post purchase work to the UI thread.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(mActivity != null)
            mActivity = null;
    }

    /**
     * Each resume calls refresh, so the download-failure alert can appear again. Tab clicks are
     * re-enabled after the content view's next message plus half a second.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        //タブ処理
        getActivity().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                final TabWidget tab = ((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost)).getTabWidget();
                //Handlerで0.5秒遅延させて実行
                Handler h = new Handler();
                // The delayed task checks canContinue again, because the fragment's state can
                // change during the 500 ms wait.
                h.postDelayed(new Runnable() {
                    public void run() {
                        //フラグメントチェック
                        if (!canContinue()) return;
                        //4つ目以外のタブをClickableにする
                        for (int i = 0; i < tab.getTabCount(); i++) {
                            // Tab index 3 is left as it is; every other tab becomes clickable
                            // again.
                            if (i != 3) {
                                tab.getChildTabViewAt(i).setClickable(true);
                            }
                        }
                    }
                }, 500L);
            }
        });

        //キーボードが出現した際のレイアウト崩れ変更
        Activity activity = (Activity)getActivity();
        // SOFT_INPUT_ADJUST_PAN pans the window instead of resizing it when the keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Hides the main toolbar and re-arms the one-time image-failure alert.
     */
    public void refresh(){
        MainActivity.setVisibleToolbar(false);
        getImageShowMessage = false;
    }

    /**
     * Handles the billing result. On RESPONSE_CODE 0 it shows a progress dialog, saves the signed
     * data and signature, and starts AsyncHttpGetItemRequest, which finishes the flow. Because
     * getIntExtra falls back to 0, a result with no RESPONSE_CODE counts as success. Any other
     * code does nothing and the store page stays open.
     */
    private void checkPurchaseData(){

        if(mShowDialogNo == 1001) {

            if(intent.getIntExtra("RESPONSE_CODE", 0) == BILLING_RESPONSE_RESULT_OK){
                if(mShowDialogNo == 1001) {
                    // Shows the application's shared progress dialog with its extra controls
                    // hidden; AsyncHttpGetItemRequest dismisses it at the end of the flow.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //ダイアログ作成
                            dialog = mobileApplication.getDialog();
                            dialog.setTextContent(getResources().getString(R.string.str_IconSetStoreFragment_processing));
                            dialog.setAllVisible(false);
                            dialog.show(getFragmentManager(),"tag");

                            //GoogleAnalytics通信
                            ((MobileApplication) getActivity().getApplication()).sendScreenName("待機ダイアログ");
                        }
                    });
                }
                try {
                    // Kept in fields because AsyncHttpGetItemRequest reads jsonPurchase and
                    // jsonSignature directly instead of taking them as parameters.
                    String jsonPurchase = intent.getStringExtra("INAPP_PURCHASE_DATA");
                    String jsonSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");

                    this.jsonPurchase = jsonPurchase;
                    this.jsonSignature = jsonSignature;

                    //サーバーアクセス
                    Uri.Builder builder = new Uri.Builder();
                    AsyncHttpGetItemRequest asyncHttpGetItemRequest = new AsyncHttpGetItemRequest();
                    asyncHttpGetItemRequest.execute(builder);

                } catch (Exception e) {
                    // A failure while starting the request closes the progress dialog and leaves
                    // the store page.
                    mobileApplication.dialogDismiss();
                    ((InformationContainerFragment) getParentFragment()).popFragment();
                }
            }
        }
    }

    /**
     * Unbinds only if bindService succeeded. Clearing blnBind first stops a repeated call from
     * unbinding twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (blnBind) {
            blnBind = false;
            getActivity().unbindService(mServiceConn);
        }
    }

    /**
     * Posts the mobile id and the comma-separated purchased set ids to the purchase-data endpoint.
     * doInBackground returns the body on HTTP 200 and null for any other status or exception.
     */
    public class AsyncHttpSetPurchaseDataRequest extends AsyncTask<Uri.Builder, Void, String> {

        private String jsonValue;

        @Override
        protected String doInBackground(Uri.Builder... builder) {

            HttpsURLConnection conn = null;

            try {
                URL urlToSend = new URL(getResources().getString(R.string.str_url_purchase_data));

                conn = (HttpsURLConnection) urlToSend.openConnection();
                conn.setRequestMethod("POST");
                // The connect timeout is 60 s and the read timeout is 180 s. A timeout ends in the
                // empty catch and a null result.
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(180000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                //送信タイプ
                conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject jsonParams = new JSONObject();

                //オブジェクトに追加
                jsonParams.put("call_methode", "setPurchaseData");
                // A null value passed to JSONObject.put removes the key.
                jsonParams.put("mobile_id", mobileID);
                jsonParams.put("purchased_iconset", purchasedIconset);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                //全角は文字化けを防ぐ為に必要
                os.write(jsonParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                //レスポンスを取得
                int status = conn.getResponseCode();
                // Only a 200 reply is read. Lines are joined without their line breaks, which JSON
                // parsing tolerates.
                if (status == 200) {
                    StringBuffer sb = new StringBuffer();
                    final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while (true) {
                        String line = br.readLine();
                        if (line != null) {
                            sb.append(line);
                        } else {
                            break;
                        }
                    }
                    jsonValue = sb.toString();
                }

            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return jsonValue;
        }

        /**
         * A null or empty body ends here. Otherwise the status field is parsed as an integer, and
         * JSON or number errors are swallowed.
         */
        @Override
        protected void onPostExecute(String response) {

            try {
                //メッセージがなければ終了
                if (response == null) {
                    return;
                } else if (response.equals("")) {
                    return;
                }

                //JSONを受け取る
                try {
                    JSONObject rootObject = new JSONObject(response);
                    if (rootObject.getString("status") != null) {
                        String status = rootObject.getString("status");
                        if(Integer.parseInt(status)==SET_PURCHASE_STATUS_SUCCESS){
                        }else if(Integer.parseInt(status)==SET_PURCHASE_STATUS_FAILED){
                        }
                    }
                } catch (JSONException e) {
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts one download per entry of fileNameMap and looks each entry up by its string index, so
     * the keys must run from "0" to size-1. setUpImageSize builds the pager only on its fifth
     * size, so with fewer than five entries the pager is never built.
     */
    private void getServerImage(){

        // Resetting the count and lists here gives a recreated view empty lists rather than the
        // ones onDestroyView nulled.
        getImageCount = 0;

        imageHeightList = new ArrayList<>();
        imageWidthList = new ArrayList<>();
        imageFormList = new ArrayList<>();

        for(int z = 0; z < fileNameMap.size(); z++){
            String no = Integer.toString(z);
            String path = getResources().getString(R.string.str_url);
            String fileName = path + fileNameMap.get(no);
            AsyncHttpGetImageRequest asyncHttpGetMessageRequest = new AsyncHttpGetImageRequest();
            asyncHttpGetMessageRequest.execute(fileName);
        }
    }


    /**
     * ImageViewを設置
     */
    public void setImageLayout(){

        // Wraps each of the five preview URLs in a GIFImageView, scales it through resizeImageView
        // and centres it in its own LinearLayout, then passes the layouts to setViewpager. Any
        // exception, such as a missing map key or a zero image dimension, is swallowed and the
        // pager stays unbuilt.
        try{
            GIFImageView.clearList(imageHeightList, imageWidthList);

            layoutImage1 = new LinearLayout(getActivity());
            GIFImageView imgview1 = new GIFImageView(getActivity(), getResources().getString(R.string.str_url) + fileNameMap.get(Integer.toString(0)));
            resizeImageView(imgview1, 0);
            layoutImage1.addView(imgview1);
            layoutImage1.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            layoutImage2 = new LinearLayout(getActivity());
            GIFImageView imgview2 = new GIFImageView(getActivity(), getResources().getString(R.string.str_url) + fileNameMap.get(Integer.toString(1)));
            resizeImageView(imgview2, 1);
            layoutImage2.addView(imgview2);
            layoutImage2.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            layoutImage3 = new LinearLayout(getActivity());
            GIFImageView imgview3 = new GIFImageView(getActivity(), getResources().getString(R.string.str_url) + fileNameMap.get(Integer.toString(2)));
            resizeImageView(imgview3, 2);
            layoutImage3.addView(imgview3);
            layoutImage3.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            layoutImage4 = new LinearLayout(getActivity());
            GIFImageView imgview4 = new GIFImageView(getActivity(), getResources().getString(R.string.str_url) + fileNameMap.get(Integer.toString(3)));
            resizeImageView(imgview4, 3);
            layoutImage4.addView(imgview4);
            layoutImage4.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            layoutImage5 = new LinearLayout(getActivity());
            GIFImageView imgview5 = new GIFImageView(getActivity(), getResources().getString(R.string.str_url) + fileNameMap.get(Integer.toString(4)));
            resizeImageView(imgview5, 4);
            layoutImage5.addView(imgview5);
            layoutImage5.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

            //Viewpager処理
            setViewpager();
        }catch(Exception e){
        }
    }


    /**
     * Works out, in percent, the largest scale at which this image fits the store area both ways,
     * then keeps 85% of it as a margin. Example: a 1000x800 area and a 500-wide, 200-high image
     * give 200 by width and 400 by height. The smaller value, 200, becomes 170. Each division
     * truncates, and a zero width or height throws ArithmeticException.
     */
    private void resizeImageView(GIFImageView imgview1, int position){

        int bitmap1Height = imageHeightList.get(position);
        int bitmap1Width = imageWidthList.get(position);

        //レイアウトに収まる倍率(%)を縦横それぞれ計算
        int layoutWidthSize = mLinearLayoutStoreIcon.getWidth() * 100 / bitmap1Width;
        int layoutHeightSize = mLinearLayoutStoreIcon.getHeight() * 100 / bitmap1Height;

        int size = 0;

        if (layoutWidthSize <= layoutHeightSize) {
            size = layoutWidthSize;
        }else{
            size = layoutHeightSize;
        }

        //マージン分縮小する
        size = size * 85 / 100;

        imgview1.setInitialScale(size);
    }

    /**
     * Integer-divides one bitmap side: width by 70 for square images, height by 21 for tall or
     * wide ones. Example: a 140x140 square gives 2, and a 90-wide, 420-high image gives 20. Any
     * other form value returns 0.
     */
    private int calcScale(int bitmapHeight, int bitmapWidth, int form){

        int scale = 0;

        switch(form){
            case FORM_SQUARE:
                scale = bitmapWidth / 70;
                break;
            case FORM_LENGTH:
                scale = bitmapHeight / 21;

                break;
            case FORM_BESIDE :
                scale = bitmapHeight / 21;
                break;
        }

        return scale;
    }

    /**
     * ViewPagerに5つの画像レイアウトをセットする
     *
     */
    public void setViewpager(){
        // Builds a new CustomViewPager over the five layouts, which setImageLayout must have
        // filled, and adds it to the store area. It then wires the indicator dots and shows the
        // scroll and buy buttons; this is the only place the buy button is enabled.
        List<View> lViews = new ArrayList<>();
        lViews.add(layoutImage1);
        lViews.add(layoutImage2);
        lViews.add(layoutImage3);
        lViews.add(layoutImage4);
        lViews.add(layoutImage5);
        //アダプター作成
        StoreIconPagerAdapter pagerAdapter = new StoreIconPagerAdapter(lViews);
        //ViewPagerにadapterをセット
        mViewPager = new CustomViewPager(getActivity());
        mViewPager.setAdapter(pagerAdapter);

        //LinelayoutにViewpagerを設置
        mLinearLayoutStoreIcon.addView(mViewPager);

        //欄外スクロールは両方共に無効
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        //スクロールした時にインジケーターを更新する
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            int curPage;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }



            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //SCROLL_STATE_SETTLING(2)のときに更新
                if(state==2){
                    // All five dots go off, then the dot at the pager's current item goes on.
                    for(int i = 0; i < 5; i++) {
                        iconPoint[i].setImageResource(R.drawable.info_indicator_off);
                    }
                    curPage = mViewPager.getCurrentItem();
                    iconPoint[curPage].setImageResource(R.drawable.info_indicator_on);
                }

            }
        });

        // getView() is null once the view is destroyed. In that case the pager is still built, but
        // the buttons are left as they were.
        View mView = getView();
        if(mView != null) {
            Button button_store_Scroll_Right = (Button) mView.findViewById(R.id.button_store_scroll_right);
            Button button_store_Scroll_Left = (Button) mView.findViewById(R.id.button_store_scroll_left);

            button_store_Scroll_Right.setVisibility(View.VISIBLE);
            button_store_Scroll_Right.setEnabled(true);
            button_store_Scroll_Left.setVisibility(View.VISIBLE);
            button_store_Scroll_Left.setEnabled(true);
            mView.findViewById(R.id.button_store_buy).setEnabled(true);
            ImageView image_store_Scroll_Right = (ImageView) mView.findViewById(R.id.image_store_scroll_right);
            ImageView img_store_Scroll_Left = (ImageView) mView.findViewById(R.id.image_store_scroll_left);
            image_store_Scroll_Right.setVisibility(View.VISIBLE);
            img_store_Scroll_Left.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 取得した画像のサイズを記録し、5枚揃ったらレイアウトを作成する
     * */
    public void setUpImageSize(Bitmap bitmap){
        // Records one decoded bitmap's height and width. On exactly the fifth entry it classifies
        // every recorded size and builds the layout, so a later image only adds its size. Example:
        // 300 wide and 500 high gives FORM_LENGTH. Any exception is ignored.
        try {
            imageHeightList.add(bitmap.getHeight());
            imageWidthList.add(bitmap.getWidth());
            if(imageHeightList.size() == 5) {
                for (int i = 0; i < imageHeightList.size(); i++) {
                    // The lists hold boxed Integers: > and < unbox them, but the equality test
                    // uses equals, since == would compare object identity for values outside the
                    // small cache.
                    if (imageHeightList.get(i) > imageWidthList.get(i)) {
                        imageFormList.add(FORM_LENGTH);
                    } else if (imageHeightList.get(i) < imageWidthList.get(i)) {
                        imageFormList.add(FORM_BESIDE);
                    } else if (imageHeightList.get(i).equals(imageWidthList.get(i))) {
                        imageFormList.add(FORM_SQUARE);
                    }
                }
                //Viewpagerを設置
                setImageLayout();
            }
        }catch(Exception e){
        }
    }

    /**
     * Downloads one image URL over HTTPS and decodes it off the main thread. The result is null
     * when the connection fails or the bytes can't be decoded, because decodeStream returns null
     * in that case.
     */
    public class AsyncHttpGetImageRequest extends AsyncTask<String, Void, Bitmap> {

        private Bitmap bitmap;


        @Override
        protected Bitmap doInBackground(String... params) {

            HttpsURLConnection connection = null;

            //取得する画像のURL
            String strFile = params[0];

            try {
                URL urlToSend = new URL(strFile);

                connection = (HttpsURLConnection) urlToSend.openConnection();
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(180000);
                connection.setDoInput(true);
                connection.connect();

                InputStream is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;

            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return bitmap;
        }

        /**
         * Runs on the main thread. A bitmap goes to setUpImageSize. A failure closes any dialog
         * and shows one alert whose button leaves the store; getImageShowMessage keeps other
         * failed downloads from stacking more alerts.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            //フラグメントチェック
            if (!canContinue()) return;

            if (bitmap != null) {

                //サイズを取得しにいく
                setUpImageSize(bitmap);
                getImageCount++;
            } else {
                mobileApplication.dialogDismiss();
                //まだ表示していなければメッセージを表示
                if(!getImageShowMessage) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    AlertDialog alertDialog;
                    builder.setTitle("");
                    builder.setMessage(getResources().getString(R.string.str_MainActivity_cannotConnect_WebServer));
                    builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((InformationContainerFragment) getParentFragment()).popFragment();
                        }
                    });
                    alertDialog = builder.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                    getImageShowMessage = true;
                }
            }
        }
    }



    /**
     * Sends the signed purchase to the item endpoint and turns the returned detail rows into local
     * purchase records. doInBackground returns the body on HTTP 200, an empty string for any other
     * status, and null if an exception occurs before a status is read.
     */
    public class AsyncHttpGetItemRequest extends AsyncTask<Uri.Builder, Void, String> {

        private String jsonValue;

        @Override
        protected String doInBackground(Uri.Builder... builder) {

            HttpsURLConnection conn = null;

            try {
                URL urlToSend = new URL(getResources().getString(R.string.str_url_item));


                conn = (HttpsURLConnection) urlToSend.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(180000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                //送信タイプ
                conn.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.connect();

                JSONObject jsonParams = new JSONObject();

                //オブジェクトに追加
                jsonParams.put("call_methode", "getItemDetailList");
                jsonParams.put("os_type", "Android");
                // The signed data and signature are the strings checkPurchaseData saved; item_id
                // names the set being bought.
                jsonParams.put("signed_data", jsonPurchase);
                jsonParams.put("signature", jsonSignature);
                jsonParams.put("item_id", itemId);

                DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                //全角は文字化けを防ぐ為に必要
                os.write(jsonParams.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                //レスポンスを取得
                int status = conn.getResponseCode();
                if (status == 200) {
                    StringBuffer sb = new StringBuffer();
                    final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while (true) {
                        String line = br.readLine();
                        if (line != null) {
                            sb.append(line);
                        } else {
                            break;
                        }
                    }
                    jsonValue = sb.toString();
                } else {
                    jsonValue = "";
                }

            } catch (SocketTimeoutException e) {
            } catch (Exception e) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return jsonValue;
        }

        /**
         * A null response closes the store at once. A non-empty body is parsed as a JSON array
         * whose objects are copied field by field into parallel lists, so index i in every list
         * belongs to the same row. An empty body skips parsing. In every case the runnable below
         * then runs, and it saves only when at least one row was read.
         */
        @Override
        protected void onPostExecute(String response) {

            //購入詳細テーブルに登録するデータを入れるリストを用意
            final List<String> item_id = new ArrayList<>();
            final List<String> id = new ArrayList<>();
            final List<String> data_type = new ArrayList<>();
            final List<String> data_index = new ArrayList<>();
            final List<String> data = new ArrayList<>();
            final List<String> animation_type = new ArrayList<>();
            final List<String> custom_animation = new ArrayList<>();
            final List<byte[]> iconlayout = new ArrayList<>();
            final List<String> checksum = new ArrayList<>();

            try {
                //メッセージがなければ終了
                if (response == null) {
                    mobileApplication.dialogDismiss();
                    ((InformationContainerFragment) getParentFragment()).popFragment();
                } else if (!response.equals("")) {

                    try {
                        JSONArray array = new JSONArray(response);
                        int array_Length = array.length();

                        for (int count = 0; count < array_Length; count++) {
                            JSONObject rootObject = array.getJSONObject(count);
                            // getString throws JSONException for a missing key, so an incomplete
                            // row leads to the invalid-purchase alert below.
                            if (rootObject.getString("item_id") != null) {
                                item_id.add(rootObject.getString("item_id"));
                                id.add(rootObject.getString("id"));
                                data_type.add(rootObject.getString("data_type"));
                                data_index.add(rootObject.getString("data_index"));
                                data.add(rootObject.getString("data"));
                                animation_type.add(rootObject.getString("animation_type"));
                                custom_animation.add(rootObject.getString("custom_animation"));
                                // icon_layout arrives as a string and is stored as the bytes
                                // AppUtils.asByteArray produces from it.
                                iconlayout.add(AppUtils.asByteArray(rootObject.getString("icon_layout")));
                                checksum.add(rootObject.getString("checksum"));
                            } else {
                                mobileApplication.dialogDismiss();
                                AlertDialog alertDialog;
                                alertDialog = new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.str_IconSetStoreFragment_invalid_purchase))
                                        .setPositiveButton(getString(R.string.caption_close), null).show();
                                alertDialog.setCanceledOnTouchOutside(false);
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException : " + e);
                        mobileApplication.dialogDismiss();
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.str_IconSetStoreFragment_invalid_purchase))
                                .setPositiveButton(getString(R.string.caption_close), null).show();
                        alertDialog.setCanceledOnTouchOutside(false);
                    }
                }
            } catch (Exception e) {
                mobileApplication.dialogDismiss();
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }

            // Called from onPostExecute, which is already on the main thread, so runOnUiThread
            // runs this at once. When rows were read, the purchase and its detail rows are
            // inserted, then the full purchased list is read back and posted with the mobile id.
            // The store page closes whether or not anything was saved.
            mActivity.runOnUiThread(new java.lang.Runnable() {
                public void run() {
                    if (item_id.size() != 0) {
                        insertPurchase();
                        insertPurchaseDetail(item_id,
                                id,
                                data_type,
                                data_index,
                                data,
                                animation_type,
                                custom_animation,
                                iconlayout,
                                checksum);

                        //購入済みアイコンセットとモバイルIDの取得
                        SelectPurchaseInfoDB();
                        // Both statics are filled before execute because the request reads them
                        // from its background thread.
                        mobileID = mobileApplication.getMobileID();

                        //サーバーアクセス
                        Uri.Builder builder = new Uri.Builder();
                        AsyncHttpSetPurchaseDataRequest asyncHttpSetPurchaseDataRequest = new AsyncHttpSetPurchaseDataRequest();
                        asyncHttpSetPurchaseDataRequest.execute(builder);
                    }

                    mobileApplication.dialogDismiss();
                    ((InformationContainerFragment) getParentFragment()).popFragment();
                }
            });
        }

        /**
         * Adds one PurchaseInfo row for the bought set: the Play product id, the server item id,
         * and the title and description shown on this page. The database is closed right after.
         */
        public void insertPurchase() {

            SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

            ContentValues val = new ContentValues();

            val.put(PurchaseInfo.Column.PRODUCT_ID.getColumnName(), productId);
            val.put(PurchaseInfo.Column.SERVER_ID.getColumnName(), itemId);
            val.put(PurchaseInfo.Column.ITEM_NAME.getColumnName(), title);
            val.put(PurchaseInfo.Column.ITEM_DETAIL.getColumnName(), description);

            db.insert(PurchaseInfo.TABLE_NAME, null, val);

            db.close();

        }

        /**
         * Inserts one PurchaseDetailInfo row per index of serverId, reading the same index from
         * the other lists, so each of those lists must be at least as long as serverId. The while
         * loop runs its body once and exits by break. An empty serverId inserts nothing.
         */
        public void insertPurchaseDetail(List<String> serverId,
                                         List<String> id,
                                         List<String> dataType,
                                         List<String> dataIndex,
                                         List<String> data,
                                         List<String> animation,
                                         List<String> customAnimation,
                                         List<byte[]> iconLayout,
                                         List<String> checksum) {

            SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

            while (true) {
                for (int z = 0; z < serverId.size(); z++) {
                    ContentValues val2 = new ContentValues();

                    val2.put(PurchaseDetailInfo.Column.SERVER_ID.getColumnName(), serverId.get(z));
                    val2.put(PurchaseDetailInfo.Column.DATA_TYPE.getColumnName(), dataType.get(z));
                    val2.put(PurchaseDetailInfo.Column.DATA_INDEX.getColumnName(), dataIndex.get(z));
                    val2.put(PurchaseDetailInfo.Column.DATA.getColumnName(), data.get(z));
                    val2.put(PurchaseDetailInfo.Column.ANIMATION.getColumnName(), animation.get(z));
                    val2.put(PurchaseDetailInfo.Column.CUSTOM_ANIMATION.getColumnName(), customAnimation.get(z));
                    val2.put(PurchaseDetailInfo.Column.ICON_LAYOUT.getColumnName(), iconLayout.get(z));
                    val2.put(PurchaseDetailInfo.Column.CHECKSUM.getColumnName(), checksum.get(z));

                    db.insert(PurchaseDetailInfo.TABLE_NAME, null, val2);
                }
                break;
            }
            db.close();

        }

    }

    /**
     * Span that passes its matched text to an ACTION_VIEW intent through the fragment's
     * startActivity, letting the system choose the app that opens it.
     */
    class UrlClickableSpan extends ClickableSpan {
        private String url;

        public UrlClickableSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Sends the hardware back key through the on-screen back button, including its analytics and
     * double-tap guard, when that button exists and is enabled. Returning false otherwise leaves
     * handling to the caller.
     */
    @Override
    public boolean onBackKeyPressed() {
        if(backButton != null && backButton.isEnabled()) {
            backButton.callOnClick();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Rebuilds purchasedIconset from every PurchaseInfo row ordered by SERVER_ID. It joins column
     * 1 (SERVER_ID) with commas and trims the trailing comma. Example: ids 3 and 7 give "3," then
     * "3,7," and finally "3,7". With no rows the static keeps its previous value.
     */
    private void SelectPurchaseInfoDB() {

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        Cursor cursor;

        cursor = db.rawQuery("SELECT " + PurchaseInfo.Column.PRODUCT_ID.getColumnName() + ", "
                + PurchaseInfo.Column.SERVER_ID.getColumnName() + ", "
                + PurchaseInfo.Column.ITEM_NAME.getColumnName() + ", "
                + PurchaseInfo.Column.ITEM_DETAIL.getColumnName()
                + " FROM " + PurchaseInfo.TABLE_NAME + " ORDER BY " + PurchaseInfo.Column.SERVER_ID.getColumnName(), null);

        // The column count check covers getString(1). A count above 0 also keeps substring from
        // running on an empty string.
        if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() >= 4) {

            purchasedIconset = "";

            boolean result = cursor.moveToFirst();

            //購入済みのSERVER_IDをカンマ区切りで連結
            while (result == true) {

                purchasedIconset = purchasedIconset + cursor.getString(1);
                purchasedIconset = purchasedIconset + ",";

                result = cursor.moveToNext();

            }

            purchasedIconset = purchasedIconset.substring(0, purchasedIconset.length() - 1);

        }

        db.close();
    }

    /**
     * Shows the given string resource in a dialog whose yes button leaves the store page; a touch
     * outside doesn't dismiss it.
     */
    private void showAlertDialog(int messageId){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog;
        // ダイアログの設定
        builder.setTitle("");
        builder.setMessage(getResources().getString(messageId));
        builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });

        alertDialog = builder.show();     // ダイアログを表示
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     *　デバイスの画面サイズの縦を取得し、戻す
     *
     *
     * @return
     */
    private int getWindowSizeY(){

            // Height in pixels of the default display, as Display.getSize reports it.
            Display disp = ((WindowManager)
                    getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point pnt = new Point();
            disp.getSize(pnt);
            return pnt.y;

    }

    /**
     *　デバイスの画面サイズの横を取得し、戻す
     *
     *
     * @return
     */
    private int getWindowSizeX(){
        // Width in pixels of the default display, taken the same way as in getWindowSizeY.
        Display disp = ((WindowManager)
                getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pnt = new Point();
        disp.getSize(pnt);
        return pnt.x;
    }
}
