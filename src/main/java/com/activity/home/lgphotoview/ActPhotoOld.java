/*
 * Shows a list of photo and video paths, passed in by intent, as a full-screen pager with a top
 * bar holding return, a position counter, a date-like title, share, file-info and delete. onCreate
 * reads the extras and binds the views. It then sizes everything with layoutForSize, loads the
 * adapter and selects the starting page. Later window insets and configuration changes call
 * layoutForSize again. Deletions remove the page and collect the path in deletedPaths, and for
 * non-local files they send a delete command over SdCardCommander; runBack hands the collected
 * paths back as the "DelPaths" result. Sharing remembers its path in pendingSharePath, and a
 * granted storage-permission result retries it.
 */
package com.activity.home.lgphotoview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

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

public class ActPhotoOld extends Activity{


    /**===============================================================
     *      静态定义
     */
    public static final String TAG = "ActPhoto";
    /**
     * Intent extra keys read once in onCreate: the path to open first, the String[] of paths, and
     * two booleans copied into hasBtmBtn and isLocalFile.
     */
    public static final String EXTRA_CUR_SEL_ITEM = "eCurSelItem";
    public static final String EXTRA_PATH_LIST = "ePathListKey";
    public static final String EXTRA_HAS_BTM_BTN = "eHasBtmBtnKey";
    public static final String EXTRA_IS_LOCAL_FILE = "eIsLocadFile";
    //请求权限码
    public static final int REQUEST_CODE_STORAGE = 1;

