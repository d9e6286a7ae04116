/*
 * Lets the user pick a notification icon set from three lists. The lists are a one-row default
 * list, the sets recorded as purchased in the local SQLCipher database, and the received sets that
 * are not yet purchased. Item data arrives in the fragment arguments keyed by item id, thumbnails
 * come from the application object, and comparePurchaseInfo rebuilds all three lists on every
 * resume. Picking the default reports its id to the target fragment at once; picking a purchased
 * set first posts the purchased ids to the server and reports only after a success status; picking
 * a store item opens IconSetStoreFragment. The target fragment must implement OnListClickListener.
 */
package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.adapter.DoubleArrayList;
import com.garrolor.g_ignitionmobile.adapter.SingleArrayList;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.PurchaseInfo;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/***
 * 通知設定－アイコンセット選択画面
 *
 */
public class IconSetFragment extends BaseFragment implements BackKeyListener
{

    private MobileApplication mobileApplication;
    private static final String TAG = "IconSetFragment";

    /**
     * Checked in onDestroy: the billing service is unbound only while this is true.
     */
    private boolean blnBind;

    /**
     * Billing service interface, set when mServiceConn connects and cleared when it disconnects.
     */
    private IInAppBillingService mService;

    private OnListClickListener mListener;
    /**
     * Set to true just before the store page replaces this one, so onDestroyView keeps the data;
     * onResume resets it to false.
     */
    private boolean isMoveNextPage = false;

    private ListView listOriginal;
    private ListView listDownload;
    private ListView listStore;

    private LinearLayout listOriginalWrapper;
    private LinearLayout listDownloadWrapper;
    private LinearLayout listStoreWrapper;

    private List<SingleArrayList> myOriginalList;
    private List<DoubleArrayList> myDownloadList;
    private List<DoubleArrayList> myStoreList;

    /**
     * Measured pixel height of one default-list row, taken in initOriginalList. Zero means the
     * measure failed, and the wrapper sizing and choice modes are then skipped.
     */
    public int listHeight;

    /**
     * Zero means the default icon is current, so the default row is checked. Any other value
     * checks the purchased row whose item id equals currentIconSetId.
     */
    public int currentIconIndex;

    public int currentIconSetId;

    /**
     * Item id of the default set, used as a string key into the received maps and the thumbnail
     * map.
     */
    public int receiveIconSetDefaultId;

    /**
     * The received item ids in argument order; the maps below are keyed by those same item id
     * strings.
     */
    public ArrayList<String> itemIdReceiveList;
    public TreeMap<String, String> productIdReceiveMap;
    public TreeMap<String, String> licenceReceiveMap;
    public TreeMap<String, HashMap<String, String>> file1ReceiveMap;
    public TreeMap<String, HashMap<String, String>> file2ReceiveMap;
    public TreeMap<String, String> titleReceiveMap;
    public TreeMap<String, String> descriptionReceiveMap;
    public TreeMap<String, String> priceReciveMap;

    /**
     * Received items left after getNotPurchaseData removes purchased ones; these back the store
     * list in the same order.
     */
    public ArrayList<String> itemIdNotPurchaseList;
    public HashMap<String, String> titleNotPurchaseMap;
    public HashMap<String, String> descriptionNotPurchaseMap;
    
    /**
     * Shared with the application object; entry 0 of each list is the row icon.
     */
    public TreeMap<String, List<Bitmap>> thumbnail;

    /**
     * Filled by selectPurchase in SERVER_ID order; index i of itemIdDbList matches row i of the
     * download list.
     */
    public ArrayList<String> productIdDbList;
    public ArrayList<String> itemIdDbList;
    public HashMap<String, String> productIdDbMap;
    public HashMap<String, String> titleDbMap;
    public HashMap<String, String> descriptionDbMap;

    private Button backButton;

    /**
     * Static, so these values are shared by every instance and outlive the fragment.
     * downloadClickPosition connects a tap to the later server response.
     */
    private static int downloadClickPosition;
    private static String mobileID = "";
    private static String purchasedIconset = "";
    
