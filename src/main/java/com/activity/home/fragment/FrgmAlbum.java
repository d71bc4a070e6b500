/*
 * Shows the phone's saved photos and videos, and files listed from a drone's SD card, as a grid
 * grouped by date with photo and video tabs, a select mode for sharing and deleting, and a gift
 * offer panel. loadAlbum scans three local folders on a worker thread through loadAlbums,
 * scanDirectory, parseDate and findGroup, then hands the groups to the adapter on the UI thread.
 * SD groups arrive separately from SdCardCommander through onFilesUpdated. The adapter filter is
 * reapplied from two pieces of shared state, the SD button's selected flag and tabIndex, whenever
 * either of them or the data changes. This fragment registers itself as the shared commander's
 * listener while shown and resumed, and clears that registration on hide or pause.
 */
package com.activity.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import java.util.Iterator;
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
 * Serves as its own click handler, as the adapter's item and count listener, and as the file and
 * device listener that it places on the SdCardCommander singleton.
 */
public class FrgmAlbum extends FrgmBasic implements View.OnClickListener, lxHfvAdapter.ItemListener, lxHfvAdapter.CountListener, SdCardCommander.FileListener, SdCardCommander.DeviceListener {
    public static final String TAG = "FrgmAlbum";
    public static final boolean DEBUG = false;
    public static final boolean LOG_ENABLED = true;
    public static final boolean TEST_MODE = false;
    public static final boolean SHOW_FREE_GIFT = true;
    public static final boolean SHOW_FREE_BATTERY = false;
    /**
     * The gift limits below match the literal values compared in refreshFreeButton and onClick:
     * fewer than 5 taps, fewer than 5 sends, and at most 10 shows.
     */
    public static final int FREE_COUNT_LIMIT = 5;
    public static final int FREE_SEND_LIMIT = 5;
    public static final int FREE_SHOW_LIMIT = 10;
    /**
     * These keys are the same strings that the preference reads and writes below spell out
     * directly, so a key must be renamed in both places.
     */
    public static final String FREE_COUNT_KEY = "eGetFreeCountKey";
    public static final String FREE_SEND_KEY = "eGetFreeSendKey";
    public static final String FREE_SHOW_KEY = "eGetFreeShowKey";
    /**
     * The viewer launch passes 3000 and the share calls pass 3001, and onActivityResult tells the
     * two results apart by these values.
     */
    public static final int REQUEST_CODE_PHOTO = 3000;
    public static final int REQUEST_CODE_SHARE = 3001;
    public ViewGroup topBar = null;
    public ViewGroup bottomBar = null;
    public ImageView emptyView;
    public lxImg backBtn, sdCardBtn, modeBtn;
    public lxLineBtn photoTabBtn, videoTabBtn;
    public lxImg shareBtn, selectAllBtn, deleteBtn;
    public lxImg freeBatteryBtn = null;
    public ViewGroup freeMaskLayer = null;
    public ViewGroup freePanel = null;
    public TextView freeText = null;
    public lxImg refundBtn, droneBtn, warrantyBtn;
    public lxImg freeCloseBtn = null;
    /**
     * Set to true by initViews and each time the fragment is shown, and cleared by setSdMode after
     * the first successful checkState(3), so that check runs once per showing.
     */
    public boolean firstLoad = true;
    public RecyclerView recyclerView = null;
    public lxHfvAdapter adapter = null;
    /**
     * Holds the last local scan result. It is replaced only on the UI thread at the end of
     * loadAlbum, and the adapter is handed this same list.
     */
    public final List<AlbumGroup> albumGroups = new ArrayList<AlbumGroup>();
    /**
     * The singleton is shared with other screens, which is why this fragment swaps its listener
     * fields in and out as it is shown, hidden, paused and resumed.
     */
    public SdCardCommander droneManager = SdCardCommander.getInstance();
    public ViewGroup container = null;
    /**
     * Set by layoutViews to the height of the top and bottom bars. setSelectMode uses it as the
     * list's bottom padding so the bottom bar does not cover the last row.
     */
    public float barHeight = 0.0F;
    /**
     * Starts at -1 so that setTab(0) in initViews passes the "changed" guard and applies the first
     * filter.
     */
    public int tabIndex = -1;
    /**
     * True when pageIndex is 0. It chooses between two sets of colors and icons, hides the back
     * button, and controls whether hiding or going back stops the scan.
     */
    public boolean isFirstPage = true;

    /**
     * Only the first page stops the commander's scan, both on the back button and when the
     * fragment is hidden.
     */
    private void stopScanIfFirstPage() {
        if (isFirstPage) {
            droneManager.stopScan();
        }
    }

    /**
     * Adds one to the stored show count but writes it only while the result is 11 or less, so the
     * value stops at 11. For example, a stored 10 becomes 11, while a stored 11 would become 12
     * and is not written. refreshFreeButton hides the button once the value is above 10.
     */
    public static void addFreeShowCount(@NonNull Context context) {
        Integer defValue = 0;
        int showCount = ((Integer) PrefUtils.get(context, "eGetFreeShowKey", defValue)) + 1;
        if (showCount <= 11) {
            PrefUtils.put(context, "eGetFreeShowKey", showCount);
        }
        Objects.toString(PrefUtils.get(context, "eGetFreeShowKey", defValue));
    }

