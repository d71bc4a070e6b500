/*
 * Shows the phone's saved drone photos and videos as a date-sectioned grid, can switch to the
 * camera's SD-card listing, and offers multi-select share and delete plus a promotional gift
 * banner. loadAlbum scans three local folders on a worker thread through scanAllDirectories,
 * scanDirectory, parseDateFromName and findAlbum, then hands the groups to lxHfvAdapter on the UI
 * thread. SD-card groups arrive separately through onFilesUpdated from the shared SdCardCommander
 * singleton. Each view filter is re-applied with adapter.setFilter(sdCardButton state, tabIndex).
 * initViews must run before layoutViews, the click handlers and the model callbacks, because they
 * use its views without null checks. The banner's click and send counts are kept in PrefUtils and
 * limit how often it appears.
 */
package com.activity.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activity.album.apt.lxHfvAdapter;
import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.lgphotoview.ActPhoto;
import com.lxProLib.lxAVPlayer;
import com.almeDor.lxImg;
import com.almeDor.lxLineBtn;
import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.AlbumGroup;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.CameraBase;
import unnamed.FileUtils;
import unnamed.MediaFile;
import unnamed.PrefUtils;
import unnamed.SdCardCommander;
import unnamed.ViewFactory;

/**
 * Acts as listener for its own views, for adapter item and count events, and for SdCardCommander
 * file and device events. It registers with the model only while visible and not paused.
 */
public class FrgmAlbumOld extends FrgmBasic implements View.OnClickListener, lxHfvAdapter.ItemListener, lxHfvAdapter.CountListener, SdCardCommander.FileListener, SdCardCommander.DeviceListener {
    public final static String TAG = "FrgmAlbum";
    public final static boolean DEBUG = false;
    /*******************控件*************************/
    public lxImg backButton, sdCardButton, modeButton, shareButton, selectAllButton, deleteButton, refundButton, droneButton, warrantyButton;
    /**
     * Promotional banner button. Its userTag holds the language code set by updateFreeImages: 1
     * English, 2 Japanese, 3 German, 0 other. The click handler and refreshFreeState both branch
     * on that tag.
     */
    public lxImg freeBanner = null;
    public ViewGroup topBar = null, bottomBar = null;
    public lxLineBtn photoTab, videoTab;
    /**
     * Set true again by initViews and on every unhide. While true, toggleSdCard requires
     * model.checkState(3) to succeed before it shows SD files, and it clears the flag once that
     * check passes.
     */
    public boolean firstLoad = true;
    public ViewGroup rootGroup = null;
    /*******************照片列表*********************/
    public RecyclerView recyclerView = null;
    /**
     * Created in initViews. Most methods dereference it without a null check, so they rely on
     * initViews having already run.
     */
    public lxHfvAdapter adapter = null;
    /**
     * Filled on the UI thread from a list built by scanAllDirectories on a worker thread, then
     * handed to the adapter on the UI thread.
     */
    public final List<AlbumGroup> albumList = new ArrayList<>();
    public ImageView emptyView;
    /******************free 广告状态*****************/
    public ViewGroup freeOverlay = null;   // free 内容层
    public ViewGroup freeDialog = null;    // free 圆角对话框
    public TextView freeMessage = null;
    public lxImg freeCloseButton = null;
    /**
     * Limits used by refreshFreeState: the banner qualifies only while clicks are below 5, sends
     * are below 5 and stored shows are at most 10.
     */
    public final static int MAX_FREE_COUNT = 5;
    public final static int MAX_FREE_SEND = 5;
    public final static int MAX_FREE_SHOW = 10;

    /**
     * Preference keys for the persisted counters read and written through PrefUtils.
     */
    public final static String FREE_COUNT_KEY = "eGetFreeCountKey"; // 广告点击次数
    public final static String FREE_SEND_KEY = "eGetFreeSendKey";  // 邮件发送次数
    public final static String FREE_SHOW_KEY = "eGetFreeShowKey";  // 广告显示次数
    /*******************参数***********************/
    public boolean isLightTheme = true;           // theme 背景
    /**
     * Written by layoutViews as the top bar height. applySelectMode uses it as the list's bottom
     * padding so the last grid row stays above bottomBar, which has the same height.
     */
    public float  bottomPadding = 0;
    /**
     * Request codes that let onActivityResult tell the photo viewer result apart from the share
     * chooser result.
     */
    public final static int REQ_PHOTO = 3000;
    public final static int REQ_SHARE = 3001;
    /**
     * Starts at -1 so that the switchTab(0) call in initViews passes the equality guard and
     * initialises both tabs.
     */
    public int tabIndex = -1;
    public SdCardCommander model = SdCardCommander.getInstance();

    /**
     * Linear search by group name that returns the first match. It returns null for a null or
     * empty name or a null list, and the caller then creates a new group.
     */
    private AlbumGroup findAlbum(String subAlbum, List<AlbumGroup> albumGroups) {
        if (subAlbum == null || subAlbum.equals("") || albumGroups == null) {
            return null;
        }

        for (AlbumGroup g : albumGroups) {
            if (subAlbum.equals(g.getName())) {
                return g;
            }
        }

        return null;
    }

