/*
 * Builds a full-screen help screen with a translucent title bar, a back button that finishes the
 * host activity, a version label, and a help image picked from the string resource help_language.
 * initViews must run first: it creates every view and fills pageViews, which layoutViews then
 * sizes from the available width and height. A hidden ViewPager backed by pageViews sits beneath
 * the banner image. Indicator dots, when any exist, are recoloured through onPageSelected.
 */
package com.activity.home.fragment;

import android.graphics.Color;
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

import unnamed.AppUtils;
import unnamed.ViewFactory;

/**
 * 帮助界面
 */
public class FrgmHelp720S extends FrgmBasic implements ViewPager.OnPageChangeListener{
    public ViewPager viewPager = null;
    public static final String TAG = "FrgmHelp720S";
    public TextView titleView = null;
    public TextView versionView = null;
    public lxImg backButton = null;
    public ImageView bannerView = null;

    /**
     * This list is shared by reference with the adapter, which is why buildPages empties and
     * refills it instead of assigning a new list.
     */
    public final List<View> pageViews = new ArrayList<>();
    public final List<View> dotViews = new ArrayList<>();
    /**
     * Each pager position is an entry in pages, and the view itself serves as the key object the
     * pager tracks.
     */
    public class MyPageAdatpter extends PagerAdapter{
        public List<View> pages;
        public MyPageAdatpter(List<View> pages) {
            this.pages = pages;
        }
        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public Object instantiateItem(ViewGroup v, int position) {
            // Returning the added view lets isViewFromObject match it with a plain identity check.
            v.addView(pages.get(position), 0);
            return pages.get(position);
        }
        @Override
        public void destroyItem(ViewGroup v, int position, Object obj) {
            v.removeView((View) obj);
        }
    }

    /**
     * Languages "zh", "ja", "de" and "ko" have their own image, and any other non-empty value, for
     * example "fr", falls back to English. An empty value keeps rc at 0, which the last check also
     * maps to English.
     */
    private int getHelpImageRes(){
        int rc = 0;
        String s = getString(R.string.help_language);
        if (!TextUtils.isEmpty(s)) {
            rc = R.mipmap.gps_help_en;
            if (s.equals("zh")) {
                rc = R.mipmap.gps_help_zh;
            } else if (s.equals("ja")) {
                rc = R.mipmap.gps_help_ja;
            } else if (s.equals("de")) {
                rc = R.mipmap.gps_help_de;
            } else if (s.equals("ko")){
                rc = R.mipmap.gps_help_ko;
            }
        }
        if(rc == 0){
            rc = R.mipmap.gps_help_en;
        }
        return rc;
    }
    /**
     * One help_item page is inflated per listed image, plus one dot per page in vg only when
     * several images are listed. Every language branch lists exactly one image, so no dots result
     * here.
     */
    private void buildPages(ViewGroup vg){
        List<Integer> lsImgRes = new ArrayList<>();
        {
            String s = getString(R.string.help_language);
            if (s.equals("zh")) {
                lsImgRes.add(R.mipmap.gps_help_zh);
            } else if (s.equals("ja")) {
                lsImgRes.add(R.mipmap.gps_help_ja);
            } else if (s.equals("de")) {
                lsImgRes.add(R.mipmap.gps_help_de);
            } else if (s.equals("ko")){
                lsImgRes.add(R.mipmap.gps_help_ko);
            } else {
                lsImgRes.add(R.mipmap.gps_help_en);
            }
        }
        // Clearing first stops repeated calls from stacking duplicate pages or dots.
        dotViews.clear();
        pageViews.clear();
        for (int imgRes : lsImgRes) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.help_item, null);
            ImageView imageView = itemView.findViewById(R.id.helpImg);
            imageView.setImageResource(imgRes);
            pageViews.add(itemView);
            // page indicator dots only when there is more than one page
            if(lsImgRes.size() > 1)
                dotViews.add(ViewFactory.addFrame(activity, vg, 0));
        }
    }

    @Override
    public void initViews(ViewGroup vg) {
        int bannerImgRes = getHelpImageRes();

        vg.setBackgroundColor(0xFF292C2F);
        titleView = ViewFactory.addTextView(activity, vg, getString(R.string.ActHelp420_title), Color.WHITE, 0, null);
        versionView = ViewFactory.addTextView(activity, vg, "v1.0.21(148)  ", Color.WHITE, 1, null);
        backButton = ViewFactory.addImgBtn(activity, vg, false, R.mipmap.home_nor, R.mipmap.home_sel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        // Adding the pager before the banner puts the banner above it, since both get the same
        // frame.
        vg.addView(viewPager = new ViewPager(activity));
        bannerView = ViewFactory.addImageView(activity, vg, bannerImgRes, ImageView.ScaleType.FIT_CENTER);

        titleView.setBackgroundColor(0x80000000);
        // This has to precede setAdapter, because the adapter takes its page count from pageViews.
        buildPages(vg);
        viewPager.setAdapter(new MyPageAdatpter(pageViews));
        viewPager.addOnPageChangeListener(this);
        // With the pager gone, the banner image is the visible content under the title bar.
        viewPager.setVisibility(View.GONE);
    }

    @Override
    public void layoutViews(float totalWidth, float totalHeight) {
        // The bar is 8.5% of the shorter side: a 1080x1920 area gives 91.8 px, hence 36.72 px
        // title text, 30.29 px version text and 22 px right padding.
        float helpBarHeightPx = 0.085f * Math.min(totalWidth, totalHeight);
        float otherAreaHeight = totalHeight - helpBarHeightPx;

        AppUtils.setViewFrame(0, 0, totalWidth, helpBarHeightPx, titleView);
        AppUtils.setViewFrame(0, 0, helpBarHeightPx, helpBarHeightPx, backButton);
        AppUtils.setViewFrame(totalWidth / 2f, 0, totalWidth / 2f, helpBarHeightPx, versionView);

        AppUtils.setViewFrame(0, helpBarHeightPx, totalWidth, otherAreaHeight, bannerView);
        AppUtils.setViewFrame(0, helpBarHeightPx, totalWidth, otherAreaHeight, viewPager);

        versionView.setPadding(0, 0, (int)(helpBarHeightPx * 0.25f), 0);
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpBarHeightPx * 0.33f);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, helpBarHeightPx * 0.4f);

        if(dotViews.size() > 0){
            float dotWidth = 8;
            float gap = 10;
            // The row is dot widths plus gaps between them: three dots span 8*3 + 10*2 = 44, so
            // with width 1080 the first starts at 518 and the others follow 18 apart.
            float totalLength = dotWidth * dotViews.size() + gap * (dotViews.size() - 1);
            float dotLeft = (totalWidth - totalLength) / 2f;
            float dotBottom = totalHeight - dotWidth - 15f;
            for (View v : dotViews) {
                AppUtils.setViewFrame(dotLeft, dotBottom, dotWidth, dotWidth, v);
                dotLeft += (dotWidth + gap);
            }
            // Each layout pass moves the highlight back to the first dot, regardless of the
            // pager's current page.
            highlightDot(0);
        }
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        highlightDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The matching dot becomes red and all others grey, and an out-of-range position leaves them
     * all grey.
     */
    private void highlightDot(int position){
        for(int i = 0; i < dotViews.size(); i ++){
            dotViews.get(i).setBackgroundColor(position == i ? 0xffff0000 : 0xff999999);
        }
    }
}
