package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.PurchaseDetailInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener, IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener, SendSelectDialog.OnSelectClickListener, BackKeyListener,  CustomProgressDialog.OnStopResumeClickListener {
    private static final String TAG = InformationFragment.class.getSimpleName();

    private static HashMap<DeviceEntity, Integer> SEND_ICON_SETID_MAP = new HashMap<DeviceEntity, Integer>();

    public TreeMap<String, String> titleStoreMap;
    public TreeMap<String, String> descriptionStoreMap;
    public TreeMap<String, String> priceStoreMap;
    public ArrayList<String> itemIdServerList;
    public TreeMap<String, String> productIdServerMap;
    public TreeMap<String, String> licenceServerMap;
    public TreeMap<String, TreeMap<String, String>> file1ServerMap;
    public TreeMap<String, TreeMap<String, String>> file2ServerMap;
    public TreeMap<String, List<Bitmap>> file2Map2;

    public Activity mActivity;
    private MobileApplication mobileApplication;
    private SQLiteDbHelper mSQLiteDbHelper;

    private SwitchCompat switchNotification;
    private LinearLayout listIconSetWrapper;
    private ListView listIconSet;
    private List<DoubleArrayList> myIconSetList;
    private CustomProgressDialog dialog;
    private CustomProgressDialog sendDialog;

    private int         iconSetIndex;
    private int         iconSetId;
    private int         iconSetDefaultId;
    private int         listSetHeight;

    private HashMap<Integer, List<String>>     serverIdMap;
    private HashMap<Integer, List<Integer>>    dataTypeMap;
    private HashMap<Integer, List<Integer>>    dataIndexMap;
    private HashMap<Integer, List<String>>     dataMap;
    private HashMap<Integer, List<String>>     animationMap;
    private HashMap<Integer, List<String>>     customAnimationMap;
    private HashMap<Integer, List<byte[]>>     iconLayoutMap;
    private HashMap<Integer, List<String>>     checksumMap;

    private HashMap<String, List<Boolean>>  supportAnimationMap;

    private IInAppBillingService mService;

    public ArrayList<String> dataList;

    private List<String> purchaseInfoProductId;
    public JSONObject      purchaseInfoObject;
    public ArrayList<String> mySkus;

    public boolean   cancelFlg;

    private boolean   isMoveNextPage = false;
    private int       sendCnt = 0;
    private int       restoreStartCount;

    public ArrayList<String> signatureList;

    private class IconSetListAdapter extends ArrayAdapter<DoubleArrayList> {
        public IconSetListAdapter() {
            super (getActivity(),
                    R.layout.list_item_iconset_select,
                    myIconSetList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;

            if (null == itemView) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                itemView = inflater.inflate(
                        R.layout.list_item_iconset_select,
                        parent, false);
            }

            DoubleArrayList currentIconSet = myIconSetList.get(position);

            ImageView imageView = (ImageView)itemView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentIconSet.getIcon());

            TextView txtMake = (TextView)itemView.findViewById(R.id.item_txtMake);
            txtMake.setText(currentIconSet.getMainText());

            TextView txtConditions = (TextView)itemView.findViewById(R.id.item_txtCondition);
            txtConditions.setText(currentIconSet.getSubText());

            return itemView;
        }
    }

    /**
     * 権限IDの上書きとアイコンセットの切り替えを行う
     */
    private void doPopIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback) {
        boolean isNext = (SEND_ICON_SETID_MAP.get(entity) == iconSetId);
        if (isNext) {
            sendImageWriteMode(entity, endCallback, (short)0x0000);
        } else {
            String id01 = AppUtils.zeroFillString(8, Integer.toString(iconSetDefaultId));
            String idIconSet = AppUtils.zeroFillString(8, Integer.toHexString(iconSetId));
            String zero = "00000000";
            byte[] data01 = AppUtils.asEndianByteArray(zero);
            byte[] dataId01 = AppUtils.asEndianByteArray(id01);
            byte[] dataIdIconSet = AppUtils.asEndianByteArray(idIconSet);
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.put(data01);
            bb.put(dataId01);
            bb.put(data01);
            bb.put(dataIdIconSet);
            setPopupIconSetId(entity, endCallback, bb.array());
        }
    }

    private void setPopupIconSetId(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xff16, (short) 15, data, new DeviceCallbackImpl(this) {

            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                // 送信完了したら
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // ImageWriteModeに移行
                            sendImageWriteMode(entity, endCallback, (short) 0x0000);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        BLEError err = response.getError();
                        if (err != null) {
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * SetPopupIconSetIndexを実行する
     */
    private void sendPopupIconSetIndex(final DeviceEntity entity, final AppCallbackImpl endCallback, short value) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xff16, (short)0x000e, new byte[] { (byte) value }, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (iconSetIndex == 0) {
                                sendImageWriteMode(entity, endCallback, (short) 0x0000);
                            } else {
                                doAnimationSetting(entity, endCallback);
                            }
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError err = response.getError();
                        if (err != null) {
                            // エラーの場合、送信プログレスバーを閉じて、エラー表示
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }
    /**
     * アニメーションの転送を行う
     */
    private void doAnimationSetting(final DeviceEntity entity, final AppCallbackImpl impl) {
        String sData = "";
        List<String> iconSetAnimationList = animationMap.get(0);
        List<Boolean> isSupportList = supportAnimationMap.get(mobileApplication.getAppDeviceManager().getMainDevice(6).getProductName());
        // 送るデータの作成
        for (int i = 0; i < 15; i++) {
            String strIdx = String.format("%2s",Integer.toHexString(Integer.parseInt(iconSetAnimationList.get(i)))).replace(" ", "0");
            int idx = Integer.parseInt(iconSetAnimationList.get(i));
            if (idx == 0xFF) {
                sData += "FF";
            } else {
                if (isSupportList.get(idx)) {
                    sData += strIdx;
                } else {
                    sData += "00";
                }
            }
        }
        byte[] data = AppUtils.asByteArray(sData);
        sendAnimationSetting(entity, impl, data);
    }

    /**
     * アニメーションデータの送信
     * @param endCallback コールバック
     * @param data アニメーションSetID
     */
    private void sendAnimationSetting(final DeviceEntity entity, final AppCallbackImpl endCallback, byte[] data) {
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xff16, (short) 13, data, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent event) {
                BLEError err = event.getResponse().getError();
                if (err != null || cancelFlg) {
                    if (cancelFlg) {
                        // キャンセルボタンをタップした場合
                        endCallback.onAllCompleted(true);
                    } else {
                        // エラーの場合、送信プログレスバーを閉じて、エラー表示
                        mobileApplication.dialogDismiss();
                        mobileApplication.showBLEErrorAlert(getActivity(), err);
                        endCallback.onAllCompleted(true);
                    }
                } else {
                    // カウントアップしてパーセントをリセット
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendDialog.setTextPercent(calcPercent(++sendCnt));
                        }
                    });
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent event) {
                // キャンセルした場合エラーを起こす
                boolean isError = (event.isCancel() || event.isError());
                if (!isError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // IconSetIDを転送
                            doPopIconSetId(entity, endCallback);
                        }
                    });
                } else {
                    endCallback.onAllCompleted(true);
                }
            }

            @Override
            public void onBLEErrorImpl(DeviceEvent event) {
                final BLEResponse response = event.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BLEError err = response.getError();
                        if (err != null) {
                            // エラーの場合、送信プログレスバーを閉じて、エラー表示
                            mobileApplication.dialogDismiss();
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * IconSet番号から権限IDの取得に必要な情報を取得する
     */
    private void selectPurchaseDetailInfo() {
        // 変数の宣言・初期化
        serverIdMap       = new HashMap<Integer, List<String>>();
        dataTypeMap       = new HashMap<Integer, List<Integer>>();
        dataIndexMap      = new HashMap<Integer, List<Integer>>();
        dataMap           = new HashMap<Integer, List<String>>();
        animationMap      = new HashMap<Integer, List<String>>();
        customAnimationMap = new HashMap<Integer, List<String>>();
        iconLayoutMap     = new HashMap<Integer, List<byte[]>>();
        checksumMap       = new HashMap<Integer, List<String>>();

        // SQLiteDatabaseのインスタンス取得
        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        // 作成したインスタンスからクエリを投げる
        for (int j = 0; j < 2; j++) {
            List<String> serverIdList        = new ArrayList<String>();
            List<Integer> dataTypeList      = new ArrayList<Integer>();
            List<Integer> dataIndexList     = new ArrayList<Integer>();
            List<String> dataList          = new ArrayList<String>();
            List<String> animationList       = new ArrayList<String>();
            List<String> customAnimationList = new ArrayList<String>();
            List<byte[]> iconLayoutList     = new ArrayList<byte[]>();
            List<String> checksumList        = new ArrayList<String>();

            // クエリの実行と結果の格納
            String table = PurchaseDetailInfo.TABLE_NAME;
            String column01 = PurchaseDetailInfo.Column.SERVER_ID.getColumnName();
            String column02 = PurchaseDetailInfo.Column.DATA_TYPE.getColumnName();
            String column03 = PurchaseDetailInfo.Column.DATA_INDEX.getColumnName();
            String sql = " SELECT " +
                    "   * " +
                    " FROM " +
                    table +
                    " WHERE " +
                    column01 + " = ? " +
                    " AND " +
                    column02 + " = ? " +
                    " ORDER BY " +
                    column03;
            String selectionArgs[] = { Integer.toString(iconSetId), Integer.toString(j) };
            Cursor cursor = db.rawQuery(sql, selectionArgs);
            boolean isEof = cursor.moveToFirst();
            while(isEof) {
                serverIdList.add(cursor.getString(0));
                dataTypeList.add(cursor.getInt(1));
                dataIndexList.add(cursor.getInt(2));
                dataList.add(cursor.getString(3));
                animationList.add(cursor.getString(4));
                customAnimationList.add(cursor.getString(5));
                iconLayoutList.add(cursor.getBlob(6));
                checksumList.add(cursor.getString(7));
                isEof = cursor.moveToNext();
            }
            serverIdMap.put(j, serverIdList);
            dataTypeMap.put(j, dataTypeList);
            dataIndexMap.put(j, dataIndexList);
            dataMap.put(j, dataList);
            animationMap.put(j, animationList);
            customAnimationMap.put(j, customAnimationList);
            iconLayoutMap.put(j, iconLayoutList);
            checksumMap.put(j, checksumList);

            cursor.close();
        }

        // 後始末
        db.close();
    }

    /**
     * 購入情報取得
     */
    private void getPurchaseInfo() {
        Uri.Builder builder = new Uri.Builder();
        new AsyncHttpItemRequest() .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
    }

    /**
     * リストのセットアップを行う
     */
    public void setUpList() {
        iconSetList();
        iconSetListView();
        iconSetRegisterClickCallback();
        // リストの高さを取得してセット
        int height = getListItemHeight(listIconSet);
        listSetHeight = height;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listSetHeight);
        // リストの親に高さをセット
        listIconSetWrapper.setLayoutParams(params);
        listIconSet.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * アイコンセットのリストを作成
     */
    private void iconSetList() {
        myIconSetList.clear();

        // 通知機能のタイトルを設定
        String title;
        if (iconSetId == iconSetDefaultId) {
            title = getResources().getString(R.string.str_InformationFragment_default);
            iconSetIndex = 0;
        } else {
            if (titleStoreMap != null){
                title = titleStoreMap.get(Integer.toString(iconSetId));
                iconSetIndex = 1;
            } else {
                title = "";
                iconSetIndex = 1;
            }
        }

        // アイコンセットの選択画面に飛ぶボタンを作成
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_iconset);
        DoubleArrayList doubleArrayList = new DoubleArrayList(getResources().getString(R.string.str_InformationFragment_select_icon_set), bitmap, title);
        myIconSetList.add(doubleArrayList);
    }

    /**
     * アイコンセットリストに必要なクラスを用意
     */
    private void iconSetListView() {
        ArrayAdapter<DoubleArrayList> adapter = new IconSetListAdapter();
        if(listIconSet != null) {
            listIconSet.setAdapter(adapter);
        }
    }

    /**
     * IconSetListのクリックコールバック
     */
    private void iconSetRegisterClickCallback() {
        listIconSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectLoginHistory() == 0) {
                    mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_iconset_change);
                    return;
                }
                if (!AppUtils.oneClickEvent()) return;

                // ネットワーク接続チェック
                if (!isConnected(getActivity().getApplicationContext())) {
                    // インターネット接続がない場合
                    if (null != dialog) {
                        dialog.dismiss();
                    }

                    mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
                    return;
                }


                // アイコンセットリスト表示時のエラー終了を判定するために開始回数を0にして、アイコンセットリストに同期させる
                restoreStartCount = 0;

                    if (switchNotification.isChecked()) {
                    if (titleStoreMap != null) {
                        if (titleStoreMap.size() == 0){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("");
                            builder.setMessage(getResources().getString(R.string.str_InformationFragment_google_account));
                            builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog alertDialog = builder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                        }else {
                            ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                                    "アイコンセット選択ボタン:" + "通知設定画面");
                            moveNextPage();
                        }
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("");
                        builder.setMessage(getResources().getString(R.string.str_InformationFragment_google_account));
                        builder.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = builder.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                    }
                }
            }
        });
    }

    /**
     * アイコンセット選択画面に飛ぶボタンが押された時
     */
    private void moveNextPage() {
        IconSetFragment nextFragment = new IconSetFragment();
        Bundle args = new Bundle();
        args.putInt("current_icon_index", iconSetIndex);
        if (iconSetIndex == 0) {
            args.putInt("current_icon_set_id", iconSetDefaultId);
        } else {
            args.putInt("current_icon_set_id", iconSetId);
        }
        args.putStringArrayList("item_id", itemIdServerList);
        args.putSerializable("product_id", productIdServerMap);
        args.putSerializable("licence", licenceServerMap);
        args.putSerializable("file_name_1", file1ServerMap);
        args.putSerializable("file_name_2", file2ServerMap);
        args.putSerializable("title", titleStoreMap);
        args.putSerializable("description", descriptionStoreMap);
        args.putSerializable("price", priceStoreMap);
        mobileApplication.setThumbnailMap(file2Map2);
        args.putInt("defaultId", iconSetDefaultId);
        isMoveNextPage = true;

        nextFragment.setArguments(args);
        nextFragment.setTargetFragment(this, 0);
        ((InformationContainerFragment) getParentFragment()).replaceFragment(nextFragment, true);
    }

    private void getRestoreInfo() {
        // 変数の宣言・初期化
        mySkus = new ArrayList<>();
        dataList = new ArrayList<>();
        purchaseInfoProductId = new ArrayList<String>();

        try {
            // Purchase情報の取得とList作成
            Bundle ownedItems = mService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
            int responseCode = ownedItems.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                mySkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                dataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                for (int i = 0; i < dataList.size(); ++i) {
                    String purchaseData = dataList.get(i);
                    purchaseInfoObject = new JSONObject(purchaseData);
                    purchaseInfoProductId.add(purchaseInfoObject.getString("productId"));
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException:" + e);
            throw new RuntimeException(e);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException:" + e);
            throw new RuntimeException(e);
        }
    }
}