    /**
     * Return codes: -1 null path or list, -2 path missing, -3 not a directory, -4 listing failed,
     * 0 scanned. Files are appended to the caller's list, grouped by the date key from the file
     * name or else by defaultFolderName. The lock on the fragment makes scans from overlapping
     * loadAlbum threads run one at a time.
     */
    private int scanDirectory(final String dirPath, String defaultFolderName, List<AlbumGroup> list, String... list_exts) {
        synchronized (this) {
            if (dirPath == null || list == null) {
                return -1;
            }

            if (!FileUtils.exists(dirPath)) {
                return -2;
            }

            File dir = new File(dirPath);
            if (!dir.isDirectory()) {
                return -3;
            }

            File[] subFiles = dir.listFiles();

            if (subFiles == null) {
                return -4;
            }

            for (File subFile : subFiles) {
                // 判断是否为支持的文件
                if (!AppUtils.hasExtension(subFile.getName(), list_exts)) {
                    continue;
                }

                // A name with a 17-character base, such as abcdefgh_xxxxxxxx.jpg, gets the group
                // key abcd-ef-gh. Any other shape returns null and falls back to the default
                // folder name.
                String subAlbum = parseDateFromName(subFile.getName());
                if (subAlbum == null) {
                    if (!TextUtils.isEmpty(defaultFolderName)) {
                        subAlbum = defaultFolderName;
                    }
                }

                // Only reached when the default name is empty. Every caller in this class passes a
                // non-empty default, so in practice no matching file is dropped here.
                if (subAlbum == null) {
                    continue;
                }

                boolean newed = false;

                // Groups are looked up across the whole list, so files with the same key from
                // different folders merge into one section.
                AlbumGroup pathListGroup = findAlbum(subAlbum, list);
                if (pathListGroup == null) {
                    newed = true;
                    pathListGroup = new AlbumGroup(subAlbum, null);
                }

                pathListGroup.addFile(new MediaFile(subFile.getName(), dirPath));

                if (pathListGroup.getFiles().size() > 0) {
                    // A new group is appended only once, when it is first created. Later files
                    // with the same key reach it through findAlbum.
                    if (newed) {
                        list.add(pathListGroup);
                    }
                }

            }


        }

        return 0;
    }

    /**
     * Clears the list and then scans the picture, recording and SD-copy folders in that order.
     * Return codes from scanDirectory are ignored, so a missing folder just adds nothing. Every
     * folder accepts both image and video extensions, and the split into tabs is left to
     * adapter.setFilter. Returns -1 if the list is null or the fragment has no activity, otherwise
     * 0.
     */
    private int scanAllDirectories(List<AlbumGroup> list) {
        String dirPath = null;

        // activity can be null once the fragment is detached. This matters because the method runs
        // on the worker thread started by loadAlbum.
        if ((list == null) || (activity == null)) {
            return -1;
        }

        list.clear();

        final String lxPhotoPath = FileUtils.getDirPath(activity, "HolyStone PIC");

        //--------------- 图片
        dirPath = lxPhotoPath;
        scanDirectory(dirPath,
                "Album",
                list,
                "jpg",
                "jpeg",
                "png",
                "mp4",
                "mov",
                "avi");

        //--------------- 录像
        final String lxVideoPath = FileUtils.getDirPath(activity, "HolyStone REC");
        dirPath = lxVideoPath;
        scanDirectory(dirPath,
                "Album",
                list,
                "jpg",
                "jpeg",
                "png",
                "mp4",
                "mov",
                "avi");

        final String lxSDPath = FileUtils.getDirPath(activity, "HolyStone SD");
        dirPath = lxSDPath;
        scanDirectory(dirPath,
                "SD Card",
                list,
                "jpg",
                "jpeg",
                "png",
                "mp4",
                "mov",
                "avi");

        return 0;
    }

    /**
     * Turns the first eight characters of a name into year-month-day text, without checking that
     * they are digits. It only does so when the last dot sits at index 17, which means the base
     * name is exactly 17 characters. With that dot position the length check always passes.
     */
    private String parseDateFromName(final String fileName) {
        String dateString = null;

        if (TextUtils.isEmpty(fileName)) {
            return dateString;
        }

        int index = fileName.lastIndexOf(".");
        if ((fileName.length() > 8) && (index == 17)) {
            String validDateStr = fileName.substring(0, 8);

            String year = validDateStr.substring(0, 4);
            String month = validDateStr.substring(4, 6);
            String day = validDateStr.substring(6, 8);

            dateString = String.format(Locale.ENGLISH, "%s-%s-%s", year, month, day);
        }

        return dateString;
    }

    /**
     * Stops the model's scan only on the light-theme page, which is pageIndex 0.
     */
    private void cancelPendingLoads() {
        if (isLightTheme) {
            model.stopScan();
        }
    }


    /**
     * Does nothing when the tab is already selected. Otherwise it updates both tab highlights,
     * sets the model mode (0 photos, 1 videos) and re-filters the adapter for the current SD-card
     * choice.
     */
    private void switchTab(int index) {
        if (tabIndex == index) {
            return;
        }

        tabIndex = index;

        photoTab.setSel(tabIndex == 0);
        videoTab.setSel(tabIndex == 1);

        model.setMode(tabIndex);

        boolean isShowingFile = sdCardButton.getSel();
        adapter.setFilter(isShowingFile, tabIndex);
    }

    /**
     * Enters or leaves multi-select mode. While it is on, the tabs, back, SD and banner controls
     * are disabled so the filter cannot change under a selection. It then shows bottomBar and
     * disables share and delete via updateActionButtons(-1).
     */
    private void applySelectMode(boolean on) {
        modeButton.setSel(on);

        FrgmBasic.HostListener g = hostListener;
        // This local hides the field of the same name. When select mode is on, the padding uses
        // the field (this page's bottomBar height); when off, it uses the host's bottom bar
        // height, because the host bar is shown again.
        float bottomPadding = 0;
        if (g != null) {
            g.setBottomBarHidden(on);
            bottomPadding = g.getBottomBarHeight();
        }

        adapter.setSelectMode(on);

        freeBanner.setEnable(!on);

        photoTab.setIsEnable(!on);
        videoTab.setIsEnable(!on);
        backButton.setEnable(!on);
        sdCardButton.setEnable(!on);

        updateActionButtons(-1);

        bottomBar.setVisibility(on ? View.VISIBLE : View.GONE);
        recyclerView.setPadding(0, 0, 0, (int) (on ? this.bottomPadding : bottomPadding));
    }

