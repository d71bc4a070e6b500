/*
 * Deferred step for ActPlayerOld's insets listener: lays out the player's views inside the content
 * view's size minus the system-bar insets.
 */
package com.activity.home.lgphotoview;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public class InsetsLayoutTask implements Runnable {
    public final ActPlayerOld activity;
    public final View view;
    public final WindowInsetsCompat insetsCompat;

    public InsetsLayoutTask(ActPlayerOld activity, View view, WindowInsetsCompat insetsCompat) {
        this.activity = activity;
        this.view = view;
        this.insetsCompat = insetsCompat;
    }

    @Override
    public void run() {
        // The view may be detached if the activity closed before this ran.
        if (!this.view.isAttachedToWindow()) {
            return;
        }
        Insets insets = this.insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        int wViewTotal = this.view.getWidth();
        int hViewTotal = this.view.getHeight();
        // Example: width 2400 with a right inset of 96 and no left inset leaves 2304.
        int wUseful = wViewTotal - insets.left - insets.right;
        int hUseful = hViewTotal - insets.top - insets.bottom;
        this.activity.layoutViews(wUseful, hUseful);
    }
}
