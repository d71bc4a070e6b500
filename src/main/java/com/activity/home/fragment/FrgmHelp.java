/*
 * Shows a help list: a white title bar with a hidden back button, above a white container of five
 * text-only rows. initViews builds the views, layoutViews stacks the rows, and refreshUi sets
 * their labels. Tapping a row opens ActHelp with that row's index, 0 to 4, under "eHelpKey".
 */
package com.activity.home.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activity.basic.FrgmBasic;
import com.activity.other.ActHelp;
import com.almeDor.lxCenterItemView;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/** * 帮助申明 */
public class FrgmHelp extends FrgmBasic implements lxCenterItemView.ItemClickListener {
    // Fragment标记
    public static final String TAG = "FrgmHelp";

    /** 标题. */
    public TextView titleView;
    /** 标题返回按钮. */
    public lxImg backButtonView;

    /** 子项目容器. */
    public FrameLayout contentLayout;
    /** 5个子项. */
    public lxCenterItemView firstItem,// 420
            secondItem,// 430
            thirdItem,// 440
            fourthItem,// 440D
            fifthItem;// 720S

    /** 构造方法. */
    public FrgmHelp() {

        // The fields stay null until initViews runs.
        titleView = null;
        backButtonView = null;

        contentLayout = null;
        firstItem = null;
        secondItem = null;
        thirdItem = null;
        fourthItem = null;
        fifthItem = null;
    }

    /**
     * 创建一个带说明文字的设置项.
     *
     * @param cont
     *         上下文.
     * @param vg
     *         父控件.
     *
     * @return 创建的设置项.
     */
    public final lxCenterItemView createHelpItem(Context cont, ViewGroup vg) {
        // Each row is text-only, and this fragment is its click listener, so every row reports to
        // onItemClick.
        lxCenterItemView v = new lxCenterItemView(cont);
        v.setTextOnly(null, 0xff333333, 0xff4c8ced);
        v.itemListener = this;
        v.setTextScl(0.29f);
        if (vg != null) {
            vg.addView(v);
        }
        return v;
    }

    /**
     * 创建主视图UI.
     *
     * @param v
     *         父控件.
     */
    @Override
    public void initViews(ViewGroup v) {
        v.setBackgroundColor(0xffEDEDED);
        // 标题
        titleView = ViewFactory.addTextView(activity, v, getString(R.string.ActHelp_title), 0xff000000,
                0, null);
        titleView.setBackgroundColor(0xffffffff);
        // 返回按钮默认不显示
        backButtonView = ViewFactory.addImgBtn(activity, v, false, R.mipmap.returnbtn_nor,
                R.mipmap.returnbtn_sel, new View.OnClickListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onClick(View v) {
                        // The back button finishes the host activity, but it starts hidden.
                        activity.finish();
                    }
                });
        backButtonView.setVisibility(View.GONE);
        // 容器
        contentLayout = ViewFactory.addFrame(activity, v, Color.WHITE);
        firstItem = createHelpItem(activity, contentLayout);
        secondItem = createHelpItem(activity, contentLayout);
        thirdItem = createHelpItem(activity, contentLayout);
        fourthItem = createHelpItem(activity, contentLayout);
        fourthItem.setVisibility(View.VISIBLE);
        fifthItem = createHelpItem(activity, contentLayout);
        fifthItem.setVisibility(View.VISIBLE);
    }

    /**
     * 布局主视图UI.
     *
     * @param w
     *         界面宽.
     * @param h
     *         界面高.
     */
    @Override
    public void layoutViews(float w, float h) {
        // The title bar is 6.5% of the height, and the back button is a square of that size in its
        // corner. The container starts 3% of the height below the bar and is five rows tall.
        // Example with h=1000: tlt=65, btnH=66, the container starts at y=95 with height 330, and
        // the rows sit at y=0, 66, 132, 198 and 264.
        float tlt = h * 0.065f;
        AppUtils.setViewFrame(0f, 0f, w, tlt, titleView);
        AppUtils.setViewFrame(0f, 0f, tlt, tlt, backButtonView);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tlt * 0.3f);
        float btnH = h * 0.066f;
        AppUtils.setViewFrame(0f, tlt + h * 0.03f, w, btnH * 3 + btnH * 2, contentLayout);
        float hei = 0f;
        AppUtils.setViewFrame(0f, 0, w, btnH, firstItem);
        hei += btnH;
        AppUtils.setViewFrame(0f, hei, w, btnH, secondItem);
        hei += btnH;
        AppUtils.setViewFrame(0f, hei, w, btnH, thirdItem);
        hei += btnH;
        AppUtils.setViewFrame(0f, hei, w, btnH, fourthItem);
        hei += btnH;
        AppUtils.setViewFrame(0f, hei, w, btnH, fifthItem);
    }

    /** 刷新主视图UI. */
    @Override
    public void refreshUi() {
        // There is no null check here, so initViews must already have run.
        titleView.setText(getString(R.string.ActHelp_title));
        // 子项目文字
        firstItem.setText(getString(R.string.ActHelp420_itTxt));
        secondItem.setText(getString(R.string.ActHelp430_itTxt));
        thirdItem.setText(getString(R.string.ActHelp440_itTxt));
        fourthItem.setText(getString(R.string.ActHelp440D_itTxt));
        fifthItem.setText(getString(R.string.ActHelp720S_itTxt));
    }

    /**
     * 用户点击了某个子项目.
     *
     * @param v
     *         子项目.
     */
    @Override
    public void onItemClick(lxCenterItemView v) {
        // A view that matches none of the five rows still starts ActHelp, with a bundle that has
        // no "eHelpKey".
        Bundle data = new Bundle();
        if (v == firstItem) {
            data.putInt("eHelpKey", 0);
        } else if (v == secondItem) {
            data.putInt("eHelpKey", 1);
        } else if (v == thirdItem) {
            data.putInt("eHelpKey", 2);
        } else if (v == fourthItem) {
            data.putInt("eHelpKey", 3);
        } else if (v == fifthItem) {
            data.putInt("eHelpKey", 4);
        }
        AppUtils.startActivity(activity, ActHelp.class, data);
    }

}