    /*****************************************************************************************************************/
    private void updateActionButtons(int count) {
        int total = adapter.getFileCount();
        int sel = adapter.getFileCount();

        deleteButton.setEnable(count > 0);
        shareButton.setEnable(count > 0);

        selectAllButton.setEnable(total > 0);
        selectAllButton.setSel(count == sel);

        adapter.getFileCount();
    }

    /**
     * Callers pass adapter.getItemCount(). A count below 1 shows the placeholder image and
     * disables the mode button, so select mode cannot be entered on an empty grid.
     */
    private void updateEmptyView(int count) {
        emptyView.setVisibility((count < 1) ? View.VISIBLE : View.GONE);

        modeButton.setEnable(count > 0);
    }

    private void hideFreeButton(boolean b) {
        freeBanner.setVisibility(View.GONE);
    }

    /**
     * Callers pass model.isSdReady(). The SD button is visible only when that flag is set and the
     * model is connected. The model mode is -1 while the fragment is hidden, otherwise it follows
     * the selected tab.
     */
    private void updateSdVisibility(final boolean needUpdate) {
        boolean sdLive = model.isConnected();
        sdCardButton.setVisibility((needUpdate && sdLive) ? View.VISIBLE : View.GONE);

        model.setMode(isHidden() ? -1 : (photoTab.isSelectedState() ? 0 : 1));
    }

    /**
     * Increments the stored show count but writes it only while the result is at most 11. For
     * example, a stored 11 would become 12 and is not saved, so the value stops at 11.
     */
    static public void incrementShowCount(@NonNull Context context) {
        int count = (int) PrefUtils.get(context, FREE_SHOW_KEY, 0);
        count++;

        if (count <= 11) {
            PrefUtils.put(context, FREE_SHOW_KEY, count);
        }

        Objects.toString(PrefUtils.get(context, FREE_SHOW_KEY, 0));
    }

    /**
     * Reads the three counters and qualifies the banner only when its language tag is nonzero and
     * every counter is within its MAX limit. Example: 4 clicks, 0 sends and 10 shows qualify; 5
     * clicks does not.
     */
    private void refreshFreeState() {
        if (freeBanner == null) {
            return;
        }

        int sharePhotoCount = (int) PrefUtils.get(activity, FREE_COUNT_KEY, 0);
        int sendPhotoCount = (int) PrefUtils.get(activity, FREE_SEND_KEY, 0);
        int showCount = (int) PrefUtils.get(activity, FREE_SHOW_KEY, 0);

        boolean iShow = freeBanner.userTag != 0 && sharePhotoCount < MAX_FREE_COUNT && sendPhotoCount < MAX_FREE_SEND && showCount <= MAX_FREE_SHOW;

        hideFreeButton(iShow);
    }

    /**
     * Picks banner images and userTag from the default locale's language prefix. English is
     * checked first, then German. Any other language gets the Japanese images; its tag is 2 only
     * for Japanese and 0 otherwise, so a French locale ends up with tag 0.
     */
    private void updateFreeImages() {
        // 默认为英文版本。
        int freebatteryNorDrawable = R.mipmap.freebattery_en_nor;
        int freebatterySelDrawable = R.mipmap.freebattery_en_sel;
        int freeType = 1;   // value为1=英文； 2=日文；3=德文。

        String language = Locale.getDefault().getLanguage();
        boolean isEn = !TextUtils.isEmpty(language) && language.startsWith(Locale.ENGLISH.getLanguage());
        boolean isDe = !TextUtils.isEmpty(language) && language.startsWith(Locale.GERMAN.getLanguage());
        boolean isJp = !TextUtils.isEmpty(language) && language.startsWith(Locale.JAPANESE.getLanguage());

        if (isEn) {  // English
            freeType = 1;
            freebatteryNorDrawable = R.mipmap.freebattery_en_nor;
            freebatterySelDrawable = R.mipmap.freebattery_en_sel;
        } else {
            if (isDe) {
                freeType = 3;
                freebatteryNorDrawable = R.mipmap.freebattery_de_nor;
                freebatterySelDrawable = R.mipmap.freebattery_de_sel;
            } else {
                freeType = 0;   // 用 “备用” 图片
                freebatteryNorDrawable = R.mipmap.freebattery_jp_nor;
                freebatterySelDrawable = R.mipmap.freebattery_jp_sel;
                if (isJp) {
                    freeType = 2;
                }
            }
        }

        // 更新图片
        freeBanner.setImages(false, freebatteryNorDrawable, freebatterySelDrawable);
        freeBanner.userTag = freeType;
    }

