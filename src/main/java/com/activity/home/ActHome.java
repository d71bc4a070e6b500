package com.activity.home;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.ctrl.ActSelectDev;
import com.activity.home.fragment.FrgmAlbum;
import com.activity.home.fragment.FrgmCenter;
import com.activity.home.fragment.FrgmHelp;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Home screen after login: the pages with a bottom bar of tabs, and the drone button that leads
 * to the model picker. A page is added with addPage in onLayoutInit, in tab order; the page added
 * first is page 0 (the album's light theme).
 */
public class ActHome extends ActBasic implements FrgmBasic.HostListener, FrgmCenter.StateProvider, View.OnClickListener {
    public static final String TAG = "ActHome";

    public ViewGroup pageContainer = null;
    public ViewGroup barLayer = null;
    public FrameLayout bottomBar = null;
    public lxImg droneButton = null;

    public final List<FrgmBasic> pages = new ArrayList<>();
    public final List<lxImg> tabButtons = new ArrayList<>();
    public FrgmBasic currentPage = null;

    public float bottomBarHeight = 0;
    public boolean barHidden = false;
    public boolean dialogShown = false;

    @Override
    public void onLayoutInit() {
        pageContainer = getViewGroup(0);
        barLayer = getViewGroup(1);
        if (pageContainer == null || barLayer == null) {
            return;
        }
        // The first screen after login, so Back leaves the app only when pressed twice.
        isDoubleClickExit = true;
        pageContainer.setVisibility(View.VISIBLE);
        barLayer.setVisibility(View.VISIBLE);

        bottomBar = ViewFactory.addFrame(this, barLayer, 0xffffffff);
        // Taps between the buttons stop at the bar instead of reaching the page below.
        bottomBar.setClickable(true);

        addPage(new FrgmAlbum(), R.mipmap.album_nor);
        addPage(new FrgmHelp(), R.mipmap.center_help);
        FrgmCenter center = new FrgmCenter();
        center.stateProvider = this;
        addPage(center, R.mipmap.center_info);

        droneButton = ViewFactory.addImgBtn(this, bottomBar, false, R.mipmap.aircraft_icon, R.mipmap.aircraft_icon, this);
        showPage(0);
    }

    public final void addPage(FrgmBasic page, int iconRes) {
        page.pageIndex = pages.size();
        page.hostListener = this;
        pages.add(page);
        tabButtons.add(ViewFactory.addImgBtn(this, bottomBar, false, iconRes, iconRes, this));
    }

    /** Shows the page and marks its tab; a page is added the first time it is shown. */
    public final void showPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        FrgmBasic page = pages.get(index);
        for (int i = 0; i < tabButtons.size(); i++) {
            tabButtons.get(i).setAlpha(i == index ? 1f : 0.4f);
        }
        if (page == currentPage) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (currentPage != null) {
            transaction.hide(currentPage);
        }
        if (page.isAdded()) {
            transaction.show(page);
        } else {
            transaction.add(pageContainer.getId(), page, page.getClass().getName());
        }
        currentPage = page;
        transaction.commit();
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        if (bottomBar == null) {
            return;
        }
        bottomBarHeight = Math.min(width, height) * 0.15f;
        AppUtils.setViewFrame(0, height - bottomBarHeight, width, bottomBarHeight, bottomBar);
        // The tabs and the drone button share the bar in equal slots, the drone button last.
        int slots = tabButtons.size() + 1;
        float slotWidth = width / slots;
        float icon = bottomBarHeight * 0.6f;
        float y = (bottomBarHeight - icon) / 2;
        for (int i = 0; i < tabButtons.size(); i++) {
            AppUtils.setViewFrame(i * slotWidth + (slotWidth - icon) / 2, y, icon, icon, tabButtons.get(i));
        }
        AppUtils.setViewFrame((slots - 1) * slotWidth + (slotWidth - icon) / 2, y, icon, icon, droneButton);
    }

    @Override
    public void onClick(View view) {
        if (view == droneButton) {
            AppUtils.startActivity(this, ActSelectDev.class, null);
            return;
        }
        showPage(tabButtons.indexOf(view));
    }

    @Override
    public void setBottomBarHidden(boolean hidden) {
        barHidden = hidden;
        updateBottomBar();
    }

    @Override
    public float getBottomBarHeight() {
        return bottomBarHeight;
    }

    /** The bar is out of the way while a page shows a dialog over itself. */
    @Override
    public void onDialogShown(boolean shown) {
        dialogShown = shown;
        updateBottomBar();
    }

    /** 1 while the phone has a connected network, else 0. */
    @Override
    public int getState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? 1 : 0;
    }

    /**
     * Mail, online support, quick replacement and feedback go over the network, so the user
     * centre lets them start only while one is connected (being logged in it checks itself).
     */
    @Override
    public boolean isReady() {
        return getState() == 1;
    }

    public final void updateBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(barHidden || dialogShown ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (currentPage != null && currentPage.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
