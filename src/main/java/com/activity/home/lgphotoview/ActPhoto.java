/*
 * Shows a list of picture and video paths in a swipeable pager, and lets the user delete, share or
 * inspect the current item. onLayoutInit reads the paths, the selected item and the local-file
 * flag from the launch Intent, inflates the layout through bindViews, and opens the pager on the
 * selected item. onLayoutChanged then sizes every view from the screen dimensions. Each deletion
 * is recorded in deletedPaths, which goes back to the caller as the "DelPaths" extra when the user
 * leaves by back or by the return button. For non-local files, a deletion also sends a delete
 * command to the SD card when one is connected.
 */
package com.activity.home.lgphotoview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.activity.basic.ActBasic;
import com.almeDor.lxImg;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.FileManager;
import unnamed.SdCardCommander;

public class ActPhoto extends ActBasic
{
    public static final String TAG6 = "ActPhoto";
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Intent extra keys read in onLayoutInit; the launching code must use the same strings for the
     * selected path, the path array, the bottom-button flag and the local-file flag.
     */
    public static final String CUR_SEL_ITEM_KEY = "eCurSelItem";
    public static final String PATH_LIST_KEY = "ePathListKey";
    public static final String HAS_BTM_BTN_KEY = "eHasBtmBtnKey";
    public static final String IS_LOCAL_FILE_KEY = "eIsLocadFile";

    public boolean hasBtmBtn = false;
    public String  curSelItem = null;
    public String[] pathList = null;
    public boolean isLocalFile = true;//是否为本地文件  本地文件无需发SD卡删除

    public FrameLayout mainView = null;
    public FrameLayout topView = null;
    public TextView countText;
    public TextView titleText = null;
    public lxImg  deleteBtn;
    public lxImg  fileInfoBtn;
    public lxImg  shareBtn;
    public lxImg  returnBtn;

    public lgPicViewPager viewPager = null;
    public lgPhotoAdapter adapter = null;
    public lxPromitView promptView2 = null;

