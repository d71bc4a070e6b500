/*
 * Shows a single help page chosen by the integer extra HELP_KEY inside the content container.
 * onLayoutInit picks one of five fragment classes, gives it page index 1 and this activity as its
 * listener, then showFragment adds it with no animation. The back key goes to the current fragment
 * first and only reaches the default handling when the fragment does not consume it.
 */
package com.activity.other;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.fragment.FrgmHelp420;
import com.activity.home.fragment.FrgmHelp430;
import com.activity.home.fragment.FrgmHelp440;
import com.activity.home.fragment.FrgmHelp440D;
import com.activity.home.fragment.FrgmHelp720S;
import com.mjx.holystone.R;

public class ActHelp extends ActBasic implements FrgmBasic.Listener
{
    public static final String TAG = "ActHelp";

    public static final String HELP_KEY = "eHelpKey";

    public ViewGroup rootView = null;
    public ViewGroup contentContainer = null;

    public FrgmBasic helpFragment = null;
    public FrgmBasic currentFragment = null;

    @Override
    public void onLayoutInit() {
        rootView = getViewGroup(0);
        contentContainer = getViewGroup(1);
        if (contentContainer == null) {
            return;
        }

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
            rootView.setBackgroundColor(0xFF1D1F21);
        }

        contentContainer.setVisibility(View.VISIBLE);

        // Value 0 and any unrecognised value select FrgmHelp420; values 1 to 4 pick the other four
        // fragment classes in order.
        int viewType = getIntent().getIntExtra(HELP_KEY, 0);

        switch (viewType) {
            case 0:
            default: {
                helpFragment = new FrgmHelp420();
            } break;

            case 1: {
                helpFragment = new FrgmHelp430();
            } break;

            case 2: {
                helpFragment = new FrgmHelp440();
            } break;

            case 3: {
                helpFragment = new FrgmHelp440D();
            } break;

            case 4: {
                helpFragment = new FrgmHelp720S();
            } break;
        }

        if (helpFragment != null) {
            helpFragment.pageIndex = 1;
            helpFragment.listener = this;
        }
        showFragment(helpFragment, 0);
    }

    @Override
    public float getLayoutScale() {
        return 0;
    }

    @Override
    public void onFragmentVisibilityChanged(boolean visible) {
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            // A fragment returning true has handled back itself, so the activity stays open.
            if (currentFragment.onBackPressed()) { return; }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logTag = "ActHelp";
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

    }

    /**
     * The sign of Derection picks the slide direction, and zero means no animation. A fragment
     * that is not yet added is added with its class name as tag, hiding the current one. An
     * already-added fragment is shown while the current one is hidden. currentFragment is updated
     * before the transaction is committed.
     */
    private void showFragment(FrgmBasic frgmBasic, int Derection){
        if (frgmBasic == null) {return;};

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (Derection > 0) {
            transaction.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out);
        } else if(Derection < 0) {
            transaction.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out);
        }

        if (!frgmBasic.isAdded()) {
            // 该Fragment还未添加.则添加并显示
            if (currentFragment != null) {
                // 隐藏当前的Fragment
                transaction.hide(currentFragment);
            }
            // 从Activity中添加
            transaction.add(contentContainer.getId(), frgmBasic, frgmBasic.getClass().getName());
            // Fragment已经添加.直接显示
        } else if (currentFragment != frgmBasic) {
            transaction.hide(currentFragment).show(frgmBasic);
        }

        currentFragment = frgmBasic;
        transaction.commit();
    }
}