    public static final String[] EMPTY_STRINGS = new String[0];
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);


    /**===============================================================
     *      成员变量
     */
    //变量
    public boolean hasBtmBtn = false;
    /**
     * Filled from the intent in onCreate; curSelItem only picks the starting page, and pathList
     * feeds the adapter.
     */
    public String curSelItem = null;
    public String[] pathList = null;
    /**
     * When false, runDelete also asks SdCardCommander to delete the file by name; when true,
     * nothing is removed from storage here.
     */
    public boolean isLocalFile = true;

    //辅助
    public FrameLayout mainView = null;
    //顶部视图
    public FrameLayout topView = null;
    /**
     * Views looked up in bindViews; all of them stay null until it has run, so layoutForSize and
     * setButtonsEnabled must come after it.
     */
    public TextView countText;
    public TextView titleText = null;
    public lxImg delBtn;
    public lxImg fileInfoBtn;
    public lxImg shareBtn;
    public lxImg returnBtn;
    public lgPicViewPager viewPager = null;

    //主体
    public lgPhotoAdapter adapter = null;
    /**
     * Created in bindViews and added last to mainView, so as the last FrameLayout child it draws
     * above the pager and the top bar.
     */
    public lxPromitView promitView = null;

    //删除列表
    public final List<String> deletedPaths = new ArrayList<>();

    //权限
    public boolean storagePermitted = false;

    /**
     * Runs runDelete for whichever dialog button is pressed, since `which` is not checked.
     */
    public DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            runDelete();
        }
    };

    //文件信息弹窗
    public PopupWindow infoPopup = null;
    /**
     * Height of the top bar in pixels, 11% of the screen's shorter side, stored by layoutForSize.
     */
    public float barSize = 0;


    //待分享的文件路径
    public String pendingSharePath = null;



    /**===============================================================
     *      注册事件
     */
    //ViewPager
    public ViewPager.OnPageChangeListener pageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(
                        int position,
                        float positionOffset,
                        int positionOffsetPixels) {
                }

                // Keeps the counter and title in step with the page; position 2 of 10 gives
                // "3/10". This relies on adapter.getItems() having the same order as the pager
                // pages.
                @Override
                public void onPageSelected(int position) {
                    if (adapter == null) {
                        return;
                    }
                    int length = adapter.getCount();
                    String s = String.format(
                            Locale.ENGLISH,
                            "%d/%d",
                            position + 1,
                            length);

                    //
                    String name = adapter.getItems().get(position);

                    //更新
                    countText.setText(s);
                    titleText.setText(formatNameAsDate(name));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };


    /**===============================================================
     *      辅助
     */
    //返回
    @Override
    public void onBackPressed() {
        // Back leaves exactly like the return button, so the deleted paths always reach the
        // caller.
        runBack();
    }



    /**
     * Returns true only if the permission is already granted; otherwise returns false and, when
     * check is true, starts a system request whose answer arrives later in
     * onRequestPermissionsResult with requestCode.
     */
    public final boolean requestPermissionIfNeeded(String permission, int requestCode, boolean check) {
        boolean granted = true;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            if (check) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
        return granted;
    }

    /**
     * The do/while(false) is a breakable block. A null or empty array returns false. Otherwise
     * only the ungranted permissions are gathered, and the result is true only when none are left;
     * a request for the missing ones is made only when check is true.
     */
    public final boolean requestPermissionsIfNeeded(String[] permissions, int requestCode, boolean check) {
        boolean granted = false;
        //
        do {
            if (permissions == null || permissions.length == 0) {
                break;
            }
            //
            String[] requests = null;
            List<String> list = new ArrayList<>();
            //
            for (String access : permissions) {
                int grant = ContextCompat.checkSelfPermission(this, access);
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    list.add(access);
                }
            }
            //
            int requestCount = list.size();
            if (requestCount == 0) {
                granted = true;
                break;
            }
            //
            if (check) {
                requests = list.toArray(new String[]{});
                ActivityCompat.requestPermissions(this, requests, requestCode);
            }
        } while (false);

        return granted;
    }

    /**
     * The request counts as granted only if no entry in grantResults is a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //
        boolean granted = true;
        for (int i : grantResults) {
            if(i != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        //
        switch (requestCode) {
            // On a grant the share that needed the permission is retried with the remembered path.
            case REQUEST_CODE_STORAGE: {
                storagePermitted = granted;
                if (granted) {
                    runShare(pendingSharePath);
                }
            }
            break;
            default:break;
        }
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        //
        AppUtils.cleanup();

        //
        super.onDestroy();
    }



    /**
     * The path list and selection are read only in onCreate, so a new intent replaces getIntent()
     * without reloading the pager.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //用新的intent覆盖原来activity的intent，这样getIntent()才能获得最新的intent。
        if(intent != null){
            setIntent(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);



        //获取分辨率
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Passes the long side as width; layoutForSize sorts the pair again anyway, so the layout
        // is the same in either orientation.
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        //重新布局
        layoutForSize(Math.max(width, height), Math.min(width,height));

        //
        int orientation = this.getResources().getConfiguration().orientation;
    }

    /**===============================================================
     *      创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the window draw behind the system bars; the insets listener registered at the end
        // of onCreate then lays out within the area the bars leave free.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        super.onCreate(savedInstanceState);

        //保持屏幕亮
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //显示在锁屏之上并点亮屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        //
        setContentView(R.layout.act_photo);

        //接收参数
        Intent intent = getIntent();
        // Without an intent isLocalFile ends up false, while an intent lacking the extra gives
        // true.
        hasBtmBtn = intent != null && intent.getBooleanExtra(EXTRA_HAS_BTM_BTN, false);
        curSelItem = intent == null ? null : intent.getStringExtra(EXTRA_CUR_SEL_ITEM);
        pathList = intent == null ? null : intent.getStringArrayExtra(EXTRA_PATH_LIST);
        isLocalFile = intent != null && intent.getBooleanExtra(EXTRA_IS_LOCAL_FILE, true);

        // For paths ending in mov, mp4 or avi, the refreshed file is the path with
        // lgPhotoAdapter.PIC_SUFFIX appended, not the video itself; "a.mp4" becomes "a.mp4"
        // followed by that suffix.
        if(null != pathList){
            for(String spath : pathList){
                if(AppUtils.hasExtension(spath,"mov","mp4","avi")){
                    spath = spath + lgPhotoAdapter.PIC_SUFFIX;
                }
                File file = new File(spath);
                FileManager.getInstance().refreshFile(file);
            }
        }

        //绑定视图
        bindViews();

        //获取分辨率
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width=dm.widthPixels;
        int height=dm.heightPixels;

        //重新布局
        layoutForSize(Math.max(width, height), Math.min(width,height));

        //
        deletedPaths.clear();

        //
        int ItemCount = pathList != null ? pathList.length : 0;

        //装载列表
        if (pathList != null && pathList.length > 0) {
            // The list is only loaded when non-empty; otherwise the adapter keeps whatever it
            // starts with.
            adapter.setItems(Arrays.asList(pathList), null);
            // An index outside the list falls back to the first or last item.
            int index = adapter.indexOfItem(curSelItem);
            //
            if (index < 0) {
                index = 0;
            } else if (index >= pathList.length) {
                index = pathList.length - 1;
            }
            // Set here directly because setCurrentItem on the page the pager already shows, such
            // as 0, does not fire onPageSelected.
            countText.setText((index + 1) + "/" + pathList.length);
            titleText.setText(formatNameAsDate(pathList[index]));
            viewPager.setCurrentItem(index);
        }

        //
        setButtonsEnabled(adapter.getCount() > 0);


        //监听窗口内嵌状态变化
        View contentView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, this::onWindowInsets);

    }

    /**
     * Layout is deferred with post so it runs after the view has a measured width and height; the
     * insets are returned unconsumed so child views still receive them.
     */
    public final WindowInsetsCompat onWindowInsets(View v, WindowInsetsCompat insets) {
        v.post(new InsetsRunnable(this, v, insets));
        return insets;
    }
    //按系统栏内嵌计算可用区域并重新布局
    public static class InsetsRunnable implements Runnable {
        public final ActPhotoOld owner;
        public final View view;
        public final WindowInsetsCompat windowInsets;
        public InsetsRunnable(ActPhotoOld activity, View view, WindowInsetsCompat wis) {
            owner = activity;
            this.view = view;
            windowInsets = wis;
        }
        @Override
        public void run() {
            do {
                // A view detached by the time this runs has no usable size, so the layout is
                // skipped.
                if(!view.isAttachedToWindow()){
                    return;
                }
                //
                Insets bar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                int w = view.getWidth();
                int h = view.getHeight();

                //---------------------------
                //App可用区域
                int left       = bar.left;
                int top        = bar.top;
                int right      = bar.right;
                int bottom     = bar.bottom;
                //

                int width = w - left - right;
                int height = h - top - bottom;
                String.format(Locale.ENGLISH, "--- App\u53ef\u7528\u5b89\u5168\u533a\u57df:%d %d -+-", width, height);

                // layoutForSize sorts the pair into long and short sides, so a portrait-shaped
                // area is laid out as if it were landscape.
                runLayout(owner, width, height);
            } while (false);
        }
    }

    /**===============================================================
     *      方法
     */
    //绑定视图
    public final void bindViews() {
        // Each lxImg gets a normal and a selected image. The adapter is created here, and every
        // later use of adapter or viewPager depends on this method having run.
        mainView = (FrameLayout)findViewById(R.id.ActPhotoMainView);
        topView = (FrameLayout)findViewById(R.id.ActPhotoTopView);
        countText = (TextView)findViewById(R.id.ActPhotoCountText);
        titleText = (TextView)findViewById(R.id.ActPhotoTitleText);
        delBtn = (lxImg)findViewById(R.id.ActPhotoDelBtn);
        delBtn.setImages(false,
                R.mipmap.file_delete_nor, R.mipmap.file_delete_sel);
        fileInfoBtn = (lxImg)findViewById(R.id.ActPhotoFileInFoBtn);
        fileInfoBtn.setImages(false,
                R.mipmap.fileinfor_nor, R.mipmap.fileinfor_sel);
        shareBtn = (lxImg)findViewById(R.id.ActPhotoShareBtn);
        shareBtn.setImages(false,
                R.mipmap.setup_shear_nor, R.mipmap.setup_shear_sel);
        returnBtn = (lxImg)findViewById(R.id.ActPhotoReturnBtn);
        returnBtn.setImages(false,
                R.mipmap.returnbtn_hig, R.mipmap.returnbtn_sel);

        //
        viewPager = (lgPicViewPager) findViewById(R.id.ActPhotoViewPager);
        adapter = new lgPhotoAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        adapter.listener = new lgPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String path) {
                // A tap on a page hides the top bar when it is VISIBLE and shows it in any other
                // state.
                topView.setVisibility(topView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        };

        //
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Ok result deletes the current page and hides the prompt here.
                promitView.showInfo(
                        getString(R.string.promitview_title),
                        getString(R.string.promitview_MakeSureDelFile),
                        getString(R.string.promitview_cancel),
                        getString(R.string.promitview_determine),
                        0L, new lxPromitView.PromptListener() {
                            @Override
                            public void onShow(lxPromitView which, TextView content) {

                            }

                            @Override
                            public void onResult(lxPromitView which, lxPromitView.PromptResult result) {
                                if(result == lxPromitView.PromptResult.Ok){
                                    runDelete();
                                    which.hide();
                                }
                            }
                        });
            }
        });

        //
        fileInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts on the page the pager shows at tap time.
                int index = viewPager.getCurrentItem();
                String path = adapter.getItem(index);
                //
                showFileInfo(path);
            }
        });

        //
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current page's path; runShare ignores empty paths.
                int index = viewPager.getCurrentItem();
                String path = adapter.getItem(index);
                //
                runShare(path);
            }
        });

        //
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runBack();
            }
        });

        // The prompt is sized to cover the whole screen by layoutForSize.
        promitView = new lxPromitView(ActPhotoOld.this);
        mainView.addView(promitView);
    }


    //删除
    public final void runDelete() {
        // Guard for calls before bindViews, such as through invokeDelete or the dialog listener.
        if (viewPager == null) {
            return;
        }
        //
        int index = viewPager.getCurrentItem();
        // The path is read before removeItem, since afterwards the index names the next item.
        String path = adapter.getItem(index);
        if (!deletedPaths.contains(path)) {
            deletedPaths.add(path);
        }
        adapter.removeItem(index);
        // Setting the adapter again makes the pager rebuild its pages for the shortened list; the
        // page is reapplied below with setCurrentItem.
        viewPager.setAdapter(adapter);

        //
        if (!isLocalFile) {
            File del = new File(path);
            String n = del.getName();
            // isRec picks the second argument to deleteFile: 0 for these video extensions, 0x02
            // for anything else.
            boolean isRec = AppUtils.hasExtension(n, ".mov", ".avi", ".mp4");
            // Without a connection no command is sent, but the page is already gone and the path
            // stays in deletedPaths.
            if (SdCardCommander.getInstance().isConnected()) {
                int req = SdCardCommander.getInstance().deleteFile(n, isRec ? 0 : 0x02);
                String.format(Locale.ENGLISH, "delSel: \u5220\u9664SD\u5361\u53d1\u9001\u547d\u4ee4[%d]: %s", req, n);
            }
            else {
                String.format(Locale.ENGLISH, "delSel: \u5220\u9664SD\u5361\u53d1\u9001\u547d\u4ee4[\u672a\u8fde\u63a5]: %s", n);
            }
        }

        //
        int size = adapter.getCount();
        // Removing the last of 5 items at index 4 leaves size 4, so the index is clamped to 3 and
        // the counter reads "4/4".
        if (size > 0) {
            if (index >= size) {
                index = size - 1;
            }
            viewPager.setCurrentItem(index);
            String name = adapter.getItems().get(index);
            if (countText != null) {
                countText.setText((index + 1) + "/" + size);
            }
            if (titleText != null) {
                titleText.setText(formatNameAsDate(name));
            }
        } else {
            // Empty list: the counter reads "0/0" and the title is cleared.
            if (countText != null) {
                countText.setText("0/0");
            }
            if (titleText != null) {
                titleText.setText("");
            }
        }

        //
        setButtonsEnabled(size > 0);
    }

    /**
     * Takes the first unbroken run of digits in the file name. If it holds fewer than 14 digits,
     * the plain name is returned; otherwise the first 14 digits are split 4-2-2-2-2-2.
     * "V12345678901234X.mp4" gives "1234-56-78 90:12:34", "A12_345.jpg" stops at "12" and returns
     * the name, and null gives null.
     */
    public static String formatNameAsDate(String path) {
        if (path == null) return null;
        String name = new File(path).getName();
        StringBuilder sb = new StringBuilder();
        boolean start = false;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch >= '0' && ch <= '9') {
                sb.append(ch);
                start = true;
            } else if (start) {
                break;
            }
        }
        if (sb.length() < 14) {
            return name;
        }
        String y = sb.substring(0, 4);
        String M = sb.substring(4, 6);
        String d = sb.substring(6, 8);
        String h = sb.substring(8, 10);
        String m = sb.substring(10, 12);
        String s = sb.substring(12, 14);
        return y + "-" + M + "-" + d + " " + h + ":" + m + ":" + s;
    }

    //返回
    public final void runBack() {
        //返回
        Intent intent = new Intent();
        //
        String[] strings = deletedPaths.toArray(new String[] {});
        intent.putExtra("DelPaths", strings);

        //
        setResult(RESULT_OK, intent);

        //关闭
        deletedPaths.size();
        finish();
    }

    //分享
    public final void runShare(String path) {
        do {
            if (adapter == null) {
                break;
            }
            if (viewPager == null) {
                break;
            }
            if (TextUtils.isEmpty(path)) {
                break;
            }

            int ret = -1;
            // Stored before sharing so onRequestPermissionsResult can repeat the share after a
            // grant.
            pendingSharePath = path;
            int index = viewPager.getCurrentItem();
            // Only jpeg, jpg, png and gif go to shareImages, and only mov, mp4, avi and 3gp go to
            // shareVideo. Any other extension keeps ret at -1.
            if (AppUtils.hasExtension(path, "jpeg","jpg","png","gif")) {
                ArrayList<String> imgs = new ArrayList<>();
                imgs.add(path);
                ret = AppUtils.shareImages(this, imgs, getString(R.string.AlbumChooserTitle_ShareImg), 50);
            } else if (AppUtils.hasExtension(path, "mov","mp4","avi","3gp")) {
                ret = AppUtils.shareVideo(this, path, getString(R.string.AlbumChooserTitle_ShareRec));
            }

            // Any nonzero return, including the -1 left for unsupported extensions, shows the
            // failure toast.
            if (ret != 0) {
                String msg = getString(R.string.showMsg_Fail);
                AppUtils.showToast(ActPhotoOld.this, msg);
            }
        } while(false);
    }

    //重新布局
    public final void layoutForSize(float w1, float h1) {
        float w = Math.max(w1, h1);
        float h = Math.min(w1, h1);
        float d = Math.min(w, h);

        //
        float gap = d * 0.025f;
        float bar = d * 0.11f;
        this.barSize = bar;

        //提示视图
        AppUtils.setViewFrame( 0, 0, w, h, (View)promitView);
        //顶条
        AppUtils.setViewFrame( 0, 0, w, bar, topView);
        AppUtils.setViewFrame( gap, 0, bar, bar, returnBtn);
        AppUtils.setViewFrame(gap + bar + gap, 0, bar * 3, bar, countText);
        AppUtils.setViewFrame( 0, 0, w, bar, titleText);
        //删除、信息、分享
        AppUtils.setViewFrame(w - bar - gap, 0, bar, bar, delBtn);
        AppUtils.setViewFrame(w - bar - gap - bar, 0, bar, bar, fileInfoBtn);
        AppUtils.setViewFrame(w - bar - gap - bar - bar, 0, bar, bar, shareBtn);

        //图像查看器
        AppUtils.setViewFrame( 0, 0, w, h, (View)viewPager);

        //设置字体
        float font = bar * 0.40f;
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
    }

    /**
     * The return button is left out, so leaving the screen stays possible with an empty list.
     */
    public final void setButtonsEnabled(boolean enabled) {
        //顶部
        delBtn.setEnable(enabled);
        fileInfoBtn.setEnable(enabled);
        shareBtn.setEnable(enabled);
    }

    /**
     * Returns without a popup when views are unbound, the path is empty, or it does not name an
     * existing regular file.
     */
    public final void showFileInfo(String path) {
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        if (mainView == null || file == null || !file.isFile() || !file.exists()) {
            return;
        }

        //获取分辨率
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float w = dm.widthPixels;
        float h = dm.heightPixels;

        //计算弹出大小
        float pw = h * .5f * 1000 / 500;
        float ph = h * .5f;

        //
        float gap = ph * .1f;
        int gap1 = (int)gap;
        int gap2 = gap1 / 2;

        //
        FrameLayout view = (FrameLayout)getLayoutInflater().inflate(R.layout.lx_confirm_window, null);

        //
        TextView textView = new TextView(this);
        view.addView(textView);
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        // The one-argument setTextSize uses scaled-pixel units, so 0.33 of gap (17.82 for gap 54)
        // is read as sp; line spacing adds gap pixels to a 0.25 multiplier.
        textView.setTextSize(gap * 0.33f);
        textView.setPadding(gap1, gap2, gap1, gap2);
        textView.setLineSpacing(gap, 0.25f);

        //
        AppUtils.setViewFrame( 0, 0, pw, ph, (View)textView);
        AppUtils.setRoundBackground(0x80000000, 2, Color.WHITE, ph * .05f, (TextView)textView);

        //
        String videodur = "";
        try {
            String width = "0";
            String height = "0";
            // inJustDecodeBounds reads only the dimensions without allocating pixels; an
            // undecodable file leaves outWidth and outHeight at -1. Files matching neither branch,
            // such as gif or 3gp, show 0x0.
            if (AppUtils.hasExtension(path, "jpg", "png", "jpeg")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // options.outWidth、options.outHeight就是宽和高了。
                width = options.outWidth +"";
                height = options.outHeight+"";
            } else if (AppUtils.hasExtension(path, "mov", "avi", "mp4")) {
                MediaMetadataRetriever mRetriever = null;
                String m = null;
                String d = null;
                String bitrate = null;
                // A failing data source or metadata read is printed and leaves the values null;
                // they become "0", a zero duration, a zero bitrate, or "*" below.
                try {
                    mRetriever = new MediaMetadataRetriever();
                    mRetriever.setDataSource(file.getAbsolutePath());

                    width = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    height = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    d = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    bitrate = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    m = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (mRetriever != null) {
                        try {
                            mRetriever.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                width = width == null ? "0" : width;
                height = height == null ? "0" : height;
                // Duration arrives in milliseconds: 125400 ms becomes 125 s, shown as "02:05".
                // Minutes are not capped at 59, so 100 minutes or more prints three digits.
                int intDuration = d != null ? Integer.parseInt(d) / 1000 : 0;
                int m1 = intDuration / 60;
                int s1 = intDuration % 60;
                int rate = bitrate != null ? Integer.parseInt(bitrate) : 0;
                String s = String.format(Locale.ENGLISH, "%02d:%02d", m1, s1);

                videodur = getString(R.string.album_file_info_videoDur) + s + "\n"
                        + getString(R.string.album_file_info_bitrate) + AppUtils.formatBitrate(rate) + "/s\n"
                        + getString(R.string.album_file_info_mimetype) + (m != null ? m : "*") + "\n";
            }

            String ctime = null;
            String mtime = null;
            // Creation time needs java.nio.file from API 26. Older devices show only the
            // modification time, and the creation line is left out because ctime stays null.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributeView basicView =
                        Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class,
                                LinkOption.NOFOLLOW_LINKS);
                BasicFileAttributes attr = basicView.readAttributes();
                ctime = AppUtils.formatTime(null, attr.creationTime().toMillis());
                mtime = AppUtils.formatTime(null, attr.lastModifiedTime().toMillis());
            } else {
                mtime = AppUtils.formatTime(null, file.lastModified());
            }
            String a = getString(R.string.album_file_info_fname) + file.getName() + "\n"
                    + getString(R.string.album_file_info_fwh) + width + "x" + height + "\n"
                    + getString(R.string.album_file_info_fsize) + AppUtils.formatFileSize(file.length()) + "\n"
                    + (ctime != null ? getString(R.string.album_file_info_fctime) + ctime + "\n" : "")
                    + getString(R.string.album_file_info_fmtime) + mtime + "\n"
                    + (videodur != null ? videodur : "")
                    + getString(R.string.album_file_info_fpath) + file.getParent() + "\n"
            ;
            //
            textView.setText(a);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //
        infoPopup = new PopupWindow(view, (int)pw, (int)ph);
        // A transparent background together with outside-touchable lets a tap outside close the
        // popup; focusable lets the back key close it first.
        infoPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        infoPopup.setFocusable(true);
        infoPopup.setOutsideTouchable(true);
        infoPopup.update();
        infoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // Anchored below mainView, the offset moves up a full screen height and then down by half
        // the spare height. For h 1080 and ph 540 the y offset is -810, and for w 2400 the x
        // offset is 660, which centres the popup when mainView fills the screen.
        infoPopup.showAsDropDown(mainView, (int)(w - pw) / 2, (int)(-h + (h - ph) / 2f));
    }


    /**
     * Static forwarders to the instance methods. activity must not be null.
     */
    public static void invokeDelete(ActPhotoOld activity) {
        activity.runDelete();
    }
    public static void invokeBack(ActPhotoOld activity) {
        activity.runBack();
    }
    public static void invokeShare(ActPhotoOld activity, String path) {
        activity.runShare(path);
    }
    /**
     * Used by InsetsRunnable; the argument order does not matter because layoutForSize sorts the
     * two sides.
     */
    public static void runLayout(ActPhotoOld activity, float w1, float h1) {
        activity.layoutForSize(w1, h1);
    }
    public static void runShowInfo(ActPhotoOld activity, String path) {
        activity.showFileInfo(path);
    }



    /**
     * Static accessors return the live fields, which are null until bindViews has run.
     */
    public static FrameLayout getTopView(ActPhotoOld activity) {
        return activity.topView;
    }
    public static TextView getCountText(ActPhotoOld activity) {
        return activity.countText;
    }
    public static TextView getTitleText(ActPhotoOld activity) {
        return activity.titleText;
    }
    public static lxPromitView getPromitView(ActPhotoOld activity) {
        return activity.promitView;
    }
    public static lgPhotoAdapter getAdapter(ActPhotoOld activity) {
        return activity.adapter;
    }
    public static lgPicViewPager getViewPager(ActPhotoOld activity) {
        return activity.viewPager;
    }
}
