/*
 * Shows a screen where the user picks one of six icons for the app whose app_id arrives in the
 * fragment arguments. After the view is created, it downloads one image per entry in the argument
 * map and fills the first five image slots in the order the downloads finish. The sixth slot
 * always shows the built-in no-icon drawable. Tapping an icon writes its group id into the
 * IconSetting table for that app, reports the choice to the target fragment through
 * OnItemClickListener, and pops this fragment from its InformationContainerFragment parent.
 */
package com.garrolor.g_ignitionmobile.fragment.Information;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.activity.BackKeyListener;
import com.garrolor.g_ignitionmobile.activity.MainActivity;
import com.garrolor.g_ignitionmobile.application.MobileApplication;
import com.garrolor.g_ignitionmobile.base.BaseFragment;
import com.garrolor.g_ignitionmobile.common.AppUtils;
import com.garrolor.g_ignitionmobile.database.helper.SQLiteDbHelper;
import com.garrolor.g_ignitionmobile.database.table.IconSetting;
import com.garrolor.g_ignitionmobile.fragment.container.InformationContainerFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements BackKeyListener so that the hardware back key goes through the same path as the
 * on-screen back button.
 */
public class IconSelectFragment extends BaseFragment implements BackKeyListener {

    private static final String TAG = "IconSelectFragment";

    private Button backButton;

    /**
     * Six tappable squares, where the first five map to icon groups 0 to 4 and the sixth maps to
     * the no-icon choice.
     */
    private ImageButton btnIcon01;
    private ImageButton btnIcon02;
    private ImageButton btnIcon03;
    private ImageButton btnIcon04;
    private ImageButton btnIcon05;
    private ImageButton btnIcon06;
    /**
     * Measured width of the first button, which is applied as the height of every button so that
     * each one is square.
     */
    public int btnHeight;
    /**
     * Holds the same measured width as btnHeight.
     */
    public int btnWeight;

    /**
     * Image views drawn inside the buttons, inset on every side by a sixth of the button size.
     */
    private ImageView imageIcon01;
    private ImageView imageIcon02;
    private ImageView imageIcon03;
    private ImageView imageIcon04;
    private ImageView imageIcon05;
    private ImageView imageIcon06;

    private SQLiteDbHelper mSQLiteDbHelper;
    private OnItemClickListener mListener;

    public String appId;
    public int iconSetId;
    /**
     * Keys are the decimal strings "0", "1", and so on, and values are file names appended to the
     * str_url resource to form download URLs.
     */
    public TreeMap<String, String> fileNameMap;
    /**
     * Counts the download results that have been displayed, and its current value selects the
     * image slot for the next result.
     */
    public int getImageCount;


    /**
     * The fragment set as target must implement this interface, and onAttachImpl enforces that by
     * throwing if it does not.
     */
    public interface OnItemClickListener {
        /**
         * The bundle carries "app_id" and "item_group_id", where item_group_id is 0 to 5 according
         * to the tapped button.
         */
        void onIconItemClicked(Bundle bundle);
        void onIconItemBackClicked();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The API-level checks in the two onAttach overloads are complementary, so on any one
        // device onAttachImpl is called from only one of them.
        if (Build.VERSION.SDK_INT >= 23) {
            return;
        }

        onAttachImpl();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        onAttachImpl();
    }

