package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationFragment extends BaseFragment implements TargetSettingPickerDialog2.OnOkClickListener,
        IconSetFragment.OnListClickListener,
        IconSelectFragment.OnItemClickListener,
        SendSelectDialog.OnSelectClickListener,
        BackKeyListener,
        CustomProgressDialog.OnStopResumeClickListener {
    private static final String TAG = "InformationFragment";

    /**
     * Static, so the flag is shared by every instance of this fragment and survives the fragment
     * itself.
     */
    private static boolean SERVER_ERROR_FLG = false;

    private List<DoubleArrayList> myIconSetList = new ArrayList<DoubleArrayList>();

    private CustomProgressDialog dialog;
    private IInAppBillingService mService;
    private MobileApplication mobileApplication;

    public ArrayList<String> itemIdServerList;
    public TreeMap<String, String> productIdServerMap;
    public TreeMap<String, String> itemNameServerMap;
    public TreeMap<String, String> descriptionStoreMap;
    public TreeMap<String, String> licenceServerMap;
    public TreeMap<String, TreeMap<String, String>> file1ServerMap;
    public TreeMap<String, TreeMap<String, String>> file2ServerMap;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap1ServerMap;
    public TreeMap<String, HashMap<String, Bitmap>> bitmap2ServerMap;
    public TreeMap<String, Bitmap> file1DefaultServerMap;
    public TreeMap<String, Bitmap> file2DefaultServerMap;
    public TreeMap<String, String> priceStoreMap;
    public TreeMap<String, String> titleStoreMap;
    public int getImageCount;
    public HashMap<String, HashMap<Integer, Bitmap>> file2Map;
    public TreeMap<String, List<Bitmap>> file2Map2;
    public List<Bitmap> image2List;
    public int setItemCount;
    public List<Integer> itemGroupIdList;
    public List<String> itemIdList;
    public Activity mActivity;
    private boolean blnBind = false;

    private class IconSetListAdapter extends ArrayAdapter<DoubleArrayList> {
        public IconSetListAdapter() {
            super(InformationFragment.this.getActivity(), R.layout.list_item_iconset_select,
                    InformationFragment.this.myIconSetList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_iconset_select, parent, false);
            }
            DoubleArrayList item = myIconSetList.get(position);
            ((ImageView) view.findViewById(R.id.item_icon)).setImageBitmap(item.getIcon());
            ((TextView) view.findViewById(R.id.item_txtMake)).setText(item.getMainText());
            ((TextView) view.findViewById(R.id.item_txtCondition)).setText(item.getSubText());
            return view;
        }
    }

    public class AsyncHttpItemRequest extends AsyncTask<Uri.Builder, Void, String> {

        private int count; // グループ内の画像の取得数


        @Override
        protected String doInBackground(Uri.Builder... params) {
            HttpsURLConnection connection = null;
            String result = "";
            // 接続失敗時はUIスレッドでエラーフラグを立てる
            boolean connectFailed = false;

            try {

                connection = (HttpsURLConnection) new URL(getResources().getString(R.string.str_url_item)).openConnection();
                connection.setRequestMethod("POST");
                // Waits up to 60 s to connect and up to 180 s for the response.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(180000);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // HTTP ヘッダーを設定
                connection.setRequestProperty("X-Requested-With", "xmlHttpRequest");

                connection.connect();

                // Server側に送るパラメータ（HTTP POST BODY）
                JSONObject postParam = new JSONObject();
                // The body is a JSON object naming the server method, sent as UTF-8.
                postParam.put("call_methode", "getItemList");


                // POST送信
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(postParam.toString().getBytes("UTF-8"));
                out.flush();
                out.close();

                int status = connection.getResponseCode();

                // Any status other than 200 leaves result empty.
                if (status == HttpsURLConnection.HTTP_OK) {
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    result = response.toString();
                }

            } catch (SocketTimeoutException ste) {
                return null;
            } catch (ConnectException co) {
                connectFailed = true;
                return result;
            } catch (IOException io) {
                return null;
            } catch (JSONException e) {

                return null;
            } catch (Exception e) {
                // Any other failure sets the shared static flag directly from the worker thread
                // and returns whatever was read so far.
                SERVER_ERROR_FLG = true;
                return result;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (InformationFragment.this.mActivity != null) {
                    final boolean setServerError = connectFailed;
                    InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (setServerError) {
                                SERVER_ERROR_FLG = true;
                            }
                            if (InformationFragment.this.blnBind) {
                                InformationFragment.this.blnBind = false;
                                InformationFragment.this.getActivity().unbindService(mServiceConn);
                            }
                        }
                    });
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Skips all handling when the fragment can no longer continue, so no view or dialog is
            // touched after it is gone.
            if (!canContinue()) {
                return;
            }

            try {
                if (result != null) {
                    // An empty body comes from a non-200 status, a refused connection or an
                    // unexpected exception in doInBackground. In that case nothing here runs and
                    // the progress dialog stays open.
                    if (!result.equals("")){
                        // All server maps are rebuilt on each successful response, so entries from
                        // an earlier fetch never survive.
                        itemIdServerList = new ArrayList<String>();
                        productIdServerMap = new TreeMap<>();
                        itemNameServerMap = new TreeMap<>();
                        licenceServerMap = new TreeMap<>();
                        file1ServerMap = new TreeMap<>();
                        file2ServerMap = new TreeMap<>();
                        bitmap1ServerMap = new TreeMap<>();
                        bitmap2ServerMap = new TreeMap<>();
                        file1DefaultServerMap = new TreeMap<>();
                        file2DefaultServerMap = new TreeMap<>();

                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String itemId = jsonObject.getString("item_id");
                                String androidProductId = jsonObject.getString("android_product_id");
                                String itemName1 = jsonObject.getString("item_name");
                                String licenseSource = jsonObject.getString("license_source");


                                itemIdServerList.add(itemId);
                                productIdServerMap.put(itemId, androidProductId);
                                itemNameServerMap.put(itemId, itemName1);
                                licenceServerMap.put(itemId, licenseSource);

                                // The thumbnail field holds a JSON array encoded as a string, so
                                // it is parsed a second time.
                                JSONArray thumbnailArray = new JSONArray(jsonObject.getString("thumbnail"));
                                TreeMap<String, String> thumbnailFileNameMap = new TreeMap<>();
                                TreeMap<String, String> thumbnail2FileNameMap = new TreeMap<>();

                                int lengthOfThumbnail = thumbnailArray.length();
                                for (int j = 0; j < lengthOfThumbnail; j++) {
                                    JSONObject thumbnailObject = thumbnailArray.getJSONObject(j);
                                    String groupIndex = thumbnailObject.getString("group_index");
                                    String file_name1 = thumbnailObject.getString("file_name1");
                                    String file_name2 = thumbnailObject.getString("file_name2");

                                    thumbnailFileNameMap.put(groupIndex, file_name1);
                                    thumbnail2FileNameMap.put(groupIndex, file_name2);
                                }

                                file1ServerMap.put(itemId, thumbnailFileNameMap);
                                file2ServerMap.put(itemId, thumbnail2FileNameMap);
                            }
                        } catch (JSONException e) {
                            mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                            dialog.dismiss();
                            setListItem();
                        }

                        // Called from onPostExecute, which is already on the UI thread, so this
                        // runnable runs at once and its exceptions reach the outer catch.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The store maps are rebuilt only when the server returned items.
                                // getImage still runs when the list is empty and then queues no
                                // requests.
                                if(itemIdServerList.size() != 0) {
                                    titleStoreMap = new TreeMap<>();
                                    descriptionStoreMap = new TreeMap<>();
                                    priceStoreMap = new TreeMap<>();

                                    for (int k = 0; k < itemIdServerList.size(); k++) {
                                        String itemId = itemIdServerList.get(k);
                                        String productId = productIdServerMap.get(itemId);
                                        getStoreIconData(itemId, productId);
                                    }
                                }
                                getImage();
                            }
                        });
                    }

                } else {

                    mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                    dialog.dismiss();
                    setListItem();
                }
            } catch (Exception e) {
                SERVER_ERROR_FLG = true;
                startDataGet();
            }
        }


        private void getImage(){
            file2Map = new HashMap<>();
            file2Map2 = new TreeMap<>();
            image2List = new ArrayList<>();
            setItemCount = 0;

            itemIdList = new ArrayList<>();
            itemGroupIdList = new ArrayList<>();

            for (int j = 0; j < itemIdServerList.size();j++) {
                // Every item is assumed to have thumbnail groups "0" to "4", keyed as strings in
                // file2ServerMap.
                for (int i = 0; i < 5; i++) {

                    itemIdList.add(itemIdServerList.get(j));
                    itemGroupIdList.add(i);

                    String url1 = getResources().getString(R.string.str_url) + file2ServerMap.get(itemIdServerList.get(j)).get(Integer.toString(i));
                    new AsyncHttpGetImageRequest().execute(url1);
                }
            }
        }

        /**
         * setItemCount pairs each arriving bitmap with the next entry of itemIdList and
         * itemGroupIdList. The pairing holds only while image callbacks arrive in the order the
         * requests were queued. The default AsyncTask executor runs them one at a time in
         * submission order.
         */
        private void setImageLayout(Bitmap bitmap) {

            HashMap<Integer, Bitmap> map2 = new HashMap<>();
            map2.put(itemGroupIdList.get(setItemCount), bitmap);
            // Each call replaces the item's entry with a map holding only this group, so file2Map
            // keeps only the latest bitmap per item.
            file2Map.put(itemIdList.get(setItemCount), map2);

            // count walks 0 to 4 for one item's five group images. On the fifth bitmap it returns
            // to 0 and a fresh list is started, so each list in file2Map2 ends up holding exactly
            // the five bitmaps of one item.
            if (count <= 3) {
                image2List.add(bitmap);
                file2Map2.put(itemIdList.get(setItemCount), image2List);
                setItemCount = setItemCount + 1;
                count = count + 1;

            } else if (count == 4) {
                count = 0;
                image2List.add(bitmap);
                file2Map2.put(itemIdList.get(setItemCount), image2List);
                setItemCount = setItemCount + 1;
                image2List = new ArrayList<>();
            }
        }

        private void getStoreIconData(String itemId,String productId) {


            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(productId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


            try {
                // Queries one product per call with billing API version 3. The answers are stored
                // under the server's item id, not the product id.
                Bundle skuDetails = mService.getSkuDetails(3, getActivity().getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                // Only response code 0 fills the store maps; any other code leaves this item
                // without title, description or price.
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String title = object.getString("title");
                            // Strips the app suffix that the store appends to titles. "Sample
                            // (G-Ignition Mobile)" becomes "Sample " with the trailing space kept.
                            if (title.contains("(G-Ignition Mobile)")) {
                                title = title.substring(0, title.lastIndexOf("(G-Ignition Mobile)"));
                            }
                            String description = object.getString("description");
                            String price = object.getString("price");
                            titleStoreMap.put(itemId, title);
                            descriptionStoreMap.put(itemId, description);
                            priceStoreMap.put(itemId, price);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException:" + e);
                            // Parse and remote failures are rethrown as unchecked exceptions. They
                            // reach the catch in onPostExecute, because this runs synchronously
                            // there. That catch sets the error flag and restarts the data fetch.
                            throw new RuntimeException(e);
                        }
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException:" + e);
                throw new RuntimeException(e);
            }
        }


        /**
         * Fetches one thumbnail as a bitmap, using the same timeouts as the item list request.
         */
        public class AsyncHttpGetImageRequest extends AsyncTask<String, Void, Bitmap> {
            @Override
            protected Bitmap doInBackground(String... params) {
                HttpsURLConnection connection = null;
                Bitmap bitmap = null;
                try {
                    connection = (HttpsURLConnection) new URL(params[0]).openConnection();
                    connection.setDoInput(true);
                    connection.setConnectTimeout(60000);
                    connection.setReadTimeout(180000);
                    connection.connect();

                    bitmap = BitmapFactory.decodeStream(connection.getInputStream());


                } catch (SocketTimeoutException ste) {
                    return null;
                }  catch (Exception e) {
                    SERVER_ERROR_FLG = true;
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                if (!canContinue()) {
                    return;
                }


                try {

                    if (bitmap != null) {
                        setImageLayout(bitmap);
                        getImageCount = getImageCount + 1;

                        // Purchases are restored only once every image has arrived, at five per
                        // item in file2ServerMap. For example, 3 items need 15 bitmaps. A null
                        // bitmap takes the alert branch instead, so the count then never reaches
                        // the target.
                        if (getImageCount == file2ServerMap.size() * 5) {
                            RestorePurchase();
                        }
                    } else {

                        // A timeout, a failed connection or an undecodable body all give a null
                        // bitmap and end here.
                        mobileApplication.showAlert(InformationFragment.this.getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
                        dialog.dismiss();
                        setListItem();
                    }
                } catch (Exception e) {
                    SERVER_ERROR_FLG = true;
                    startDataGet();
                }
            }
        }




    }
    public interface Disposable {
        public void dispose();
    }
}
