/*
 * Manages a horizontal strip of attachment thumbnails for files such as images and videos, up to
 * maxCount, with a tip text and an add button. addItem validates the path, creates an UiItemV
 * inside the scroll view's container, then lays the strip out again. Each item can upload its file
 * through the Zendesk Support UploadProvider and keep the returned token. getTokenList and the
 * count methods then summarise those results. Tapping the tip or add button reports Add to the
 * ItemsListener; tapping an item removes it and reports Sub. Access to the items list goes through
 * synchronized blocks on the list itself.
 */
package com.almeDor;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.mjx.holystone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.zendesk.service.ErrorResponse;
import unnamed.AppUtils;
import com.bumptech.glide.request.RequestOptions;
import com.zendesk.service.ZendeskCallback;
import unnamed.ViewFactory;

import zendesk.support.Support;
import zendesk.support.UploadProvider;
import zendesk.support.UploadResponse;

public class lxItemsView extends FrameLayout implements View.OnClickListener {
    public static final String TAG = "lxItemsView";

    /**
     * One square thumbnail with a close icon in its top-right corner. A tap anywhere on it calls
     * itemListener with code 0.
     */
    public static class UiItemV extends FrameLayout {
        public ImageView thumbnail = null;
        public ImageView closeButton = null;
        public Context context = null;
        public String path = null;
        public String token = null;
        public UploadResponse response = null;
        /**
         * Upload result: 0 means never uploaded, reset, or still in flight; 1 means success; -1
         * means error.
         */
        public int uploadState = 0;

        public ItemClickListener itemListener = null;
        public UploadListener uploadListener = null;

        public interface ItemClickListener {
            void onItemClick(UiItemV ui, int code);
        }

        public interface UploadListener {
            void onUploadResult(UiItemV ui, UploadResponse result, ErrorResponse error);
        }

        /**
         * The path is stored only if it is non-empty. With an empty path the item is still created
         * but stays with a null path and no thumbnail.
         */
        public static UiItemV create(@NonNull Context context, ViewGroup parent, String path, ItemClickListener listener) {
            UiItemV uiItem = new UiItemV(context);
            uiItem.itemListener = listener;
            uiItem.loadThumbnail(path);
            if (parent != null) parent.addView(uiItem);
            return uiItem;
        }

        public UiItemV(@NonNull Context context) {
            super(context);
            initView(context);
        }

        public UiItemV(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            initView(context);
        }

        public UiItemV(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView(context);
        }

