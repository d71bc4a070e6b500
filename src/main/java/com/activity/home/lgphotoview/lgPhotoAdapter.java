/*
 * Supplies a ViewPager with one page per stored file path. Each file is drawn as a zoomable
 * picture, and videos also get a play button that opens ActPlayer. instantiateItem decides for
 * each entry which file to draw and which to play, and may rewrite the list entry to the full-size
 * image or video once that file exists. getItemPosition rechecks thumbnail pages on each
 * notifyDataSetChanged and asks for a rebuild when the full file has appeared. Most list edits
 * lock on the list itself, and removeItem also deletes the file from storage.
 */
package com.activity.home.lgphotoview;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.almeDor.lxBtn;
import com.luck.picture.lib.photoview.PhotoView;
import com.mjx.holystone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.FileManager;
import unnamed.FileUtils;

public class lgPhotoAdapter extends PagerAdapter {
    public static final String  TAG             = "lgPhotoAdapter";
    /**
     * Page paths in pager order. The list is also the lock object, and instantiateItem and
     * getItemPosition may overwrite entries in place.
     */
    public final List<String>   items           = new ArrayList<String>();
    public LayoutInflater       inflater        = null;
    public String               title           = null;
    public Context              context         = null;
    public float                touchDownX      = 0;
    public float                touchDownY      = 0;
    public OnItemClickListener  listener        = null;
    /**
     * Appended to a video name to find its still, e.g. "v.avi" becomes "v.avi.pic". It is static
     * and not final, so a change reaches every adapter.
     */
    public static        String PIC_SUFFIX      = ".pic";

    public interface OnItemClickListener {
        void onItemClick(String path);
    }

