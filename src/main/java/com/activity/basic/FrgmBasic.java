package com.activity.basic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of every page fragment. The root is a FrameLayout: initViews fills it once, refreshUi sets
 * the texts, and layoutViews places the views whenever the host's layout size changes (the first
 * time followed by onReady).
 */
public abstract class FrgmBasic extends Fragment {

    /**
     * Implemented by a host with a bottom bar over its pages (ActHome).
     */
    public interface HostListener {
        void setBottomBarHidden(boolean hidden);

        float getBottomBarHeight();

        void onDialogShown(boolean shown);
    }

    /**
     * Implemented by a host that shows one page on its own (ActHelp).
     */
    public interface Listener {
        float getLayoutScale();

        void onFragmentVisibilityChanged(boolean visible);
    }

    /** The host activity, set when the fragment is attached. */
    public ActBasic activity = null;
    public HostListener hostListener = null;
    public Listener listener = null;
    /** 0 for the first page of the home screen (light theme); the hosts of single pages set 1. */
    public int pageIndex = 0;
    /** Height of the host's bottom bar that covers the lower edge of the page. */
    public float bottomBarHeight = 0;

    public FrameLayout rootView = null;
    public float viewWidth = 0;
    public float viewHeight = 0;
    public boolean ready = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (ActBasic) context;
        if (hostListener == null && context instanceof HostListener) {
            hostListener = (HostListener) context;
        }
        if (listener == null && context instanceof Listener) {
            listener = (Listener) context;
        }
        if (hostListener != null) {
            bottomBarHeight = hostListener.getBottomBarHeight();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = new FrameLayout(activity);
        viewWidth = 0;
        viewHeight = 0;
        ready = false;
        initViews(rootView);
        refreshUi();
        // The host's size (ActBasic.getLayoutWidth/Height) is read after each layout of the root,
        // so a rotation or newly arrived insets lay the page out again.
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutFromHost();
                    }
                });
            }
        });
        return rootView;
    }

    private void layoutFromHost() {
        if (activity == null || rootView == null) {
            return;
        }
        float w = activity.getLayoutWidth();
        float h = activity.getLayoutHeight();
        if (hostListener != null) {
            bottomBarHeight = hostListener.getBottomBarHeight();
        }
        if (w <= 0 || h <= 0 || (w == viewWidth && h == viewHeight)) {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        layoutViews(w, h);
        if (!ready) {
            ready = true;
            onReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onPageHidden();
        } else {
            refreshUi();
        }
        if (listener != null) {
            listener.onFragmentVisibilityChanged(!hidden);
        }
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /** True while the page is added, shown and resumed. */
    public boolean isActive() {
        return isAdded() && !isHidden() && isResumed();
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /** Builds the views into the root. */
    public void initViews(ViewGroup parent) {
    }

    /** Places the views for the host's layout size. */
    public void layoutViews(float width, float height) {
    }

    /** Runs once after the first layoutViews. */
    public void onReady() {
    }

    /** Sets the texts; runs after initViews and whenever the page comes back into view. */
    public void refreshUi() {
    }

    /** Runs when the host hides the page. */
    public void onPageHidden() {
    }

    /** Reloads the page's data. */
    public void loadAlbum() {
    }

    /** The host asks this first on Back; true means the page used it. */
    public boolean onBackPressed() {
        return false;
    }
}
