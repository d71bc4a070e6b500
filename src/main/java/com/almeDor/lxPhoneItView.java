/*
 * Builds one TextView per string id in TEXT_IDS and stacks them from top to bottom in equal rows.
 * setIdn and setLayoutParams both store a value and then call layoutRows, which always uses the
 * latest indent and size. Until a size arrives, viewHeight is 0 and every row has zero height.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mjx.holystone.R;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Panel under the phone item of the user centre: the support phone number and the five support
 * e-mail addresses, one per row.
 */
public class lxPhoneItView extends FrameLayout {
    public static final String TAG = "lxPhoneItView";
    public static final int[] TEXT_IDS = {
            R.string.center_phone_tel1,
            R.string.center_phone_email1, R.string.center_phone_email2, R.string.center_phone_email3,
            R.string.center_phone_email4, R.string.center_phone_email5};

    public Context context = null;
    /**
     * Sized from TEXT_IDS, so adding an id to that list adds a row.
     */
    public final TextView[] rows = new TextView[TEXT_IDS.length];
    public float indent = 0;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxPhoneItView(Context context) {
        super(context);
        initViews(context);
    }

    public lxPhoneItView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ViewFactory.addTextView(this.context, this, context.getString(TEXT_IDS[i]), 0xFF333333, 0, null);
            rows[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Left indent of the rows, to line up with the item above.
     */
    public void setIdn(float idn) {
        indent = idn;
        layoutRows();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Negative sizes are layout markers, not pixels, so no row layout is done.
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        layoutRows();
    }

    public final void layoutRows() {
        // Each row takes an equal share, e.g. 600 px over 6 rows gives 100 px rows with 40 px
        // text.
        float rowH = viewHeight / rows.length;
        for (int i = 0; i < rows.length; i++) {
            // The indent is taken off both sides, so the row width is viewWidth minus twice the
            // indent.
            AppUtils.setViewFrame(indent, rowH * i, viewWidth - indent * 2, rowH, rows[i]);
            rows[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.4f);
        }
    }
}
