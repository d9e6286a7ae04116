/*
 * Hosts an ImportFragment: it inflates the common container layout and, once per instance on the
 * first onActivityCreated, places the ImportFragment as its child through the inherited
 * replaceFragment.
 */
package com.garrolor.g_ignitionmobile.fragment.container;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.fragment.Import.ImportFragment;

public class ImportContainerFragment extends BaseContainerFragment implements
        LogoutLoginListener {

    /**
     * Set before initView runs, so later onActivityCreated calls, such as after the view is
     * recreated from the back stack, skip adding a second ImportFragment over the current child.
     */
    private boolean mIsViewInited = false; // 初期処理済フラグ

    public ImportContainerFragment() {
        super();
    }

    /***************************************
     * 画面表示処理
     ***************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null parent leaves the layout root's layout_ attributes unapplied; the framework
        // adds the returned view to the container.
        View v = inflater.inflate(R.layout.container_fragment, null);
        return v;
    }

    /***************************************
     * アクティベート時処理
     ***************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    /***************************************
     * コントロールの初期設定
     ***************************************/
    private void initView() {
        replaceFragment(new ImportFragment(), false);
    }

    /***************************************
     * ログアウト処理
     ***************************************/
    @Override
    public void onRefresh() {
        ImportFragment fragment = (ImportFragment)getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }
}
