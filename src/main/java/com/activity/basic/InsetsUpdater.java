/*
 * Runnable that InsetsUpdater's owner, ActBasic.dispatchInsets, posts to a view, so it runs after
 * layout when the view has a size. It does nothing if the view is no longer attached. It subtracts
 * the system-bar insets from the view size to get the safe area, for example 1080 x 2400 with top
 * 80 and bottom 120 gives 1080 x 2200. It stores that area, the status-bar height, the
 * navigation-bar insets, bottom height and visibility in the activity. Then it re-applies the left
 * margin, recomputes the layout metrics and calls onLayoutChanged with the new size. These steps
 * run in that order because the metrics read the values stored just before.
 */
package com.activity.basic;

import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import java.util.Locale;

import unnamed.WindowMetricsHelper;

public class InsetsUpdater implements Runnable {

    public InsetsUpdater(ActBasic activity, View view, WindowInsetsCompat compat) {
        this.activity = activity;
        this.view = view;
        this.compat = compat;
    }

    @Override
    public void run() {
        if (!view.isAttachedToWindow()) return;
        // 👉 获取可用的屏幕尺寸（不包含状态栏和导航栏）

        // 获取系统栏的 Insets
        Insets rcInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars());

        int vWidth = view.getWidth() - rcInsets.left - rcInsets.right;
        int vHeight = view.getHeight() - rcInsets.top - rcInsets.bottom;

        activity.safeWidth = vWidth;
        activity.safeHeight = vHeight;

        String msg = String.format(Locale.ENGLISH, "--- App可用安全区域:%d %d ---", vWidth, vHeight);
        Rect bounds = WindowMetricsHelper.getInstance().computeCurrentWindowMetrics(activity).getBounds();
        int screenWidth = bounds.width();
        int screenHeight = bounds.height();
        msg = String.format(Locale.ENGLISH, "--- 物理屏幕完整尺寸宽高:%d %d ---", screenWidth, screenHeight);

        rcInsets = compat.getInsets(WindowInsetsCompat.Type.statusBars());
        activity.statusBarHeight = rcInsets.top;

        ActBasic.writeNavBarInsets(activity, compat.getInsets(WindowInsetsCompat.Type.navigationBars()));
        activity.navBarHeight = ActBasic.readNavBarInsets(activity).bottom;
        boolean vvv = false;
        if (compat.isVisible(WindowInsetsCompat.Type.navigationBars())) {
            vvv = true;
        }
        ActBasic.writeNavBarVisible(activity, vvv);
        msg = String.format(Locale.ENGLISH, "状态栏高度: %3d %3d %3d %3d", rcInsets.left, rcInsets.top, rcInsets.right, rcInsets.bottom);
        rcInsets = ActBasic.readNavBarInsets(activity);
        msg = String.format(Locale.ENGLISH, "导航栏高度: %3d %3d %3d %3d  isNavBarVisible:%d", rcInsets.left, rcInsets.top, rcInsets.right, rcInsets.bottom, ActBasic.readNavBarVisible(activity) ? 1 : 0);

        ActBasic.applyContentMargin(activity);
        ActBasic.refreshLayout(activity);

        activity.onLayoutChanged(ActBasic.readLayoutWidth(activity), ActBasic.readLayoutHeight(activity));

    }

    private final View view;

    private final ActBasic activity;

    private final WindowInsetsCompat compat;

}