    /**
     * Children are added in order, so later ones draw above earlier ones: the bottom bar, the
     * empty image, the gift button and finally the full-screen gift mask sit above the list.
     */
    @Override
    public void initViews(ViewGroup viewGroup) {
        this.isFirstPage = this.pageIndex == 0;
        this.firstLoad = true;
        this.container = viewGroup;
        this.topBar = ViewFactory.addFrame(this.activity, viewGroup, 0);
        this.recyclerView = new RecyclerView(this.activity);
        viewGroup.addView(this.recyclerView);
        // The fragment is passed twice because it acts as both the item listener and the count
        // listener. The column count and text color depend on isFirstPage.
        this.adapter = new lxHfvAdapter(this.activity, this.recyclerView, this.isFirstPage ? 4 : 6, 0.0F, this.isFirstPage ? -13421773 : -1, this, this);
        this.recyclerView.setHasFixedSize(true);
        // The grid uses the adapter's span count, and SectionedSpanSizeLookup lets section headers
        // span a full row while items take one cell each.
        GridLayoutManager layoutManager = new GridLayoutManager(this.activity, this.adapter.getSpanCount());
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(this.adapter, layoutManager));
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.bottomBar = ViewFactory.addFrame(this.activity, viewGroup, 0);
        this.emptyView = ViewFactory.addImageView(this.activity, viewGroup, R.mipmap.album_empty, true);
        this.backBtn = ViewFactory.addImgBtn(this.activity, this.topBar, false, this.isFirstPage ? R.mipmap.returnbtn_nor : R.mipmap.returnbtn_hig, R.mipmap.returnbtn_sel, this);
        this.sdCardBtn = ViewFactory.addImgBtn(this.activity, this.topBar, false, R.mipmap.albumsdcar_nor, R.mipmap.albumsdcar_sel, this);
        this.modeBtn = ViewFactory.addImgBtn(this.activity, this.topBar, false, R.mipmap.albummoder_nor, R.mipmap.albummoder_sel, this);
        this.photoTabBtn = ViewFactory.addLineBtn(this.activity, this.topBar, this.getString(R.string.actalbum_photo), this);
        this.videoTabBtn = ViewFactory.addLineBtn(this.activity, this.topBar, this.getString(R.string.actalbum_video), this);
        this.shareBtn = ViewFactory.addImgBtn(this.activity, this.bottomBar, false, this.isFirstPage ? R.mipmap.albumshare_nor : R.mipmap.albumshare_pre, R.mipmap.albumshare_sel, this);
        this.selectAllBtn = ViewFactory.addImgBtn(this.activity, this.bottomBar, false, this.isFirstPage ? R.mipmap.albumallsel_nor : R.mipmap.albumallsel_pre, R.mipmap.albumallsel_sel, this);
        this.deleteBtn = ViewFactory.addImgBtn(this.activity, this.bottomBar, false, this.isFirstPage ? R.mipmap.albumdel_nor : R.mipmap.albumdel_pre, R.mipmap.albumdel_sel, this);
        this.bottomBar.setClickable(true);
        // The SD button stays hidden until updateSdButtons finds the card ready and the drone
        // connected.
        this.sdCardBtn.setVisibility(View.GONE);
        this.freeBatteryBtn = ViewFactory.addImgBtn(this.activity, viewGroup, false, 0, 0, this);
        this.freeBatteryBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Called before any visibility decision because it sets freeBatteryBtn.type, which
        // refreshFreeButton and onClick both read.
        this.updateFreeBatteryIcon();
        // The mask covers the whole screen and is clickable, so taps made while the gift panel is
        // open do not reach the list behind it.
        this.freeMaskLayer = ViewFactory.addFrame(this.activity, viewGroup, Integer.MIN_VALUE);
        this.freeMaskLayer.setClickable(true);
        this.freePanel = ViewFactory.addFrame(this.activity, this.freeMaskLayer, Integer.MIN_VALUE);
        this.freeCloseBtn = ViewFactory.addImgBtn(this.activity, (FrameLayout) this.freePanel, false, R.mipmap.freeview_close_nor, R.mipmap.freeview_close_sel, this);
        this.freeText = ViewFactory.addTextView(this.activity, this.freePanel, "Contact us to Get one of these Gifts", -16777216, 0, null);
        this.refundBtn = ViewFactory.addImgBtn(this.activity, this.freePanel, false, R.mipmap.free_refund_nor, R.mipmap.free_refund_sel, this);
        this.droneBtn = ViewFactory.addImgBtn(this.activity, this.freePanel, false, R.mipmap.free_drone_nor, R.mipmap.free_drone_sel, this);
        this.warrantyBtn = ViewFactory.addImgBtn(this.activity, this.freePanel, false, R.mipmap.free_warranty_nor, R.mipmap.free_warranty_sel, this);
        // The refund gift starts hidden, and layoutViews reads this visibility to choose the
        // two-gift panel layout.
        this.refundBtn.setVisibility(View.GONE);
        this.freeText.setSingleLine(false);
        this.freeText.getPaint().setFakeBoldText(true);
        this.freeMaskLayer.setVisibility(View.GONE);
        // The order matters: the empty state is set from an empty adapter, setTab(0) works because
        // tabIndex is still -1, setSelectMode(false) hides the bottom bar, and only then does
        // loadAlbum start the scan.
        this.updateEmptyState(this.adapter.getItemCount());
        this.setTab(0);
        this.setSelectMode(false);
        this.loadAlbum();
    }

    /**
     * Lays everything out from the screen size. For 1080x1920: barSize = 115.2, tab width =
     * min(216, 288) = 216, and the empty image is 756 by about 722.7, centered.
     */
    @Override
    public void layoutViews(float floatX, float floatY) {
        // 8 and 0 are View.GONE and View.VISIBLE, so the back button appears only on pages other
        // than the first.
        this.backBtn.setVisibility(this.isFirstPage ? 8 : 0);
        this.container.setBackgroundColor(this.isFirstPage ? -1184275 : -14803165);
        this.topBar.setBackgroundColor(this.isFirstPage ? -1 : -15855855);
        this.bottomBar.setBackgroundColor(this.isFirstPage ? -1 : -15855855);
        this.photoTabBtn.setColors(-2137417319, this.isFirstPage ? -13421773 : -1);
        this.videoTabBtn.setColors(-2137417319, this.isFirstPage ? -13421773 : -1);
        // The bar height is 6% of the longer side, so it stays the same in portrait and landscape.
        float barSize = Math.max(floatX, floatY) * 0.06F;
        float tabWidth = Math.min(Math.min(floatX, floatY) * 0.2F, 2.5F * barSize);
        float emptyWidth = Math.min(floatX, floatY) * 0.7F;
        float emptyHeight = 0.956F * emptyWidth;
        this.barHeight = barSize;
        Math.min(floatX, floatY);
        AppUtils.setViewFrame(0.0F, 0.0F, floatX, barSize, this.topBar);
        // The list starts below the top bar and is floatY - barSize tall, so it runs under the
        // bottom bar. In select mode the padding from setSelectMode keeps its last row visible.
        float listHeight = floatY - barSize;
        AppUtils.setViewFrame(0.0F, listHeight, floatX, barSize, this.bottomBar);
        AppUtils.setViewFrame((floatX - emptyWidth) / 2.0F, (floatY - emptyHeight) / 2.0F, emptyWidth, emptyHeight, this.emptyView);
        AppUtils.setViewFrame(0.0F, 0.0F, barSize, barSize, this.backBtn);
        AppUtils.setViewFrame(floatX - barSize, 0.0F, barSize, barSize, this.modeBtn);
        AppUtils.setViewFrame(floatX - 2.2F * barSize, 0.0F, barSize, barSize, this.sdCardBtn);
        float centerX = floatX / 2.0F;
        // The two tabs sit on either side of the center with a gap of barSize/6 on each side. With
        // barSize 115.2 the gap is 19.2, so the photo tab's left edge is 540 - 19.2 - 216 = 304.8.
        float tabGap = barSize / 3.0F / 2.0F;
        float photoTabX = centerX - tabGap - tabWidth;
        AppUtils.setViewFrame(photoTabX, 0.0F, tabWidth, barSize, this.photoTabBtn);
        AppUtils.setViewFrame(centerX + tabGap, 0.0F, tabWidth, barSize, this.videoTabBtn);
        // The free battery button fills the space left of the tabs, after the back button if shown
        float batteryLeft = this.isFirstPage ? 0.0F : barSize;
        float batterySpace = photoTabX - batteryLeft;
        // The width is capped at 458/149 of the bar height. For 1080x1920 the cap is about 354.1,
        // which exceeds the 304.8 of free space, so the button takes all 304.8 px and is centered
        // at 0.
        float batteryWidth = Math.min(batterySpace, 458.0F * barSize / 149.0F);
        AppUtils.setViewFrame(batteryLeft + (batterySpace - batteryWidth) / 2.0F, 0.0F, batteryWidth, barSize, this.freeBatteryBtn);
        // The three bottom buttons share the width evenly. For width 1080: gap = (1080 - 345.6)/4
        // = 183.6, the first button starts at 91.8, and each is 298.8 wide, leaving 91.8 on both
        // ends.
        float bottomGap = (floatX - barSize * 3.0F) / 4.0F;
        float bottomX = bottomGap / 2.0F;
        float bottomBtnWidth = bottomGap + barSize;
        AppUtils.setViewFrame(bottomX, 0.0F, bottomBtnWidth, barSize, this.shareBtn);
        bottomX += bottomBtnWidth;
        AppUtils.setViewFrame(bottomX, 0.0F, bottomBtnWidth, barSize, this.selectAllBtn);
        AppUtils.setViewFrame(bottomX + bottomBtnWidth, 0.0F, bottomBtnWidth, barSize, this.deleteBtn);
        AppUtils.setViewFrame(0.0F, barSize, floatX, listHeight, this.recyclerView);
        // The gift panel is sized from the shorter side. For 1080x1920 the panel is 864 by 475.2,
        // the margin is 47.52, the text is about 103 tall, each gift is about 277.2 tall and 256.3
        // wide, and the close button is about 97.
        boolean refundShown = this.refundBtn.getVisibility() == 0;
        float panelWidth = Math.min(floatX, floatY) * 0.8F;
        float panelHeight = 0.55F * panelWidth;
        float margin = 0.1F * panelHeight;
        float textHeight = 0.21666667F * panelHeight;
        float giftHeight = 0.5833333F * panelHeight;
        float closeSize = 0.20408164F * panelHeight;
        float giftWidth = (panelWidth - margin * 2.0F) / 3.0F;
        float textTop;
        // With the refund gift hidden, the panel loses one gift's width, grows by the close size
        // minus the margin, and starts the text below the close button. For the example sizes that
        // gives a panel about 586.8 by 524.7, with text at y ≈ 97.
        if (!refundShown) {
            panelWidth -= giftHeight;
            panelHeight += closeSize - margin;
            textTop = closeSize;
        } else {
            textTop = margin;
        }
        AppUtils.setViewFrame(0.0F, 0.0F, floatX, floatY, this.freeMaskLayer);
        AppUtils.setViewFrame((floatX - panelWidth) / 2.0F, (floatY - panelHeight) / 2.0F, panelWidth, panelHeight, this.freePanel);
        AppUtils.setViewFrame(panelWidth - closeSize, 0.0F, closeSize, closeSize, this.freeCloseBtn);
        AppUtils.setViewFrame(margin * 0.4F, textTop, panelWidth - margin * 0.8F, textHeight, this.freeText);
        float giftTop = textTop + textHeight;
        AppUtils.setViewFrame(margin, giftTop, giftWidth, giftHeight, this.refundBtn);
        float giftX = margin;
        // The drone and warranty buttons shift right by one slot only when the refund button takes
        // the first slot.
        if (refundShown) {
            giftX += giftWidth;
        }
        AppUtils.setViewFrame(giftX, giftTop, giftWidth, giftHeight, this.droneBtn);
        AppUtils.setViewFrame(giftX + giftWidth, giftTop, giftWidth, giftHeight, this.warrantyBtn);
        AppUtils.setRoundBackground(-1, 0, 0, panelHeight * 0.08F, this.freePanel);
        // The text size is 40% of the text box height and is set in raw pixels, so it follows the
        // panel size rather than the user's font scale.
        this.freeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight * 0.4F);
    }

    /**
     * Re-reads the tab labels from resources so they follow the current locale. The null checks
     * cover a call made before initViews has created the buttons.
     */
    @Override
    public void refreshUi() {
        super.refreshUi();
        if (this.photoTabBtn != null) {
            this.photoTabBtn.setText(this.getString(R.string.actalbum_photo));
        }

        if (this.videoTabBtn != null) {
            this.videoTabBtn.setText(this.getString(R.string.actalbum_video));
        }

    }

    /**
     * A linear search that returns the first group whose name equals the given one. A null or
     * empty name, or a null list, returns null without searching.
     */
    public final AlbumGroup findGroup(String name, List<AlbumGroup> groups) {
        if (name != null && !name.equals("") && groups != null) {
            Iterator<AlbumGroup> iterator = groups.iterator();

            AlbumGroup group;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }

                group = iterator.next();
            } while (!name.equals(group.getName()));

            return group;
        } else {
            return null;
        }
    }

    /**
     * Runs under the fragment's lock and returns -1 for null arguments, -2 when the path does not
     * exist, -3 when it is not a directory, -4 when it cannot be listed, and 0 otherwise. Each
     * matching file joins the group named by its date, or the given default group when no date can
     * be parsed.
     */
    public final int scanDirectory(String dirPath, String defaultGroup, List<AlbumGroup> groups, String... extensions) {
        synchronized (this) {
            if (dirPath == null || groups == null) {
                return -1;
            }

            if (!FileUtils.exists(dirPath)) {
                return -2;
            }

            File dir = new File(dirPath);
            if (!dir.isDirectory()) {
                return -3;
            }

            // listFiles returns null on an I/O error, as distinct from an empty directory, which
            // gives an empty array and returns 0.
            File[] childFiles = dir.listFiles();
            if (childFiles == null) {
                return -4;
            }

            for (File childFile : childFiles) {
                if (AppUtils.hasExtension(childFile.getName(), extensions)) {
                    String groupName = parseDate(childFile.getName());
                    if (groupName == null && !TextUtils.isEmpty(defaultGroup)) {
                        groupName = defaultGroup;
                    }

                    // A file with no date in its name is skipped when the default group is empty,
                    // because it has no group to go into.
                    if (groupName != null) {
                        AlbumGroup group = findGroup(groupName, groups);
                        boolean isNew = false;
                        // A new group is appended to the caller's list only once it holds its
                        // first file. Later files with the same date go into that existing group,
                        // keeping the list's first-seen order.
                        if (group == null) {
                            group = new AlbumGroup(groupName, null);
                            isNew = true;
                        }

                        group.addFile(new MediaFile(childFile.getName(), dirPath));
                        if (group.getFiles().size() > 0 && isNew) {
                            groups.add(group);
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Clears the list and fills it from the picture, recording and SD folders. The first two both
     * use "Album" as the default group, so undated files from both end up in one group, and files
     * with the same date merge into one date group. Returns -1 without scanning when the list is
     * null or the fragment has no activity.
     */
    public final int loadAlbums(List<AlbumGroup> groups) {
        if (groups != null && this.activity != null) {
            groups.clear();
            String folder = FileUtils.getDirPath(this.activity, "HolyStone PIC");
            this.scanDirectory(folder, "Album", groups, new String[]{"jpg", "jpeg", "png", "mp4", "mov", "avi"});
            folder = FileUtils.getDirPath(this.activity, "HolyStone REC");
            this.scanDirectory(folder, "Album", groups, new String[]{"jpg", "jpeg", "png", "mp4", "mov", "avi"});
            folder = FileUtils.getDirPath(this.activity, "HolyStone SD");
            this.scanDirectory(folder, "SD Card", groups, new String[]{"jpg", "jpeg", "png", "mp4", "mov", "avi"});
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * The button may show only for a nonzero type, fewer than 5 taps, fewer than 5 sends and a
     * show count of at most 10. For example, counts of 4, 0 and 10 pass, while a show count of 11
     * fails.
     */
    public final void refreshFreeButton() {
        Integer defValue = 0;
        if (this.freeBatteryBtn == null) {
            return;
        }

        int freeCount = (Integer) PrefUtils.get(this.activity, "eGetFreeCountKey", defValue);
        int sendCount = (Integer) PrefUtils.get(this.activity, "eGetFreeSendKey", defValue);
        int showCount = (Integer) PrefUtils.get(this.activity, "eGetFreeShowKey", defValue);
        this.setFreeBatteryVisible(this.freeBatteryBtn.type != 0 && freeCount < 5 && sendCount < 5 && showCount <= 10);
    }

    /**
     * Treats a name as dated only when its last dot is at index 17, which means a 17-character
     * base name, and turns the first eight characters into the group label. For example, a name
     * starting "AAAABBCC" gives "AAAA-BB-CC". The characters are not checked to be digits.
     */
    public final String parseDate(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        int dotIndex = fileName.lastIndexOf(".");
        if (fileName.length() > 8 && dotIndex == 17) {
            String year = fileName.substring(0, 4);
            String month = fileName.substring(4, 6);
            String day = fileName.substring(6, 8);
            return String.format(Locale.ENGLISH, "%s-%s-%s", year, month, day);
        } else {
            return null;
        }
    }

    /**
     * The reported count is not used: the empty state is recomputed from the adapter's current
     * item count.
     */
    @Override
    public void onCountChanged(int count) {
        this.updateEmptyState(this.adapter.getItemCount());
    }

    @Override
    public void onHeaderClick(lxHfvAdapter adapter, lxHfvAdapter.MyHeaderViewHolder holder, AlbumGroup group, int section) {
        group.getName();
    }

    /**
     * In select mode the host's bottom bar is hidden and this fragment's own bar is shown, so the
     * list padding switches to barHeight. Otherwise the host bar's height is used. Tabs, the back
     * button, the SD button and the gift button are disabled while selecting.
     */
    public final void setSelectMode(boolean selectMode) {
        float bottomHeight = 0.0F;
        this.modeBtn.setSel(selectMode);
        if (this.hostListener != null) {
            this.hostListener.setBottomBarHidden(selectMode);
            bottomHeight = this.hostListener.getBottomBarHeight();
        }

        this.adapter.setSelectMode(selectMode);
        this.freeBatteryBtn.setEnable(!selectMode);
        this.photoTabBtn.setIsEnable(!selectMode);
        this.videoTabBtn.setIsEnable(!selectMode);
        this.backBtn.setEnable(!selectMode);
        this.sdCardBtn.setEnable(!selectMode);
        // Passing -1 disables share and delete until a real selected count is reported.
        this.updateSelectButtons(-1);
        this.bottomBar.setVisibility(selectMode ? 0 : 8);
        this.recyclerView.setPadding(0, 0, 0, (int) (selectMode ? this.barHeight : bottomHeight));
    }

    /**
     * In select mode a tap toggles the file's selection and refreshes the buttons. Otherwise it
     * opens the viewer with this file, the adapter's whole path list and the local flag. If
     * building the Bundle throws, the viewer is still started, with a null bundle.
     */
    public final void openPhoto(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup group, int section, MediaFile file, int position) {
        if (adapter.isSelectMode()) {
            file.selected = !file.selected;
            adapter.notifyDataSetChanged();
            this.updateSelectButtons(adapter.getSelectedCount());
        } else {
            Bundle bundle = null;

            try {
                bundle = new Bundle();
                bundle.putString("eCurSelItem", file.path);
                bundle.putSerializable("ePathListKey", this.adapter.getPathList());
                bundle.putBoolean("eIsLocadFile", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The viewer is started with request code 3000, and onActivityResult then removes any
            // paths it reports as deleted.
            AppUtils.startActivityForResult(this.activity, ActPhoto.class, bundle, 3000);
        }
    }

    /**
     * Does nothing when the tab is unchanged. Otherwise it tells the commander the mode (0 for
     * photos, 1 for videos) and refilters the adapter, using the SD toggle as well.
     */
    public final void setTab(int index) {
        if (this.tabIndex != index) {
            this.tabIndex = index;
            this.photoTabBtn.setSel(index == 0);
            this.videoTabBtn.setSel(index == 1);
            this.droneManager.setMode(index);
            this.sdCardBtn.getSel();
            this.adapter.setFilter(this.sdCardBtn.getSel(), index);
        }
    }

    /**
     * SD groups are kept in the adapter apart from the local albumGroups, and the current SD
     * toggle and tab are reapplied so the new list shows at once.
     */
    @Override
    public void onFilesUpdated(CameraBase camera, List<AlbumGroup> groups) {
        groups.size();
        this.adapter.setSdGroups(groups);
        this.adapter.setFilter(this.sdCardBtn.getSel(), this.tabIndex);
    }

    /**
     * Nothing changes unless requestStoragePermission(true) returns 1. Turning SD mode on needs an
     * online channel. On the first try of each showing it also needs checkState(3) to be
     * non-negative, and otherwise a toast explains why it fails and the toggle falls back to off.
     * Turning it off always succeeds.
     */
    public final void setSdMode(boolean sdMode) {
        if (this.activity.requestStoragePermission(true) != 1) {
            return;
        }
        if (sdMode) {
            CameraBase.ChannelStatus status = this.droneManager.getChannelStatus();
            if (status != null && status.online) {
                if (this.firstLoad) {
                    if (this.droneManager.checkState(3) < 0) {
                        AppUtils.showToast(this.activity, this.getString(R.string.plsConnect));
                        sdMode = false;
                    } else {
                        this.firstLoad = false;
                    }
                }
            } else {
                AppUtils.showToast(this.activity, this.getString(R.string.SdOffLine));
                sdMode = false;
            }
        }

        this.sdCardBtn.setSel(sdMode);
        this.adapter.setFilter(this.sdCardBtn.getSel(), this.tabIndex);
    }

    public final void onSdItemClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup group, int section, MediaFile file, int position) {
        if (adapter.isSelectMode()) {
            file.selected = !file.selected;
            adapter.notifyDataSetChanged();
            this.updateSelectButtons(adapter.getSelectedCount());
            return;
        }

        int status = file.status;
        // Status 2 opens the viewer the same way as a local file, but with the local flag set to
        // false.
        if (status == 2) {
            Bundle bundle = null;

            try {
                bundle = new Bundle();
                bundle.putString("eCurSelItem", file.path);
                bundle.putSerializable("ePathListKey", this.adapter.getPathList());
                bundle.putBoolean("eIsLocadFile", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AppUtils.startActivityForResult(this.activity, ActPhoto.class, bundle, 3000);
            return;
        }

        // Status -1 becomes 0 only when the drone is connected and getStorageState does not report
        // 1, which shows the memory-full message. Status 0 goes back to -1. Any other status just
        // redraws the holder.
        if (status == -1) {
            if (!this.droneManager.isConnected()) {
                AppUtils.showToast(this.activity, this.getString(R.string.plsConnect));
                return;
            }

            if (AppUtils.getStorageState(this.activity, 0) == 1) {
                AppUtils.showToast(this.activity, this.getString(R.string.phoneMemoryIsFull));
                return;
            }

            file.status = 0;
        } else if (status == 0) {
            file.status = -1;
        }

        holder.updateState();
    }

    /**
     * Share and delete need at least one selection, and select-all needs at least one file. The
     * select-all button shows as selected when the selected count equals the file count, for
     * example 3 of 3.
     */
    public final void updateSelectButtons(int selectedCount) {
        int fileCount = this.adapter.getFileCount();
        int totalCount = this.adapter.getFileCount();
        this.deleteBtn.setEnable(selectedCount > 0);
        this.shareBtn.setEnable(selectedCount > 0);
        this.selectAllBtn.setEnable(fileCount > 0);
        this.selectAllBtn.setSel(selectedCount == totalCount);
        this.adapter.getFileCount();
    }

    /**
     * Routes the tap by the SD toggle: SD items follow the status logic, while local items open or
     * toggle directly.
     */
    @Override
    public void onItemClick(lxHfvAdapter adapter, lxHfvAdapter.MyItemViewHolder holder, AlbumGroup group, int section, MediaFile file, int position) {
        group.getName();
        String fileName = file.name;
        if (this.sdCardBtn.getSel()) {
            this.onSdItemClick(adapter, holder, group, section, file, position);
            return;
        }
        this.openPhoto(adapter, holder, group, section, file, position);
    }

    /**
     * Fewer than one item shows the empty image and disables the select-mode button, since there
     * is nothing to select.
     */
    public final void updateEmptyState(int itemCount) {
        this.emptyView.setVisibility(itemCount < 1 ? 0 : 8);
        this.modeBtn.setEnable(itemCount > 0);
    }

    public final void setFreeBatteryVisible(boolean visible) {
        this.freeBatteryBtn.setVisibility(View.GONE);
    }

    /**
     * The SD button is shown only when the card is ready and the drone is connected. The mode sent
     * is -1 when hidden, 0 when the photo tab is selected, and 1 otherwise, matching what setTab
     * and onHiddenChanged send.
     */
    public final void updateSdButtons(boolean sdReady) {
        boolean connected = this.droneManager.isConnected();
        this.sdCardBtn.setVisibility(sdReady && connected ? 0 : 8);
        int mode = 0;
        if (this.isHidden()) {
            mode = -1;
        } else if (!this.photoTabBtn.isSelectedState()) {
            mode = 1;
        }

        this.droneManager.setMode(mode);
    }

    /**
     * Does nothing when nothing is selected. Tab 0 shares the selected paths as images and tab 1
     * as videos, both with request code 3001, so onActivityResult leaves select mode afterwards.
     */
    public final void shareSelected() {
        List<String> paths = this.adapter.getSelectedPaths();
        if (paths != null && paths.size() > 0) {
            if (this.tabIndex == 0) {
                AppLog.info("FrgmAlbum", "onShareFile image: %d,  %d",
                        AppUtils.shareImages(this.activity, paths, this.getString(R.string.AlbumChooserTitle_ShareImg), 3001),
                        paths.size());
                return;
            }
            if (this.tabIndex == 1) {
                AppLog.info("FrgmAlbum", "onShareFile image: %d,  %d",
                        AppUtils.shareVideos(this.activity, paths, this.getString(R.string.AlbumChooserTitle_ShareRec), 3001),
                        paths.size());
            }
        }
    }

    public int sendEmail(String address, String subject, String body) {
        return this.sendEmailWithTag(address, subject, body, null);
    }

    /**
     * Returns -1 when the address, subject or body is empty, -2 when building or starting the
     * chooser throws (after a failure toast), and 0 on success. The subject and body are
     * URI-encoded, keeping only the listed punctuation, so "a b" becomes "a%20b" inside the mailto
     * query.
     */
    public int sendEmailWithTag(String address, String subject, String body, String tag) {
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(body)) {
            try {
                String uri = String.format(Locale.ENGLISH, "mailto:%s?subject=%s&body=%s", address, Uri.encode(subject, "-_.!~*'()"), Uri.encode(body, "-_.!~*'()"));
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setData(Uri.parse(uri));
                this.startActivity(Intent.createChooser(intent, "E-Mail"));
                AppLog.info("FrgmAlbum", "发送邮件: 收件人:%s  主题:%s  内容:%s", address, subject, body);
                return 0;
            } catch (Exception e) {
                AppUtils.showToast(this.activity, this.getString(R.string.rqFail));
                e.printStackTrace();
                return -2;
            }
        }
        return -1;
    }

    /**
     * Picks the icon set and type from the prefix of the default locale's language. English gives
     * the en icons and type 1, Japanese gives the jp icons and type 2, and any other language gets
     * the jp icons with type 0, which refreshFreeButton treats as "do not show".
     */
    public final void updateFreeBatteryIcon() {
        String language = Locale.getDefault().getLanguage();
        boolean isJapanese = false;
        boolean isEnglish;
        if (!TextUtils.isEmpty(language)) {
            isEnglish = language.startsWith(Locale.ENGLISH.getLanguage());
        } else {
            isEnglish = false;
        }

        if (!TextUtils.isEmpty(language) && language.startsWith(Locale.JAPANESE.getLanguage())) {
            isJapanese = true;
        }

        int normalIcon;
        if (isEnglish) {
            normalIcon = R.mipmap.freebattery_en_nor;
        } else {
            normalIcon = R.mipmap.freebattery_jp_nor;
        }

        int selectedIcon;
        if (isEnglish) {
            selectedIcon = R.mipmap.freebattery_en_sel;
        } else {
            selectedIcon = R.mipmap.freebattery_jp_sel;
        }

        this.freeBatteryBtn.setImages(false, normalIcon, selectedIcon);
        int type;
        if (isEnglish) {
            type = 1;
        } else if (isJapanese) {
            type = 2;
        } else {
            type = 0;
        }

        this.freeBatteryBtn.type = type;
    }

    /**
     * Request 3000 passes the "DelPaths" array from the viewer to the adapter, and passes null
     * when no Intent came back. Request 3001 only leaves select mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PHOTO) {
            String[] deletePaths = null;
            if (data != null) {
                deletePaths = data.getStringArrayExtra("DelPaths");
            }

            if (this.adapter != null) {
                this.adapter.removePaths(this.activity, deletePaths);
            }

        } else {
            if (requestCode == REQUEST_CODE_SHARE) {
                this.setSelectMode(false);
            }

        }
    }

    /**
     * Tells the buttons apart by identity, so every view created in initViews with this listener
     * must appear in one of these branches.
     */
    @Override
    public void onClick(View view) {
        Integer defInt = 0;
        // Sets mode -1 and, on the first page, stops the scan before finishing the host activity.
        if (view == this.backBtn) {
            if (this.activity != null) {
                this.droneManager.setMode(-1);
                this.stopScanIfFirstPage();
                this.activity.finish();
            }

        } else if (view == this.sdCardBtn) {
            this.setSdMode(!this.sdCardBtn.getSel());
        } else if (view == this.modeBtn) {
            this.setSelectMode(!this.modeBtn.getSel());
        } else if (view == this.photoTabBtn) {
            this.setTab(0);
        } else if (view == this.videoTabBtn) {
            this.setTab(1);
        } else if (view == this.shareBtn) {
            this.shareSelected();
        } else if (view == this.selectAllBtn) {
            // Select-all flips relative to the button's current state, so a second tap clears
            // every selection.
            this.adapter.selectAll(!this.selectAllBtn.getSel());
            this.updateSelectButtons(this.adapter.getSelectedCount());
        } else if (view == this.deleteBtn) {
            // Deletion runs only after the prompt reports Ok. After deleting, the prompt closes, a
            // completion toast is shown and select mode ends.
            lxPromitView promptView = this.activity.getPromptView();
            if (promptView != null) {
                promptView.showInfo(this.getString(R.string.promitview_title), this.getString(R.string.promitview_MakeSureDelFile), this.getString(R.string.promitview_cancel), this.getString(R.string.promitview_determine), 0L, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView dialog, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            FrgmAlbum.this.adapter.deleteSelected(FrgmAlbum.this.activity);
                            dialog.hide();
                            AppUtils.showToast(FrgmAlbum.this.activity, FrgmAlbum.this.getString(R.string.showMsg_delComplete));
                            FrgmAlbum.this.setSelectMode(false);
                        }

                    }

                    @Override
                    public void onShow(lxPromitView dialog, TextView textView) {

                    }
                });
            }
        } else if (view == this.freeBatteryBtn) {
            // Each tap increments the tap count before anything else, so the fifth tap asks to
            // hide the button. For example, a stored 4 becomes 5.
            String address = "battery@shop.example";
            int type = this.freeBatteryBtn.type;
            lxPromitView promptView = this.activity.getPromptView();
            if (promptView != null) {
                String subject;
                String body;
                String message;
                String noText;
                String yesText;
                if (this.freeBatteryBtn.type == 1) {
                    subject = "Get $15 Refund";
                    message = "To CLAIM it, send \"Get $15 Refund\" to us.";
                    noText = "NO";
                    yesText = "YES";
                    body = subject;
                } else if (this.freeBatteryBtn.type == 2) {
                    noText = "いいえ";
                    body = "無料で予備のバッテリーをもらう";
                    yesText = "はい";
                    address = "battery-jp@shop.example";
                    message = "メールを送信して、無料でバッテリーをもらう";
                    subject = "無料で予備のバッテリーをもらう";
                } else if (this.freeBatteryBtn.type == 3) {
                    subject = "10 \u20ac Erstattung";
                    message = "Erhalten: Senden uns\"10 \u20ac Erstattung\"";
                    noText = "Nein";
                    yesText = "Ja";
                    body = subject;
                } else {
                    // An unknown type leaves every field null, and sendEmail then returns -1
                    // without opening any mail app, because an empty address fails its check.
                    address = null;
                    subject = null;
                    body = null;
                    message = null;
                    noText = null;
                    yesText = null;
                }

                int freeCount = (Integer) PrefUtils.get(this.activity, "eGetFreeCountKey", defInt) + 1;
                PrefUtils.put(this.activity, "eGetFreeCountKey", freeCount);
                if (freeCount >= 5) {
                    this.setFreeBatteryVisible(false);
                }

                // Type 1 opens the full-screen gift panel and hides the host bar instead of
                // showing the mail prompt.
                if (this.freeBatteryBtn.type == 1) {
                    if (this.hostListener != null) {
                        this.hostListener.setBottomBarHidden(true);
                    }

                    this.freeMaskLayer.setVisibility(View.VISIBLE);
                    return;
                }

                // Final copies let the anonymous listener capture the values chosen above.
                final String mailTo = address;
                final String mailSubject = subject;
                final String mailBody = body;
                promptView.showInfo(null, message, noText, yesText, -1L, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView dialog, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            // A send is counted only when the user confirms. The fifth confirmed
                            // send asks to hide the button.
                            int sendCount = (Integer) PrefUtils.get(FrgmAlbum.this.activity, "eGetFreeSendKey", 0) + 1;
                            PrefUtils.put(FrgmAlbum.this.activity, "eGetFreeSendKey", sendCount);
                            if (sendCount >= 5) {
                                FrgmAlbum.this.setFreeBatteryVisible(false);
                            }

                            dialog.hide();
                            FrgmAlbum.this.sendEmail(mailTo, mailSubject, mailBody);
                        }

                    }

                    @Override
                    public void onShow(lxPromitView dialog, TextView textView) {

                    }
                });
            }

        } else if (view == this.refundBtn) {
            int sendCount = (Integer) PrefUtils.get(this.activity, "eGetFreeSendKey", defInt) + 1;
            PrefUtils.put(this.activity, "eGetFreeSendKey", sendCount);
            if (sendCount >= 5) {
                this.setFreeBatteryVisible(false);
            }

            this.freeMaskLayer.setVisibility(View.GONE);
            if (this.hostListener != null) {
                this.hostListener.setBottomBarHidden(false);
            }

            this.sendEmailWithTag("battery@shop.example", "Get $20 Refund", "Get $20 Refund", "Free Gift");
        } else if (view == this.droneBtn) {
            int sendCount = (Integer) PrefUtils.get(this.activity, "eGetFreeSendKey", defInt) + 1;
            PrefUtils.put(this.activity, "eGetFreeSendKey", sendCount);
            if (sendCount >= 5) {
                this.setFreeBatteryVisible(false);
            }

            this.freeMaskLayer.setVisibility(View.GONE);
            if (this.hostListener != null) {
                this.hostListener.setBottomBarHidden(false);
            }

            this.sendEmailWithTag("battery@shop.example", "Free Mini Drone", "Free Mini Drone", "Free Gift");
        } else if (view == this.warrantyBtn) {
            int sendCount = (Integer) PrefUtils.get(this.activity, "eGetFreeSendKey", defInt) + 1;
            PrefUtils.put(this.activity, "eGetFreeSendKey", sendCount);
            if (sendCount >= 5) {
                this.setFreeBatteryVisible(false);
            }

            this.freeMaskLayer.setVisibility(View.GONE);
            if (this.hostListener != null) {
                this.hostListener.setBottomBarHidden(false);
            }

            this.sendEmailWithTag("battery@shop.example", "One Year Warranty", "One Year Warranty", "Free Gift");
        } else if (view == this.freeCloseBtn) {
            this.freeMaskLayer.setVisibility(View.GONE);
            if (this.hostListener != null) {
                this.hostListener.setBottomBarHidden(false);
            }
        }

    }

    /**
     * Hiding clears the SD toggle and stops the scan on the first page. Showing reloads the local
     * album, re-enables the one-time check in setSdMode, refreshes the SD button and reconnects
     * when needed. Listener registration and mode then follow the new visibility.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            this.sdCardBtn.setSel(false);
            this.stopScanIfFirstPage();
        } else {
            this.loadAlbum();
            this.firstLoad = true;
            this.updateSdButtons(this.droneManager.isSdReady());
            if (!this.droneManager.isConnected()) {
                this.droneManager.reconnect();
            }
        }

        this.droneManager.fileListener = hidden ? null : this;
        this.droneManager.deviceListener = hidden ? null : this;
        this.droneManager.setMode(hidden ? -1 : (this.photoTabBtn.isSelectedState() ? 0 : 1));
        this.updateFreeBatteryIcon();
        this.refreshFreeButton();
        super.onHiddenChanged(hidden);
    }

    /**
     * Clearing both listeners stops the commander from calling this fragment while it is paused.
     * onResume puts them back if the fragment is shown.
     */
    @Override
    public void onPause() {
        this.droneManager.fileListener = null;
        this.droneManager.deviceListener = null;
        super.onPause();
    }

    /**
     * Refreshes the gift button, reattaches the listeners only when the fragment is not hidden,
     * updates the SD button, reconnects if disconnected and reapplies the filter.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.updateFreeBatteryIcon();
        this.refreshFreeButton();
        if (!this.isHidden()) {
            this.droneManager.fileListener = this;
            this.droneManager.deviceListener = this;
        }
        this.updateSdButtons(this.droneManager.isSdReady());
        if (!this.droneManager.isConnected()) {
            this.droneManager.reconnect();
        }

        this.adapter.setFilter(this.sdCardBtn.getSel(), this.tabIndex);
        Objects.toString(PrefUtils.get(this.activity, "eGetFreeShowKey", Integer.valueOf(0)));
        this.isHidden();
    }

    @Override
    public void onStatusChanged(CameraBase camera, lxAVPlayer.Ste status) {

    }

    /**
     * A protocol change can affect whether the card is reported ready, so the SD button state is
     * recomputed.
     */
    @Override
    public void onProtocolChanged(SdCardCommander.ProtocolType type) {
        this.updateSdButtons(this.droneManager.isSdReady());
    }

    /**
     * Back closes an open gift panel and returns true to consume the press. Otherwise it returns
     * false so the host handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (this.freeMaskLayer.getVisibility() == 0) {
            this.freeMaskLayer.setVisibility(View.GONE);
            if (this.hostListener != null) {
                this.hostListener.setBottomBarHidden(false);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * On Dis, an active SD view falls back to local files before the SD button is hidden. On Ed,
     * the button is only re-evaluated.
     */
    @Override
    public void onConnectStateChanged(CameraBase baseCamera, CameraBase.ChannelConfig config) {
        if (config == CameraBase.ChannelConfig.Dis) {
            if (this.sdCardBtn.getSel()) {
                this.sdCardBtn.setSel(false);
                this.adapter.setFilter(this.sdCardBtn.getSel(), this.tabIndex);
            }

            this.updateSdButtons(this.droneManager.isSdReady());
        } else if (config == CameraBase.ChannelConfig.Ed) {
            this.updateSdButtons(this.droneManager.isSdReady());
        }

    }

    /**
     * Shows the loading view with a 5000 ms timeout that toasts if it expires. The scan then runs
     * on a new thread into a fresh list, so albumGroups is only changed on the UI thread. If the
     * loading view is gone when the results arrive, they are discarded.
     */
    @Override
    public void loadAlbum() {
        lxLoadView loadView = this.activity.getLoadView();
        if (loadView == null) {
            return;
        }
        String name = this.getString(R.string.actalbum_loading);
        loadView.show(name, 5000L, new lxLoadView.HideListener() {

            @Override
            public void onHide(lxLoadView view) {
                AppUtils.showToast(FrgmAlbum.this.activity, FrgmAlbum.this.getString(R.string.actalbum_loadtimeout));
            }
        });
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if (FrgmAlbum.this.activity != null && FrgmAlbum.this.adapter != null) {
                    final List<AlbumGroup> groups = new ArrayList<AlbumGroup>();
                    FrgmAlbum.this.loadAlbums(groups);
                    FrgmAlbum.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lxLoadView view = FrgmAlbum.this.activity.getLoadView();
                            if (view == null) {
                                return;
                            }

                            view.hide();
                            // The shared list is cleared and refilled rather than replaced,
                            // because the adapter keeps a reference to this same list.
                            FrgmAlbum.this.albumGroups.clear();
                            FrgmAlbum.this.albumGroups.addAll(groups);
                            FrgmAlbum.this.adapter.setData(FrgmAlbum.this.albumGroups);
                            FrgmAlbum.this.adapter.setFilter(FrgmAlbum.this.sdCardBtn.getSel(), FrgmAlbum.this.tabIndex);
                            // Every reload leaves select mode, since the earlier selections refer
                            // to files that may no longer be listed.
                            FrgmAlbum.this.setSelectMode(false);
                            FrgmAlbum.this.updateEmptyState(FrgmAlbum.this.adapter.getItemCount());
                        }
                    });
                }

            }
        })).start();
    }
}
