/*
 * Picture-selector bottom bar whose three constructors pass straight to BottomNavBar. Its only
 * change is inflateLayout, which builds the bar from the app's ps_custom_bottom_nav_bar layout
 * without calling the parent version.
 */
package com.quasarel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.luck.picture.lib.widget.BottomNavBar;
import com.mjx.holystone.R;

public class CustomBottomNavBar extends BottomNavBar implements View.OnClickListener {
    public CustomBottomNavBar(Context context) {
        super(context);
    }

    public CustomBottomNavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomBottomNavBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void inflateLayout() {
        View.inflate(getContext(), R.layout.ps_custom_bottom_nav_bar, this);
    }
}
