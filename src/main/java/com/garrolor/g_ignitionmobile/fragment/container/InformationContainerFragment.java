/*
 * Container fragment for the information screens. It places an InformationFragment in its layout
 * the first time its activity is created, and it passes activity results on to every child
 * fragment. On a refresh call it updates the icon-set screen currently shown, if any. Which child
 * is visible is read from the child fragment manager at R.id.container_framelayout each time
 * rather than stored.
 */
package com.garrolor.g_ignitionmobile.fragment.container;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrolor.g_ignitionmobile.R;
import com.garrolor.g_ignitionmobile.fragment.Information.IconSelectFragment;
import com.garrolor.g_ignitionmobile.fragment.Information.IconSetFragment;
import com.garrolor.g_ignitionmobile.fragment.Information.IconSetStoreFragment;
import com.garrolor.g_ignitionmobile.fragment.Information.InformationFragment;

import java.util.List;

public class InformationContainerFragment extends BaseContainerFragment implements LogoutLoginListener {

    /**
     * Guards initView so that repeated onActivityCreated calls on the same instance do not replace
     * the child already shown.
     */
    private boolean mIsViewInited = false; // 初期処理済フラグ

    public InformationContainerFragment() {
        super();
    }

    /***************************************
     * 表示イベント
     ***************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.container_fragment, null);
        return v;
    }

    /***************************************
     * アクティベート時イベント
     ***************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsViewInited) {
            mIsViewInited = true;
            initView();
        }
    }

    /***********************************************
     * 結果画面への戻り
     ***********************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the list and its entries are null-checked, since older support-library versions
        // could return null or keep null slots for removed fragments.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            // フラグメント内のonActivityResultに通知する
            for (Fragment frg: fragments) {
                if (frg != null) {
                    // Every non-null child receives the same result, so each child must check the
                    // request code itself to ignore results meant for another.
                    frg.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /***************************************
     * 初期処理
     ***************************************/
    private void initView() {
        this.replaceFragment(new InformationFragment(), true);
    }

    /***************************************
     * ログイン/ログアウト処理
     ***************************************/
    @Override
    public void onRefresh() {
        Class<InformationFragment> fragmentClass = InformationFragment.class;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        // InformationFragment and IconSelectFragment are left as they are, and a null child fails
        // every isInstance check and so is also left alone.
        if (!fragmentClass.isInstance(fragment) && !IconSelectFragment.class.isInstance(fragment)) {
            // IconSetFragment gets comparePurchaseInfo and IconSetStoreFragment gets refresh; no
            // other child type is called.
            if (IconSetFragment.class.isInstance(fragment)) {
                ((IconSetFragment)fragment).comparePurchaseInfo();
            }
            else if (IconSetStoreFragment.class.isInstance(fragment)) {
                ((IconSetStoreFragment)fragment).refresh();
            }
        }
    }
}