    /**
     * Values of the "status" field in the server's setPurchaseData response, compared in
     * onPostExecute.
     */
    private static final int SET_PURCHASE_STATUS_SUCCESS = 0;
    private static final int SET_PURCHASE_STATUS_FAILED = 1;
    private static final int SET_PURCHASE_NOT_FOUND_FAILED = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragment_iconset layout supplies the three lists, their wrappers and the back
        // button, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_iconset, container, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // On API 23 and later the framework also calls onAttach(Context). Returning here makes
        // only one overload run the listener check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return;
        }
        onAttachImpl();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Mirror of the check in onAttach(Activity): below API 23 the listener check runs there
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }
        onAttachImpl();
    }

    private void onAttachImpl()
    {
        // The cast throws ClassCastException on its own if the target fragment has another type; a
        // null target passes the cast and is then caught by the instanceof test.
        mListener = (OnListClickListener) getTargetFragment();
        if (!(mListener instanceof OnListClickListener))
        {
            throw new ClassCastException("実装エラー");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shared helper; every query below opens its own database from it and closes it
        // afterwards.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        MobileApplication mobileApplication = (MobileApplication) getActivity().getApplication();
        this.mobileApplication = mobileApplication;

        // Argument keys used: current_icon_index, current_icon_set_id, item_id, product_id,
        // licence, file_name_1, file_name_2, title, description, price and defaultId.
        this.currentIconIndex = getArguments().getInt("current_icon_index");
        this.currentIconSetId = getArguments().getInt("current_icon_set_id");
        this.itemIdReceiveList = new ArrayList<String>();
        // The argument value replaces the empty list created above, so a missing key leaves the
        // field null. The same holds for each map below.
        this.itemIdReceiveList = getArguments().getStringArrayList("item_id");
        this.productIdReceiveMap = new TreeMap<String, String>();
        this.productIdReceiveMap = (TreeMap)getArguments().getSerializable("product_id");
        this.licenceReceiveMap = new TreeMap<String, String>();
        this.licenceReceiveMap = (TreeMap) getArguments().getSerializable("licence");
        this.file1ReceiveMap = new TreeMap<String, HashMap<String, String>>();
        this.file1ReceiveMap = (TreeMap) getArguments().getSerializable("file_name_1");
        this.file2ReceiveMap = new TreeMap<String, HashMap<String, String>>();
        this.file2ReceiveMap =  (TreeMap) getArguments().getSerializable("file_name_2");
        this.titleReceiveMap = new TreeMap<String, String>();
        this.titleReceiveMap = (TreeMap) getArguments().getSerializable("title");
        this.descriptionReceiveMap = new TreeMap<String, String>();
        this.descriptionReceiveMap = (TreeMap) getArguments().getSerializable("description");
        this.priceReciveMap = new TreeMap<String, String>();
        this.priceReciveMap = (TreeMap) getArguments().getSerializable("price");
        this.thumbnail = new TreeMap<String,List<Bitmap>>();
        // Holds the application's own map rather than a copy made here, so thumbnails loaded
        // elsewhere are visible to the lists.
        this.thumbnail = mobileApplication.getThumbnailMap();
        this.receiveIconSetDefaultId = getArguments().getInt("defaultId");
        this.myOriginalList = new ArrayList<SingleArrayList>();
        this.myDownloadList = new ArrayList<DoubleArrayList>();
        this.myStoreList = new ArrayList<DoubleArrayList>();
        this.listOriginal = (ListView) view.findViewById(R.id.list_eizoOriginal);
        this.listDownload = (ListView) view.findViewById(R.id.list_download);
        this.listStore = (ListView) view.findViewById(R.id.list_store);

        this.listOriginalWrapper = (LinearLayout) view.findViewById(R.id.linear_original);
        this.listDownloadWrapper = (LinearLayout) view.findViewById(R.id.linear_download);
        this.listStoreWrapper = (LinearLayout) view.findViewById(R.id.linear_store);

        this.backButton = (Button) view.findViewById(R.id.iconSet_backButton);
        this.backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // イベント計測
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                        "戻るボタン(アイコンセット選択画面):通知設定画面");
                // oneClickEvent gates repeated taps; the event is still logged when the tap is
                // rejected.
                if (!AppUtils.oneClickEvent()) return;
                // The listener is told about the back step before the container pops this page.
                mListener.onIconSetListBackClicked();

                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // ツールバーを非表示にします
        MainActivity.setVisibleToolbar(false);

        // Returning from the store page resets the flag, so a later destroy clears the data again.
        isMoveNextPage = false;

        // Posting to the content view defers tab access until the current layout pass has run.
        getActivity().findViewById(android.R.id.content).post(new Runnable()
        {
            @Override
            public void run()
            {
                final TabWidget tab = ((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost)).getTabWidget();
                Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // The tabs are re-enabled only after the 500 ms delay and only if
                        // canContinue still allows it. Tab index 3 is skipped and keeps its
                        // current clickable state.
                        if (canContinue() == false) return;
                        for (int i = 0; i < tab.getTabCount(); i++)
                        {
                            if (i != 3)
                                tab.getChildTabViewAt(i).setClickable(true);
                        }
                    }
                }, 500);
            }
        });

        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Rebuilding here means a purchase made on the store page shows up in the download list
        // when the user comes back.
        comparePurchaseInfo();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Results are forwarded to each non-null child fragment; with no child fragments nothing
        // happens.
        if (fragments == null) return;

        for (Fragment fragment : fragments)
        {
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // When the store page replaced this one, the fields are kept; otherwise every list, view
        // and map reference is dropped.
        if (isMoveNextPage == false)
        {
            try
            {
                myOriginalList = null;
                myDownloadList = null;
                myStoreList = null;
                listOriginal.setOnItemClickListener(null);
                listOriginal = null;
                listDownload.setOnItemClickListener(null);
                listDownload = null;
                listStore.setOnItemClickListener(null);
                listStore = null;
                listOriginalWrapper = null;
                listDownloadWrapper = null;
                listStoreWrapper = null;
                itemIdReceiveList = null;
                productIdReceiveMap = null;
                licenceReceiveMap = null;
                file1ReceiveMap = null;
                file2ReceiveMap = null;
                titleReceiveMap = null;
                descriptionReceiveMap = null;
                priceReciveMap = null;
                thumbnail = null;
                itemIdNotPurchaseList = null;
                titleNotPurchaseMap = null;
                descriptionNotPurchaseMap = null;
                productIdDbList = null;
                itemIdDbList = null;
                productIdDbMap = null;
                titleDbMap = null;
                descriptionDbMap = null;
                // Any exception while clearing, for example a list view that was never found, is
                // swallowed so destruction still completes.
                System.gc();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * ダウンロード済みのアイコンセットが変更になっていないかを確認します
     */
    public void comparePurchaseInfo()
    {
        // The order matters. selectPurchase fills the DB lists that both later builders read, and
        // initOriginalList measures listHeight, which sizes the other two lists.
        // getNotPurchaseData must run before initStoreList, which reads its result.
        selectPurchase();
        initOriginalList();
        initDownLoadList();
        getNotPurchaseData();
        initStoreList();
    }

    private void getNotPurchaseData()
    {
        // Starts from full copies of the received data and removes entries, so the received fields
        // themselves are never changed.
        itemIdNotPurchaseList = new ArrayList<String>(itemIdReceiveList);
        titleNotPurchaseMap = new HashMap<String, String>(titleReceiveMap);
        descriptionNotPurchaseMap = new HashMap<String, String>(descriptionReceiveMap);

        // For each received item, the inner loop looks for its product id among the purchased
        // ones. A match removes that item; an empty product id removes the default set instead.
        // Example: received "1","5","9" with product ids "", "p5", "p9", DB holding "p5" and
        // default id 1, gives the result ["9"].
        for (int i = 0; i < productIdReceiveMap.size(); i++)
        {
            // With no purchased rows the inner loop never runs, so nothing is removed here. The
            // block below then handles the default set.
            for (String productId : productIdDbList)
            {
                if (productIdReceiveMap.get(itemIdReceiveList.get(i)).equals(productId))
                {
                    itemIdNotPurchaseList.remove(itemIdNotPurchaseList.indexOf(itemIdReceiveList.get(i)));
                    titleNotPurchaseMap.remove(itemIdReceiveList.get(i));
                    descriptionNotPurchaseMap.remove(itemIdReceiveList.get(i));
                    break;
                }
                else if (productIdReceiveMap.get(itemIdReceiveList.get(i)).equals(""))
                {
                    itemIdNotPurchaseList.remove(itemIdNotPurchaseList.indexOf(Integer.toString(receiveIconSetDefaultId)));
                    titleNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
                    descriptionNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
                    break;
                }
            }
        }

        // With no product ids received, the default set is dropped as long as the list is
        // non-empty; the default never appears in the store.
        if (productIdReceiveMap.size() == 0)
        {
            if (itemIdNotPurchaseList.size() != 0)
            {
                itemIdNotPurchaseList.remove(itemIdNotPurchaseList.indexOf(Integer.toString(receiveIconSetDefaultId)));
                titleNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
                descriptionNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
            }
        }
        else
        {
            // Here the title map and the id list sizes disagree. If the default id is still
            // listed, it is removed from all three collections.
            if(titleNotPurchaseMap.size() != itemIdNotPurchaseList.size())
            {
                if(itemIdNotPurchaseList.indexOf(Integer.toString(receiveIconSetDefaultId)) != -1)
                {
                    itemIdNotPurchaseList.remove(itemIdNotPurchaseList.indexOf(Integer.toString(receiveIconSetDefaultId)));
                    titleNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
                    descriptionNotPurchaseMap.remove(Integer.toString(receiveIconSetDefaultId));
                }
            }
        }

    }

    /**
     * ローカルDBから購入情報を取得
     */
    private void selectPurchase()
    {
        productIdDbList = new ArrayList<String>();
        productIdDbMap = new HashMap<String, String>();
        itemIdDbList = new ArrayList<String>();
        titleDbMap = new HashMap<String, String>();
        descriptionDbMap = new HashMap<String, String>();
        SQLiteDatabase database = mSQLiteDbHelper.getReadableDatabase();

        // Columns are read by position below: 0 product id, 1 item id, 2 title, 3 description. The
        // code relies on PurchaseInfo's column order matching this.
        Cursor cursor = database.rawQuery(
                "SELECT * FROM " + PurchaseInfo.TABLE_NAME + " ORDER BY " +
                        PurchaseInfo.Column.SERVER_ID.getColumnName(), null);

        boolean isEof = cursor.moveToFirst();
        while (isEof)
        {
            String productId = cursor.getString(0);
            String itemID = cursor.getString(1);
            String title = cursor.getString(2);
            String description = cursor.getString(3);
            itemIdDbList.add(itemID);
            productIdDbList.add(productId);
            // Maps keyed by item id; a duplicate item id overwrites the earlier map entry but
            // still adds a second list entry.
            productIdDbMap.put(itemID, productId);
            titleDbMap.put(itemID, title);
            descriptionDbMap.put(itemID, description);
            isEof = cursor.moveToNext();
        }

        cursor.close();
        database.close();
    }

    private void initOriginalList()
    {
        this.myOriginalList = new ArrayList<SingleArrayList>();
        // The default row always exists. It has no icon when no thumbnail is loaded for the
        // default id.
        if (thumbnail.get(Integer.toString(receiveIconSetDefaultId)) != null)
        {
            Bitmap icon = thumbnail.get(Integer.toString(receiveIconSetDefaultId)).get(0);
            this.myOriginalList.add(new SingleArrayList("Default", icon));
        }
        else
        {
            this.myOriginalList.add(new SingleArrayList("Default", null));
        }
        originalListView();
        originalRegisterClickCallback();
        // Measuring works because the default list always holds exactly one row. The wrapper is
        // then sized to that one row.
        listHeight = getListItemHeight(listOriginal);
        if (listHeight != 0)
        {
            listOriginalWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    listHeight));
            listOriginal.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }

        if (currentIconIndex == 0)
        {
            listOriginal.setItemChecked(0, true);
        }
    }

    private void initDownLoadList()
    {
        this.myDownloadList = new ArrayList<DoubleArrayList>();

        for (int i = 0; i < itemIdDbList.size(); i++)
        {
            String descriptionText = "";
            if (descriptionDbMap != null && itemIdDbList != null)
            {
                // If any purchased item has no description, the method returns at once. No adapter
                // is set and no height is applied in that call.
                descriptionText = descriptionDbMap.get(itemIdDbList.get(i));
                if (descriptionText == null)
                    return;
            }

            // Keeps only the first line. Example: "Blue set\nfor night" has newline position 8,
            // the newlines are removed, and substring(0, 8) gives "Blue set".
            if (descriptionText.contains("\n"))
            {
                int newLinePos = descriptionText.indexOf("\n");
                descriptionText = descriptionText.replace("\n", "");
                descriptionText = descriptionText.substring(0, newLinePos);
            }

            // Each purchased item must have a thumbnail entry; get(0) takes its first bitmap as
            // the row icon.
            this.myDownloadList.add(new DoubleArrayList(titleDbMap.get(itemIdDbList.get(i)),
                    thumbnail.get(itemIdDbList.get(i)).get(0),
                    descriptionText));

        }

        downloadListView();
        downloadRegisterClickCallback();
        if (listHeight != 0)
        {
            // Screens under 1920 px tall show about 1.75 rows, taller ones about 2.3 rows. With
            // listHeight 100 the wrapper becomes 175 or 230 px; the int cast drops any fraction.
            if (getWindowsSizeY() > 0 && getWindowsSizeY() < 1920)
            {
                listDownloadWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (listHeight * 1.75)));
            }
            else
            {
                listDownloadWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (listHeight * 2.3)));
            }
            listDownload.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listDownload.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

        if (currentIconIndex != 0)
        {
            for (int i = 0; i < itemIdDbList.size(); i++)
            {
                // Selects the purchased row whose item id matches the current set. More than one
                // match is possible if item ids repeat.
                if (Integer.toString(currentIconSetId).equals(itemIdDbList.get(i)))
                {
                    listDownload.setItemChecked(i, true);
                }
            }
        }

    }

    private void initStoreList()
    {
        this.myStoreList = new ArrayList<DoubleArrayList>();

        // Iterates by the title map's size while indexing the id list, so both must stay the same
        // size. getNotPurchaseData removes from both together.
        for (int i = 0; i < titleNotPurchaseMap.size(); i++)
        {
            String descriptionText = "";
            if (descriptionNotPurchaseMap != null && itemIdNotPurchaseList != null)
            {
                // As in the download list, a missing description returns before the adapter is
                // set.
                descriptionText = descriptionNotPurchaseMap.get(itemIdNotPurchaseList.get(i));
                if (descriptionText == null)
                    return;
            }

            if (descriptionText.contains("\n"))
            {
                int newLinePos = descriptionText.indexOf("\n");
                descriptionText = descriptionText.replace("\n", "");
                descriptionText = descriptionText.substring(0, newLinePos);
            }

            this.myStoreList.add(new DoubleArrayList(titleNotPurchaseMap.get(itemIdNotPurchaseList.get(i)),
                    thumbnail.get(itemIdNotPurchaseList.get(i)).get(0),
                    descriptionText));
        }

        storeListView();
        storeRegisterClickCallback();

        // The store list gets the same height rule as the download list. No choice mode is set,
        // because a tap opens another page instead of marking a row.
        if (listHeight != 0)
        {
            if (getWindowsSizeY() > 0 && getWindowsSizeY() < 1920)
            {
                listStoreWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (listHeight * 1.75)));
            }
            else
            {
                listStoreWrapper.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (listHeight * 2.3)));
            }
            listStore.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        }

    }

    private void originalListView()
    {
        // Each adapter is bound to the fragment's current list object. Lists are rebuilt before
        // these calls, so a new adapter is created every time.
        ArrayAdapter<SingleArrayList> adapter = new OriginalListAdapter();
        listOriginal.setAdapter(adapter);
    }

    private void downloadListView()
    {
        ArrayAdapter<DoubleArrayList> adapter = new DownloadListAdapter();
        listDownload.setAdapter(adapter);

    }

    private void storeListView()
    {
        ArrayAdapter<DoubleArrayList> adapter = new StoreListAdapter();
        listStore.setAdapter(adapter);
    }

    private int getListItemHeight(ListView listView)
    {
        // Inflates row 0 through the adapter and measures it unconstrained, so the adapter must
        // hold at least one item.
        View distView = listView.getAdapter().getView(0, null, listView);
        distView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return distView.getMeasuredHeight();
    }

    private void originalRegisterClickCallback()
    {
        listOriginal.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id)
            {
                // イベント計測
                ((MobileApplication) getActivity().getApplication()).sendEvent("button_click",
                        "デフォルトアイコンボタン:通知設定画面");
                // All controls are disabled after the tap so a second choice can't start while
                // this page is closing.
                if (!AppUtils.oneClickEvent()) return;
                viewClicked.setSelected(true);
                backButton.setEnabled(false);
                listOriginal.setEnabled(false);
                listDownload.setEnabled(false);
                listStore.setEnabled(false);

                // Clears the purchased list's checks so only the default stays marked.
                // getChildCount counts only the row views currently attached.
                listDownload.clearChoices();
                int itemCount = listDownload.getChildCount();
                for (int i = 0; i < itemCount; i++)
                {
                    listDownload.setItemChecked(i, false);
                }
                Bundle data = new Bundle();
                // The chosen id is sent as an int under "item_id", the same key the server-success
                // path uses.
                data.putInt("item_id", receiveIconSetDefaultId);

                mListener.onIconSetListClicked(data);

                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
    }

    private void downloadRegisterClickCallback()
    {
        listDownload.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    final int position, long id)
            {
                // イベント計測
                ((MobileApplication) getActivity().getApplication()).sendEvent("list_click",
                        "購入アイコン一覧リスト:通知設定画面");
                if (!AppUtils.oneClickEvent()) return;
                viewClicked.setSelected(true);
                backButton.setEnabled(false);
                listOriginal.setEnabled(false);
                listDownload.setEnabled(false);
                listStore.setEnabled(false);
                // Stored so onPostExecute can find the tapped item's id in itemIdDbList once the
                // server replies.
                downloadClickPosition = position;

                listOriginal.clearChoices();
                int itemCount = listOriginal.getChildCount();
                for (int i = 0; i < itemCount; i++)
                {
                    listOriginal.setItemChecked(i, false);
                }

                // Rebuilds purchasedIconset from the database before the request reads it on the
                // background thread.
                SelectPurchaseInfoDB();
                mobileID = mobileApplication.getMobileID();

                // The result arrives in onPostExecute. The page closes only on a success status;
                // error statuses show a dialog whose button closes it.
                AsyncHttpSetPurchaseDataRequest sAsyncHttpSetPurchaseDataRequest = new AsyncHttpSetPurchaseDataRequest();
                Uri.Builder builder = new Uri.Builder();
                sAsyncHttpSetPurchaseDataRequest.execute(builder);

            }
        });
    }

    private void storeRegisterClickCallback()
    {
        listStore.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View viewClicked,
                                    int position, long id)
            {
                // イベント計測
                ((MobileApplication) getActivity().getApplication()).sendEvent("list_click",
                        "ストアアイコン一覧リスト:通知設定画面");
                // The lists stay disabled when leaving; onResume rebuilds them with new adapters
                // when this page returns.
                if (!AppUtils.oneClickEvent()) return;
                backButton.setEnabled(false);
                listOriginal.setEnabled(false);
                listDownload.setEnabled(false);
                listStore.setEnabled(false);
                IconSetStoreFragment iconSetStoreFragment = new IconSetStoreFragment();
                Bundle bundle = new Bundle();

                // 次画面へわたす
                bundle.putString("item_id", itemIdNotPurchaseList.get(position));
                // The store row position indexes itemIdNotPurchaseList, which is in the same order
                // as the store rows. Every value is looked up in the received maps by that item
                // id.
                bundle.putString("product_id", productIdReceiveMap.get(itemIdNotPurchaseList.get(position)));
                bundle.putSerializable("file_name", file1ReceiveMap.get(itemIdNotPurchaseList.get(position)));
                bundle.putString("licence", licenceReceiveMap.get(itemIdNotPurchaseList.get(position)));
                bundle.putString("title", titleReceiveMap.get(itemIdNotPurchaseList.get(position)));
                bundle.putString("description", descriptionReceiveMap.get(itemIdNotPurchaseList.get(position)));
                bundle.putString("price", priceReciveMap.get(itemIdNotPurchaseList.get(position)));
                // Must be set before replaceFragment so that the coming onDestroyView keeps this
                // page's data.
                isMoveNextPage = true;
                iconSetStoreFragment.setArguments(bundle);
                ((InformationContainerFragment) getParentFragment()).replaceFragment(iconSetStoreFragment, true);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (blnBind == true)
        {
            blnBind = false;
            // Clearing the flag before unbinding means a repeated call can't unbind twice.
            getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public boolean onBackKeyPressed()
    {
        // While the back button is disabled, for example after a pick, the key is not consumed and
        // false is returned.
        if(backButton != null && backButton.isEnabled())
        {
            backButton.callOnClick();
            return true;
        }
        return false;
    }

    private SQLiteDbHelper mSQLiteDbHelper;

    /**
     * 購入情報取得
     * PurchaseInfoテーブルより、購入済みアイコンセットのIDをカンマ区切りで得ます
     */
    private void SelectPurchaseInfoDB()
    {
        SQLiteDatabase database = mSQLiteDbHelper.getReadableDatabase();

        String selectQuery = "SELECT " +
                PurchaseInfo.Column.PRODUCT_ID.getColumnName() + ", " +
                PurchaseInfo.Column.SERVER_ID.getColumnName() + ", " +
                PurchaseInfo.Column.ITEM_NAME.getColumnName() + ", " +
                PurchaseInfo.Column.ITEM_DETAIL.getColumnName() + " " +
                "FROM " + PurchaseInfo.TABLE_NAME + " ORDER BY " +
                PurchaseInfo.Column.SERVER_ID.getColumnName();

        Cursor cursor = database.rawQuery(selectQuery, null);

        //リターンのカーソルがnullではなく、項目数が4以上のときだけ実行する
        if (cursor != null && cursor.getCount() > 0)
        {
            // The query names four columns, so this holds whenever rows exist. With no rows the
            // static value keeps whatever an earlier call left in it.
            if (cursor.getColumnCount() >= 4)
            {
                purchasedIconset = "";
                boolean isEof = cursor.moveToFirst();
                while (isEof)
                {
                    // Joins column 1 (SERVER_ID) with commas. Example: rows "3" and "7" build
                    // "3,7," and the trim below gives "3,7".
                    purchasedIconset = purchasedIconset + cursor.getString(1);
                    purchasedIconset = purchasedIconset + ",";
                    isEof = cursor.moveToNext(); // moveToNextの戻り値
                    // Trueなら次のレコードあり
                }
                purchasedIconset = purchasedIconset.substring(0, purchasedIconset.length() - 1);
            }
        }
        cursor.close();
        database.close();
    }

    private class OriginalListAdapter extends ArrayAdapter<SingleArrayList>
    {
        public OriginalListAdapter()
        {
            // Passing myOriginalList lets ArrayAdapter's count follow that list, which getView
            // also reads by position.
            super(getActivity(), R.layout.list_item_iconset_originalset, myOriginalList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row view is reused; only a missing one is inflated.
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_iconset_originalset, parent, false);
            }
            // find the object to work with
            SingleArrayList currentSingleArray = myOriginalList.get(position);

            // fill the view
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item_icon);
            // The icon may be null when no default thumbnail is loaded, leaving the image empty.
            imageView.setImageBitmap(currentSingleArray.getIcon());

            // Make
            TextView makeText = (TextView) convertView.findViewById(R.id.item_txtMake);
            makeText.setText(currentSingleArray.getMainText());

            return convertView;
        }
    }

    private class DownloadListAdapter extends ArrayAdapter<DoubleArrayList>
    {
        public DownloadListAdapter()
        {
            // Backed by myDownloadList, whose rows line up with itemIdDbList.
            super(getActivity(), R.layout.list_item_iconset_download, myDownloadList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_iconset_download, parent, false);
            }
            // find the object to work with
            DoubleArrayList currentDoubleArray = myDownloadList.get(position);

            // fill the view
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentDoubleArray.getIcon());

            // Make
            TextView makeText = (TextView) convertView.findViewById(R.id.item_txtMake);
            makeText.setText(currentDoubleArray.getMainText());

            // Condition
            TextView conditionText = (TextView) convertView.findViewById(R.id.item_txtCondition);
            // Sub text is the first line of the description, cut in initDownLoadList.
            conditionText.setText(currentDoubleArray.getSubText());

            return convertView;
        }
    }

    private class StoreListAdapter extends ArrayAdapter<DoubleArrayList>
    {
        public StoreListAdapter()
        {
            // Backed by myStoreList, whose rows line up with itemIdNotPurchaseList.
            super(getActivity(), R.layout.list_item_iconset_store, myStoreList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.list_item_iconset_store, parent, false);
            }

            DoubleArrayList currentDoubleArray = myStoreList.get(position);

            // fill the view
            ImageView imageView = (ImageView) convertView.findViewById(R.id.item_icon);
            imageView.setImageBitmap(currentDoubleArray.getIcon());

            // Make
            TextView makeText = (TextView) convertView.findViewById(R.id.item_txtMake);
            makeText.setText(currentDoubleArray.getMainText());

            // Condition
            TextView conditionText = (TextView) convertView.findViewById(R.id.item_txtCondition);
            // Sub text is the first line of the description, cut in initStoreList.
            conditionText.setText(currentDoubleArray.getSubText());

            return convertView;
        }
    }

    private void showAlertDialog(int stringId)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("");
        alert.setMessage(getResources().getString(stringId));
        // The dialog's only button both tells the listener about the back step and closes this
        // page, so every error ends on the previous screen.
        alert.setPositiveButton(R.string.caption_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                mListener.onIconSetListBackClicked();
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });

        // show() builds and displays the dialog; the outside-tap setting is applied to the shown
        // instance.
        AlertDialog alertDialog = alert.show();
        alertDialog.setCanceledOnTouchOutside(false); // ダイアログ外のタップで閉じないようにする
    }

    /**
     * 画面の高さを取得します
     */
    private int getWindowsSizeY()
    {
        // Display.getSize reports pixels, which the 1920 threshold in the list sizing is compared
        // against.
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        Point dispSize = new Point();
        disp.getSize(dispSize);
        return dispSize.y;
    }

    /**
     * 購入情報引き渡し用interface
     */
    public interface OnListClickListener
    {
        /**
         * Gets a Bundle whose "item_id" int is the chosen set's id.
         */
        public void onIconSetListClicked(Bundle data);
        /**
         * Called when the page closes without a choice: by the back button or after an error
         * dialog.
         */
        public void onIconSetListBackClicked();
    }

    private ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);

            // A billing connection triggers a full rebuild of the three lists from the database
            // and the arguments.
            comparePurchaseInfo();
        }
    };


    //**********************************************************************************************
    // サーバーへの購入リスト引渡し
    //**********************************************************************************************


    public class AsyncHttpSetPurchaseDataRequest extends AsyncTask<Uri.Builder, Void, String>
    {
        /**
         * Holds the body of a 200 response. It stays null for any other status code, so
         * doInBackground then returns null.
         */
        private String jsonValue; // httpのレスポンスを入れる変数

        /**
         * This method runs on a background thread.
         */
        @Override
        protected String doInBackground(Uri.Builder... builders)
        {

            HttpsURLConnection con = null;
            try
            {
                // サーバーに接続する
                URL url = new URL(getResources().getString(R.string.str_url_purchase_data));
                // run on background thread.
                con = (HttpsURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                // Only the connect timeout is set; reads use the connection's default timeout.
                con.setConnectTimeout(60 * 1000);
                con.setDoInput(true);
                con.setDoOutput(true);

                con.setRequestProperty("X-Requested-With", "xmlHttpRequest");
                con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                // The request body is written after connect; the server method name travels in the
                // JSON, not in the URL.
                con.connect();
                //JSONオブジェクトの作成
                JSONObject obj_Json = new JSONObject();
                // Body sent: call_methode "setPurchaseData", the device's mobile_id, and the
                // comma-joined purchased_iconset built by SelectPurchaseInfoDB.
                obj_Json.put("call_methode", "setPurchaseData");
                obj_Json.put("mobile_id", mobileID);
                obj_Json.put("purchased_iconset", purchasedIconset);

                //JSONの送信
                DataOutputStream out = new DataOutputStream(con.getOutputStream());
                out.write(obj_Json.toString().getBytes("UTF-8"));
                out.flush();
                out.close();

                //レスポンスコードチェック
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    //レスポンス(jsonValue)の読み込み
                    StringBuffer sb = new StringBuffer();
                    // The reader has no explicit charset, so the platform default is used. Lines
                    // are joined without their line breaks.
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    jsonValue = sb.toString();
                }
            }
            catch (SocketTimeoutException e)
            {
                return null;
            }
            catch (Exception e)
            {
                // Every failure, timeout or otherwise, yields null, which onPostExecute reports as
                // a connection error.
                return null;
            }
            finally
            {
                if (con != null)
                {
                    // Runs on every path, including the early null returns.
                    con.disconnect();
                }
            }
            return jsonValue;
        }

        /**
         * This method runs on the main thread.
         */
        @Override
        protected void onPostExecute(String jsonValue)
        {
            // Dropped when canContinue is false, so no dialog or navigation happens.
            if(canContinue() == false) return;

            if(jsonValue != null) {
                // An empty body does nothing, and the controls stay disabled.
                if (jsonValue.equals("") == false) {
                    try {
                        JSONObject resobj = new JSONObject(jsonValue);

                        // getString throws when "status" is absent, and the catch below then shows
                        // the connection error.
                        if (resobj.getString("status") != null) {
                            String status = resobj.getString("status");
                            // Status 0 reports the tapped purchased set's id; 1 and 2 show their
                            // own dialogs; any other number does nothing.
                            if (Integer.parseInt(status) == SET_PURCHASE_STATUS_SUCCESS) {
                                Bundle data = new Bundle();
                                // Uses the static position stored at tap time. It assumes
                                // itemIdDbList still has the order it had when the download rows
                                // were built.
                                data.putInt("item_id", Integer.parseInt(itemIdDbList.get(downloadClickPosition)));
                                mListener.onIconSetListClicked(data);
                                ((InformationContainerFragment) getParentFragment()).popFragment();
                            } else if(Integer.parseInt(status) == SET_PURCHASE_STATUS_FAILED){
                                // サーバーに接続できません  (SetPurchaseStatus == 1)
                                showAlertDialog(R.string.str_MainActivity_cannotConnect_WebServer);
                            } else if(Integer.parseInt(status) == SET_PURCHASE_NOT_FOUND_FAILED){
                                // mobile_id not found (SetPurchaseStatus == 2)
                                showAlertDialog(R.string.str_InformationFragment_mobile_id_not_found);
                            }
                        }
                    } catch (Exception e) {
                        // サーバーに接続できません
                        showAlertDialog(R.string.str_MainActivity_cannotConnect_WebServer);
                    }
                }
            } else {
                // サーバーに接続できません  (Network Error)
                showAlertDialog(R.string.str_MainActivity_cannotConnect_WebServer);
            }

        }
    }

}
