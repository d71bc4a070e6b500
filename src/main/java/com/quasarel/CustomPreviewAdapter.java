/*
 * Customises the picture-selector preview pager for images. onCreateViewHolder builds a
 * CustomPreviewImageHolder from its own layout for view type 1 and leaves other types to the
 * parent. The holder decodes each image to a bitmap with Glide and picks a view by shape. Long
 * images go to a zoomable SubsamplingScaleImageView, and others go to the inherited
 * coverImageView. Taps and long presses are wired on both views, so they behave the same whichever
 * one is showing.
 */
package com.quasarel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.luck.picture.lib.adapter.PicturePreviewAdapter;
import com.luck.picture.lib.adapter.holder.BasePreviewHolder;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.photoview.OnViewTapListener;
import com.luck.picture.lib.utils.ActivityCompatHelper;
import com.luck.picture.lib.utils.MediaUtils;
import com.mjx.holystone.R;

import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.target.CustomTarget;

public class CustomPreviewAdapter extends PicturePreviewAdapter {

    @NonNull
    @Override
    public BasePreviewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // view type 1: image item
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ps_custom_preview_image, viewGroup, false);
            return new CustomPreviewImageHolder(view);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    public static class CustomPreviewImageHolder extends BasePreviewHolder {

        public SubsamplingScaleImageView bigPreviewImage;

        public CustomPreviewImageHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void findViews(View itemView) {
            // Only the big view is looked up here; coverImageView comes from the parent holder.
            bigPreviewImage = (SubsamplingScaleImageView) itemView.findViewById(R.id.big_preview_image);
        }

        @Override
        public void loadImage(final LocalMedia media, final int position, final int itemViewType) {
            // If the context fails the library's validity check, nothing is loaded and both views
            // keep their previous content.
            if (!ActivityCompatHelper.assertValidRequest(itemView.getContext())) {
                return;
            }
            // Loading as a bitmap gives the pixel size needed to choose between the two views.
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(media.getAvailablePath())
                    .into(new CustomTarget<Bitmap>() {
                        // This callback and onLoadFailed are empty, so a cleared or failed load
                        // leaves both views unchanged.
                        @Override
                        public void onLoadCleared(@Nullable Drawable drawable) {

                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (MediaUtils.isLongImage(resource.getWidth(), resource.getHeight())) {
                                bigPreviewImage.setVisibility(View.VISIBLE);
                                // The start scale is the larger of the width and height ratios, so
                                // the image covers the screen both ways. Example: a 1080x1920
                                // screen and a 540x4000 image give max(2.0, 0.48) = 2.0. The image
                                // is doubled to screen width and shown from source point (0,0)
                                // with orientation 0.
                                final float minSize = Math.max((float)CustomPreviewImageHolder.this.screenWidth / resource.getWidth(), (float)CustomPreviewImageHolder.this.screenHeight / resource.getHeight());
                                bigPreviewImage.setImage(ImageSource.cachedBitmap(resource), new ImageViewState(minSize, new PointF(0, 0), 0));
                            } else {
                                // Hiding the big view keeps a reused holder from still showing an
                                // earlier long image.
                                bigPreviewImage.setVisibility(View.GONE);
                                coverImageView.setImageBitmap(resource);
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable drawable) {

                        }
                    });
        }

        @Override
        public void onClickBackPressed() {
            // loadImage shows the decoded bitmap in one of the two views, so a tap on either
            // triggers the listener's back action. Nothing happens while the listener is null.
            bigPreviewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != CustomPreviewImageHolder.this.mPreviewEventListener){
                        CustomPreviewImageHolder.this.mPreviewEventListener.onBackPressed();
                    }
                }
            });
            coverImageView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if(null != CustomPreviewImageHolder.this.mPreviewEventListener){
                        CustomPreviewImageHolder.this.mPreviewEventListener.onBackPressed();
                    }
                }
            });

        }

        @Override
        public void onLongPressDownload(final LocalMedia localMedia) {

            // Both views take the long press, as both take the tap in onClickBackPressed.
            View.OnLongClickListener download = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(null != CustomPreviewImageHolder.this.mPreviewEventListener){
                        CustomPreviewImageHolder.this.mPreviewEventListener.onLongPressDownload(localMedia);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            };
            bigPreviewImage.setOnLongClickListener(download);
            coverImageView.setOnLongClickListener(download);
        }
    }
}
