/*
 * Picture-selector title bar built from the app's ps_custom_title_bar layout, replacing the
 * parent's inflateLayout. setTitleBarStyle only defers to the parent, and getTitleCancelView
 * exposes the inherited tvCancel field.
 */
package com.quasarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.luck.picture.lib.widget.TitleBar;
import com.mjx.holystone.R;

public class CustomTitleBar extends TitleBar implements View.OnClickListener {
    public CustomTitleBar(Context context) {
        super(context);
    }

    public CustomTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void inflateLayout() {
        View.inflate(getContext(), R.layout.ps_custom_title_bar, this);
    }

    @Override
    public void setTitleBarStyle() {
        super.setTitleBarStyle();
    }

    @Override
    public TextView getTitleCancelView() {
        // tvCancel is the parent's field, so the layout above needs the view the parent binds to
        // it.
        return tvCancel;
    }
}
