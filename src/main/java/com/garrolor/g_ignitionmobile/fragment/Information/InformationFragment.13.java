package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.garrolor.blemctrl.BLEError;
import com.garrolor.blemctrl.BLEResponse;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.AppCallbackImpl;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.base.DeviceCallbackImpl;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.common.DeviceCompletedEvent;
import com.garrolor.g_ignitionmobile.common.DeviceEntity;
import com.garrolor.g_ignitionmobile.common.DeviceEvent;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener,
        IconSetFragment.OnListClickListener, IconSelectFragment.OnItemClickListener,
        SendSelectDialog.OnSelectClickListener,
        BackKeyListener,
        CustomProgressDialog.OnStopResumeClickListener{

    private MobileApplication mobileApplication;
    public boolean cancelFlg;

    private int SEND_ICON_TYPE_MOBILE = 1;
    private int SEND_ICON_TYPE_PC = 2;
    private int SEND_ICON_TYPE_PC_CANCEL = 3;

    private int SendIconType = 0;

    private CustomProgressDialog dialog;

    /** ステータス */
    private static int SET_PURCHASE_STATUS_SUCCESS = 0;
    private static int SET_PURCHASE_STATUS_FAILED = 1;
    private static int SET_PURCHASE_NOT_FOUND_FAILED = 2;

    private static String mobileID;

    /** error状態用 */
    private static boolean SERVER_ERROR_FLG;

    private static String purchasedIconset;

    /** Authentification*/
    private int AUTHENTIFICATION_CLEAR = 0;
    private int AUTHENTIFICATION_SET = 1;
    private String FACTORY_FREE_AREA_MOBILE = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
    public static String FACTORY_FREE_AREA_CLEAR = "00000000000000000000000000000000";

    public Activity mActivity;

    private int restoreEndCount;
    private int restoreStartCount;

    private int iconSetId;

    private List<SingleArrayList> myAppList;



    /**
     * Builds the 16-byte payload for register 0xFF02 at 0x50 according to SendIconType. Any other
     * value, including the initial 0, sends nothing, and endCallback is never called, so
     * SendIconType must be set before this runs.
     */
    private void setAuthentication(final DeviceEntity entity,final AppCallbackImpl endCallback,int Flg){

        ByteBuffer buf = ByteBuffer.allocate(16);

        if(SendIconType == SEND_ICON_TYPE_MOBILE){

            // Either constant is 32 hex characters, which yields the 16 bytes the buffer holds.
            if(Flg == AUTHENTIFICATION_SET)
                buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_MOBILE));
            else
                buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_CLEAR));

            setFactoryApplicationFreeArea(entity, endCallback, buf.array(),Flg);

        }else if(SendIconType == SEND_ICON_TYPE_PC){

            // PC layout fills the buffer exactly: 4 bytes of application ID, then 4 bytes of icon
            // set ID, then 8 bytes of mobile ID, 4 + 4 + 8 = 16. A longer result would make put
            // throw BufferOverflowException.
            byte[] mobileIDHex = AppUtils.asByteArray(AppUtils.zeroFillString(16, mobileApplication.getMobileID()));
            // Pads the hex form of iconSetId to 8 digits, e.g. 26 gives "1a" and then "0000001a".
            String iconSetIDHex = AppUtils.zeroFillString(8, Integer.toHexString(iconSetId));
            byte[] applicationIDHex = AppUtils.asEndianByteArray("00000000");
            byte[] iconSetIDHexArray = AppUtils.asEndianByteArray(iconSetIDHex);

            buf.put(applicationIDHex);
            buf.put(iconSetIDHexArray);
            buf.put(mobileIDHex);

            setFactoryApplicationFreeArea(entity, endCallback, buf.array(),Flg);

        }else if(SendIconType == SEND_ICON_TYPE_PC_CANCEL){

            buf.put(AppUtils.asByteArray(FACTORY_FREE_AREA_CLEAR));

            setFactoryApplicationFreeAreaCancel(entity, endCallback, buf.array());

        }

    }

    private void setFactoryApplicationFreeArea(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set, final int Flg) {

            mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {
                @Override
                public void onSetCompletedImpl(DeviceEvent ev) {
                    BLEResponse response_start = ev.getResponse();
                    BLEError err_start = response_start.getError();
                    if (err_start != null) {
                        // Alerts are suppressed while cancelFlg is set, so a user cancel does not
                        // raise a BLE error dialog for the write it interrupted.
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                        }
                    }
                }

                @Override
                public void onBLEErrorImpl(final DeviceEvent ev) {
                    final BLEResponse response = ev.getResponse();

                    // BLE error callbacks are moved onto the UI thread before an alert is shown.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final BLEError err = response.getError();
                            if(!cancelFlg) {
                                mobileApplication.showBLEErrorAlert(getActivity(), err);
                            }
                        }
                    });
                }

                @Override
                public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                    // With AUTHENTIFICATION_CLEAR the chain ends here. With AUTHENTIFICATION_SET
                    // it continues in checkSendPopupIconSetIndex, which then owns endCallback, so
                    // the callback must not also be completed here.
                    if(!ev.isError()){

                        if(Flg == AUTHENTIFICATION_CLEAR) {
                            endCallback.onAllCompleted(false);
                        }else{
                            checkSendPopupIconSetIndex(entity, endCallback);
                        }

                    }else{
                        endCallback.onAllCompleted(true);
                    }


                }
            });

    }

    /**
     * First step of the cancel chain: clear the free area, then turn image write mode off, then
     * send the cancel notification. Each step starts only after the previous one completes without
     * error, and the chain reports through the two-argument onAllCompleted.
     */
    private void setFactoryApplicationFreeAreaCancel(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set) {

        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {
                BLEResponse response_start = ev.getResponse();
                BLEError err_start = response_start.getError();
                if (err_start != null) {
                    if(!cancelFlg) {
                        mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                    }
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){

                    sendCancelImageWriteMode(entity, endCallback);
                }else{
                    // Any failing step ends the chain with (true, false), and the later steps are
                    // not sent.
                    endCallback.onAllCompleted(true, false);
                }

            }
        });

    }

    /**
     * Unlike the other writers, this one defines no onBLEErrorImpl and shows no alert. Its outcome
     * reaches the caller only through the single-argument onAllCompleted.
     */
    private void setFreeAreaCancel(final DeviceEntity entity,final AppCallbackImpl endCallback,byte[] set) {

            mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF02, (short) 0x50, set, new DeviceCallbackImpl(this) {

                @Override
                public void onSetCompletedImpl(DeviceEvent ev) {
                    BLEResponse response_start = ev.getResponse();
                    BLEError err_start = response_start.getError();
                }

                @Override
                public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                    if(!ev.isError()){

                        endCallback.onAllCompleted(false);
                    }else{
                        endCallback.onAllCompleted(true);
                    }


                }

            });

    }

    /**
     * Writes 0 to 0xFF16 at 0x08, then continues with a cancel notification carrying false.
     */
    public void sendCancelImageWriteMode(final DeviceEntity entity, final AppCallbackImpl endCallback){

        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF16, (short) 0x08, new byte[]{0x00}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {
                BLEResponse response_start = ev.getResponse();
                BLEError err_start = response_start.getError();
                if (err_start != null) {
                    if(!cancelFlg) {
                        mobileApplication.showBLEErrorAlert(getActivity(), err_start);
                    }
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){

                    sendCancelNotification(entity,endCallback,false);
                }else{
                    endCallback.onAllCompleted(true, false);
                }

            }
        });


    }

    private void sendCancelNotification(final DeviceEntity entity,final AppCallbackImpl endCallback, final boolean flag){

        // The boolean is sent as a single byte, 0x01 for true and 0x00 for false.
        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF16, (short) 0x02, new byte[]{(byte) (flag ? 0x01 : 0x00)}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent ev) {

                BLEResponse response = ev.getResponse();
                boolean mainMon = ev.isMainMonitor();
                final BLEError err = response.getError();

                if (err != null) {
                    // Not show error dialog for unchecked monitor except main monitor.
                    if (mainMon) {
                        if(!cancelFlg){
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mobileApplication.showBLEErrorAlert(getActivity(), err);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){
                    // Success is the only path that reports (false, true).
                    endCallback.onAllCompleted(false,true);
                }else{
                    endCallback.onAllCompleted(true, false);
                }
            }

            @Override
            public void onBLEErrorImpl(final DeviceEvent ev) {
                final BLEResponse response = ev.getResponse();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final BLEError err = response.getError();
                        if(!cancelFlg) {
                            mobileApplication.showBLEErrorAlert(getActivity(), err);
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns image write mode off on each device in turn, starting at index. The precondition is 0
     * <= index <= list.size(). An empty list, or an index equal to the size, completes at once
     * without error.
     */
    private void startCancelWriteMode(final ArrayList<DeviceEntity> list,final int index,final AppCallbackImpl endCallback) {

        if (list.size() == index) {
            //終了
            endCallback.onAllCompleted(false);
        } else {

            final AppCallbackImpl callback = new AppCallbackImpl(this) {

                @Override
                public void onAllCompletedImpl(boolean isError) {

                    // The next device is started from the UI thread only after this one succeeded,
                    // so writes never overlap. The first failure stops the walk, and the remaining
                    // devices keep their current mode.
                    if (!isError) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCancelWriteMode(list, index + 1, endCallback);
                            }
                        });
                    }else{
                        endCallback.onAllCompleted(true);
                    }

                }
            };

            //対象Deviceの画像書き込みモードOFF
            sendImageWriteOFFMode(list.get(index), callback, (short) 0x00);

        }
    }

    /**
     * Only the low 8 bits of mode are sent, because of the byte cast.
     */
    public void sendImageWriteOFFMode(DeviceEntity entity, final AppCallbackImpl endCallback, final short mode){

        mobileApplication.getAppDeviceManager().setDeviceData(entity, 6, (short) 0xFF16, (short) 0x08, new byte[]{(byte)mode}, new DeviceCallbackImpl(this) {
            @Override
            public void onSetCompletedImpl(DeviceEvent response) {
            }

            @Override
            public void onAllCompletedImpl(DeviceCompletedEvent ev) {

                if(!ev.isError()){
                    endCallback.onAllCompleted(false);
                }else{
                    endCallback.onAllCompleted(true);
                }

            }
        });

    }

    /**
     * Returning false leaves back-key handling to the activity.
     */
    @Override
    public boolean onBackKeyPressed() {
        // not handled event
        return false;
    }

    /**
     * Expects params in the order item_id, signed_data, signature. With fewer than three params,
     * the array access throws inside the try, and the task returns null.
     */
    public class AsyncHttpRequest extends AsyncTask<String, Void, String> {

        /**
         * バックグランド処理
         *
         * @param params
         *            item_id, signed_data, signature
         * @return Json形式の文字列
         * @see AsyncTask#doInBackground(Object[])
         */
        @Override
        protected String doInBackground(String... params) {

            HttpsURLConnection con = null;

            // Stays "" for any status other than 200. An exception returns null instead, and
            // onPostExecute treats the two cases differently.
            String response = "";

            try {

                // 接続開始
                URL url = new URL(getResources().getString(R.string.str_url_item));
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST"); // HTTPメソッド
                // Connect timeout is 60 s and read timeout is 180 s.
                con.setConnectTimeout(60000); // 接続タイムアウト
                con.setReadTimeout(180000); // データ取得タイムアウト
                con.setDoInput(true); // 入力を許可
                con.setDoOutput(true); // 出力を許可
                con.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // 接続
                con.connect();

                JSONObject jsonobj = new JSONObject();
                jsonobj.put("call_methode", "getItemDetailList");
                jsonobj.put("os_type","Android");
                jsonobj.put("signed_data",params[1]);
                jsonobj.put("signature",params[2]);
                jsonobj.put("item_id",params[0]);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.write(jsonobj.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // レスポンス取得
                int status = con.getResponseCode();

                BufferedReader reader;
                if (status == HttpURLConnection.HTTP_OK) { // 200

                    StringBuffer buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line = "";
                    // Lines are joined without separators. This is harmless for JSON, but any line
                    // breaks inside values are lost.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    response = buffer.toString();
                } else {
                    // 接続エラー
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return response;
        }

        /**
         * 終了後の処理。
         *
         * @param jsonStr
         *            doInBackgroundのreturn値
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String jsonStr) {

            // When canContinue() is false, the result is dropped and no dialog or list is touched.
            if(!canContinue()) {
                return;
            }

            // Parallel lists: index i in each refers to the same item in the response array.
            final List<String> itemId = new ArrayList<>();
            final List<String> id = new ArrayList<>();
            final List<String> dataType  = new ArrayList<>();
            final List<String> dataIndex = new ArrayList<>();
            final List<String> data= new ArrayList<>();
            final List<String> animationType= new ArrayList<>();
            final List<String> customAnimation= new ArrayList<>();
            final List<byte[]> iconLayout= new ArrayList<>();
            final List<String> checksum= new ArrayList<>();

            if (jsonStr != null) {
                // An empty body, from a non-200 reply, does nothing at all here. Only null, from
                // an exception, shows the alert and restores the list.
                if (!jsonStr.equals("")) {
                    try {

                    JSONArray json = new JSONArray(jsonStr);
                    int len = json.length();
                    for (int i = 0; i < len; i++) {

                        JSONObject item = json.getJSONObject(i);
                        if(item.getString("item_id") != null){
                            itemId.add(item.getString("item_id"));
                            id.add(item.getString("id"));
                            dataType.add(item.getString("data_type"));
                            dataIndex.add(item.getString("data_index"));
                            data.add(item.getString("data"));

                            animationType.add(item.getString("animation_type"));
                            customAnimation.add(item.getString("custom_animation"));

                            iconLayout.add(AppUtils.asByteArray(item.getString("icon_layout")));
                            checksum.add(item.getString("checksum"));

                        }
                    }

                    } catch (JSONException exe) {

                        // After a parse error the runnable below still runs. Only items read
                        // before the failure, if any, are stored.
                        mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                        dialog.dismiss();

                        setListItem();
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A response with no items neither stores anything nor counts toward
                            // restoreEndCount.
                            if(itemId.size() != 0) {

                                // Stores the purchase under the first item's item_id, then the
                                // details of every item.
                                insertPurchase(itemId.get(0));
                                insertPurchaseDetail( itemId,  id,  dataType,  dataIndex,  data,  animationType,   customAnimation, iconLayout,  checksum);

                                restoreEndCount++;
                                // startDataGet runs once, when the last of the restoreStartCount
                                // requests has stored its items. Counts are only touched on the UI
                                // thread.
                                if(restoreEndCount == restoreStartCount){
                                    startDataGet();
                                }
                            }
                        }
                    });



                }
            } else {

                AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());

                alertDlg.setTitle("");

                alertDlg.setMessage(getResources().getString(R.string.str_MainActivity_cannotConnect_WebServer));
                alertDlg.setPositiveButton(R.string.caption_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                );

                // 表示
                alertDlg.show().setCanceledOnTouchOutside(false);

                // The progress dialog is dismissed and the list rebuilt, so the screen does not
                // stay blocked after a failed request.
                dialog.dismiss();
                setListItem();

            }
        }
    }

    /**
     * The builders argument is unused. The request body takes mobileID and purchasedIconset from
     * static fields, read when the background step runs.
     */
    public class AsyncHttpSetPurchaseDataRequest extends AsyncTask<Uri.Builder, Void, String> {

        /** HTTPレスポンス */
        private String jsonValue;

        /**
         * バックグランド処理
         *
         * @param builders
         *            未使用
         * @return Json形式の文字列
         * @see AsyncTask#doInBackground(Object...)
         */
        @Override
        protected String doInBackground(Uri.Builder... builders) {


            HttpsURLConnection con = null;

            try {

                // 接続開始
                URL url = new URL(getResources().getString(R.string.str_url_purchase_data));
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST"); // HTTPメソッド
                con.setConnectTimeout(60000); // 接続タイムアウト
                con.setReadTimeout(180000); // データ取得タイムアウト
                con.setDoInput(true); // 入力を許可
                con.setDoOutput(true); // 出力を許可
                con.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // 接続
                con.connect();

                JSONObject jsonobj = new JSONObject();
                jsonobj.put("call_methode", "setPurchaseData");
                jsonobj.put("mobile_id",mobileID);
                jsonobj.put("purchased_iconset",purchasedIconset);

                DataOutputStream os = new DataOutputStream(con.getOutputStream());
                os.write(jsonobj.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // レスポンス取得
                int status = con.getResponseCode();

                BufferedReader reader;
                if (status == HttpURLConnection.HTTP_OK) { // 200

                    StringBuffer buffer = new StringBuffer();
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    // jsonValue stays null for a non-200 status. That reply then takes the same
                    // path in onPostExecute as an exception.
                    jsonValue = buffer.toString();
                } else {
                    // 接続エラー
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            return jsonValue;
        }

        /**
         * 終了後の処理。
         *
         * @param jsonStr
         *            doInBackgroundのreturn値
         * @see AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(String jsonStr) {

            if(!canContinue()) {
                return;
            }

            try {

                if (jsonStr != null) {
                    if (!jsonStr.equals("")) {
                        try {

                            JSONObject jsonObj = new JSONObject(jsonStr);

                            if (jsonObj.getString("status") != null) {
                                String status = jsonObj.getString("status");

                                // Status codes: 0 success with no further action, 1 failure, 2
                                // mobile ID not found. Any other value is silently ignored.
                                if (Integer.parseInt(status) == SET_PURCHASE_STATUS_SUCCESS) {

                                } else if(Integer.parseInt(status) == SET_PURCHASE_STATUS_FAILED){

                                    // SERVER_ERROR_FLG is static, so once it is set, status, parse
                                    // and other errors stop raising alerts in every instance. The
                                    // null-response path below alerts regardless.
                                    if (!SERVER_ERROR_FLG) {
                                        mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                                    }

                                } else if(Integer.parseInt(status) == SET_PURCHASE_NOT_FOUND_FAILED){

                                    if (!SERVER_ERROR_FLG) {
                                        mobileApplication.showAlert(getActivity(), R.string.str_InformationFragment_mobile_id_not_found);
                                    }
                                }
                            }
                        } catch (JSONException exe) {

                            if (!SERVER_ERROR_FLG) {
                                mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            }

                        }  catch (Exception exe) {

                            if (!SERVER_ERROR_FLG) {
                                mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            }
                        }
                    }
                } else {

                    mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                    dialog.dismiss();
                    setListItem();
                }
            }catch  (Exception exe) {

                    // Reached only if something in the handling above throws outside the inner
                    // try. From then on, most later alerts are muted.
                    SERVER_ERROR_FLG = true;

            }
        }
    }

    /**
     * Shows myAppList by reference, so the adapter reads each entry when a row is drawn, not when
     * the adapter is built.
     */
    private class AppListAdapter extends ArrayAdapter<SingleArrayList> {

        public AppListAdapter() {
            super(getActivity(), R.layout.list_item_iconset_icon, myAppList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // We need to inflate the view if this is our first time through.
            if (convertView == null) {
                // Recycled rows are reused as they are. Both the icon and the name are reset
                // below, so no stale content from another position remains.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_icon, parent, false);
            }

            final SingleArrayList app = myAppList.get(position);

            ImageView apIcon = (ImageView) convertView.findViewById(R.id.item_icon);
            apIcon.setImageBitmap(app.getIcon());

            // Set icon name
            TextView apName = (TextView) convertView.findViewById(R.id.item_txtMake);
            apName.setText(app.getMainText());

            return convertView;
        }

    }


}
