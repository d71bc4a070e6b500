/*
 * Preview fragment whose createAdapter returns CustomPreviewAdapter, so image pages use the custom
 * holder. newInstance attaches an empty Bundle, so reading the arguments finds a bundle rather
 * than null.
 */
package com.quasarel;

import android.os.Bundle;

import com.luck.picture.lib.PictureSelectorPreviewFragment;
import com.luck.picture.lib.adapter.PicturePreviewAdapter;

public class CustomPreviewFragment  extends PictureSelectorPreviewFragment {

    public static CustomPreviewFragment newInstance(){
        CustomPreviewFragment instance = new CustomPreviewFragment();
        instance.setArguments(new Bundle());
        return instance;
    }

    @Override
    public PicturePreviewAdapter createAdapter() {
        return new CustomPreviewAdapter();
    }

    @Override
    public String getFragmentTag() {
        return CustomPreviewFragment.class.getSimpleName(); // 用啥标记都行，自己能找到 FragmentManager 里对应的 Fragment
    }
}