    /**
     * Shares the adapter's selected paths as images on tab 0 or as videos on tab 1, and does
     * nothing when nothing is selected. REQ_SHARE makes onActivityResult leave select mode when
     * the chooser returns.
     */
    private void shareSelected() {
        List<String> selectedItems = adapter.getSelectedPaths();
        if (selectedItems != null && selectedItems.size() > 0) {
            if (tabIndex == 0) {
                AppLog.debug(TAG, "onShareFile image: %d,  %d",
                        AppUtils.shareImages(activity, selectedItems, getString(R.string.AlbumChooserTitle_ShareImg), REQ_SHARE),
                        selectedItems.size());
            } else if (tabIndex == 1) {
                AppLog.debug(TAG, "onShareFile image: %d,  %d",
                        AppUtils.shareVideos(activity, selectedItems, getString(R.string.AlbumChooserTitle_ShareRec), REQ_SHARE),
                        selectedItems.size());
            }
        }
    }

    /*****************************************************************************************************************/
    private void toggleSdCard(boolean sel) {
        if (1 != activity.requestStoragePermission(true)) {
            return;
        }

        CameraBase.ChannelStatus pds = model.getChannelStatus();
        boolean sdcardOkey = pds.sdInserted;

        // 显示SD卡
        if (sel) {
            if (!sdcardOkey) { // 未检测到SD卡
                sel = false;
                AppUtils.showToast(activity, getString(R.string.SdOffLine));
            } else if (firstLoad) {
                if (model.checkState(3) >= 0) {
                    firstLoad = false;
                } else {
                    sel = false;
                    AppUtils.showToast(activity, getString(R.string.plsConnect));
                }
            }
        }

        sdCardButton.setSel(sel);
        adapter.setFilter(sdCardButton.getSel(), tabIndex);
    }