    /**
     * Paths removed during this session, in deletion order and without duplicates;
     * finishWithDeletedPaths hands them back to the caller, and onLayoutInit clears them.
     */
    public final List<String> deletedPaths = new ArrayList<>();
    /**
     * Deletes the current item whichever dialog button was pressed, since which is never checked.
     */
    public DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            deleteCurrent();
        }
    };

    public ViewGroup titleContainer = null;
    public ViewGroup rootContainer = null;

    // Formats the first run of digits in the file name (yyyyMMddHHmmss) as a date-time
    public static String formatTimeFromName(String fileNameOrPath)
    {
        // Null input gives null, which is then passed straight to setText by the callers.
        if (fileNameOrPath == null)
        {
            return null;
        }

        // Only the last path segment is scanned, so digits in folder names never count.
        String fileName = new File(fileNameOrPath).getName();
        StringBuilder datetime = new StringBuilder();
        boolean flag = false;
        // Collects the first unbroken run of digits and stops at the first non-digit after it, so
        // in "A_12ab345.jpg" only "12" is taken.
        for(int i = 0; i < fileName.length(); ++i)
        {
            char ch = fileName.charAt(i);
            if ( ch >= '0' && ch <= '9')
            {
                datetime.append(ch);
                flag = true;
            }
            else if (flag)
            {
                break;
            }
        }

        // Fewer than 14 digits returns the bare file name; digits past the 14th are ignored, so
        // "IMG_12345678901234_x.jpg" becomes "1234-56-78 90:12:34".
        return (datetime.length() < 14) ? fileName : datetime.substring(0, 4) + "-" + datetime.substring(4, 6) + "-" +
                datetime.substring(6, 8) + " " + datetime.substring(8, 10) + ":" + datetime.substring(10, 12) + ":" +
                datetime.substring(12, 14);
    }

    @Override
    public void onLayoutInit()
    {
        titleContainer = getViewGroup(1);
        rootContainer = getViewGroup(2);
        // Without both containers nothing is inflated or bound, so every view field stays null.
        if (titleContainer == null || rootContainer == null) return ;

        titleContainer.setVisibility(View.VISIBLE);
        rootContainer.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        hasBtmBtn     = intent != null && intent.getBooleanExtra(HAS_BTM_BTN_KEY, false);
        curSelItem    = intent == null ? null : intent.getStringExtra(CUR_SEL_ITEM_KEY);
        pathList      = intent == null ? null : intent.getStringArrayExtra(PATH_LIST_KEY);
        // When the extra is absent the flag defaults to true, which treats the files as local and
        // skips SD card deletion.
        isLocalFile   = (intent != null && intent.getBooleanExtra(IS_LOCAL_FILE_KEY, true));

        if(pathList != null)
        {
            String picExt = lgPhotoAdapter.PIC_SUFFIX;
            for(String string : pathList)
            {

                // For a video, the refresh targets the path with the adapter's picture suffix
                // appended; only the loop variable changes, so pathList keeps the original paths.
                if(AppUtils.hasExtension(string, "mov", "mp4", "avi"))
                {
                    string += picExt;
                }

                FileManager.getInstance().refreshFile(new File(string));
            }
        }

        // Inflated with attachToRoot false and then added explicitly, so the layout params come
        // from rootContainer without attaching twice.
        View contentView = LayoutInflater.from(this).inflate(R.layout.act_photo, rootContainer, false);
        rootContainer.addView(contentView);

        // bindViews creates the adapter and the pager, so it must run before anything below uses
        // them.
        bindViews(contentView);

        deletedPaths.clear();

        if(pathList != null)
        {
            String[] strings = pathList;
            int length = pathList.length;
        }

        if(pathList != null && pathList.length > 0)
        {
            adapter.setItems(Arrays.asList(pathList), null);
            // An unknown or null selection gives a negative index and falls back to the first
            // page; for example, 5 paths with the third selected gives index 2 and the label
            // "3/5".
            int curPos = adapter.indexOfItem(curSelItem);
            if(curPos < 0)
            {
                curPos = 0;
            }
            else
            if(curPos >= pathList.length)
            {
                curPos = pathList.length - 1;
            }

            countText.setText((curPos + 1) + "/" + pathList.length);
            titleText.setText(formatTimeFromName(pathList[curPos]));
            viewPager.setCurrentItem(curPos);
        }

        // With no paths the adapter stays empty, so delete, info and share start disabled.
        setButtonsEnabled(adapter.getCount() > 0);
    }

    @Override
    public void onLayoutChanged(float a, float b)
    {
        // Sorting the two sizes lays the screen out as landscape whatever order they arrive in;
        // for a=1080 and b=2340, maxSide is 2340, minSide 1080, hMargin 27 and the bar height side
        // is 118.8.
        float maxSide = Math.max(a,b);
        float minSide = Math.min(a,b);
        float hMargin = minSide * 0.025F;
        float side = minSide * 0.11F;

        AppUtils.setViewFrame(0,0,maxSide,minSide,promptView2);

        AppUtils.setViewFrame(0, 0, maxSide, side, topView);
        // Return button and count label sit at the left of the top bar, with the count three
        // bar-heights wide.
        AppUtils.setViewFrame(hMargin, 0, side, side, returnBtn);
        AppUtils.setViewFrame(hMargin + side + hMargin, 0, side * 3, side, countText);
        // The title spans the whole bar, so it stays centred in the screen no matter how wide the
        // buttons are.
        AppUtils.setViewFrame(0, 0, maxSide, side, titleText);

        // Delete, info and share are placed right to left from the right margin, each one
        // bar-height square.
        AppUtils.setViewFrame(maxSide - side - hMargin, 0, side, side, deleteBtn);
        AppUtils.setViewFrame(maxSide - side - hMargin - side, 0, side, side, fileInfoBtn);
        AppUtils.setViewFrame(maxSide - side - hMargin - side - side, 0, side, side, shareBtn);

        AppUtils.setViewFrame(0, 0, maxSide, minSide, viewPager);

        // Text is 40% of the bar height in pixels, so 47.52 px in the example above.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, side * 0.4F);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, side * 0.4F);

    }

    @Override
    public void onBackPressed() {
        // Back always goes through finishWithDeletedPaths, so the caller gets the deletion list;
        // super is not called.
        finishWithDeletedPaths();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // AppUtils.cleanup runs before the base class tears down.
        AppUtils.cleanup();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void bindViews(View contentView)
    {
        mainView = contentView.findViewById(R.id.ActPhotoMainView);
        topView = contentView.findViewById(R.id.ActPhotoTopView);
        countText = contentView.findViewById(R.id.ActPhotoCountText);
        titleText = contentView.findViewById(R.id.ActPhotoTitleText);
        deleteBtn = contentView.findViewById(R.id.ActPhotoDelBtn);
        deleteBtn.setImages(false, R.mipmap.file_delete_nor, R.mipmap.file_delete_sel);
        fileInfoBtn = contentView.findViewById(R.id.ActPhotoFileInFoBtn);
        fileInfoBtn.setImages(false, R.mipmap.fileinfor_nor, R.mipmap.fileinfor_sel);
        shareBtn = contentView.findViewById(R.id.ActPhotoShareBtn);
        shareBtn.setImages(false, R.mipmap.setup_shear_nor, R.mipmap.setup_shear_sel);
        returnBtn = contentView.findViewById(R.id.ActPhotoReturnBtn);
        returnBtn.setImages(false, R.mipmap.returnbtn_hig, R.mipmap.returnbtn_sel);

        viewPager = contentView.findViewById(R.id.ActPhotoViewPager);
        adapter = new lgPhotoAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Tapping any page toggles the top bar between visible and gone.
        adapter.listener = new lgPhotoAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(String path)
            {
                topView.setVisibility(topView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        };

        deleteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Asks for confirmation first; only an Ok result deletes the item and hides the
                // prompt.
                promptView2.showInfo(getString(R.string.promitview_title),getString(R.string.promitview_MakeSureDelFile),
                getString(R.string.promitview_cancel),
                getString(R.string.promitview_determine),
                0L,
                new lxPromitView.PromptListener()
                {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result)
                    {
                        if(result == lxPromitView.PromptResult.Ok)
                        {
                            deleteCurrent();
                            view.hide();
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView messageText)
                    {

                    }
                });
            }
        });

        fileInfoBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The pager's current position selects the path, so the info and share actions
                // always act on the visible page.
                int idx = viewPager.getCurrentItem();
                String path = adapter.getItem(idx);
                showFileInfo(path);
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int idx = viewPager.getCurrentItem();
                String path = adapter.getItem(idx);
                shareFile(path);
            }
        });

        returnBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithDeletedPaths();
            }
        });

        // Added after the other children of the FrameLayout so it draws above them;
        // onLayoutChanged stretches it over the whole screen.
        promptView2 = new lxPromitView(this);
        mainView.addView(promptView2);
    }

    public final void deleteCurrent()
    {
        // Guards against calls before bindViews has run.
        if (viewPager == null) return;

        int idx = viewPager.getCurrentItem();
        String path = adapter.getItem(idx);
        // A path is recorded once even if this runs twice for it.
        if (!deletedPaths.contains(path))
        {
            deletedPaths.add(path);
        }

        adapter.removeItem(idx);
        // Setting the adapter again makes the pager rebuild its pages from the shortened list; the
        // position is restored below.
        viewPager.setAdapter(adapter);
        if(!isLocalFile)
        {
            String fileName = new File(path).getName();
            boolean isVideo = AppUtils.hasExtension(fileName, ".mov", ".avi", ".mp4");
            if(SdCardCommander.getInstance().isConnected())
            {
                // Sends only the file name, passing 0 for video extensions and 2 otherwise; when
                // no card is connected, no command is sent.
                int sIndex = SdCardCommander.getInstance().deleteFile(fileName, isVideo ? 0 : 2);
                String tip = String.format(Locale.ENGLISH, "delSel: 删除SD卡发送命令[%d]: %s", sIndex, fileName);
            }
            else
            {
                String tip = String.format(Locale.ENGLISH, "delSel: 删除SD卡发送命令[未连接]: %s", fileName);
            }
        }

        int count = adapter.getCount();
        if (count > 0)
        {
            // Deleting the last page moves back one; with 4 items and index 3 deleted, count
            // becomes 3, idx drops to 2 and the label reads "3/3".
            if (idx >= count)
            {
                idx = count - 1;
            }
            viewPager.setCurrentItem(idx);
            String newPath = adapter.getItems().get(idx);

            if (countText != null)
            {
                countText.setText((idx + 1) + "/" + count);
            }
            if (titleText != null)
            {
                titleText.setText(formatTimeFromName(newPath));
            }
        }
        else
        {
            // An empty list shows "0/0" and a blank title, and the buttons below are disabled.
            if (countText != null)
            {
                countText.setText("0/0");
            }
            if (titleText != null)
            {
                titleText.setText("");
            }
        }
        setButtonsEnabled(count > 0);

    }

    //Return结果给主页面
    public final void finishWithDeletedPaths()
    {
        Intent data = new Intent();
        // The array may be empty; the result is RESULT_OK whether or not anything was deleted.
        data.putExtra("DelPaths", deletedPaths.toArray(new String[0]));
        setResult(Activity.RESULT_OK, data);
        int delCount = deletedPaths.size();
        finish();
    }

    public String sharePath = null;

    public final void shareFile(String path)
    {
        // Does nothing without a bound pager or a non-empty path.
        if (adapter == null || viewPager == null || TextUtils.isEmpty(path)) return ;

        sharePath = path;
        int curIdx = viewPager.getCurrentItem();

        // Stays -1 for an extension that matches neither branch, so unsupported files also show
        // the failure toast.
        int retCode = -1;

        if (AppUtils.hasExtension(path, "jpeg", "jpg", "png", "gif"))
        {
            ArrayList<String> pathList = new ArrayList<>();
            pathList.add(path);
            retCode = AppUtils.shareImages(this, pathList, getString(R.string.AlbumChooserTitle_ShareImg), 50);
        }
        else
        if (AppUtils.hasExtension(path, "mov", "mp4", "avi", "3gp"))
        {
            retCode = AppUtils.shareVideo(this, path, getString(R.string.AlbumChooserTitle_ShareRec));

        }

        // Any non-zero code from the share helpers counts as a failure.
        if (retCode != 0)
        {
            AppUtils.showToast(this, getString(R.string.showMsg_Fail));
        }

    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // Page events before bindViews sets the adapter are ignored.
            if (adapter == null) return ;

            // Positions are zero-based, so page 0 of 7 shows "1/7".
            String countString = String.format(Locale.ENGLISH, "%d/%d", position + 1, adapter.getCount());
            String path = adapter.getItems().get(position);

            countText.setText(countString);
            titleText.setText(formatTimeFromName(path));
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    /**
     * The return button is not included, so the user can always leave.
     */
    public final void setButtonsEnabled(boolean enabled)
    {
        deleteBtn.setEnable(enabled);
        fileInfoBtn.setEnable(enabled);
        shareBtn.setEnable(enabled);
    }

    public PopupWindow popupWindow = null;
    public final void showFileInfo(String path)
    {
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        // Only existing regular files get a popup; directories, missing files and empty paths are
        // ignored.
        if (mainView == null || file == null || !file.isFile() || !file.exists()) return ;

        DisplayMetrics dm = this.getResources().getDisplayMetrics();

        float fullWidth = dm.widthPixels;
        float fullHeight= dm.heightPixels;
        float height = fullHeight * 0.5F;
        // The popup keeps a 2:1 shape at half the display height; on a 2340x1080 display, height
        // is 540 and width 1080.
        float width = 1000.0F * height / 500.0F;
        int horzOffset = (int)(fullWidth - width) / 2;
        // showAsDropDown measures offsets from mainView's bottom-left corner. When mainView fills
        // the display, -fullHeight lifts the popup to the top and the remainder centres it; in the
        // example horzOffset is 630 and vertOffset is -810.
        int vertOffset = (int)(-fullHeight + (fullHeight - height) / 2.0F);

        // Padding follows the popup height, 54 px horizontally and 27 px vertically in the
        // example.
        float textSize = height * 0.1f;
        int padding = (int)(textSize);
        int hPadding = padding / 2;
        LayoutInflater inflater = getLayoutInflater();
        final FrameLayout popupWindow_view = (FrameLayout) inflater.inflate(R.layout.lx_confirm_window, null);

        TextView textView = new TextView(this);
        popupWindow_view.addView(textView);
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        // Without a unit, setTextSize reads the value as sp, unlike the pixel sizes used in
        // onLayoutChanged.
        textView.setTextSize(textSize * 0.33f);
        textView.setPadding(padding, hPadding, padding, hPadding);
        textView.setLineSpacing(textSize, 0.25F);
        AppUtils.setViewFrame(0,0,width,height,textView);
        AppUtils.setRoundBackground(Integer.MIN_VALUE, 2, Color.WHITE,height*0.05f,textView);

        StringBuilder builder = new StringBuilder();
        // Dimensions default to "0" so a file that yields no size still prints "0x0".
        String vw = "0", vh = "0", btr = null, mtp = null, videoInfo = null;

        try
        {
            if (AppUtils.hasExtension(path, "jpg", "png", "jpeg"))
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Bounds-only decoding reads the image header for its size without allocating the
                // pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);

                vw = "" + opts.outWidth;
                vh = "" + opts.outHeight;
            }
            else
            if (AppUtils.hasExtension(path, "mov", "avi", "mp4"))
            {
                String durationStr = null;
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try
                {
                    metadataRetriever.setDataSource(file.getAbsolutePath());

                    vw = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    vh = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    btr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    mtp = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        // Released in finally so the native retriever is freed even when
                        // setDataSource throws.
                        metadataRetriever.release();
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // extractMetadata gives null for a missing key, so absent dimensions fall back to
                // "0".
                if (vw == null) vw = "0";
                if (vh == null) vh = "0";

                long duration = 0;
                if (durationStr != null)
                {
                    // Duration arrives in milliseconds and is truncated to whole seconds; 125500
                    // ms gives 125 s, printed below as "02:05". A non-numeric value throws into
                    // the outer catch.
                    duration = Integer.parseInt(durationStr) / 1000;
                }

                int minute  = (int)duration / 60;
                int second = (int)duration % 60;
                int bitrate = (btr == null) ? 0 : Integer.parseInt(btr);
                videoInfo = getString(R.string.album_file_info_videoDur) + String.format(Locale.ENGLISH, "%02d:%02d", minute, second) + "\n"
                                + getString(R.string.album_file_info_bitrate) + AppUtils.formatBitrate(bitrate) + "/s\n"
                                + getString(R.string.album_file_info_mimetype) + (mtp == null ? "*" : mtp) + "\n";
            }

            String crtTime = null;
            String mdfTime = null;
            // Creation time is only read through java.nio on API 26 and later; older devices show
            // just the modification time, and the creation line is left out because crtTime stays
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                BasicFileAttributes basicFileAttributes = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).readAttributes();
                crtTime = AppUtils.formatTime(null, basicFileAttributes.creationTime().toMillis());
                mdfTime = AppUtils.formatTime(null, basicFileAttributes.lastModifiedTime().toMillis());
            }
            else
            {
                mdfTime = AppUtils.formatTime(null, file.lastModified());
            }

            builder.append(getString(R.string.album_file_info_fname)).append(file.getName()).append("\n")
                    .append(getString(R.string.album_file_info_fwh)).append(vw).append("x").append(vh).append("\n")
                    .append(getString(R.string.album_file_info_fsize)).append(AppUtils.formatFileSize(file.length())).append("\n")
                    .append(crtTime != null ? getString(R.string.album_file_info_fctime) + crtTime + "\n" : "")
                    .append(getString(R.string.album_file_info_fmtime)).append(mdfTime).append("\n")
                    .append(videoInfo == null ? "" : videoInfo)
                    .append(getString(R.string.album_file_info_fpath)).append(file.getParent()).append("\n");
            // Text is set only when every step succeeds; after any exception the popup still
            // appears, with an empty text box.
            textView.setText(builder.toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A new window is created on every call and sized to match the text box.
        popupWindow = new PopupWindow(popupWindow_view, (int) width, (int) height);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
        popupWindow.setOutsideTouchable(true); // 设置PopupWindow可触摸补充
        popupWindow.update();

        //触发popupWindow窗体消失的动作
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 如果弹窗在消失的时候，后续还有动作，则写在这里
            }
        });

        // Anchored to mainView with the offsets computed above; focus and outside touches let back
        // or a tap outside dismiss it.
        popupWindow.showAsDropDown(mainView, horzOffset, vertOffset);
    }
}
