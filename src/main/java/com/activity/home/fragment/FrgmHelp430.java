/*
 * Shows a help screen whose ViewPager swipes through three help images for the help_language
 * string (zh, ja, de or ko, and English for anything else). A title bar holds a back button and a
 * text label, and a row of indicator dots sits near the bottom. initViews builds the views, calls
 * populatePages to fill pageViews and dotViews, then binds pageViews to MyPageAdatpter and listens
 * for page changes. layoutViews positions everything from the given size, and onPageSelected
 * recolours the dots. resolveHelpImage picks one image from a stored control-mode preference for
 * an image view that is kept hidden.
 */
package com.activity.home.fragment;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.activity.basic.FrgmBasic;
import com.almeDor.lxImg;
import com.mjx.holystone.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.PrefUtils;
import unnamed.AppUtils;
import unnamed.ViewFactory;

public class FrgmHelp430 extends FrgmBasic implements ViewPager.OnPageChangeListener {
    public static final String   TAG               =   "FrgmHelp430";

    public  ViewPager            viewPager         =   null;
    public  TextView             titleView         =   null;
    public  TextView             versionView       =   null;
    public  lxImg                backButton        =   null;
    public  ImageView            helpImage         =   null;

    public final List<View>      pageViews         =   new ArrayList<>();
    /**
     * Dot frames, one per page at matching positions; stays empty if there is at most one page.
     */
    public final List<View>      dotViews          =   new ArrayList<>();

    @Override
    public void initViews(ViewGroup parent) {
        int resId = resolveHelpImage();

        parent.setBackgroundColor(0xFF292C2F);

        titleView = ViewFactory.addTextView (activity, parent, getString(R.string.ActHelp420_title),         0xFFFFFFFF,  0, null);
        versionView = ViewFactory.addTextView (activity, parent, "v1.0.21(148)  ",                        0xFFFFFFFF,  1, null);
        backButton  = ViewFactory.addImgBtn(activity, parent, false, R.mipmap.home_nor, R.mipmap.home_sel, new View.OnClickListener() {
            public void onClick (View view) {
                activity.finish();
            }});
        parent.addView(viewPager = new ViewPager(activity));
        helpImage = ViewFactory.addImageView(activity, parent, resId, ImageView.ScaleType.FIT_CENTER);

        titleView.setBackgroundColor(0x80000000);
        helpImage.setVisibility(View.GONE);

        // Must come before setAdapter so all pages exist when the pager first asks for the count.
        populatePages(parent);

        viewPager.setAdapter(new MyPageAdatpter(pageViews));
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void layoutViews(float width, float height) {
        // d is both the bar height and the back-button size. On 800x480, d = 480 * 0.085 = 40.8,
        // and the pager gets 439.2px below it.
        float d = Math.min(width, height) * 0.085f;
        float h = height - d;

        AppUtils.setViewFrame(0, 0, width, d, titleView);
        AppUtils.setViewFrame(0, 0, d, d, backButton);
        AppUtils.setViewFrame(width / 2f, 0, width / 2f, d, versionView);
        AppUtils.setViewFrame(0, d, width, h, helpImage);
        AppUtils.setViewFrame(0, d, width, h, viewPager);

        // Padding and text sizes scale with d. At d = 40.8 the padding is 10px, the version text
        // about 13.5px and the title about 16.3px.
        versionView.setPadding(0, 0, (int) (d * 0.25f), 0);
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.33f);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * 0.4f);

