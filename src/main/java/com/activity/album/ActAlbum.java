package com.activity.album;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.home.fragment.FrgmAlbum;

/**
 * The album opened from the flight screens. It hosts FrgmAlbum as a page other than 0, which gives
 * the dark theme, 6 columns and a back button.
 */
public class ActAlbum extends ActBasic {
    public static final String TAG = "ActAlbum";

    public ViewGroup contentContainer = null;
    public FrgmAlbum albumFragment = null;

    @Override
    public void onLayoutInit() {
        contentContainer = getViewGroup(1);
        if (contentContainer == null) {
            return;
        }
        contentContainer.setVisibility(View.VISIBLE);

        albumFragment = new FrgmAlbum();
        albumFragment.pageIndex = 1;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(contentContainer.getId(), albumFragment, albumFragment.getClass().getName());
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // The gift panel takes Back first; otherwise Back leaves the way the back button does.
        if (albumFragment == null || albumFragment.backBtn == null) {
            super.onBackPressed();
            return;
        }
        if (!albumFragment.onBackPressed()) {
            albumFragment.onClick(albumFragment.backBtn);
        }
    }
}
