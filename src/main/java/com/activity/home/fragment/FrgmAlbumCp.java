/*
 * Shows the media files saved in two app directories as a sectioned grid, grouped by the date
 * taken from each file name. loadAlbum runs collectMedia and scanDirectory on a worker thread to
 * build AlbumGroup sections, then hands them to photoAdapter on the UI thread. The top bar holds
 * the tabs, an SD-card toggle and an edit-mode toggle. Edit mode shows a bottom bar whose share,
 * select-all and delete buttons act on the adapter's selection. A language-dependent promotion
 * button opens a dialog and an email chooser, and counters saved in preferences hide it after set
 * limits. initViews must run before layoutViews, onClick and onResume, because they use the views
 * it creates.
 */
package com.activity.home.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activity.album.apt.lxHfvAdapter;
import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.home.lgphotoview.ActPhoto;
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

import unnamed.AlbumGroup;
import unnamed.AppUtils;
import unnamed.FileUtils;
import unnamed.MediaFile;
import unnamed.PrefUtils;
import unnamed.ViewFactory;

public class FrgmAlbumCp extends FrgmBasic
        implements View.OnClickListener, lxHfvAdapter.ItemListener, lxHfvAdapter.CountListener {
    /**
     * Limit on confirmed sends: once the saved FREE_SEND_KEY count reaches 2, the promotion button
     * is hidden in onClick and again on every onResume.
     */
    public static final int MAX_FREE_SEND_COUNT = 2;
    /**
     * Limit on taps of the promotion button, counted under FREE_COUNT_KEY before the dialog opens.
     * Cancelled dialogs count too, so ten taps hide the button.
     */
    public static final int MAX_FREE_CLICK_COUNT = 10;


    /**
     * Request code for opening ActPhoto. onActivityResult reads the "DelPaths" extra only for this
     * code.
     */
    public static final int REQUEST_PHOTO_VIEW = 3000;
    public static final String TAG = "FrgmAlbum";


    /**
     * Preference keys for the two counters. PrefUtils stores them as ints, and the reads cast them
     * back to Integer with a default of 0.
     */
    public static final String FREE_COUNT_KEY = "eGetFreeCountKey";
    public static final String FREE_SEND_KEY = "eGetFreeSendKey";


    /**
     * Request code passed to the share choosers; when a result comes back for it, edit mode is
     * turned off.
     */
    public static final int REQUEST_SHARE = 3001;

    private ViewGroup topBar = null;
    private ViewGroup bottomBar = null;
    private lxImg backBtn;
    private lxImg sdCardBtn;
    private lxImg modeBtn;
    private lxLineBtn photoTab;
    private lxLineBtn videoTab;
    private lxImg freeBatteryBtn = null;
    private ImageView emptyImage;
    private RecyclerView recyclerView = null;

    private lxHfvAdapter photoAdapter = null;
    private lxHfvAdapter videoAdapter = null;
    private lxImg shareBtn;
    private lxImg selectAllBtn;
    private lxImg deleteBtn;
    /**
     * Sections bound to photoAdapter. They are cleared and refilled only inside the UI-thread
     * runnable in loadAlbum, never from the scanning thread.
     */
    private final List<AlbumGroup> sections = new ArrayList<>();

    /**
     * Set from pageIndex == 0 in initViews. It chooses the column count (4 when true, otherwise
     * 6), the colours and whether the back button is shown.
     */
    private boolean isLightTheme = true;
    private ViewGroup background = null;
    /**
     * Height of the top and bottom bars, computed in layoutViews. It stays 0 until then, so
     * setEditMode(true) before layout would give the list no bottom padding.
     */
    private float unitSize = 0;
    /**
     * Starts at -1 so that the first selectTab(0) in initViews is not skipped by the same-tab
     * check.
     */
    private int tabIndex = -1;

    private AlbumGroup findSection(String albumName, List<AlbumGroup> sections) {
        // A null or empty name, or a null list, matches nothing. Otherwise the first section whose
        // name is equal wins, so names are expected to be unique.
        if (albumName == null || albumName.equals("") || sections == null) {
            return null;
        }
        for (AlbumGroup album : sections) {
            if (albumName.equals(album.getName())) {
                return album;
            }
        }
        return null;
    }


    /**
     * Returns -1 without scanning when the list or the activity is null, and 0 otherwise; the
     * codes from scanDirectory are ignored.
     */
    private int collectMedia(List<AlbumGroup> sections) {
        if (sections == null || activity == null) {
            return -1;
        }
        // loadAlbum passes a fresh list, so clearing here never touches the sections the adapter
        // is currently showing.
        sections.clear();


        String imagePath = FileUtils.getDirPath(this.activity, "HolyStone PIC");
        // Both directories are scanned into the same list with the same extension set. A date
        // found in both directories therefore becomes a single section holding files from each.
        scanDirectory(imagePath,sections,"jpg", "jpeg", "png","mp4","mov","avi");
        String videoPath = FileUtils.getDirPath(this.activity, "HolyStone REC");
        scanDirectory(videoPath,sections,"jpg", "jpeg", "png","mp4","mov","avi");
        return 0;
    }

    // 将以yyyyMMdd开头的文件名转换为yyyy-MM-dd
    private String formatFileDate(String fileDate) {
        if (TextUtils.isEmpty(fileDate)) {
            return null;
        }

        // Only a name whose last dot sits at index 17, meaning a 17-character base name, is
        // treated as dated. Its first eight characters become YYYY-MM-DD: YYYYMMDDxxxxxxxxx.jpg
        // gives YYYY-MM-DD. The characters are not checked to be digits.
        int index = fileDate.lastIndexOf(".");
        int length = fileDate.length();
        if (length > 8 && index == 17) {
            String year = fileDate.substring(0, 4);
            String month = fileDate.substring(4, 6);
            String day = fileDate.substring(6, 8);
            return String.format(Locale.ENGLISH, "%s-%s-%s", year, month, day);
        }

        // Any other name comes back unchanged, so the file becomes a section of its own, named
        // after the full file name.
        return fileDate;
    }


    /**
     * In edit mode the host's bottom bar is hidden and this fragment's own bar is shown. Otherwise
     * the list is padded by the host bar's height, which is 0 when there is no hostListener.
     */
    private void setEditMode(boolean sel) {
        float dbc = 0;
        modeBtn.setSel(sel);
        if (hostListener != null) {
            hostListener.setBottomBarHidden(sel);
            dbc = hostListener.getBottomBarHeight();
        }
        photoAdapter.setSelectMode(sel);

        // Tabs and the back button are disabled while selecting, so the filter cannot change under
        // an active selection.
        photoTab.setIsEnable(!sel);
        videoTab.setIsEnable(!sel);
        backBtn.setEnable(!sel);
        // Passing -1 disables share and delete, because both need a count above zero.
        refreshActionButtons(-1);

        bottomBar.setVisibility(sel ? View.VISIBLE : View.GONE);
        float bottomSpace = sel ? unitSize : dbc;
        recyclerView.setPadding(0, 0, 0, (int) bottomSpace);
    }


    private void selectTab(int tabIndex) {
        // Choosing the tab that is already active does nothing, so the filter is not reapplied.
        if (this.tabIndex == tabIndex) {
            return;
        }

        this.tabIndex = tabIndex;
        photoTab.setSel(tabIndex == 0);
        videoTab.setSel(tabIndex == 1);
        // The filter always combines the current SD-card state with the tab index;
        // setSdCardSelected passes the same pair.
        photoAdapter.setFilter(sdCardBtn.getSel(), tabIndex);
    }


    private void setSdCardSelected(boolean sel) {
        sdCardBtn.setSel(sel);
        photoAdapter.setFilter(sel, tabIndex);
    }


    private void refreshActionButtons(int selCount) {
        int count = photoAdapter.getFileCount();
        int maxCount = photoAdapter.getFileCount();
        // Delete needs any selection. Share needs at least one item on tab 0 but exactly one on
        // tab 1, because shareSelected sends only the first video path.
        deleteBtn.setEnable(selCount > 0);
        shareBtn.setEnable(selCount > 0 && (tabIndex == 0 || (tabIndex == 1 && selCount == 1)));
        selectAllBtn.setEnable(count > 0);
        // The select-all button shows as selected only when the selection count equals the
        // adapter's file count.
        selectAllBtn.setSel(selCount == maxCount);
        count = photoAdapter.getFileCount();
    }


    private void updateEmptyState(int count) {
        // A count below 1 shows the placeholder image and disables the mode button, so edit mode
        // cannot be entered on an empty list.
        emptyImage.setVisibility(count < 1 ? View.VISIBLE : View.GONE);
        modeBtn.setEnable(count > 0);
    }

    private void shareSelected() {
        List<String> selList = photoAdapter.getSelectedPaths();
        if (selList == null || selList.size() <= 0) {
            return;
        }

        // Tab 0 shares every selected path. Tab 1 shares only the first, and any other tab index
        // shares nothing.
        if (tabIndex == 0) {
            String dialogTitle = getString(R.string.AlbumChooserTitle_ShareImg);
            AppUtils.shareImages(
                    this.activity, selList, dialogTitle, REQUEST_SHARE
            );
        } else if (tabIndex == 1) {
            String path = selList.get(0);
            String dialogTitle = getString(R.string.AlbumChooserTitle_ShareRec);
            AppUtils.shareVideo(this.activity, path, dialogTitle, REQUEST_SHARE);
        }
    }

    @Override
    public void initViews(ViewGroup container) {
        int columns;
        int bgc;
        // The sd-card, mode, tab and action buttons are created after the RecyclerView, and the
        // bottom bar and empty image are added after it. Drawn later, the bar sits over the list,
        // which is why setEditMode adds bottom padding.
        isLightTheme = (pageIndex == 0);
        background = container;
        topBar = ViewFactory.addFrame(activity, container, Color.TRANSPARENT);
        recyclerView = new RecyclerView(activity);
        container.addView(recyclerView);
        columns = isLightTheme ? 4 : 6;
        bgc = isLightTheme ? 0xFF333333 : Color.WHITE;
        // Both adapters are built for the same RecyclerView with the same columns and colour;
        // switchAdapter decides which one is attached.
        photoAdapter = new lxHfvAdapter(activity, recyclerView, columns, 0, bgc, this, this);
        columns = isLightTheme ? 4 : 6;
        bgc = isLightTheme ? 0xFF333333 : Color.WHITE;
        videoAdapter = new lxHfvAdapter(activity, recyclerView, columns, 0, bgc, this, this);
        // 如果可以确定每个item的高度是固定的，设置这个选项可以提高性能
        recyclerView.setHasFixedSize(true);
        // The span count and the SectionedSpanSizeLookup come from photoAdapter, so rows are sized
        // for photoAdapter even when videoAdapter is attached.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, photoAdapter.getSpanCount());
        gridLayoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(photoAdapter, gridLayoutManager));
        recyclerView.setLayoutManager(gridLayoutManager);


        switchAdapter(true);

        bottomBar = ViewFactory.addFrame(activity, container, Color.TRANSPARENT);
        emptyImage = ViewFactory.addImageView(activity, container, R.mipmap.album_empty, true);
        backBtn = ViewFactory.addImgBtn(
                activity, topBar, false,
                isLightTheme ? R.mipmap.returnbtn_nor : R.mipmap.returnbtn_hig,
                R.mipmap.returnbtn_sel,
                this
        );


        sdCardBtn = ViewFactory.addImgBtn(
                activity, topBar, false, R.mipmap.albumsdcar_nor, R.mipmap.albumsdcar_sel,
                this
        );
        modeBtn = ViewFactory.addImgBtn(
                activity, topBar, false, R.mipmap.albummoder_nor, R.mipmap.albummoder_sel,
                this
        );
        photoTab = ViewFactory.addLineBtn(
                activity, topBar, getString(R.string.actalbum_photo), this
        );
        videoTab = ViewFactory.addLineBtn(
                activity, topBar, getString(R.string.actalbum_video), this
        );


        shareBtn = ViewFactory.addImgBtn(
                activity, bottomBar, false, R.mipmap.albumshare_nor, R.mipmap.albumshare_sel,
                this
        );
        selectAllBtn = ViewFactory.addImgBtn(
                activity, bottomBar, false, R.mipmap.albumallsel_nor, R.mipmap.albumallsel_sel,
                this
        );
        deleteBtn = ViewFactory.addImgBtn(
                activity, bottomBar, false, R.mipmap.albumdel_nor, R.mipmap.albumdel_sel,
                this
        );
        int batterNorRes;
        int batterSelRes;
        // The button images use the English set for English, the German set for German, and the
        // Japanese set for every other language.
        String language = Locale.getDefault().getLanguage();
        boolean isEn = !TextUtils.isEmpty(language) && language.startsWith(Locale.ENGLISH.getLanguage());
        boolean isDe = !TextUtils.isEmpty(language) && language.startsWith(Locale.GERMAN.getLanguage());
        boolean isJa = !TextUtils.isEmpty(language) && language.startsWith(Locale.JAPANESE.getLanguage());
        if (isEn) {
            batterNorRes = R.mipmap.freebattery_en_nor;
            batterSelRes = R.mipmap.freebattery_en_sel;
        } else if (isDe) {
            batterNorRes = R.mipmap.freebattery_de_nor;
            batterSelRes = R.mipmap.freebattery_de_sel;
        } else {
            batterNorRes = R.mipmap.freebattery_jp_nor;
            batterSelRes = R.mipmap.freebattery_jp_sel;
        }
        freeBatteryBtn = ViewFactory.addImgBtn(
                activity, container, false, batterNorRes, batterSelRes,
                this
        );
        freeBatteryBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The flag picks the dialog texts in onClick: 1 for English, 2 for Japanese, 3 for German.
        // 0 means any other language, and onResume then always hides the button.
        int act = 0;
        if (isEn) {
            act = 1;
        } else if (isJa) {
            act = 2;
        } else if (isDe) {
            act = 3;
        }
        freeBatteryBtn.flag = act;

        // selectTab(0) must come before setEditMode, because refreshActionButtons reads tabIndex
        // to decide whether share is enabled.
        updateEmptyState(photoAdapter.getItemCount());
        selectTab(0);
        setEditMode(false);

        loadAlbum();
    }


    @Override
    public void loadAlbum() {
        // Without a load view no scan is started, so the list keeps its previous sections.
        lxLoadView loadView = this.activity.getLoadView();
        if (loadView == null) {
            return;
        }

        // 5 * 1000 is passed as the load view's time limit, and its hide listener toasts the
        // load-timeout text.
        loadView.show(getString(R.string.actalbum_loading), 5 * 1000, new lxLoadView.HideListener() {
            @Override
            public void onHide(lxLoadView loadView) {
                AppUtils.showToast(
                        activity, getString(R.string.actalbum_loadtimeout)
                );
            }
        });
        // 在子线程中扫描相册文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Returns at once if the activity or photoAdapter is null when the thread starts.
                if (activity == null || photoAdapter == null) {
                    return;
                }

                final List<AlbumGroup> result = new ArrayList<>();
                collectMedia(result);
                // 通知主线程更新UI
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the load view is gone by the time scanning finishes, the result is
                        // dropped and the shown sections stay as they were.
                        lxLoadView loadView = activity.getLoadView();
                        if (loadView == null) {
                            return;
                        }
                        loadView.hide();
                        sections.clear();
                        sections.addAll(result);
                        photoAdapter.setData(sections);
                        // After new data arrives, the current SD-card and tab filter is reapplied
                        // and edit mode is turned off, which drops any earlier selection.
                        photoAdapter.setFilter(sdCardBtn.getSel(), tabIndex);
                        setEditMode(false);
                        updateEmptyState(photoAdapter.getItemCount());

                    }
                });
            }
        }).start();
    }

    @Override
    public void layoutViews(float maxWidth, float maxHeight) {
        int c1;
        int c2;
        int c3;
        int c5;
        int c6;
        backBtn.setVisibility(isLightTheme ? View.GONE : View.VISIBLE);
        c1 = isLightTheme ? 0xFFEDEDED : 0xFF1E1F23;
        c2 = isLightTheme ? Color.WHITE : 0xFF0E0F11;
        c3 = isLightTheme ? Color.WHITE : 0xFF0E0F11;
        c5 = isLightTheme ? 0xFF333333 : Color.WHITE;
        c6 = 0x80999999;
        background.setBackgroundColor(c1);
        topBar.setBackgroundColor(c2);
        bottomBar.setBackgroundColor(c3);
        photoTab.setColors(c6, c5);
        videoTab.setColors(c6, c5);
        // Sizes follow the screen. For 1920x1080, unitSize is 115.2 and the tab width is min(216,
        // 288) = 216. The empty image is 756 wide and 722.7 high, centred.
        float unitSize = Math.max(maxWidth, maxHeight) * 0.06f;
        float freeBatteryBtnWidth = Math.min(maxWidth, maxHeight) * 0.2f;
        freeBatteryBtnWidth = Math.min(freeBatteryBtnWidth, unitSize * 2.5f);
        float maxSize = Math.min(maxWidth, maxHeight) * 0.7f;
        float emptyImageHeight = maxSize * 0.956f;

        float imageButtonWidth;
        float imageButtonHeight;
        float imageLeft;
        float imageTop;

        // Stored in the field so setEditMode can pad the list by the bar height.
        this.unitSize = unitSize;
        imageButtonWidth = maxSize;
        imageButtonHeight = emptyImageHeight;
        imageLeft = (maxWidth - imageButtonWidth) / 2;
        imageTop = (maxHeight - imageButtonHeight) / 2;

        AppUtils.setViewFrame(0, 0, maxWidth, unitSize, topBar);
        AppUtils.setViewFrame(0, maxHeight - unitSize, maxWidth, unitSize, bottomBar);
        AppUtils.setViewFrame(imageLeft, imageTop, imageButtonWidth, imageButtonHeight, emptyImage);
        AppUtils.setViewFrame(0, 0, unitSize, unitSize, backBtn);
        AppUtils.setViewFrame(maxWidth - unitSize, 0, unitSize, unitSize, modeBtn);
        AppUtils.setViewFrame(
                maxWidth - unitSize * 2.2F, 0, unitSize, unitSize,
                sdCardBtn
        );
        float tabWidth = freeBatteryBtnWidth;
        // The tabs sit in the middle with a gap of unitSize/3. For 1920x1080 the photo tab starts
        // at 960 - 19.2 - 216 = 724.8, and the video tab starts at 979.2.
        imageLeft = maxWidth / 2 - unitSize / 3 / 2 - tabWidth;
        AppUtils.setViewFrame(
                imageLeft,
                0, tabWidth, unitSize, photoTab
        );
        AppUtils.setViewFrame(
                maxWidth / 2 + unitSize / 3 / 2,
                0, tabWidth, unitSize, videoTab
        );
        // 调整电池按钮大小和位置
        float batteryLeft = isLightTheme ? 0 : unitSize;
        float batterySpace = imageLeft - batteryLeft;
        float batteryWidth = Math.min(batterySpace, unitSize * 458 / 149);

        AppUtils.setViewFrame(batteryLeft + (batterySpace - batteryWidth) / 2, 0, batteryWidth, unitSize, freeBatteryBtn);
        // The three bottom buttons share the width evenly. For 1920 wide, sideSpace is 393.6, each
        // button is 508.8 wide, they start at 196.8, 705.6 and 1214.4, and a margin of 196.8 is
        // left on each side.
        float sideSpace = (maxWidth - unitSize * 3) / 4;
        float btnLeft = sideSpace / 2;
        float btnWidth = sideSpace + unitSize;
        AppUtils.setViewFrame(btnLeft, 0,
                btnWidth,
                unitSize,
                shareBtn
        );
        btnLeft = btnLeft + btnWidth;
        AppUtils.setViewFrame(btnLeft,
                0,
                btnWidth,
                unitSize, selectAllBtn
        );
        AppUtils.setViewFrame(btnLeft + btnWidth,
                0,
                btnWidth,
                unitSize, deleteBtn
        );
        // The list fills everything below the top bar; the bottom bar overlaps it instead of
        // shrinking it.
        AppUtils.setViewFrame(0, unitSize, maxWidth, maxHeight - unitSize, recyclerView);
    }

    @Override
    public void refreshUi() {
        super.refreshUi();
        // May run before initViews has created the tabs.
        if (photoTab != null) {
            photoTab.setText(getString(R.string.actalbum_photo));
        }
        if (videoTab != null) {
            videoTab.setText(getString(R.string.actalbum_video));
        }
    }


    /**
     * Synchronized on the fragment, so two scans started by repeated loadAlbum calls add to their
     * lists one at a time. Returns 0 on success, -1 for null arguments, -2 for a missing path, -3
     * for a non-directory and -4 when listing fails.
     */
    public final int scanDirectory(String file, List<AlbumGroup> sections, String... exs) {
        synchronized (this) {
            if (file == null || sections == null) {
                return -1;
            }
            if (!FileUtils.exists(file)) {
                return -2;
            }
            File fdPath = new File(file);
            if (!fdPath.isDirectory()) {
                return -3;
            }
            File[] files = fdPath.listFiles();
            if (files == null) {
                return -4;
            }

            // Only the direct children are read, not subfolders. Section order follows
            // File.listFiles, which has no defined order.
            for (File mediaFile : files) {
                if (!AppUtils.hasExtension(mediaFile.getName(), exs)) {
                    continue;
                }

                // Files whose name is empty are skipped because formatFileDate returns null for
                // them.
                String sectionName = formatFileDate(mediaFile.getName());
                if (sectionName == null) {
                    continue;
                }
                boolean isNewAlbum = false;
                AlbumGroup album = findSection(sectionName, sections);
                if (album == null) {
                    album = new AlbumGroup(sectionName, null);
                    isNewAlbum = true;
                }
                // Each MediaFile keeps the file name together with the directory it came from.
                album.addFile(new MediaFile(mediaFile.getName(), file));

                if (album.getFiles().size() > 0 && isNewAlbum) {
                    // A section is appended only the first time its date is seen; later files go
                    // into the section found by findSection.
                    sections.add(album);
                }
            }
            return 0;
        }
    }


    @Override
    public void onCountChanged(int selCount) {
        // The selection count passed in is not used; only the empty state is refreshed from the
        // adapter's item count.
        updateEmptyState(photoAdapter.getItemCount());
    }


    @Override
    public void onHeaderClick(lxHfvAdapter adapter, lxHfvAdapter.MyHeaderViewHolder holder, AlbumGroup albumGroup, int pos) {
        String label = albumGroup.getName();
    }


    public final void onPhotoClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup albumGroup, int pos, MediaFile mediaFile, int mediaCount) {
        String label = albumGroup.getName();
        String path = mediaFile.name;
        // In select mode a tap toggles the item's flag, redraws the whole list and recomputes the
        // action buttons from the adapter's selected count.
        if (adapter.isSelectMode()) {
            boolean sel = mediaFile.selected;
            mediaFile.selected = !sel;
            adapter.notifyDataSetChanged();
            refreshActionButtons(adapter.getSelectedCount());
        } else {
            ActBasic act = this.activity;
            Bundle data = null;

            // Otherwise ActPhoto opens on the tapped file's path with photoAdapter's full path
            // list. Paths deleted there come back through onActivityResult.
            try {
                data = new Bundle();
                data.putString("eCurSelItem", mediaFile.path);
                data.putSerializable("ePathListKey", photoAdapter.getPathList());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppUtils.startActivityForResult(
                    act, ActPhoto.class,
                    data, REQUEST_PHOTO_VIEW
            );
        }
    }

    public final void onVideoClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup albumGroup, int pos, MediaFile mediaFile, int mediaCount) {
        String label = albumGroup.getName();
        String path = mediaFile.name;
        // The same handling as for photos: it toggles the selection in select mode and otherwise
        // opens ActPhoto with photoAdapter's path list.
        if (adapter.isSelectMode()) {
            boolean sel = mediaFile.selected;
            mediaFile.selected = !sel;
            adapter.notifyDataSetChanged();
            refreshActionButtons(adapter.getSelectedCount());
        } else {
            ActBasic act = this.activity;
            Bundle data = null;

            try {
                data = new Bundle();
                data.putString("eCurSelItem", mediaFile.path);
                data.putSerializable("ePathListKey", photoAdapter.getPathList());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppUtils.startActivityForResult(
                    act, ActPhoto.class,
                    data, REQUEST_PHOTO_VIEW
            );
        }
    }


    @Override
    public void onItemClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup sec, int pos, MediaFile item, int index) {
        // The adapter is matched by identity, so clicks from any adapter other than these two are
        // ignored.
        if (adapter == photoAdapter) {
            onPhotoClick(adapter, holder, sec, pos, item, index);
        }

        if (adapter == videoAdapter) {
            onVideoClick(adapter, holder, sec, pos, item, index);
        }
    }

    public void switchAdapter(boolean showPhotoPage) {
        // Does nothing until initViews has created the RecyclerView and both adapters.
        if (recyclerView == null || photoAdapter == null || videoAdapter == null) {
            return;
        }

        recyclerView.setAdapter(showPhotoPage ? photoAdapter : videoAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String[] delList = null;
        switch (requestCode) {
            // Edit mode ends whenever the share chooser returns, whatever the result code.
            case REQUEST_SHARE:
                setEditMode(false);
                break;
            case REQUEST_PHOTO_VIEW:
                // The result code is not checked. When there is no intent, a null array is passed
                // on to removePaths.
                delList = data != null
                        ? data.getStringArrayExtra("DelPaths")
                        : null;

                if (photoAdapter != null) {
                    photoAdapter.removePaths(activity, delList);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            if (activity != null) {
                Activity activity = this.activity;
                activity.finish();
            }
        } else if (v == sdCardBtn) {
            // The SD-card and edit-mode buttons each switch to the opposite of their current
            // selected state.
            setSdCardSelected(!this.sdCardBtn.getSel());
        } else if (v == modeBtn) {
            setEditMode(!modeBtn.getSel());
        } else if (v == photoTab) {
            selectTab(0);
        } else if (v == videoTab) {
            selectTab(1);
        } else if (v == shareBtn) {
            shareSelected();
        } else if (v == selectAllBtn) {
            // Selects all when the button is not shown as selected, and clears all otherwise; the
            // buttons are then recomputed from the new count.
            photoAdapter.selectAll(!selectAllBtn.getSel());
            refreshActionButtons(photoAdapter.getSelectedCount());
        } else if (v == deleteBtn) {
            final lxPromitView promptView = this.activity.getPromptView();
            if (promptView == null) {
                return;
            }
            promptView.showInfo(
                    getString(R.string.promitview_title), getString(R.string.promitview_MakeSureDelFile),
                    getString(R.string.promitview_cancel), getString(R.string.promitview_determine),
                    0, new lxPromitView.PromptListener() {
                        @Override
                        public void onResult(lxPromitView aty, lxPromitView.PromptResult buttonEvent) {
                            // Only Ok deletes the selected files, confirms with a toast and leaves
                            // edit mode.
                            if (buttonEvent == lxPromitView.PromptResult.Ok) {
                                photoAdapter.deleteSelected(activity);
                                aty.hide();
                                AppUtils.showToast(
                                        activity, getString(R.string.showMsg_delComplete)
                                );
                                setEditMode(false);
                            }
                        }

                        @Override
                        public void onShow(lxPromitView aty, TextView txtTitle) {

                        }
                    });
        } else if (v == freeBatteryBtn) {
            int type = freeBatteryBtn.flag;
            String dialogTitle, dialogMessage, dialogOkay, dialogCancel, emailSubject, emailAddress, emailBody;
            // Each flag value sets all seven texts; the default case leaves them null, so
            // sendEmail later returns -1 without opening anything.
            switch (type) {
                case 1:
                    emailAddress = "battery@vendor.example";
                    dialogTitle = "Get $20 Refund";
                    dialogMessage = "To CLAIM it,send \"Get $20 Refund\" to us";
                    emailSubject = dialogTitle;
                    emailBody = "We are glad that you choose our product. To Claim your $20 Gift Card please send this email to us!";
                    dialogCancel = "CANCEL";
                    dialogOkay = "OK";
                    break;
                case 2:
                    emailAddress = "battery-jp@vendor.example";
                    dialogTitle = "バッテリー無料";
                    dialogMessage = "メールを送信して、無料でバッテリーをもらう";
                    emailSubject = dialogTitle;
                    emailBody = "無料でバッテリーをもらう";
                    dialogCancel = "いいえ";
                    dialogOkay = "はい";
                    break;
                case 3:
                    emailAddress = "battery@vendor.example";
                    dialogTitle = "20€ erhalten";
                    dialogMessage = "Um Rückerstattung zu erhalten, senden Sie uns bitte die Information 20€ Rückerstattung erhalten.";
                    emailSubject = dialogTitle;
                    emailBody = "Wir freuen uns sehr, dass Sie sich für unsere Produkte entscheiden. Um die Geschenkkarte im Wert von 20€ zu erhalten, senden Sie uns bitte diese E-Mail!";
                    dialogCancel = "NEIN";
                    dialogOkay = "JA";
                    break;
                default:
                    emailAddress = null;
                    dialogTitle = null;
                    dialogMessage = null;
                    emailSubject = null;
                    emailBody = null;
                    dialogCancel = null;
                    dialogOkay = null;
                    break;
            }
            final lxPromitView promitView = this.activity.getPromptView();
            if (promitView == null) {
                return;
            }

            // The tap is counted and saved before the dialog is shown, so it counts even if the
            // user cancels. The tenth tap hides the button.
            int getFreeCount = (Integer) PrefUtils.get(this.activity, FREE_COUNT_KEY, 0);
            PrefUtils.put(this.activity, FREE_COUNT_KEY, getFreeCount + 1);
            if(getFreeCount+1>=MAX_FREE_CLICK_COUNT){
                freeBatteryBtn.setVisibility(View.GONE);
            }

            // 对话框不显示标题，标题文字只作为邮件主题
            promitView.showInfo(
                    null, dialogMessage, dialogCancel, dialogOkay,
                    -1, new lxPromitView.PromptListener() {
                        @Override
                        public void onShow(lxPromitView aty, TextView txtTitle) {

                        }

                        @Override
                        public void onResult(lxPromitView aty, lxPromitView.PromptResult buttonEvent) {
                            if (buttonEvent == lxPromitView.PromptResult.Ok) {
                                // Only Ok adds to the send counter; the second confirmed send
                                // hides the button before the email chooser opens.
                                int getFreeSend = (Integer) PrefUtils.get(FrgmAlbumCp.this.activity, FREE_SEND_KEY, 0);
                                PrefUtils.put(FrgmAlbumCp.this.activity, FREE_SEND_KEY, getFreeSend + 1);
                                if(getFreeSend+1>=MAX_FREE_SEND_COUNT){
                                    freeBatteryBtn.setVisibility(View.GONE);
                                }

                                aty.hide();
                                FrgmAlbumCp.this.sendEmail(emailAddress, emailSubject, emailBody);
                            }
                        }
                    });
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The album is scanned again each time the fragment becomes visible.
        if (!hidden) {
            loadAlbum();
        }
    }

    public int sendEmail(String emailAddr, String emailSubject, String emailBody) {
        // Returns -1 when the address, subject or body is empty, 0 once the chooser has started,
        // and -2 if building or starting the intent throws.
        if (TextUtils.isEmpty(emailAddr) || TextUtils.isEmpty(emailSubject) || TextUtils.isEmpty(emailBody)) {
            return -1;
        }

        try {
            String[] receivers = new String[]{emailAddr};
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // EXTRA_EMAIL takes an array of recipients, hence the one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL, receivers);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            startActivity(Intent.createChooser(intent, "E-Mail"));
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -2;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both counters are read again on every resume, so reaching either limit keeps the button
        // hidden after a restart.
        int getFreeCount = (Integer) PrefUtils.get(this.activity, FREE_COUNT_KEY, 0);

        int getSendCount = (Integer) PrefUtils.get(this.activity, FREE_SEND_KEY, 0);

        // Uses the same limits as onClick, so the button stays hidden across restarts once either
        // count is reached. This needs initViews to have created freeBatteryBtn first.
        int vDw = (freeBatteryBtn.flag == 0) ? View.GONE : ((getFreeCount >= MAX_FREE_CLICK_COUNT || getSendCount >= MAX_FREE_SEND_COUNT) ? View.GONE : View.VISIBLE);
        freeBatteryBtn.setVisibility(vDw);
    }
}
