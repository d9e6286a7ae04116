package com.garrolor.g_ignitionmobile.fragment.Information;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.database.table.PurchaseDetailInfo;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.dialog.CustomProgressDialog;
import com.garrolor.g_ignitionmobile.dialog.SendSelectDialog;
import com.garrolor.g_ignitionmobile.dialog.TargetSettingPickerDialog2;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 一覧画面.
 */
public class InformationFragment extends BaseFragment
        implements TargetSettingPickerDialog2.OnOkClickListener,
        IconSetFragment.OnListClickListener,
        IconSelectFragment.OnItemClickListener,
        SendSelectDialog.OnSelectClickListener,
        BackKeyListener,
        CustomProgressDialog.OnStopResumeClickListener {

    private static final String TAG = InformationFragment.class.getSimpleName();

    private SwitchCompat switchNotification;

    private List<String> appMonitorIdList;

    private List<String> appMonitorFilterList;

    private ListView listApp;

    private ListView listIconSet;

    private List<SingleArrayList> myAppList;

    private List<String> dbAppIdList;

    private HashMap<String, String> dbAppNameMap;

    private HashMap<String, String> dbIconGroupMap;

    private List<String> iconSetMonitorFilterList;

    private int iconSetId;

    private HashMap<String, String> deviceAppMap;

    private SQLiteDbHelper mSQLiteDbHelper;

    private List<String> purchaseInfoProductId;

    public TreeMap<String, String> productIdServerMap;

    public TreeMap<String, String> titleStoreMap;

    public TreeMap<String, String> descriptionStoreMap;

    /**
     * Keyed by icon set id as a decimal string; each list is indexed by icon group.
     */
    public TreeMap<String, List<Bitmap>> file2Map2;

    public TreeMap<String, TreeMap<String, String>> file2ServerMap;

    private static boolean SERVER_ERROR_FLG;

    private LinearLayout listAppWrapper;

    private int listSetHeight;

    private CustomProgressDialog dialog;

    private MobileApplication mobileApplication;

    private boolean isMoveNextPage = false;

    /**
     * アプリ一覧リストのアダプター.
     */
    private class AppListAdapter extends ArrayAdapter<SingleArrayList> {

        public AppListAdapter() {

            super(getActivity(), R.layout.list_item_iconset_icon, myAppList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only when none exists.
            View itemView = convertView;
            if (itemView == null) {

                itemView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_iconset_icon, parent, false);
            }

            // Find the item to work with.
            SingleArrayList currentCar = myAppList.get(position);

            // Fill the view
            ImageView imageView = (ImageView) itemView.findViewById(R.id.item_icon);
            // A null icon is allowed for rows built without server icon data.
            imageView.setImageBitmap(currentCar.getIcon());

            // Main text
            TextView makeText = (TextView) itemView.findViewById(R.id.item_txtMake);
            makeText.setText(currentCar.getMainText());

            return itemView;
        }
    }

    /**
     * 同一productIDのデータの有無を返す.
     *
     * @param productId 商品ID
     * @return boolean
     */
    private boolean selectCountPurchase(String productId) {

        boolean ret = false;

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder(" SELECT ");
        sql.append("   COUNT(*) ");
        sql.append(" FROM ");
        sql.append(PurchaseInfo.TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
        sql.append(" = ? ");

        Cursor cursor =
                db.rawQuery(sql.toString(), new String[]{productId});

        boolean isEof = cursor.moveToFirst();
        while (isEof) {

            // True only when exactly one row has this product id; zero rows or several rows both
            // give false.
            if (cursor.getInt(0) == 1) {

                ret = true;
            } else {

                ret = false;
            }

            isEof = cursor.moveToNext();
        }

        cursor.close();
        // Every DB method here closes the database before returning.
        db.close();

        return ret;
    }

    private void initAppListView() {

        appList();

        appListView();

        appRegisterClickCallback();

        // The wrapper is always three rows tall: the measured row height when apps exist,
        // otherwise listSetHeight.
        if (dbAppIdList.size() != 0) {

            int listItemHeight = getListItemHeight(listApp);

            listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listItemHeight * 3));
        } else {

            listAppWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listSetHeight * 3));
        }

        listApp.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The progress dialog closes only after the list and its click handling are in place.
        mobileApplication.dialogDismiss();

        // Both lists accept taps only while notifications are switched on.
        if (switchNotification.isChecked()) {

            listApp.setEnabled(true);
            listIconSet.setEnabled(true);
        } else {

            listApp.setEnabled(false);
            listIconSet.setEnabled(false);
        }

        // The flag is static, so a server error seen by any instance is shown here.
        if (SERVER_ERROR_FLG) {

            mobileApplication.showAlert(getActivity(), R.string.str_MainActivity_cannotConnect_WebServer);
        }
    }

    /**
     * マイアプリ一覧をアプリ一覧に追加する.
     */
    private void appList() {

        myAppList.clear();

        for (int i = 0; i < dbAppIdList.size(); i++) {

            List<Bitmap> bitmaps = new ArrayList<Bitmap>();

            // Without server icon data, rows are listed with no icon at all.
            if (file2Map2 == null) {

                myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                        null));
            } else {

                bitmaps = file2Map2.get(Integer.toString(iconSetId));

                String appIconGroup = dbIconGroupMap.get(dbAppIdList.get(i));
                // Icon group 254 always shows the no-icon mark. Any other group is parsed as a
                // decimal index into the bitmaps of the current icon set, so that list must be
                // longer than the largest group stored. Every id in dbAppIdList needs an entry in
                // dbIconGroupMap, which getAppList fills in the same loop.
                if (!appIconGroup.equals("254")) {

                    if (bitmaps != null) {

                        myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                                bitmaps.get(Integer.parseInt( appIconGroup))));
                    } else {

                        myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)),
                                null));
                    }
                } else {

                    Bitmap w_bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.mark_no_icon);

                    myAppList.add(new SingleArrayList(dbAppNameMap.get(dbAppIdList.get(i)), w_bitmap));
                }
            }
        }
    }

    /**
     * マイアプリ一覧をアプリ一覧に表示する.
     */
    private void appListView() {

        ArrayAdapter adapter = new AppListAdapter();

        if (listApp != null) {

            listApp.setAdapter(adapter);
        }
    }

    /**
     * アプリの個数分だけ、それぞれに選択ボタンを用意する.
     */
    private void appRegisterClickCallback() {

        listApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Returns early when AppUtils.oneClickEvent() rejects the tap.
                if (!AppUtils.oneClickEvent()) {

                    return;
                }

                if (isConnected(getActivity().getApplicationContext())) {

                    // イベントを送信
                    ((MobileApplication) getActivity().getApplication())
                            .sendEvent("list_click", "アプリ一覧リスト:通知設定画面");

                    if (switchNotification.isChecked()) {

                        IconSelectFragment iconSelectFragment = new IconSelectFragment();

                        Bundle bundle = new Bundle();
                        bundle.putString("app_id", dbAppIdList.get(position));
                        bundle.putInt("icon_set_id", iconSetId);

                        if (file2ServerMap != null) {

                            // The file name map is keyed by the icon set id as a decimal string.
                            bundle.putSerializable("file_name_1", file2ServerMap.get(Integer.toString(iconSetId)));
                        } else {

                            bundle.putSerializable("file_name_1", null);
                        }

                        // Marks that this fragment is being left for the selection page before the
                        // replacement starts.
                        isMoveNextPage = true;

                        iconSelectFragment.setArguments(bundle);
                        // The target fragment lets IconSelectFragment report the chosen icon back
                        // through OnItemClickListener.
                        iconSelectFragment.setTargetFragment(InformationFragment.this, 0);

                        ((InformationContainerFragment) getParentFragment()).replaceFragment(iconSelectFragment, true);
                    }
                } else {

                    // When offline, only icon set 0 can still open icon selection; any other set
                    // shows a network error instead.
                    if (iconSetId == 0) {

                        if (switchNotification.isChecked()) {

                            IconSelectFragment iconSelectFragment = new IconSelectFragment();

                            Bundle bundle = new Bundle();
                            bundle.putString("app_id", dbAppIdList.get(position));
                            bundle.putInt("icon_set_id", iconSetId);

                            if (file2ServerMap != null) {

                                bundle.putSerializable("file_name_1", file2ServerMap.get(Integer.toString(iconSetId)));
                            } else {

                                bundle.putSerializable("file_name_1", null);
                            }

                            isMoveNextPage = true;

                            iconSelectFragment.setArguments(bundle);
                            iconSelectFragment.setTargetFragment(InformationFragment.this, 0);

                            ((InformationContainerFragment) getParentFragment()).replaceFragment(iconSelectFragment, true);
                        }
                    } else {

                        if (dialog != null) {

                            dialog.dismiss();
                        }
                        mobileApplication.showAlert(getActivity(), R.string.str_message_network_error);
                    }
                }
            }
        });
    }

    /**
     * 新しいアプリ一覧をDBに登録する.
     */
    private void insertAppList() {

        // 新しく引き取ってきたアプリ一覧をDBに登録する
        if (appMonitorIdList != null) {

            for (int i = 0; i < appMonitorIdList.size(); i++) {

                // Newly received app ids start with icon group 0 under the current icon set.
                if (!containsAppIdDb(appMonitorIdList.get(i))) {

                    String appNameDevice = getAppNameDevice(appMonitorIdList.get(i));

                    insertAppData(appMonitorIdList.get(i), appNameDevice, 0, Integer.toString(0));
                }
            }
        }

        // フィルターの条件によりアイコン表示の設定を変更
        if (appMonitorFilterList != null) {

            for (int i = 0; i < appMonitorFilterList.size(); i++) {

                // Filter ids, icon types and indexes line up, so iconSetMonitorFilterList must be
                // at least as long as appMonitorFilterList. New ids are stored with the hex icon
                // type.
                if (!containsAppIdDb(appMonitorFilterList.get(i))) {

                    String appNameDevice = getAppNameDevice(appMonitorFilterList.get(i));

                    insertAppData(appMonitorFilterList.get(i), appNameDevice, 1, iconSetMonitorFilterList.get(i));

                } else {

                    // Existing filter ids are overwritten with the current icon set and the filter
                    // icon type only when SelectIconTransferInfoDB() returns true.
                    boolean result = SelectIconTransferInfoDB();
                    if (result) {

                        String appNameDevice = getAppNameDevice(appMonitorFilterList.get(i));
                        updateAppData(appMonitorFilterList.get(i), appNameDevice, iconSetId, iconSetMonitorFilterList.get(i));
                    }
                }
            }
        }
    }

    /**
     * appIdとappNameをDBに登録する.
     *
     * @param appId    アプリID
     * @param appName  アプリ名
     * @param addFlg   0:appIDが送られてきた、それ以外:フィルターが送られてきた
     * @param iconType フィルターの場合、アイコンタイプ
     */
    private void insertAppData(String appId, String appName, int addFlg, String iconType) {

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        // Packages not installed on the device have no label, so the id itself is stored as the
        // name.
        if (appName == null) {

            appName = appId;
        }

        // addFlg 0 always stores icon group 0. Any other value parses iconType as hex, so a
        // non-hex string throws NumberFormatException.
        if (addFlg == 0) {

            ContentValues values = new ContentValues();
            values.put(IconSetting.Column.APP_ID.getColumnName(), appId);
            values.put(IconSetting.Column.APP_NAME.getColumnName(), appName);
            values.put(IconSetting.Column.ICON_ID.getColumnName(), iconSetId);  //デフォルトをセット
            values.put(IconSetting.Column.ICON_GROUP_ID.getColumnName(), 0);  //デフォルトをセット
            db.insert(IconSetting.TABLE_NAME, null, values);
        } else {

            ContentValues values = new ContentValues();
            values.put(IconSetting.Column.APP_ID.getColumnName(), appId);
            values.put(IconSetting.Column.APP_NAME.getColumnName(), appName);
            values.put(IconSetting.Column.ICON_ID.getColumnName(), iconSetId);
            values.put(IconSetting.Column.ICON_GROUP_ID.getColumnName(), Integer.parseInt(iconType, 16));
            db.insert(IconSetting.TABLE_NAME, null, values);
        }


        db.close();
    }

    /**
     * 文字列内のサブストリングをすべて指定文字列に入れ替える.
     *
     * @param base - 元の文字列
     * @param sub  - 変換しようとするサブストリング
     * @param name - 使われる文字列
     * @return 入れ替え後の文字列
     */
    public static String substitute(String base, String sub, String name) {

        // Replaces each match left to right by recursing on the rest of the string;
        // substitute("a-b-c", "-", "+") gives "a+b+c".
        int indexOfSub = base.indexOf(sub);

        if (indexOfSub == -1) {

            return base;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(base.substring(0, indexOfSub) + name);

        // A match at the very end leaves no tail, so recursion stops here.
        if (indexOfSub + sub.length() < base.length()) {

            buf.append(substitute(base.substring(indexOfSub + sub.length(),
                    base.length()), sub, name));
        }

        return buf.toString();
    }

    /**
     * アプリIDが存在すれば登録されているアイコンタイプを上書きする.
     *
     * @param appId    アプリID
     * @param appName  アプリ名
     * @param iconId   アイコンID
     * @param iconType フィルターの場合、アイコンタイプ
     */
    private void updateAppData(String appId, String appName, int iconId, String iconType) {

        if (appName == null) {

            appName = appId;
        }

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(IconSetting.TABLE_NAME);
        sql.append(" SET ");
        sql.append(IconSetting.Column.ICON_ID.getColumnName());
        sql.append(" = ? ");
        sql.append(" , ");
        sql.append(IconSetting.Column.APP_NAME.getColumnName());
        sql.append(" = ?");
        sql.append(" , ");
        sql.append(IconSetting.Column.ICON_GROUP_ID.getColumnName());
        sql.append(" = ?");
        sql.append(" WHERE ");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(" = ? ");

        SQLiteStatement statement = db.compileStatement(sql.toString());
        statement.bindLong(1, iconId);
        statement.bindString(2, appName);
        statement.bindLong(3, Integer.parseInt(iconType, 16));
        statement.bindString(4, appId);

        statement.execute();

        db.close();
    }

    /**
     * DBからアプリ一覧情報を取得する.
     */
    private void getAppList() {

        dbAppIdList = new ArrayList<String>();
        dbAppNameMap = new HashMap<String, String>();
        dbIconGroupMap = new HashMap<String, String>();

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + IconSetting.TABLE_NAME, null);

        boolean isEof = c.moveToFirst();
        while (isEof) {

            // Columns are read by position: 1 is the app id, 2 the app name and 4 the icon group.
            // A change in the IconSetting column order breaks these lookups.
            dbAppIdList.add(c.getString(1));
            dbAppNameMap.put(c.getString(1), c.getString(2));
            dbIconGroupMap.put(c.getString(1), c.getString(4));

            isEof = c.moveToNext();
        }

        c.close();
        db.close();
    }

    /**
     * 新しく引き取ったアプリIDがDBに存在しているか参照、存在していれば「true」がかえってくる.
     *
     * @param id アプリID
     * @return 判定結果
     */
    private boolean containsAppIdDb(String id) {

        SQLiteDatabase db = mSQLiteDbHelper.getReadableDatabase();

        boolean bln = false;
        StringBuilder sql = new StringBuilder(" SELECT ");
        sql.append("   COUNT(");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(")");
        sql.append(" FROM ");
        sql.append(IconSetting.TABLE_NAME);
        sql.append(" WHERE ");
        sql.append(IconSetting.Column.APP_ID.getColumnName());
        sql.append(" = ? ");
        // Grouping by app name gives one count per name. No match yields no rows and false; any
        // non-zero count gives true.
        sql.append(" GROUP BY ");
        sql.append(IconSetting.Column.APP_NAME.getColumnName());

        Cursor cursor =
                db.rawQuery(sql.toString(), new String[]{id});

        boolean isEof = cursor.moveToFirst();
        while (isEof) {

            if (cursor.getInt(0) != 0) {

                bln = true;
            }

            isEof = cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return bln;
    }

    /**
     * 端末にインストールされているアプリのアプリ名を取得する.
     */
    private String getAppNameDevice(String packageName) {

        // Rebuilds the whole installed-app map on every call, so each id in the insert loops
        // queries PackageManager again. Returns null for packages not installed.
        getAppMap();

        return deviceAppMap.get(packageName);
    }

    /**
     * 自分のスマホにインストールされているアプリ情報を取得する
     */
    private void getAppMap() {

        deviceAppMap = new HashMap<>();

        PackageManager pm = getActivity().getPackageManager();
        final List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo item : apps) {
            deviceAppMap.put(item.packageName, item.loadLabel(pm).toString());
        }
    }

    /**
     * アイコン設定したから送られてくるApp_IDを16進数の文字に表記されている配列からstringに変換して返す.
     *
     * @param obj アプリID
     * @param msg 種別（"APP" または "FILTER"）
     * @return stringに変換されたAppID
     */
    private String convertAppId(byte[] obj, String msg) {

        // For "APP" every byte is turned into hex, "00" bytes are dropped and the rest is decoded
        // as UTF-8; bytes 41 00 42 give "4142", then "AB".
        String result = "";

        if (msg.equals("APP")) {

            String str = AppUtils.byteToStringSpace(obj);
            String[] values = str.split(" ", 0);

            for (int i = 0; i < values.length; i++) {

                if (i == 0) {

                    if (!values[i].equals("00"))
                        result = values[i];
                } else {

                    if (!values[i].equals("00"))
                        result = result + values[i];
                }
            }

        } else if (msg.equals("FILTER")) {

            // For "FILTER" the first byte is the icon group (see convertFilterIconGroup) and is
            // skipped, so obj must hold at least one byte or the array size is negative.
            byte[] w_objArray = new byte[obj.length - 1];

            for (int i = 0; i < obj.length; i++) {

                if (i != 0) {

                    w_objArray[i - 1] = obj[i];
                }
            }

            String str = AppUtils.byteToStringSpace(w_objArray);
            String[] values = str.split(" ", 0);

            for (int i = 0; i < values.length; i++) {

                if (i == 0) {

                    if (!values[i].equals("00"))
                        result = values[i];
                } else {

                    if (!values[i].equals("00"))
                        result = result + values[i];
                }
            }
        }

        try {

            byte[] datum = Hex.decodeHex(result.toCharArray());
            result = new String(datum, StandardCharsets.UTF_8);
        } catch (DecoderException e) {

            Log.e(TAG, e.getMessage());
            // A bad hex string is rethrown unchecked, so callers need not declare it but the whole
            // conversion aborts.
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * 配列の先頭バイトを16進数の文字列に変換してアイコングループとして返す.
     *
     * @param objArray 対象となる配列
     * @return 返還したIconGroup
     */
    private String convertFilterIconGroup(byte[] objArray) {

        // Only the first byte is used, so objArray must not be empty. The hex text is parsed back
        // with radix 16 when stored, so "FE" becomes icon group 254.
        return AppUtils.asHex(new byte[]{objArray[0]});
    }

    /**
     * サーバーに存在しないproduct_idを削除.
     */
    private void deletePurchase() {

        // Detail rows go first because their subquery reads server ids from the purchase table;
        // deleting purchase rows first would leave nothing to match. With an empty product id list
        // no WHERE clause is added, so every detail row and every purchase row is deleted.
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM ");
        sb.append(PurchaseDetailInfo.TABLE_NAME);
        sb.append(" WHERE ");
        sb.append(PurchaseDetailInfo.Column.SERVER_ID.getColumnName());
        sb.append(" IN ( SELECT ");
        sb.append(PurchaseDetailInfo.Column.SERVER_ID.getColumnName());
        sb.append("   FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);

        if (!purchaseInfoProductId.isEmpty()) {

            sb.append("   WHERE ");
            sb.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
            // One "?" is written per product id so the placeholders match the toArray() bindings;
            // for ids "a" and "b" this yields NOT IN ( ? , ? ).
            sb.append("     NOT IN (");

            boolean isF = true;
            for (String s : purchaseInfoProductId) {
                if (!isF) sb.append(" , ");
                sb.append(" ? ");
                isF = false;
            }

            sb.append("     ) ");
        }

        sb.append(" ) ");

        db.execSQL(sb.toString(), purchaseInfoProductId.toArray());

        sb = new StringBuilder();
        sb.append(" DELETE FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);
        sb.append(" WHERE ");
        sb.append(PurchaseInfo.Column.SERVER_ID.getColumnName());
        sb.append(" IN ( SELECT ");
        sb.append(PurchaseInfo.Column.SERVER_ID.getColumnName());
        sb.append(" FROM ");
        sb.append(PurchaseInfo.TABLE_NAME);
        if (!purchaseInfoProductId.isEmpty()) {

            sb.append(" WHERE ");
            sb.append(PurchaseInfo.Column.PRODUCT_ID.getColumnName());
            sb.append("     NOT IN (");

            boolean isF = true;
            for (String s : purchaseInfoProductId) {
                if (!isF) sb.append(" , ");
                sb.append(" ? ");
                isF = false;
            }

            sb.append("     ) ");
        }

        sb.append(" ) ");

        db.execSQL(sb.toString(), purchaseInfoProductId.toArray());

        db.close();

    }

    /**
     * 購入済みのサーバーIDをDBへ.
     *
     * @param serverId サーバーID
     */
    public void insertPurchase(String serverId) {

        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Product id, title and description are looked up by server id; a missing key stores null
        // in that column.
        values.put(PurchaseInfo.Column.PRODUCT_ID.getColumnName(), productIdServerMap.get(serverId));
        values.put(PurchaseInfo.Column.SERVER_ID.getColumnName(), serverId);
        values.put(PurchaseInfo.Column.ITEM_NAME.getColumnName(), titleStoreMap.get(serverId));
        values.put(PurchaseInfo.Column.ITEM_DETAIL.getColumnName(), descriptionStoreMap.get(serverId));
        db.insert(PurchaseInfo.TABLE_NAME, null, values);

        db.close();
    }

    /**
     * 購入アイテム詳細データをDBへ.
     *
     * @param sIdList           サーバーID
     * @param ignoredList       未使用
     * @param dataTypeList      データタイプ
     * @param dataIndexList     データインデックス
     * @param dataList          データ
     * @param animationList     アニメーション
     * @param cAnimationList    カスタムアニメーション
     * @param iconLayoutList    アイコンレイアウト
     * @param checkSumList      チェックサム
     */
    public void insertPurchaseDetail(List<String> sIdList,
                                     List<String> ignoredList,
                                     List<String> dataTypeList,
                                     List<String> dataIndexList,
                                     List<String> dataList,
                                     List<String> animationList,
                                     List<String> cAnimationList,
                                     List<byte[]> iconLayoutList,
                                     List<String> checkSumList) {

        // All lists are read in parallel up to the size of sIdList, so each must be at least that
        // long; ignoredList is never read.
        SQLiteDatabase db = mSQLiteDbHelper.getWritableDatabase();

        for (int i = 0; i < sIdList.size(); i++) {

            ContentValues values = new ContentValues();

            values.put(PurchaseDetailInfo.Column.SERVER_ID.getColumnName(), sIdList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA_TYPE.getColumnName(), dataTypeList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA_INDEX.getColumnName(), dataIndexList.get(i));
            values.put(PurchaseDetailInfo.Column.DATA.getColumnName(), dataList.get(i));
            values.put(PurchaseDetailInfo.Column.ANIMATION.getColumnName(), animationList.get(i));
            values.put(PurchaseDetailInfo.Column.CUSTOM_ANIMATION.getColumnName(), cAnimationList.get(i));
            values.put(PurchaseDetailInfo.Column.ICON_LAYOUT.getColumnName(), iconLayoutList.get(i));
            values.put(PurchaseDetailInfo.Column.CHECKSUM.getColumnName(), checkSumList.get(i));

            db.insert(PurchaseDetailInfo.TABLE_NAME, null, values);
        }

        db.close();
    }
}
