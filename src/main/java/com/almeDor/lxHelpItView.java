/*
 * Five link rows are created once, filled by setTexts and placed by layoutRows; both
 * setLayoutParams and setIdn call layoutRows, so the indent and size apply whichever comes last.
 * onClick finds the tapped row by comparing the view with each array entry.
 */
package com.almeDor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * Panel under the help item of the user centre: five link rows stacked evenly; tapping row i
 * reports index i.
 */
public class lxHelpItView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxHelpItView";

    public interface HelpListener {
        void onHelpClick(lxHelpItView view, int index);
    }

    public Context context = null;
    /**
     * Exactly five rows, matching the five parameters of setTexts.
     */
    public final TextView[] rows = new TextView[5];
    public HelpListener listener = null;
    public float indent = 0;
    public float viewWidth = 0;
    public float viewHeight = 0;

    public lxHelpItView(Context context) {
        super(context);
        initViews(context);
    }

    public lxHelpItView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.context = context;
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ViewFactory.addTextView(this.context, this, null, 0xFF4C8CED, 0, null);
            rows[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rows[i].setOnClickListener(this);
        }
    }

    public void setTexts(String text0, String text1, String text2, String text3, String text4) {
        // Parameter order is row order from top to bottom.
        String[] texts = {text0, text1, text2, text3, text4};
        for (int i = 0; i < rows.length; i++) {
            rows[i].setText(texts[i]);
        }
    }

    /**
     * Left indent of the rows, to line up with the item above.
     */
    public void setIdn(float idn) {
        // Stored and reused by every later layout.
        indent = idn;
        layoutRows();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < rows.length; i++) {
            // The index reported is the row's position in the array.
            if (v == rows[i] && listener != null) listener.onHelpClick(this, i);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        viewWidth = params.width;
        viewHeight = params.height;
        layoutRows();
    }

    public final void layoutRows() {
        // Example: 250 px height gives 50 px rows with 20 px text; width loses the indent on both
        // sides, so the rows sit centred.
        float rowH = viewHeight / rows.length;
        for (int i = 0; i < rows.length; i++) {
            AppUtils.setViewFrame(indent, rowH * i, viewWidth - indent * 2, rowH, rows[i]);
            rows[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, rowH * 0.4f);
        }
    }
}