    /**
     * A target fragment of the wrong type fails in the cast itself, and a missing target gives
     * null, which fails the instanceof check. Both cases end in ClassCastException, so
     * setTargetFragment must be called before the fragment is added.
     */
    private void onAttachImpl() {
        // 呼び出し元 Fragment を Listener として取得
        mListener = (OnItemClickListener) getTargetFragment();
        if (!(mListener instanceof OnItemClickListener)) {
            throw new ClassCastException("実装エラー");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stores the shared helper that updateAppData uses to open the writable database.
        mSQLiteDbHelper = SQLiteDbHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_iconselect, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // app_id 取得
        appId = getArguments().getString("app_id");
        //アイコンセット ID取得
        iconSetId = getArguments().getInt("icon_set_id");

        //ファイル名取得
        fileNameMap = new TreeMap<>();
        // Replaces the empty map just created, so if the argument is absent the field becomes null
        // and getServerImage starts no downloads.
        fileNameMap = (TreeMap<String, String>) getArguments().getSerializable("file_name_1");

        // ボタン取得
        btnIcon01 = (ImageButton) view.findViewById(R.id.button_icon01);
        btnIcon02 = (ImageButton) view.findViewById(R.id.button_icon02);
        btnIcon03 = (ImageButton) view.findViewById(R.id.button_icon03);
        btnIcon04 = (ImageButton) view.findViewById(R.id.button_icon04);
        btnIcon05 = (ImageButton) view.findViewById(R.id.button_icon05);
        btnIcon06 = (ImageButton) view.findViewById(R.id.button_icon06);

        // アイコン取得
        imageIcon01 = (ImageView) view.findViewById(R.id.image_icon01);
        imageIcon02 = (ImageView) view.findViewById(R.id.image_icon02);
        imageIcon03 = (ImageView) view.findViewById(R.id.image_icon03);
        imageIcon04 = (ImageView) view.findViewById(R.id.image_icon04);
        imageIcon05 = (ImageView) view.findViewById(R.id.image_icon05);
        imageIcon06 = (ImageView) view.findViewById(R.id.image_icon06);
        // No download ever reaches this view, because setImageLayout only fills slots 0 to 4, so
        // the placeholder set here remains.
        imageIcon06.setImageResource(R.drawable.mark_no_icon);

        backButton = (Button) view.findViewById(R.id.iconSelect_backButton);
        backButton.setOnClickListener(new View.OnClickListener() {

            /**
             * ボタン処理
             * @param v
             */
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "戻るボタン(アイコン選択画面):通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                // The target is notified before the pop, while this fragment is still in the
                // container.
                mListener.onIconItemBackClicked();

                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });

        //サーバーから画像イメージ取得
        getServerImage();

        //各ボタンクリック
        pushIconButtonCallback();

        //アイコン画像の縦の長さ取得
        btnIcon01.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Setting the sizes lays the screen out again, so the listener removes itself first.
            public void onGlobalLayout() {
                btnIcon01.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try {
                    // The width is reused as the height. For example, a width of 300 px gives 300
                    // px tall buttons and a margin of 50 px, which leaves a 200 px image area.
                    btnHeight = btnIcon01.getWidth();
                    btnWeight = btnIcon01.getWidth();
                    int margin = btnHeight / 6;

                    // Width still follows the parent, and only the height is fixed to the measured
                    // width.
                    btnIcon01.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));
                    btnIcon02.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));
                    btnIcon03.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));
                    btnIcon04.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));
                    btnIcon05.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));
                    btnIcon06.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, btnHeight));

                    // A single MarginLayoutParams object is shared by all six image views, so all
                    // of them get the same margin.
                    ViewGroup.MarginLayoutParams p = ((ViewGroup.MarginLayoutParams) imageIcon01.getLayoutParams());
                    p.setMargins(margin, margin, margin, margin);//(left, top, right, bottom)
                    imageIcon01.setLayoutParams(p);
                    imageIcon02.setLayoutParams(p);
                    imageIcon03.setLayoutParams(p);
                    imageIcon04.setLayoutParams(p);
                    imageIcon05.setLayoutParams(p);
                    imageIcon06.setLayoutParams(p);

                } catch (Exception e) {
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen resumes, it turns the toolbar on and re-enables the tab buttons
        // after a delay.
        MainActivity.setVisibleToolbar(true);

        getActivity().findViewById(android.R.id.content).post(new Runnable() {

            @Override
            public void run() {
                // Both runnables check canContinue again because they run later, after the
                // fragment's state may have changed.
                if (!canContinue()) {
                    return;
                }

                final FragmentTabHost tabHost = (FragmentTabHost) getActivity().findViewById(android.R.id.tabhost);
                final TabWidget tab = tabHost.getTabWidget();

                // The Handler is created inside a runnable posted to the content view, so it binds
                // to the main looper, and the delayed tab update also runs on the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // タブボタンの制限解除
                        if (!canContinue()) {
                            return;
                        }

                        for (int i = 0; i < tab.getTabCount(); i++) {
                            // インデックス3のタブは除外
                            if(i !=3) {
                                tab.getChildTabViewAt(i).setClickable(true);
                            }
                        }
                    }
                }, 500);
            }
        });
        // ソフトウェアキーボード表示時は画面をパン
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The try block means that a failure partway through, such as a view that was never found,
     * stops the clearing without propagating.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            fileNameMap = null;

            backButton.setOnClickListener(null);
            backButton.setBackground(null);
            backButton = null;

            btnIcon01.setOnClickListener(null);
            btnIcon01 = null;
            btnIcon02.setOnClickListener(null);
            btnIcon02 = null;
            btnIcon03.setOnClickListener(null);
            btnIcon03 = null;
            btnIcon04.setOnClickListener(null);
            btnIcon04 = null;
            btnIcon05.setOnClickListener(null);
            btnIcon05 = null;
            btnIcon06.setOnClickListener(null);
            btnIcon06 = null;

            imageIcon01 = null;
            imageIcon02 = null;
            imageIcon03 = null;
            imageIcon04 = null;
            imageIcon05 = null;
            imageIcon06 = null;

            // GC呼び出し
            System.gc();
        } catch (Exception e) {
        }


    }

    /**
     * アイコン選択処理
     */
    private void pushIconButtonCallback() {
        btnIcon01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:0:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(0);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 0);

                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
        btnIcon02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:1:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(1);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 1);

                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
        btnIcon03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:2:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(2);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 2);
                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
        btnIcon04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:3:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(3);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 3);
                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
        btnIcon05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:4:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(4);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 4);
                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
        btnIcon06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグを作成
                ((MobileApplication) getActivity().getApplication())
                        .sendEvent("button_click", "アイコンボタン tag:5:通知設定画面");

                // 連続クリック防止
                if (!AppUtils.oneClickEvent()) {
                    return;
                }

                //データベース更新
                updateAppData(254);

                //値を渡す
                Bundle bundle = new Bundle();
                bundle.putString("app_id", appId);
                bundle.putInt("item_group_id", 5);
                mListener.onIconItemClicked(bundle);
                ((InformationContainerFragment) getParentFragment()).popFragment();
            }
        });
    }

    /**
     * データベースの更新
     */
    private void updateAppData(int buttonNumber) {
        // SQLiteDBの取得
        SQLiteDatabase sqLiteDatabase = mSQLiteDbHelper.getWritableDatabase();

        // UPDATE文
        String tableName = IconSetting.TABLE_NAME;
        String set = IconSetting.Column.ICON_GROUP_ID.getColumnName();
        String where = IconSetting.Column.APP_ID.getColumnName();
        Object[] args = {buttonNumber, appId};

        String sql = " UPDATE " + tableName + " SET " + set + " = ? ";
        sql += " WHERE " + where + " = ? ";

        sqLiteDatabase.execSQL(sql, args);

        // SQLiteのクローズ
        sqLiteDatabase.close();

    }

    /**
     * サーバーから画像を取得
     */
    private void getServerImage() {
        getImageCount = 0;

        if (fileNameMap != null) {
            for (int i = 0; i < fileNameMap.size(); i++) {
                String file_name = fileNameMap.get(Integer.toString(i));
                String url = getResources().getString(R.string.str_url) + file_name;
                // Each file gets its own task, and its result is shown in onPostExecute on the
                // main thread.
                AsyncHttpGetImageRequest task2 = new AsyncHttpGetImageRequest();
                task2.execute(url);
            }
        }
    }


    /**
     * The class is an inner class, so it reaches the outer fragment's slot counter and views
     * directly.
     */
    public class AsyncHttpGetImageRequest extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {

            HttpURLConnection connection = null;
            InputStream is = null;
            Bitmap bmp = null;

            try {

                URL url = new URL(urls[0]);

                // A URL that does not open an HTTPS connection fails this cast, and the catch
                // block then leaves bmp as null.
                connection = (HttpsURLConnection) url.openConnection();

                connection.setDoInput(true);

                connection.connect();

                is = connection.getInputStream();
                // decodeStream returns null when the downloaded bytes are not a decodable image.
                bmp = BitmapFactory.decodeStream(is);

            } catch (Exception e) {

            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The result is null after any failure, because every exception in the request is
            // caught above.
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // When the fragment cannot continue, the result is dropped without advancing the
            // counter.
            if (!canContinue()) {
                return;
            }

            // 表示
            setImageLayout(result);
            getImageCount++;
        }
    }

    /**
     * Only the first five buttons and image views are cleared here. In the usual lifecycle,
     * onDestroyView has already nulled these fields, and the null checks then skip them.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (btnIcon01 != null) {
            btnIcon01.setImageDrawable(null);
            btnIcon01.setBackground(null);
        }
        if (btnIcon02 != null) {
            btnIcon02.setImageDrawable(null);
            btnIcon02.setBackground(null);
        }
        if (btnIcon03 != null) {
            btnIcon03.setImageDrawable(null);
            btnIcon03.setBackground(null);
        }
        if (btnIcon04 != null) {
            btnIcon04.setImageDrawable(null);
            btnIcon04.setBackground(null);
        }
        if (btnIcon05 != null) {
            btnIcon05.setImageDrawable(null);
            btnIcon05.setBackground(null);
        }
        if (imageIcon01 != null) {
            imageIcon01.setImageDrawable(null);
            imageIcon01.setBackground(null);
        }
        if (imageIcon02 != null) {
            imageIcon02.setImageDrawable(null);
            imageIcon02.setBackground(null);
        }
        if (imageIcon03 != null) {
            imageIcon03.setImageDrawable(null);
            imageIcon03.setBackground(null);
        }
        if (imageIcon04 != null) {
            imageIcon04.setImageDrawable(null);
            imageIcon04.setBackground(null);
        }
        if (imageIcon05 != null) {
            imageIcon05.setImageDrawable(null);
            imageIcon05.setBackground(null);
        }
    }

    /**
     * イメージ表示
     *
     * @param bitmap
     */
    public void setImageLayout(Bitmap bitmap) {
        // A count of 5 or more falls to the default case and is ignored. Exceptions are swallowed,
        // for example when a view field has already been nulled.
        try {
            switch (getImageCount) {
                case 0:
                    imageIcon01.setImageBitmap(bitmap);
                    break;
                case 1:
                    imageIcon02.setImageBitmap(bitmap);
                    break;
                case 2:
                    imageIcon03.setImageBitmap(bitmap);
                    break;
                case 3:
                    imageIcon04.setImageBitmap(bitmap);
                    break;
                case 4:
                    imageIcon05.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onBackKeyPressed() {
        // The on-screen back handler is reused here, and true is returned to report that the key
        // was consumed. When the view is gone or the button is disabled, false is returned so that
        // other handling can proceed.
        if(backButton != null && backButton.isEnabled()) {
            backButton.callOnClick();
            return true;
        }
        return false;
    }
}