    /**
     * Shows the loading view with a 5000 ms timeout that toasts on expiry, then scans on a new
     * thread. Results go back through runOnUiThread, which refills albumList, re-applies the
     * filter, exits select mode and refreshes the empty view. Without a load view, nothing is
     * scanned.
     */
    @Override
    public void loadAlbum() {
        lxLoadView loadView = activity.getLoadView();
        if (loadView == null) {
            return;
        }

        loadView.show(getString(R.string.actalbum_loading), 5000L, new lxLoadView.HideListener() {
            @Override
            public void onHide(lxLoadView view) {
                AppUtils.showToast(activity, getString(R.string.actalbum_loadtimeout));
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns early when the fragment has lost its activity or initViews has not
                // created the adapter.
                if (activity == null || adapter == null) {
                    return;
                }

                final List<AlbumGroup> scanned = new ArrayList<>();
                scanAllDirectories(scanned);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up again on the UI thread; if the load view is gone by then, the
                        // scan result is dropped without touching the adapter.
                        lxLoadView loadView = activity.getLoadView();
                        if (loadView == null) {
                            return;
                        }

                        loadView.hide();

                        albumList.clear();
                        albumList.addAll(scanned);
                        adapter.setData(albumList);
                        adapter.setFilter(sdCardButton.getSel(), tabIndex);
                        applySelectMode(false);
                        updateEmptyView(adapter.getItemCount());
                    }
                });
            }
        }).start();
    }

    @Override
    public void initViews(ViewGroup parent) {
        // Page 0 uses the light theme and a 4-column grid; any other page uses the dark theme and
        // 6 columns.
        isLightTheme = (pageIndex == 0);
        firstLoad = true;

        rootGroup = parent;

        //顶部 view
        topBar = ViewFactory.addFrame(activity, parent, 0);

        //照片列表
        recyclerView = new RecyclerView(activity);
        parent.addView(recyclerView);
        {
            adapter = new lxHfvAdapter(activity, recyclerView,
                    isLightTheme ? 4 : 6,
                    0,
                    isLightTheme ? 0xFF333333 : 0xFFFFFFFF,
                    this,
                    this);
            recyclerView.setHasFixedSize(true);

            // The span count comes from the adapter, so the adapter must be built before the
            // layout manager. The sectioned lookup makes header rows span the full row width.
            GridLayoutManager layoutManager = new GridLayoutManager(activity, adapter.getSpanCount());
            layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
        }

        // 底部 view
        bottomBar = ViewFactory.addFrame(activity, parent, 0);

        emptyView = ViewFactory.addImageView(activity, parent, R.mipmap.album_empty, true);

        // 控件
        // top bar
        backButton = ViewFactory.addImgBtn(activity, topBar, false, isLightTheme ? R.mipmap.returnbtn_nor : R.mipmap.returnbtn_hig, R.mipmap.returnbtn_sel, this);
        sdCardButton = ViewFactory.addImgBtn(activity, topBar, false, R.mipmap.albumsdcar_nor, R.mipmap.albumsdcar_sel, this);
        modeButton = ViewFactory.addImgBtn(activity, topBar, false, R.mipmap.albummoder_nor, R.mipmap.albummoder_sel, this);

        photoTab = ViewFactory.addLineBtn(activity, topBar, getString(R.string.actalbum_photo), this);
        videoTab = ViewFactory.addLineBtn(activity, topBar, getString(R.string.actalbum_video), this);

        //底部按钮
        shareButton = ViewFactory.addImgBtn(activity, bottomBar, false, isLightTheme ? R.mipmap.albumshare_nor : R.mipmap.albumshare_pre, R.mipmap.albumshare_sel, this);
        selectAllButton = ViewFactory.addImgBtn(activity, bottomBar, false, isLightTheme ? R.mipmap.albumallsel_nor : R.mipmap.albumallsel_pre, R.mipmap.albumallsel_sel, this);
        deleteButton = ViewFactory.addImgBtn(activity, bottomBar, false, isLightTheme ? R.mipmap.albumdel_nor : R.mipmap.albumdel_pre, R.mipmap.albumdel_sel, this);
        bottomBar.setClickable(true);   // bottombar 拦截点击事件
        sdCardButton.setVisibility(View.GONE);

        // Created with no images. updateFreeImages fills them in and sets userTag.
        freeBanner = ViewFactory.addImgBtn(activity, parent, false, 0, 0, this);
        freeBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        updateFreeImages();

        //free
        freeOverlay = ViewFactory.addFrame(activity, parent, 0x80000000);
        freeOverlay.setClickable(true); // freeOverlay 背景改为 暗色。拦截点击事件

        freeDialog = ViewFactory.addFrame(activity, freeOverlay, 0x80000000);
        {
            FrameLayout dialogLayout = (FrameLayout) freeDialog;
            freeCloseButton = ViewFactory.addImgBtn(activity, dialogLayout, false, R.mipmap.freeview_close_nor, R.mipmap.freeview_close_sel, this);
            freeMessage = ViewFactory.addTextView(activity, freeDialog, "Contact us to Get one of these Gifts", 0xFF000000, 0, null);

            refundButton = ViewFactory.addImgBtn(activity, freeDialog, false, R.mipmap.free_refund_nor, R.mipmap.free_refund_sel, this);
            droneButton = ViewFactory.addImgBtn(activity, freeDialog, false, R.mipmap.free_drone_nor, R.mipmap.free_drone_sel, this);
            warrantyButton = ViewFactory.addImgBtn(activity, freeDialog, false, R.mipmap.free_warranty_nor, R.mipmap.free_warranty_sel, this);
        }
        freeMessage.setSingleLine(false);
        freeMessage.getPaint().setFakeBoldText(true);
        freeOverlay.setVisibility(View.GONE);

        // 属性
        updateEmptyView(adapter.getItemCount());
        // switchTab(0) relies on tabIndex still being -1. applySelectMode(false) needs bottomBar
        // and the buttons created above. loadAlbum runs last because its UI callback uses all of
        // them.
        switchTab(0);
        applySelectMode(false);

        loadAlbum();
    }

    @Override
    public void refreshUi() {
        super.refreshUi();
        if (photoTab != null) {
            photoTab.setText(getString(R.string.actalbum_photo));
        }
        if (videoTab != null) {
            videoTab.setText(getString(R.string.actalbum_video));
        }
    }

    @Override
    public void layoutViews(float width, float centreRow) {

        // 控件 显示控制
        backButton.setVisibility(isLightTheme ? View.GONE : View.VISIBLE);

        // 颜色
        rootGroup.setBackgroundColor(isLightTheme ? 0xFFEDEDED : 0xFF1E1F23);

        topBar.setBackgroundColor(isLightTheme ? 0xFFFFFFFF : 0xFF0E0F11);
        bottomBar.setBackgroundColor(isLightTheme ? 0xFFFFFFFF : 0xFF0E0F11);

        photoTab.setColors(0x80999999, isLightTheme ? 0xFF333333 : 0xFFFFFFFF);
        videoTab.setColors(0x80999999, isLightTheme ? 0xFF333333 : 0xFFFFFFFF);

        // top bar 尺寸
        float topBarH = Math.max(width, centreRow) * 0.06f;
        float lblW = Math.min(Math.min(width, centreRow) * 0.2f, topBarH * 2.5f);

        float btnD = Math.min(width, centreRow) * 0.7f;
        float btnH = btnD * 0.956f;

        bottomPadding = topBarH;

        Math.min(width, centreRow);

        AppUtils.setViewFrame(0, 0, width, topBarH, topBar);
        AppUtils.setViewFrame(0, centreRow - topBarH, width, topBarH, bottomBar);
        AppUtils.setViewFrame((width - btnD) / 2, (centreRow - btnH) / 2, btnD, btnH, emptyView);

        // 顶部 Tab控件 尺寸
        AppUtils.setViewFrame(0, 0, topBarH, topBarH, backButton);
        AppUtils.setViewFrame(width - topBarH, 0, topBarH, topBarH, modeButton);
        AppUtils.setViewFrame(width - topBarH * 2.2f, 0, topBarH, topBarH, sdCardButton);

        // Both tabs sit on either side of the centre with a small gap. With a 115.2 bar, the gap
        // half is 19.2, so the photo tab starts at 540 - 19.2 - 216 = 304.8 and the video tab at
        // 559.2.
        float midRemain = topBarH / 3 / 2;
        float midStartX = width / 2 - midRemain - lblW;
        AppUtils.setViewFrame(midStartX, 0, lblW, topBarH, photoTab);
        AppUtils.setViewFrame(width / 2 + midRemain, 0, lblW, topBarH, videoTab);

        // The banner keeps a 458 by 149 aspect at top bar height, which is about 354.1 wide for a
        // 115.2 bar. It is then clamped to the space between its left start and the photo tab and
        // centred there. In the light theme that space is 304.8, so the width becomes 304.8 at x
        // 0.
        float freeBtnContentH = 149;
        float freeBtnContentW = 458;
        float freeBtnWith = freeBtnContentW * topBarH / freeBtnContentH;
        float freeBtnX = isLightTheme ? 0 : topBarH;
        float rangX = (midStartX - freeBtnX);
        freeBtnWith = Math.min(rangX, freeBtnWith);
        freeBtnX += (rangX - freeBtnWith) / 2f;

        // 左边
        AppUtils.setViewFrame(freeBtnX, 0, freeBtnWith, topBarH, freeBanner);

        // 底部 TAB 控件 尺寸
        float subW = (width - (topBarH * 3)) / 4;
        AppUtils.setViewFrame(subW / 2, 0, topBarH + subW, topBarH, shareButton);
        AppUtils.setViewFrame(subW / 2 + topBarH + subW, 0, topBarH + subW, topBarH, selectAllButton);
        AppUtils.setViewFrame(subW / 2 + topBarH + subW + topBarH + subW, 0, topBarH + subW, topBarH, deleteButton);

        AppUtils.setViewFrame(0, topBarH, width, centreRow - topBarH, recyclerView);

        // freeDialog 尺寸
        float freeDialogWidth = Math.min(width, centreRow) * 0.8f;
        float freeDialogHeight = freeDialogWidth * 0.55f;

        float subBorder = freeDialogHeight * 0.1f;
        float txtHeight = freeDialogHeight * 0.216666666666667f;
        float btnHeight = freeDialogHeight * 0.58333333333333f;
        float btnWidth = (freeDialogWidth - subBorder * 2) / 3;


        AppUtils.setViewFrame(0, 0, width, centreRow, freeOverlay);
        AppUtils.setViewFrame((width - freeDialogWidth) / 2, (centreRow - freeDialogHeight) / 2, freeDialogWidth, freeDialogHeight, freeDialog);
        AppUtils.setViewFrame(freeDialogWidth - freeDialogHeight * 0.2040816326530612f, 0, freeDialogHeight * 0.2040816326530612f, freeDialogHeight * 0.2040816326530612f, freeCloseButton);

        AppUtils.setViewFrame(subBorder * 0.4f, subBorder, freeDialogWidth - subBorder * 0.8f, txtHeight, freeMessage);

        AppUtils.setViewFrame(subBorder, subBorder + txtHeight, btnWidth, btnHeight, refundButton);
        AppUtils.setViewFrame(subBorder + btnWidth, subBorder + txtHeight, btnWidth, btnHeight, droneButton);
        AppUtils.setViewFrame(subBorder + btnWidth * 2, subBorder + txtHeight, btnWidth, btnHeight, warrantyButton);

        AppUtils.setRoundBackground(-1, 0, 0, freeDialogHeight * 0.08f, freeDialog);

        freeMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtHeight * 0.4f);
    }

    @Override
    public void onCountChanged(int size) {
        updateEmptyView(adapter.getItemCount());
    }

    @Override
    public boolean onBackPressed() {
        if (freeOverlay.getVisibility() == View.VISIBLE) {
            freeOverlay.setVisibility(View.GONE);

            FrgmBasic.HostListener g = hostListener;
            if (g != null) {
                g.setBottomBarHidden(false);
            }
            return true;
        }

        return false;
    }


    @Override
    public void onHeaderClick(lxHfvAdapter adapter, lxHfvAdapter.MyHeaderViewHolder holder, AlbumGroup group, int section) {
        group.getName();
    }

    @Override
    public void onItemClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup group, int section, MediaFile file, int position) {
        group.getName();
        String pathString = file.name;

        // delete
        if (sdCardButton.getSel()) {
            onSelectItem(adapter, holder, group, section, file, position);
        } else {
            onPhotoClick(adapter, holder, group, section, file, position);
        }
    }


    /**
     * In select mode the click only toggles the file's selection, redraws the whole grid and
     * refreshes share, delete and select-all. Otherwise it opens ActPhoto with the clicked path
     * and the adapter's full path list. A REQ_PHOTO result then reports deletions back to
     * onActivityResult.
     */
    private void onPhotoClick(lxHfvAdapter ha, lxHfvAdapter.MyItemViewHolder i, AlbumGroup g, int s, MediaFile file, int p) {
        // 多选模式，只做选中状态更新（业务逻辑支持）
        if (ha.isSelectMode()) {
            file.selected = !file.selected;
            ha.notifyDataSetChanged();
            updateActionButtons(ha.getSelectedCount());
            return;
        }

        Bundle argument = null;
        try {
            argument = new Bundle();
            argument.putString("eCurSelItem", file.path);
            argument.putSerializable("ePathListKey", adapter.getPathList());
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppUtils.startActivityForResult(activity, ActPhoto.class, argument, REQ_PHOTO);
    }


    /*****************************************************************************************************************/
    private void onSelectItem(lxHfvAdapter ha, lxHfvAdapter.MyItemViewHolder i, AlbumGroup g, int s, MediaFile file, int p) {
        // 多选模式，只做选中状态更新（业务逻辑支持）
        if (ha.isSelectMode()) {
            file.selected = !file.selected;
            ha.notifyDataSetChanged();
            updateActionButtons(ha.getSelectedCount());
            return;
        }

        // 普通模式处理
        if (file.status == 2) {   // 已下载
            Bundle argument = null;
            try {
                argument = new Bundle();
                argument.putString("eCurSelItem", file.path);
                argument.putSerializable("ePathListKey", adapter.getPathList());
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppUtils.startActivityForResult(activity, ActPhoto.class, argument, REQ_PHOTO);
            return;
        } else if (file.status == -1) {
            if (!model.isConnected()) {
                AppUtils.showToast(activity, getString(R.string.plsConnect));   // 设备未连接
                return;
            }

            if (AppUtils.getStorageState(activity, 0) != 1) {
                file.status = 0;
            } else {
                AppUtils.showToast(activity, getString(R.string.phoneMemoryIsFull));  // 手机内存不足
                return;
            }
        } else if (file.status == 0) {  // 取消下载。
            file.status = -1;
        }

        // 更新当前View
        i.updateState();
    }

    @Override
    public void onFilesUpdated(CameraBase models, List<AlbumGroup> albumGroups) {
        albumGroups.size();

        adapter.setSdGroups(albumGroups);
        adapter.setFilter(sdCardButton.getSel(), tabIndex);
    }

    /*****************************************************************************************************************/
    public int sendEmail(String eS, String tS, String content) {
        return sendEmailWithTitle(eS, tS, content, null);
    }


    /**
     * Returns -1 if the address, subject or body is empty, 0 once the plain-text send chooser is
     * started, and -2 if building or starting it throws. A 0 only means the chooser opened, not
     * that mail was sent.
     */
    public int sendEmailWithTitle(String eS, String tS, String content, String chooserTitle) {
        if (TextUtils.isEmpty(eS) || TextUtils.isEmpty(tS) || TextUtils.isEmpty(content)) {
            return -1;
        }

        try {
            String[] eList = new String[]{eS};
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_EMAIL, eList);
            it.putExtra(Intent.EXTRA_SUBJECT, tS);
            it.putExtra(Intent.EXTRA_TEXT, content);

            startActivity(Intent.createChooser(it, TextUtils.isEmpty(chooserTitle) ? "E-Mail" : chooserTitle));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_PHOTO) {
            String[] delArray = null;
            if (data != null) {
                delArray = data.getStringArrayExtra("DelPaths");
            }

            if (adapter != null) {
                adapter.removePaths(activity, delArray);
            }
        } else if (requestCode == REQ_SHARE) {
            applySelectMode(false);
        }
    }

    @Override
    public void onStatusChanged(CameraBase model, lxAVPlayer.Ste state) {
    }

    /**
     * 广播 通知。
     */
    @Override
    public void onConnectStateChanged(CameraBase m, CameraBase.ChannelConfig p) {

        if (p == CameraBase.ChannelConfig.Dis) { // 协议未打开
            if (sdCardButton.getSel()) {
                sdCardButton.setSel(false);
                adapter.setFilter(sdCardButton.getSel(), tabIndex);
            }
            updateSdVisibility(model.isSdReady());

        } else if (p == CameraBase.ChannelConfig.Ed) {   // 协议已打开
            updateSdVisibility(model.isSdReady());

        }
    }

    /*****************************************************************************************************************/
    @Override
    public void onProtocolChanged(SdCardCommander.ProtocolType connected) {
        updateSdVisibility(model.isSdReady());
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) { // 关闭activity
            if (activity != null) {
                model.setMode(-1);
                cancelPendingLoads();
                activity.finish();
            }

        } else if (v == sdCardButton) {  // 是否显示sd卡上的数据
            toggleSdCard(!sdCardButton.getSel());

        } else if (v == modeButton) { // 是否编辑模式
            applySelectMode(!modeButton.getSel());

        } else if (v == photoTab) { // 照片 0
            switchTab(0);

        } else if (v == videoTab) { // 视频 1
            switchTab(1);

        } else if (v == shareButton) { // 分享
            shareSelected();

        } else if (v == selectAllButton) { // 全选
            // Sets every file to the opposite of the current select-all state, then recomputes the
            // buttons from the adapter's actual selected count.
            adapter.selectAll(!selectAllButton.getSel());
            updateActionButtons(adapter.getSelectedCount());

        } else if (v == deleteButton) { // 删除
            // Deletes only after the prompt returns Ok; after deleting it hides the prompt, toasts
            // and exits select mode. Any other result leaves the selection untouched.
            lxPromitView promitView = activity.getPromptView();

            if (promitView != null) {
                promitView.show(getString(R.string.promitview_title),  //标题
                        getString(R.string.promitview_MakeSureDelFile),  //内容
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine),
                        0L,
                        new lxPromitView.PromptListener() {
                            @Override
                            public void onResult(lxPromitView v, lxPromitView.PromptResult p) {
                                if (p == lxPromitView.PromptResult.Ok) {    // 点击确定
                                    adapter.deleteSelected(activity);

                                    v.hide();
                                    AppUtils.showToast(activity, getString(R.string.showMsg_delComplete));
                                    applySelectMode(false);
                                }
                            }

                            @Override
                            public void onShow(lxPromitView view, TextView desc) {
                            }
                        });
            }
        } else if (v == freeCloseButton) {
            freeOverlay.setVisibility(View.GONE);

            FrgmBasic.HostListener g = hostListener;
            if (g != null) {
                g.setBottomBarHidden(false);
            }
        } else if (v == freeBanner) {
            // The banner's prompt strings depend on userTag; tag 0 leaves them all null. Each
            // click raises the stored click count, and the fifth click calls hideFreeButton.
            int type = freeBanner.userTag;

            lxPromitView promitView = activity.getPromptView();

            if (promitView != null) {
                String eS = null;
                String title = null;
                String content = null;
                String Ok = null;
                String No = null;

                switch (freeBanner.userTag) {
                    case 1:     // 英文
                        eS = "battery@vendor.example";
                        title = "Get $15 Refund";
                        content = "To CLAIM it, send \"Get $15 Refund\" to us.";
                        No = "NO";
                        Ok = "YES";
                        break;
                    case 2:     // 日文
                        eS = "battery-jp@vendor.example";
                        title = "無料で予備のバッテリーをもらう";
                        content = "メールを送信して、無料でバッテリーをもらう";
                        No = "いいえ";
                        Ok = "はい";
                        break;
                    case 3:     // 德文
                        eS = "battery@vendor.example";
                        title = "10 € Erstattung";
                        content = "Erhalten: Senden uns\"10 € Erstattung\"";
                        No = "Nein";
                        Ok = "Ja";
                        break;
                }

                int sharePhotoCount = (int) PrefUtils.get(activity, FREE_COUNT_KEY, 0);
                // 统计次数。收回图片
                sharePhotoCount++;
                PrefUtils.put(activity, FREE_COUNT_KEY, sharePhotoCount);

                if (sharePhotoCount >= MAX_FREE_COUNT) {
                    hideFreeButton(false);
                }

                // English users get the in-page gift dialog, with the host bar hidden so the
                // overlay covers the page. Japanese and German users get a yes/no prompt instead.
                if (freeBanner.userTag == 1) {
                    FrgmBasic.HostListener g = hostListener;
                    if (g != null) {
                        g.setBottomBarHidden(true);
                    }

                    freeOverlay.setVisibility(View.VISIBLE);
                    return;
                }
                final String finalEmailTitle = title;
                final String finalEmail = eS;
                final String finalEmailContent = title;

                promitView.show(null,
                        content,
                        No,
                        Ok,
                        -1L,
                        new lxPromitView.PromptListener() {
                            @Override
                            public void onResult(lxPromitView v, lxPromitView.PromptResult p) {
                                // Only a confirmed prompt raises the send count, hides the prompt
                                // and starts the mail chooser with the captured address and
                                // subject.
                                if (p == lxPromitView.PromptResult.Ok) {
                                    // 统计次数。收回图片
                                    ActBasic act = activity;
                                    int sendPhotoCount = (int) PrefUtils.get(act, FREE_SEND_KEY, 0);
                                    sendPhotoCount++;
                                    PrefUtils.put(activity, FREE_SEND_KEY, sendPhotoCount);
                                    if (sendPhotoCount >= MAX_FREE_SEND) {
                                        hideFreeButton(false);
                                    }

                                    v.hide();
                                    FrgmAlbumOld.this.sendEmail(finalEmail, finalEmailTitle, finalEmailContent);
                                }
                            }

                            @Override
                            public void onShow(lxPromitView view, TextView desc) {
                            }
                        });
            }
        } else if (v == refundButton) { // 退款
            // Each of the three gift buttons raises the send count and calls hideFreeButton at the
            // limit. It then closes the overlay, restores the host bar and opens the mail chooser
            // titled "Free Gift" with its own subject.
            ActBasic act = activity;
            int sendPhotoCount = (int) PrefUtils.get(act, FREE_SEND_KEY, 0);
            sendPhotoCount++;
            PrefUtils.put(activity, FREE_SEND_KEY, sendPhotoCount);
            if (sendPhotoCount >= MAX_FREE_SEND) {
                hideFreeButton(false);
            }

            freeOverlay.setVisibility(View.GONE);

            FrgmBasic.HostListener g = hostListener;
            if (g != null) {
                g.setBottomBarHidden(false);
            }

            sendEmailWithTitle("battery@vendor.example", "Get $20 Refund", "Get $20 Refund", "Free Gift");
        } else if (v == droneButton) { // 无人机
            ActBasic act = activity;
            int sendPhotoCount = (int) PrefUtils.get(act, FREE_SEND_KEY, 0);
            sendPhotoCount++;
            PrefUtils.put(activity, FREE_SEND_KEY, sendPhotoCount);
            if (sendPhotoCount >= MAX_FREE_SEND) {
                hideFreeButton(false);
            }

            freeOverlay.setVisibility(View.GONE);

            FrgmBasic.HostListener g = hostListener;
            if (g != null) {
                g.setBottomBarHidden(false);
            }

            sendEmailWithTitle("battery@vendor.example", "Free Mini Drone", "Free Mini Drone", "Free Gift");
        } else if (v == warrantyButton) { // 保修
            ActBasic act = activity;
            int sendPhotoCount = (int) PrefUtils.get(act, FREE_SEND_KEY, 0);
            sendPhotoCount++;
            PrefUtils.put(activity, FREE_SEND_KEY, sendPhotoCount);
            if (sendPhotoCount >= MAX_FREE_SEND) {
                hideFreeButton(false);
            }

            freeOverlay.setVisibility(View.GONE);

            FrgmBasic.HostListener g = hostListener;
            if (g != null) {
                g.setBottomBarHidden(false);
            }

            sendEmailWithTitle("battery@vendor.example", "One Year Warranty", "One Year Warranty", "Free Gift");
        }
    }


    /*****************************************************************************************************************/
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding clears the SD selection and stops scans. Showing reloads the album, sets
        // firstLoad again so the next SD toggle re-checks the card, refreshes the SD button and
        // reconnects if needed.
        if (hidden) {
            sdCardButton.setSel(false);
            cancelPendingLoads();
        } else {
            loadAlbum();

            firstLoad = true;
            updateSdVisibility(model.isSdReady());

            if (!model.isConnected()) {
                model.reconnect();
            }
        }

        // The model calls back into this fragment only while it is visible. Mode -1 marks it as
        // not viewing.
        model.fileListener = hidden ? null : this;
        model.deviceListener = hidden ? null : this;
        model.setMode(hidden ? -1 : (photoTab.isSelectedState() ? 0 : 1));

        updateFreeImages();
        refreshFreeState();
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        model.fileListener = null;
        model.deviceListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        updateFreeImages();
        refreshFreeState();

        if (!isHidden()) {
            model.fileListener = this;
            model.deviceListener = this;
        }

        updateSdVisibility(model.isSdReady());

        if (!model.isConnected()) {
            model.reconnect();
        }

        adapter.setFilter(sdCardButton.getSel(), tabIndex);


        ActBasic act = activity;
        Object value = PrefUtils.get(act, FREE_SHOW_KEY, 0);
    }
}
