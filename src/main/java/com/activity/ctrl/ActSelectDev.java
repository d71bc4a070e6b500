/*
 * Offers one button per model and starts the flight screen chosen for it. MODELS and GPS_MODELS
 * are matched by index, so they must keep the same length and order. onLayoutInit creates the
 * buttons in MODELS order, onLayoutChanged stacks them centred, and onClick turns a button back
 * into its model by its index in modelButtons.
 */
package com.activity.ctrl;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.activity.basic.ActBasic;
import com.almeDor.lxBtn;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Model picker before the flight screen. The camera drones (420, 430, 440) fly on ActCtrl, the
 * GPS drones (440D, 720S, whose help pages are the GPS ones) on ActGpsCtrl. The extra
 * bTouristMode is handed on.
 */
public class ActSelectDev extends ActBasic implements View.OnClickListener {
    public static final String TAG = "ActSelectDev";
    public static final String TOURIST_KEY = "bTouristMode";

    /**
     * Index-matched with GPS_MODELS and with modelButtons.
     */
    public static final String[] MODELS = {"420", "430", "440", "440D", "720S"};
    public static final boolean[] GPS_MODELS = {false, false, false, true, true};

    /**
     * Class names, as the intent is built with setClassName.
     */
    public static final String CTRL_ACTIVITY = ActCtrl.class.getName();
    public static final String GPS_CTRL_ACTIVITY = ActGpsCtrl.class.getName();

    public ViewGroup container = null;
    public lxImg backButton = null;
    public final List<lxBtn> modelButtons = new ArrayList<>();

    @Override
    public void onLayoutInit() {
        container = getViewGroup(0);
        if (container == null) {
            return;
        }
        container.setVisibility(View.VISIBLE);
        container.setBackgroundColor(0xffffffff);

        backButton = ViewFactory.addImgBtn(this, container, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        // Cleared so a repeated onLayoutInit keeps the list's indexes in step with MODELS.
        modelButtons.clear();
        for (String model : MODELS) {
            modelButtons.add(ViewFactory.addButton(this, container, false, model, 0xffffffff, 0xff666666, this));
        }
    }

    @Override
    public void onLayoutChanged(float width, float height) {
        // Nothing to place before onLayoutInit has made the views.
        if (backButton == null) {
            return;
        }
        float d = Math.min(width, height) * 0.085f;
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        // The buttons are stacked in the middle, each a row of 8% of the shorter side.
        float row = Math.min(width, height) * 0.08f;
        float space = row * 0.4f;
        float btnWidth = Math.min(width, height) * 0.6f;
        // Centres n rows with n-1 gaps: for 1920 x 1080, row 86.4 and space 34.56, five buttons
        // take 570.24 px, so y starts at 254.88.
        float y = (height - modelButtons.size() * (row + space) + space) / 2;
        for (lxBtn btn : modelButtons) {
            AppUtils.setViewFrame((width - btnWidth) / 2, y, btnWidth, row, btn);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, row * 0.45f);
            AppUtils.setRoundBackground(0xFF4C8CED, 0, 0, row * 0.1f, btn);
            y += row + space;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
            return;
        }
        // A button's position in the list is its model's index; other views give -1 and are
        // ignored.
        int index = modelButtons.indexOf(view);
        if (index < 0) {
            return;
        }
        Intent intent = new Intent().setClassName(this, GPS_MODELS[index] ? GPS_CTRL_ACTIVITY : CTRL_ACTIVITY);
        // Passes on this screen's own tourist flag, false when the extra is absent.
        intent.putExtra(TOURIST_KEY, getIntent().getBooleanExtra(TOURIST_KEY, false));
        startActivity(intent);
    }
}