        // Three dots across 800px: x = (800 - 24 - 20) / 2 = 378, then 396 and 414. Each dot is
        // 8px square with its top 23px above the bottom.
        if (dotViews.size() > 0) {
            // centre the 8px indicator dots, 10px apart, near the bottom edge
            float x = (width - dotViews.size() * 8f - (dotViews.size() - 1) * 10f) / 2f;

            for (View v : dotViews) {
                AppUtils.setViewFrame(x, height - 8f - 15f, 8f, 8f, v);

                x += 8f + 10f;
            }

            // Initial colouring, so the current page is marked even before the pager reports a
            // selection.
            updateIndicator(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onReady () {

    }

    /**
     * Key 2, which is also the default when nothing is stored, picks the _2 image, and any other
     * key picks the _1 image. The (Integer) cast throws ClassCastException if the stored value is
     * of another type.
     */
    private int resolveHelpImage () {
        int controlKey = (Integer) PrefUtils.get(activity, "eCtrlModeKey", 2);
        int imageId = 0;
        String language = getString (R.string.help_language);

        if (!TextUtils.isEmpty (language)) {
            if (controlKey != 2) {
                if (language.equals ("zh")) imageId = R.mipmap.help_zh_1;
                else if (language.equals ("ja")) imageId = R.mipmap.help_ja_1;
                else if (language.equals ("de")) imageId = R.mipmap.help_de_1;
                else if (language.equals ("ko")) imageId = R.mipmap.help_ko_1;
                else imageId = R.mipmap.help_en_1;
            } else {
                if (language.equals ("zh")) imageId = R.mipmap.help_zh_2;
                else if (language.equals ("ja")) imageId = R.mipmap.help_ja_2;
                else if (language.equals ("de")) imageId = R.mipmap.help_de_2;
                else if (language.equals ("ko")) imageId = R.mipmap.help_ko_2;
                else imageId = R.mipmap.help_en_2;
            }
        }

        // Only an empty help_language leaves imageId at 0, so English _2 is the fallback.
        if (imageId == 0) imageId = R.mipmap.help_en_2;

        return imageId;
    }

    /**
     * The order is _3, _2, _1, so the last page is the _1 image. There is no empty check here, so
     * an empty language falls through to English.
     */
    private void populatePages(ViewGroup parent) {
        ArrayList<Integer> arr= new ArrayList<>();
        String language = getString (R.string.help_language);

        if (language.equals("zh")) {
            arr.add (R.mipmap.help_zh_3);
            arr.add (R.mipmap.help_zh_2);
            arr.add (R.mipmap.help_zh_1);
        } else if (language.equals("ja")) {
            arr.add (R.mipmap.help_ja_3);
            arr.add (R.mipmap.help_ja_2);
            arr.add (R.mipmap.help_ja_1);
        } else if (language.equals("de")) {
            arr.add (R.mipmap.help_de_3);
            arr.add (R.mipmap.help_de_2);
            arr.add (R.mipmap.help_de_1);
        } else if (language.equals("ko")) {
            arr.add (R.mipmap.help_ko_3);
            arr.add (R.mipmap.help_ko_2);
            arr.add (R.mipmap.help_ko_1);
        } else {
            arr.add (R.mipmap.help_en_3);
            arr.add (R.mipmap.help_en_2);
            arr.add (R.mipmap.help_en_1);
        }

        dotViews.clear();
        pageViews.clear();

        for (Integer i : arr) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View view = inflater.inflate(R.layout.help_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.helpImg);

            imageView.setImageResource(i);
            pageViews.add(view);

            if (arr.size() > 1)
                dotViews.add(ViewFactory.addFrame(activity, parent, 0));
        }
    }

    /**
     * Compares each dot's position with index: the match turns red and the others grey. An index
     * outside the list greys them all.
     */
    private void updateIndicator (int index) {
        int i = 0;

        for (View v : dotViews) {
            v.setBackgroundColor (index == i? 0xFFFF0000: 0xFF999999);

            i++;
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        updateIndicator (i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * A static nested class, so it keeps no reference to the fragment and just serves whatever
     * list it is given.
     */
    public static class MyPageAdatpter extends PagerAdapter {
        public List<View> pages;

        public MyPageAdatpter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        //验证当前显示的view是否由instantiateItem来生成
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        //instantiateItem是为了载入不同的View到ViewPager中
        public Object instantiateItem (ViewGroup cntr, int n) {
            View view = pages.get(n);

            // Inserted at child index 0. Returning the same view makes it the page key that
            // isViewFromObject matches by identity.
            cntr.addView(view, 0);

            return view;
        }

        @Override
        //destroyItem是从ViewPager中剔除不同的View
        public void destroyItem (ViewGroup cntr, int n, Object object) {
            // Detaches only; the view stays in pages and is re-added if the pager needs that page
            // again.
            cntr.removeView ((View) object);
        }
    }
}
