package com.garrolor.g_ignitionmobile.fragment.container;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garrolor.g_ignitionmobile.R;

/**
 * タブ毎のコンテナフラグメントの基底クラス
 * The screens of a tab are child fragments shown in R.id.container_framelayout of the
 * container's layout.
 */
public class BaseContainerFragment extends Fragment {

    /***************************************
     * 子フラグメントの入れ替え
     * @param fragment 表示するフラグメント
     * @param addToBackStack trueならバックスタックに積み、popFragmentで戻れるようにする
     ***************************************/
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.container_framelayout, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /***************************************
     * 前の子フラグメントに戻る
     * @return バックスタックから戻した場合はtrue
     ***************************************/
    public boolean popFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }
}