    public lgPhotoAdapter(Context context) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        synchronized (items) {
            items.clear();
        }
    }

    public lgPhotoAdapter(Context context, ArrayList<String> items) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        synchronized (this.items) {
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public String getItem(int index) {
        synchronized (items) {
            if (index < 0 || index >= items.size()) {
                return null;
            }
            return items.get(index);
        }
    }

    /**
     * Empty or already present paths are skipped, so this route adds no duplicates; the pager is
     * not notified here.
     */
    public void addItem(String path) {
        if (TextUtils.isEmpty(path)) return;
        synchronized (items) {
            if (!containsItem(path)) {
                items.add(path);
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Deletes the file from storage, then removes the first equal entry by value. An out-of-range
     * index does nothing, and notifyDataSetChanged is left to the caller.
     */
    public void removeItem(int index) {
        synchronized (items) {
            if (index >= 0 && index < items.size()) {
                String path = items.get(index);
                if (path != null) {
                    FileUtils.deleteFile(context, path);
                    items.remove(path);
                }
            }
        }
    }

    /**
     * Returns -1 for an empty query and -2 when nothing matches.
     */
    public int indexOfItem(String item) {
        if (TextUtils.isEmpty(item)) return -1;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                String path = items.get(i);
                if (path != null && path.equals(item)) {
                    return i;
                }
            }
        }
        return -2;
    }

    /**
     * Returns -1 only when both arguments are empty; a single empty argument simply never matches.
     */
    public int indexOfEitherItem(String item1, String item2) {
        if (TextUtils.isEmpty(item1) && TextUtils.isEmpty(item2)) return -1;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                String path = items.get(i);
                if ( path != null &&( path.equals(item1) || path.equals(item2) ) ) {
                    return i;
                }
            }
        }
        return -2;
    }

    /**
     * An empty path counts as present, which is how addItem drops it. No lock is taken here, while
     * addItem calls it under the list lock.
     */
    public boolean containsItem(String path) {
        if (TextUtils.isEmpty(path)) return true;
        for (String item : items) {
            if (item != null && item.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Example: a page drawing "/d/Thumbnail/Thumbnail_a.jpg" after "/d/a.jpg" has appeared gets
     * its entry switched to "/d/a.jpg" and POSITION_NONE. The pager then destroys it, and
     * instantiateItem rebuilds it with the full image. Pages drawing an ".avi.pic" still are
     * rebuilt on every notify; others keep the default.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        View ll = (View) object;
        Object tag = ll.getTag();
        if (tag instanceof PhotoView) {
            PhotoView photoView = (PhotoView) tag;
            Object o = photoView.getTag();
            if (o instanceof String) {
                String path = (String) o;
                if( AppUtils.hasExtension(path,"jpg","png","jpeg" ) && path.contains("Thumbnail/Thumbnail_") ){
                    String path2 = path.replace("Thumbnail/Thumbnail_","");
                    if( FileUtils.exists(path2) ){
                        int index = items.indexOf(path);
                        if( index >= 0 ){
                            items.set(index,path2);
                            ll.setTag(path2);
                            return POSITION_NONE;
                        }
                    }
                }else if( path.endsWith(".avi"+PIC_SUFFIX) ){
                    return POSITION_NONE;
                }
            }
        }
        return super.getItemPosition(object);
    }

    /**
     * Returns the live list, not a copy; edits through it take no lock and reach the pager only
     * after notifyDataSetChanged.
     */
    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items, String title) {
        this.title = title;
        synchronized (this.items) {
            this.items.clear();
            if (items != null && items.size() > 0) {
                this.items.addAll(items);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Builds one page. The root's tag holds the PhotoView so getItemPosition can read back the
     * drawn path, and a null entry returns the bare page before any image or button setup.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View ll = inflater.inflate(R.layout.lg_photo_adapter, null);
        PhotoView photoView = ll.findViewById(R.id.PhotoViewImgView);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ll.setTag(photoView);
        String path = items.get(position);
        if (path == null) {
            return ll;
        }
		int size = items.size();
		// path is the image shown, playPath the file handed to the player
		String playPath;
        if( AppUtils.hasExtension(path,"avi")){
			try{
				File file = new File(path);
				String name = file.getName();
				long length = file.length();
				// For "/d/v.avi": the name is "v.avi" and the prefix "/d/", so the still is
				// "/d/Thumbnail/Thumbnail_v.avi.pic" while the video stays the play target.
				String sPath = path.substring(0,path.length()-name.length() ) + "Thumbnail/Thumbnail_" + name+PIC_SUFFIX;
				playPath = path;
				path = sPath;
			}catch (Exception e){
				playPath = path;
			}

		}else if(path.endsWith(".avi"+PIC_SUFFIX)){
			// E.g. "/d/Thumbnail/Thumbnail_v.avi.pic" maps to "/d/v.avi". If that video exists,
			// the list entry becomes it while the still is drawn; otherwise playPath stays the
			// still, which marks the page as an unplayable AVI below.
			playPath = path.replace("Thumbnail/Thumbnail_","").replace(".avi.pic",".avi");
			if( FileUtils.exists( playPath )){
				items.set(position,playPath);
			}else {
				playPath = path;
			}
        }else if( AppUtils.hasExtension(path,"jpg","png","jpeg" ) && path.contains("Thumbnail/Thumbnail_") ){
            // A thumbnail is replaced by its full-size file, on the page and in the list, when
            // that file exists. playPath is not a video either way, so the play button stays
            // hidden.
            String sPath = path.replace("Thumbnail/Thumbnail_","");
            if( FileUtils.exists(sPath) ){
                items.set(position,sPath);
                playPath = path;
                path = sPath;
            }else {
                playPath = path;
            }
        }else {
            playPath = path;
        }

        photoView.setTag(path);

        if (!TextUtils.isEmpty(path)) {
            // MOV, MP4 and plain AVI paths are drawn from their ".pic" sibling, e.g. "/d/x.mp4"
            // from "/d/x.mp4.pic".
            if( AppUtils.hasExtension(path,"mov","mp4","avi" ) ){
                FileManager.getInstance().load(new File(path+PIC_SUFFIX)).into(photoView);
            }else {
                FileManager.getInstance().load(new File(path)).into(photoView);
            }
        }

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OnItemClickListener listener = lgPhotoAdapter.this.listener;
                if (listener != null) {
                    listener.onItemClick((view.getTag() != null ? view.getTag().toString() : null));
                }
            }
        });

        // A playPath still ending in ".avi.pic" means no video was found. The button then shows at
        // half opacity and is clickable only if playPath passes the video extension check.
        boolean isAVIPath = playPath.endsWith(".avi"+PIC_SUFFIX);
        boolean isVideo = AppUtils.hasExtension(playPath,"mov", "mp4", "avi");

        lxBtn btnVideo = ll.findViewById(R.id.PhotoViewVideoBtn);
        btnVideo.setImages(false, R.mipmap.file_playbtn_def, R.mipmap.file_playbtn_sel);
        btnVideo.setVisibility(isVideo || isAVIPath ? View.VISIBLE : View.GONE);
        btnVideo.setAlpha(isAVIPath ? 0.5f : 1.0f);
        btnVideo.setTag(playPath);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof String) {
                    String playPath = (String) tag;
                    String name = (new File(playPath)).getName();
                    Intent intent = new Intent(context, ActPlayer.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing player in the task forward with
                    // this intent instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("PlayPathKey", playPath);
                    intent.putExtra("PlayTitleKey", name);
                    intent.putExtra("PlayDateTimeKey", "");
                    context.startActivity(intent);
                }
            }
        });

        btnVideo.setClickable(isVideo);

        // The pager needs the page added to the container here; the view returned is the key used
        // by isViewFromObject and destroyItem.
        container.addView(ll);

        return ll;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }
}