        public final void initView(Context context) {
            this.context = context;
            // 创建缩略图View:
            thumbnail = ViewFactory.addImageView(this.context, UiItemV.this, 0, true);
            // 创建关闭按钮:
            closeButton = ViewFactory.addImageView(this.context, UiItemV.this, R.mipmap.wds_close_big_nor, true);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UiItemV.this.itemListener != null) {
                        UiItemV.this.itemListener.onItemClick(UiItemV.this, 0);
                    }
                }
            });
        }

        /**
         * 是否是图片
         */
        public boolean isImage() {
            return AppUtils.hasExtension(path, "jpeg", "jpg", "png", "gif");
        }

        /**
         * 是否是video
         */
        public boolean isVideo() {
            return AppUtils.hasExtension(path, "mov", "mp4", "avi", "3gp");
        }

        public void reset() {
            token = null;
            response = null;
            uploadState = 0;
        }

        /**
         * Returns -1 for an empty path, leaving the old path. Otherwise Glide loads the file as a
         * bitmap sized down to 100x100 into the thumbnail, and the method returns 0.
         */
        public int loadThumbnail(String path) {
            if (TextUtils.isEmpty(path)) return -1;
            this.path = path;
            Glide.with(context)
                    .asBitmap()
                    .load(path)
                    .apply(new RequestOptions().override(100, 100))
                    .into(thumbnail);
            return 0;
        }

        public int upload(UploadListener listener) {
            if (TextUtils.isEmpty(path)) return -1;
            UploadProvider provider = Support.INSTANCE.provider().uploadProvider();
            File file = new File(path);
            // The previous result is cleared before the request, so a stale token is never
            // reported while the new upload is pending.
            this.uploadListener = listener;
            this.token = null;
            this.response = null;
            this.uploadState = 0;
            String mime = isVideo() ? "video/mp4" : isImage() ? "image/png" : "audio/*";

            // 上传反馈, 获取token:
            provider.uploadAttachment(path, file, mime, new ZendeskCallback<UploadResponse>() {
                @Override
                public void onSuccess(UploadResponse uploadResponse) {
                    // 记录token和结果
                    UiItemV.this.uploadState = 1;
                    UiItemV.this.response = uploadResponse;
                    UiItemV.this.token = uploadResponse.getToken();

                    if (uploadListener != null) {
                        uploadListener.onUploadResult(UiItemV.this, uploadResponse, null);
                    }
                }

                @Override
                public void onError(ErrorResponse apiError) {
                    // 记录结果
                    UiItemV.this.uploadState = -1;
                    if (uploadListener != null) {
                        uploadListener.onUploadResult(UiItemV.this, null, apiError);
                    }
                }
            });

            // 0 only means the request was issued. The outcome arrives later through
            // UploadListener.
            return 0;
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            super.setLayoutParams(params);
            if (params.width < 0 || params.height < 0) return;
            float w = params.width;
            float h = params.height;
            // The close button is a square half the size of the item's smaller side, placed at the
            // right edge. For an 80x80 item it is 40x40 at x 40, and the item's corner radius is
            // 6.
            float size = Math.min(w, h) * 0.5f;
            AppUtils.setViewFrame(0, 0, w, h, thumbnail);
            AppUtils.setViewFrame(w - size, 0, size, size, closeButton);
            AppUtils.setRoundBackground(-2131824914, 0, 0, size * 0.15f, UiItemV.this);
        }
    }

    public enum ItemAction {
        Add, Sub
    }

    public interface ItemsListener {
        void onItemAction(lxItemsView itemsV, ItemAction action);
    }

    public Context context = null;

    public TextView tipView = null;
    public lxImg addButton = null;
    public HorizontalScrollView scrollView = null;
    public FrameLayout itemContainer = null;

    // 视图列表:
    public List<UiItemV> items = new ArrayList<>();
    /**
     * Default limit; create replaces it with its max argument.
     */
    public int maxCount = 4;
    public ItemsListener listener = null;
    /**
     * Sizes cached from the last valid layout params so that add, remove and clear can lay the
     * strip out again. While they are still 0, layoutItems does nothing.
     */
    public float viewWidth = 0, viewHeight = 0;

    public lxItemsView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public lxItemsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public lxItemsView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public static lxItemsView create(@NonNull Context context, ViewGroup parent, String tip, int max, ItemsListener listener) {
        lxItemsView itemsView = new lxItemsView(context);

        itemsView.listener = listener;
        itemsView.maxCount = max;
        itemsView.setTip(tip);
        if (parent != null) parent.addView(itemsView);

        return itemsView;
    }

    public final void initView(Context context) {
        this.context = context;

        // The container lives inside the horizontal scroll view. The tip and add button are added
        // afterwards, so they are drawn above the thumbnails.
        addView(scrollView = new HorizontalScrollView(this.context));
        scrollView.addView(itemContainer = new FrameLayout(this.context));

        tipView = ViewFactory.addTextView(this.context, lxItemsView.this,
                null, 0xffb5b5b6, -1, lxItemsView.this);
        // Both the tip and the add button are given this view as click listener, and onClick
        // handles both as Add.
        addButton = ViewFactory.addImgBtn(this.context, lxItemsView.this,
                false, R.mipmap.feed_add_nor, R.mipmap.feed_add_sel, (View.OnClickListener) lxItemsView.this);
    }

    public final UiItemV.ItemClickListener itemListener
            = new UiItemV.ItemClickListener() {
        @Override
        public void onItemClick(UiItemV ui, int code) {
            // Removal matches by path, so tapping any item deletes it before the listener hears
            // Sub.
            lxItemsView.this.removeItem(ui);
            if (listener != null) {
                listener.onItemAction(lxItemsView.this, ItemAction.Sub);
            }
        }
    };

    /**
     * 添加一张图片
     */
    public int addItem(String path) {
        // 检查图片:
        int ret = checkItem(path);
        if (ret != 0) return ret;

        // 添加图片:
        synchronized (items) {
            // 检查图片数量:
            if (items.size() >= maxCount) {
                return 2;
            } else {
                // 创建UI:
                UiItemV uiItemV = UiItemV.create(context, itemContainer, path, itemListener);
                items.add(uiItemV);
            }
        }

        // 重排布局:
        layoutItems(viewWidth, viewHeight);
        return ret;
    }

    /**
     * 检查item.
     *
     * @return -1=path为空, 1=重复项, 0=ok;
     */
    public int checkItem(String path) {
        if (TextUtils.isEmpty(path)) return -1;

        // 检查重复项:
        boolean beDup = false;
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                if (path.equals(uiItemV.path)) {
                    beDup = true;
                    break;
                }
            }
        }
        return beDup ? 1 : 0;
    }

    /**
     * 清空列表
     */
    public void clear() {
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                itemContainer.removeView(uiItemV);
            }
            // Views are detached from the container first, then the list is emptied, so no
            // thumbnail stays on screen.
            items.clear();
        }
        layoutItems(viewWidth, viewHeight);
    }

    /**
     * 删除指定项
     */
    public int removeItem(UiItemV item) {
        if (item == null || TextUtils.isEmpty(item.path))
            return -1;
        boolean beRemoved = false;
        synchronized (items) {
            // The loop breaks right after items.remove; continuing a for-each over a list that has
            // just been modified would throw ConcurrentModificationException.
            for (UiItemV uiItemV : items) {
                if (item.path.equals(uiItemV.path)) {
                    // 删除:
                    itemContainer.removeView(uiItemV);
                    items.remove(uiItemV);
                    beRemoved = true;
                    break;
                }
            }
        }
        if (beRemoved) {
            layoutItems(viewWidth, viewHeight);
        }
        // Returns 1 if an item with that path was removed, 0 if none matched, and -1 for a null
        // item or empty path.
        return beRemoved ? 1 : 0;
    }

    /**
     * 重置状态:
     */
    public void reset() {
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                uiItemV.reset();
            }
        }
    }

    /**
     * 获取剩余可选数量
     */
    public int getFreeCount() {
        // 返回可添加的数量
        return maxCount - items.size();
    }

    public int getMaxCount() {
        return maxCount;
    }

    /**
     * 获取上传token列表
     */
    public List<String> getTokenList() {
        List<String> tokenList = new ArrayList<>();
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                if (uiItemV.uploadState == 1 && !TextUtils.isEmpty(uiItemV.token)) {
                    tokenList.add(uiItemV.token);
                }
            }
        }
        return tokenList;
    }

    /**
     * 获取已上传数量
     */
    public int getUpLoadCount() {
        int count = 0;
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                if (uiItemV.uploadState != 0)
                    count++;
            }
        }
        return count;
    }

    /**
     * 获取已上传完毕得数量
     */
    public int getUpLoadOkCount() {
        int count = 0;
        synchronized (items) {
            for (UiItemV uiItemV : items) {
                if (uiItemV.uploadState == 1)
                    count++;
            }
        }
        return count;
    }

    /**
     * 重排布局:
     */
    public final void layoutItems(final float w, final float h) {
        if (w <= 0 || h <= 0) return;

        synchronized (items) {
            // 设置tipView可见性:
            tipView.setVisibility(items.size() > 0 ? GONE : VISIBLE);
            // 排列UI:
            float left = 0, space = h * 1.2f;
            for (UiItemV uiItemV : items) {
                AppUtils.setViewFrame(left, 0, h, h, uiItemV);
                left += space;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tipView) {
            if (listener != null) {
                listener.onItemAction(lxItemsView.this, ItemAction.Add);
            }
        } else if (v == addButton) {
            if (listener != null) {
                listener.onItemAction(lxItemsView.this, ItemAction.Add);
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (params.width < 0 || params.height < 0) return;
        float w = params.width, h = params.height;
        // For example, w=400 and h=60 put the add button at 340 as a 60x60 square, the tip at x 15
        // with width 325, and the scroll view at width 340.
        float padding = h * 0.25f;
        viewWidth = w;
        viewHeight = h;

        // 设置添加按钮和提示文本
        AppUtils.setViewFrame(w - h, 0, h, h, addButton);
        AppUtils.setViewFrame(padding, 0, w - h - padding, h, tipView);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.33f);
        AppUtils.setViewFrame(0, 0, w - h, h, scrollView);

        // 设置容器:
        AppUtils.setViewFrame(0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, h, itemContainer);

        // 设置items
        layoutItems(viewWidth, viewHeight);
    }

    public void setTip(CharSequence tip) {
        tipView.setText(tip);
    }
}
