/*
 * Base activity for the app's screens. It draws edge to edge, keeps the screen on, registers with
 * the application's activity list, and puts a prompt view and a loading view inside a background
 * container. Layout size comes from window insets: dispatchInsets posts an InsetsUpdater, which
 * stores the safe area and navigation-bar state here. updateLayoutMetrics then derives realWidth,
 * realHeight and minEdgeUnit, and subclasses receive onLayoutChanged. Permission helpers return 1
 * for granted, 0 for not granted or just requested, and -1 when only system settings can grant;
 * for -1 they offer settings through the prompt view. onResume turns message extras of the launch
 * intent into stored records.
 */
package com.activity.basic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.holystone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.LocaleUtil;
import unnamed.MessageRecorder;
import unnamed.PrefUtils;
import unnamed.WindowMetricsHelper;

public class ActBasic extends AppCompatActivity {

    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);  //获取日期
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);  //获取时间
    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.ENGLISH);  //获取日期、时间
    public static SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);  //获取完整的日期、时间信息

    public static final String TAG = "ActBasic";

    /** Tag of this screen's log lines; a subclass sets it before super.onCreate. */
    public String logTag = TAG;

    /**
     * Last display rotation seen, as a Surface.ROTATION_* value. The orientation listener compares
     * against it so that it reacts only when the rotation actually changes.
     */
    public int lastRotation = 0;

    /**
     * Request codes for the permission dialogs. onRequestPermissionsResult maps each one back to
     * the matching permission field.
     */
    public static final int REQUEST_CODE_LOCATION = 100;
    public static final int REQUEST_CODE_STORAGE = 101;
    public static final int REQUEST_CODE_NOTIFICATION = 102;
    public static final int REQUEST_CODE_READ_MEDIA = 103;
    /**
     * Used for the all-files-access settings screen. onActivityResult re-checks storage access
     * when this code returns.
     */
    public static final int REQUEST_CODE_MANAGE_STORAGE = 999;
    public static final int REQUEST_CODE_OTHER = 1000;

    /**
     * Both overlays are created in onCreate before any permission request runs, because the
     * request helpers show promptView when they get -1.
     */
    public lxLoadView loadView = null;
    public lxPromitView promptView = null;

    public final Handler handler = new Handler(Looper.getMainLooper());

    //  定义状态栏的高度
    public int statusBarHeight = 0;
    //  定义导航栏的高度
    public int navBarHeight = 0;
    //  定义是否为双击退出
    public boolean isDoubleClickExit = false;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. handleExit compares
     * against it.
     */
    public long backTimePressed = 0;

    public boolean isOLSLandscape = false;
    public float realWidth = 0;
    public float realHeight = 0;

    /**
     * Static accessors give InsetsUpdater read and write access to this activity's rotation, size
     * and navigation-bar state.
     */
    public static int readLastRotation(ActBasic activity) {
        return activity.lastRotation;
    }

    public static float readLayoutWidth(ActBasic activity) {
        return activity.realWidth;
    }

    public static float readLayoutHeight(ActBasic activity) {
        return activity.realHeight;
    }

    public static boolean readNavBarVisible(ActBasic activity) {
        return activity.navBarVisible;
    }

    public static Insets readNavBarInsets(ActBasic activity) {
        return activity.navBarInsets;
    }

    public static void writeLastRotation(ActBasic activity, int rotation) {
        activity.lastRotation = rotation;
    }

    public static void writeNavBarVisible(ActBasic activity, boolean visible) {
        activity.navBarVisible = visible;
    }

    public static void writeNavBarInsets(ActBasic activity, Insets insets) {
        activity.navBarInsets = insets;
    }

    public static void refreshLayout(ActBasic activity) {
        activity.updateLayoutMetrics();
    }

    public static void applyContentMargin(ActBasic activity) {
        activity.applyLeftInsetMargin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate so the window lays content out behind the system bars. The
        // insets listener below then works out the usable area.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registered here and removed in onDestroy, so the application's list holds this activity
        // only while it is alive.
        lxApplication.getInstance().addActivity(this);

        //保持屏幕常亮

        setContentView(R.layout.act_basic);

        // When the activity is restored, every fragment the system recreated is removed. A
        // subclass can then add its own fragments without getting doubles. commitAllowingStateLoss
        // lets this commit go through during restore.
        if (savedInstanceState != null) {
            // 移除所有已经保存的Fragment
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> list = fm.getFragments();
            int listCount = 0;
            if (list != null) {
                listCount = list.size();
            }
            if (list != null) {
                FragmentTransaction mFragmentTransaction = fm.beginTransaction();
                for (Fragment aList : list) {
                    mFragmentTransaction.remove(aList);
                }
                mFragmentTransaction.commitAllowingStateLoss();
            }
        }

        applyLocaleConfig();

        // Keys 0 to 3 map to the four containers in act_basic. getViewGroup returns null for any
        // other key.
        viewGroups.clear();
        viewGroups.put(0, findViewById(R.id.act_main0_view));
        viewGroups.put(1, findViewById(R.id.act_main1_view));
        viewGroups.put(2, findViewById(R.id.act_main2_view));
        viewGroups.put(3, findViewById(R.id.act_main3_view));

        backgroundView = findViewById(R.id.act_bg_view);
        backgroundView.setVisibility(View.VISIBLE);

        if (null != backgroundView) {

            //  创建确认框
            promptView = new lxPromitView(ActBasic.this);
            backgroundView.addView(promptView);

            loadView = new lxLoadView(this);
            backgroundView.addView(loadView);


        }

        // Reads the display rotation on each sensor event instead of the raw angle, so the work
        // below runs only when the screen rotation actually flips. For example, turning from
        // ROTATION_90 to ROTATION_270 re-applies the left inset margin and calls
        // onReverseLandscape(true).
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (lastRotation != rotation) {

                    applyLeftInsetMargin();

                    String sTmp = getString(R.string.actDev_disconnect);
                    lastRotation = rotation;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            onReverseLandscape(rotation == Surface.ROTATION_270);
                            break;
                        case Surface.ROTATION_180:
                            break;
                    }

                }
            }
        };
        // Starts disabled. updateLayoutMetrics enables it only in landscape.
        orientationListener.disable();

        // With reNotify false none of these calls shows a system dialog or a prompt. They only
        // fill the permission fields with 1 or 0.
        requestLocationPermission(false);
        requestStoragePermission(false);
        requestNotificationPermission(false);

        // Must come after the orientation listener and the overlays exist, because
        // updateLayoutMetrics sizes both overlays and toggles the listener. safeWidth and
        // safeHeight are still 0 here, so the first size comes from the display metrics.
        updateLayoutMetrics();
        onLayoutInit();
        View rootView = findViewById(android.R.id.content);
        // 全面屏 适配
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> dispatchInsets(v, insets));
        onLayoutChanged(realWidth, realHeight);

        AppLog.info(logTag, "onCreate");

    }

    /**
     * Hook for subclasses, called once in onCreate after the first layout metrics are computed and
     * before the first onLayoutChanged.
     */
    public void onLayoutInit() {
    }

    public final void logWindowMetricsCompat() {
        Rect bounds = WindowMetricsHelper.getInstance().computeCurrentWindowMetrics(this).getBounds();
        int width = bounds.width();  // 包含状态栏/导航栏的完整屏幕宽度
        int height = bounds.height(); // 包含状态栏/导航栏的完整屏幕高度
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public final void logWindowMetrics() {
        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
        Rect bounds = windowMetrics.getBounds();
        // 这里会包含状态栏和导航栏的高度，足以代表“完整尺寸”
        int screenWidth = bounds.width();
        int screenHeight = bounds.height();
    }

    /**
     * Sets the left margin of the first child of the content frame to the system bars' left inset.
     * For example, in landscape with a 126 px bar on the left, the margin becomes 126. The margin
     * is 0 while root insets are not yet available. Nothing changes if that child's layout params
     * are not MarginLayoutParams.
     */
    public final void applyLeftInsetMargin() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View targetView = viewGroup.getChildAt(0);

        int leftMargin = 0;
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(viewGroup);
        if (windowInsets != null) {
            Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            leftMargin = systemBarInsets.left;
            String msg = String.format(Locale.ENGLISH, "onOrientationChanged: [%3d, %3d, %3d, %3d]", systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);

        }

        if (targetView != null && targetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
            if (params != null) {
                params.leftMargin = leftMargin;
                targetView.setLayoutParams(params);
            }
        }
    }

    public static void applyWindowStyle(Window window) {
    }

    /**
     * Reverses the edge-to-edge setup of onCreate for the given window and shows the status and
     * navigation bars again.
     */
    public static void showSystemBars(Window window) {
        WindowCompat.setDecorFitsSystemWindows(window, true);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.show(WindowInsetsCompat.Type.systemBars());  // 显示系统栏
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        onResumed();

        String language = Locale.SIMPLIFIED_CHINESE.getLanguage();
        language = Locale.CHINESE.getLanguage();
        String country = Locale.TRADITIONAL_CHINESE.getCountry();

        // Handles message extras in the current intent. onNewIntent replaces the intent, so a
        // later message is read here too.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> set = bundle.keySet();
            int size = set.size();
            String tmpStr = bundle.toString();
            for (String key : set) {
                Object obj = bundle.get(key);
                String s = Objects.toString(obj);
            }
            String c_key = bundle.getString("collapse_key");
            String msgID = bundle.getString("google.message_id");
            String msg = bundle.getString("msg");

            String msg_idString = (String) PrefUtils.get(this, "message_id", "");

            // A message id equal to the stored one is skipped, so the same intent is handled only
            // once across resumes. The new id is saved before anything else happens.
            if (!TextUtils.isEmpty(msgID) && !TextUtils.equals(msgID, msg_idString)) {
                PrefUtils.put(this, "message_id", msgID);
                if (!TextUtils.isEmpty(msg)) {
                    // dc: { “display_type”:”notification”,”msg_id”:” msgID”, ”extra”:{“transmission”:”rev_id in msg”}}
                    try {
                        // Builds the record as
                        // {"display_type":"notification","extra":{"transmission":msg},"msg_id":id}.
                        // It is stored with the flag set, so the block at the end of onResume
                        // records it.
                        JSONObject json = new JSONObject();
                        json.put("transmission", msg);
                        JSONObject json2 = new JSONObject();
                        json2.put("display_type", "notification");
                        json2.put("extra", json);
                        json2.put("msg_id", msgID);
                        String msgInfoString = json2.toString();
                        PrefUtils.put(this, "eNotificationMsgInFoKey", msgInfoString);
                        PrefUtils.put(this, "eIsDcMsgInFoKey", true);
                    } catch (Exception error) {
                    }

                    // If ids can be parsed from msg, the first one is handled directly and the
                    // pending flag is cleared. The stored record is then not recorded.
                    List<String> ids = AppUtils.parseMessageIds(msg);
                    if (ids != null && ids.size() > 0) {
                        PrefUtils.put(this, "eIsDcMsgInFoKey", false);
                        AppUtils.handleMessageId(this, ids.get(0));
                    }


                }

            }
        }

        // The pending flag lives in preferences, so a record stored on one resume is still
        // recorded on a later one. The flag is cleared before recording, so each record is
        // recorded once.
        Object isDcMsgIn = PrefUtils.get(this, "eIsDcMsgInFoKey", false);
        if (isDcMsgIn instanceof Boolean && (Boolean) isDcMsgIn) {
            PrefUtils.put(this, "eIsDcMsgInFoKey", false);
            String msgInfoString = (String) PrefUtils.get(this, "eNotificationMsgInFoKey", "");
            MessageRecorder.record(this, msgInfoString);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        AppUtils.cleanup();
        lxApplication.getInstance().removeActivity(this);
        // Stops sensor callbacks, which would otherwise keep calling into a destroyed activity.
        orientationListener.disable();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // Applied before super.onStart so resources used while starting resolve in the chosen
        // locale.
        applyLocaleConfig();
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs 200 ms after each focus gain, on the main-thread handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applyWindowStyle(getWindow());
                }
            }, 200);
        }
    }

    /**
     * Hooks for subclasses. onResumed runs at the start of each onResume. onReverseLandscape gets
     * true for ROTATION_270 and false for ROTATION_90. onLayoutChanged receives realWidth and
     * realHeight in pixels.
     */
    public void onResumed() {
    }

    public void onReverseLandscape(boolean a_downIsLeft) {
    }

    public void onLayoutChanged(float a_width, float a_height) {
    }

    /**
     * Filled by updateLayoutMetrics from AppUtils.getTopSafeInset.
     */
    public float topSafeInset = 0;

    /**
     * Written by InsetsUpdater from the navigation-bar insets. Insets.NONE until the first insets
     * pass.
     */
    public Insets navBarInsets = Insets.NONE;

    public boolean navBarVisible = false;

    /**
     * Added to the long side of the layout when the navigation bar is hidden. Values below 1 are
     * treated as 0.
     */
    public float barOffset = 0;

    /**
     * Two percent of the shorter screen side, in pixels. See updateLayoutMetrics.
     */
    public float minEdgeUnit = 0;

    /**
     * Saves the locale through LocaleUtil and applies it to this activity. A null locale does
     * nothing.
     */
    public void changeLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        LocaleUtil.setLocale(this, locale);
        applyLocaleConfig();
    }

    public void changeLocaleAndRestart(Locale locale, boolean doRestart) {
        if (locale == null) {
            return;
        }
        LocaleUtil.setLocale(this, locale);
        applyLocaleConfig();
        if (doRestart) {
            // recreate rebuilds the activity, so text that is already shown is reloaded in the new
            // locale.
            recreate();
        }
        String msgString = locale.toString();
    }

    public final void savePermissionState(String permissions, int state) {

        // Stored under "XXH-" plus the permission name. 0 (the default) means never requested, and
        // 1 means already requested once.
        PrefUtils.put(this, "XXH-" + permissions, state);

    }

    public final int loadPermissionState(String permissions) {
        return (int) PrefUtils.get(this, "XXH-" + permissions, 0);
    }

    /**
     * 请求权限
     *
     * @param permissions
     */
    public int requestPermission(String permissions, int req_code, boolean reNotify) {
        int result = 0;
        if (ContextCompat.checkSelfPermission(this, permissions) == PackageManager.PERMISSION_GRANTED) {
            result = 1;
        } else {
            AppLog.warn(TAG, "RequestPower: 没有权限，%s用户申请权限:%s", (reNotify) ? "向" : "不向", permissions);
            if (reNotify) {
                boolean r_0 = (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions));
                int data = loadPermissionState(permissions);
                boolean r_sr = (r_0 || data == 0);
                if (r_sr) {
                    // 申请权限
                    ActivityCompat.requestPermissions(this,
                            new String[]{permissions}, req_code);
                    // Marks the first request, so a later call with no rationale returns -1
                    // instead of asking again.
                    if (data == 0) {
                        savePermissionState(permissions, 1);
                    }
                } else {
                    result = -1;
                }
            }
        }
        return result;
    }

    @Override
    public void attachBaseContext(Context context) {
        // Wraps the base context with LocaleUtil's locale, so every resource this activity loads
        // uses the app's chosen language and not the system one.
        Context newContext = LocaleUtil.applyLocale(context);
        String t1 = newContext.getString(R.string.actDev_disconnect);
        super.attachBaseContext(newContext);
        String t = getString(R.string.actDev_disconnect);
    }

    /**
     * 请求权限
     *
     * @param permissions
     */
    public int requestPermissionGroup(String[] permissions, int req_code, boolean reNotify) {
        if (Build.VERSION.SDK_INT < 23) {
            //兼容Android6.0以下系统，直接返回已授权
            return 1;
        }

        //未授权权限列表
        List<String> mPermissionList = new ArrayList<>();

        //判断权限是否开启
        int mGranted = PackageManager.PERMISSION_GRANTED;
        if (permissions == null || permissions.length == 0) {
            return 0;
        }
        for (String p : permissions) {
            //逐个判断权限是否开启
            if (ContextCompat.checkSelfPermission(this, p) != mGranted) {
                //把未开启的权限，添加到未授权列表中
                mPermissionList.add(p);
            }
        }

        if (mPermissionList.size() == 0) {
            //已经开启所有权限，直接返回
            return 1;
        } else {
            if (reNotify) {
                //有未开启的权限，申请开权限
                //将List转为数组
                String[] mPermissions = mPermissionList.toArray(new String[0]);
                boolean r_0;
                final String sp = mPermissions[0];
                // 用来保存当前权限是否被申请过 true:没被申请过 false:被申请过
                Boolean shou_shenqing = (Boolean) PrefUtils.get(this, "Priv-" + sp, true);
                r_0 = (ActivityCompat.shouldShowRequestPermissionRationale(this, sp) || shou_shenqing);
                if (r_0) {
                    // 首次申请时记录为已申请
                    if (shou_shenqing) {
                        PrefUtils.put(this, "Priv-" + sp, false);
                    }
                    ActivityCompat.requestPermissions(this, mPermissions, req_code);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Location permission state: 1 granted, 0 not granted or request pending, -1 only grantable in
     * settings. The other permission fields below use the same values.
     */
    public int locationPermission = 0;

    /**
     * 申请定位权限
     */
    public int requestLocationPermission(boolean reNotify) {
        // Android 6.0申请权限
        locationPermission = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_LOCATION, reNotify);

        if (locationPermission == -1) {
            promptView.show(getString(R.string.promitview_title), getString(R.string.lcPermissionWiFiRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                @Override
                public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                    if (result == lxPromitView.PromptResult.Ok) {
                        view.hide();//「去设置」
                        AppUtils.openAppSettings(ActBasic.this);
                    }
                }

                @Override
                public void onShow(lxPromitView view, TextView titlebar) {

                }
            });

        }

        return locationPermission;

    }

    public int storagePermission = 0;

    /**
     * 申请存储权限
     */
    public int requestStoragePermission(boolean reNotify) {
        // On any release newer than Android 9, storage counts as granted without asking.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            storagePermission = 1;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            storagePermission = Environment.isExternalStorageManager() ? 1 : 0;
            if (storagePermission != 1 && reNotify) {


                promptView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            view.hide();//「去设置」

                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_STORAGE);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView titlebar) {

                    }
                });

            }

        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            storagePermission = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE, reNotify);

            if (storagePermission == -1) {
                promptView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            view.hide();//「去设置」
                            AppUtils.openAppSettings(ActBasic.this);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView titlebar) {

                    }
                });
            }
        } else {
            //兼容Android6.0以下系统，直接返回已授权
            storagePermission = 1;
        }

        return storagePermission;
    }

    public int notificationPermission = 0;

    /**
     * 申请通知权限
     */
    public int requestNotificationPermission(boolean reNotify) {
        // The notification permission exists only from API 33. Older releases count as granted.
        if (Build.VERSION.SDK_INT >= 33) {
            final String permission = Manifest.permission.POST_NOTIFICATIONS;
            notificationPermission = requestPermission(permission, REQUEST_CODE_NOTIFICATION, reNotify);

            if (notificationPermission == -1) {
                promptView.show(getString(R.string.promitview_title), getString(R.string.notificationRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            view.hide();//「去设置」
                            AppUtils.openAppSettings(ActBasic.this);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView titlebar) {

                    }
                });

            }

        } else {
            notificationPermission = 1;
        }

        return notificationPermission;
    }

    public int mediaPermission = 0;

    /**
     * 申请媒体读取权限
     */
    public int requestMediaPermission(boolean reNotify) {
        if (Build.VERSION.SDK_INT >= 33) {
            final String[] permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
            mediaPermission = requestPermissionGroup(permissions, REQUEST_CODE_READ_MEDIA, reNotify);

            if (mediaPermission == -1) {
                promptView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            view.hide();//「去设置」
                            AppUtils.openAppSettings(ActBasic.this);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView titlebar) {

                    }
                });
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mediaPermission = requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_READ_MEDIA, reNotify);
            if (mediaPermission == -1) {
                promptView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip), getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1, new lxPromitView.PromptListener() {
                    @Override
                    public void onResult(lxPromitView view, lxPromitView.PromptResult result) {
                        if (result == lxPromitView.PromptResult.Ok) {
                            view.hide();//「去设置」
                            AppUtils.openAppSettings(ActBasic.this);
                        }
                    }

                    @Override
                    public void onShow(lxPromitView view, TextView titlebar) {

                    }
                });
            }

        } else {
            mediaPermission = 1;
        }

        return mediaPermission;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Stored so the next onResume reads this intent's message extras instead of the
            // original launch intent's.
            setIntent(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back presses go through handleExit, so the double-press-to-exit rule applies.
        handleExit();
    }

    public int getLocationPermission() {
        return locationPermission;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Locale and metrics are refreshed before super. A subclass then gets onLayoutChanged with
        // sizes for the new configuration.
        applyLocaleConfig();
        updateLayoutMetrics();
        onLayoutChanged(realWidth, realHeight);
        super.onConfigurationChanged(newConfig);
    }

    public lxPromitView getPromptView() {
        return promptView;
    }

    public void applyLocaleConfig() {
        LocaleUtil.applyLocale(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_STORAGE:
                // Re-checks all-files access after returning from the settings screen. Before
                // Android 11 the result is 0.
                storagePermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) ? 1 : 0;
                break;
            case REQUEST_CODE_OTHER:
                break;
            default:
                break;
        }

        // Results are forwarded to every current fragment by hand, so fragments see codes started
        // by this activity.
        if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() <= 0) {
            return;
        }
        // 手动传递到fragment中的onActivityResult函数
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 只要有一个权限已授权，就记录对应的授权状态
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            switch (requestCode) {
                case REQUEST_CODE_LOCATION:
                    locationPermission = 1;
                    return;
                case REQUEST_CODE_STORAGE:
                    storagePermission = 1;
                    return;
                case REQUEST_CODE_NOTIFICATION:
                    notificationPermission = 1;
                    return;
                case REQUEST_CODE_READ_MEDIA:
                    mediaPermission = 1;
                    return;
                default:
                    break;
            }
            break;
        }
    }

    /**
     * With isDoubleClickExit off, one press finishes the activity. With it on, a press more than
     * 2000 ms after the last recorded one only shows the exit toast and records the time. For
     * example, presses at 10000 and 11500 ms: the first shows the toast, and the second is 1500 ms
     * later, so it finishes.
     */
    public final void handleExit() {
        long timeNow = System.currentTimeMillis();
        if (isDoubleClickExit && System.currentTimeMillis() - backTimePressed > 2000) {
            backTimePressed = System.currentTimeMillis();
            AppUtils.showToast(this, getString(R.string.ShowMsg_DClickExit));
        } else {
            AppUtils.cleanup();
            finish();
        }

    }

    /**
     * Measuring is posted so it runs after the view's layout pass, when its width and height are
     * known. The insets are returned unconsumed, so child views still receive them.
     */
    public final WindowInsetsCompat dispatchInsets(View view, WindowInsetsCompat insets) {
        view.post(new InsetsUpdater(this, view, insets));
        return insets;
    }

    /**
     * Derives the layout size used by subclasses. It uses the safe area stored by InsetsUpdater,
     * or the display size while that area is still 0. When the navigation bar is hidden, barOffset
     * is added to the height in portrait or the width in landscape. The two overlays are resized
     * to match, and the orientation listener runs only in landscape.
     */
    public final void updateLayoutMetrics() {
        isOLSLandscape = AppUtils.isOLSLandscape(this);
        topSafeInset = AppUtils.getTopSafeInset(this);
        if (barOffset < 1) barOffset = 0;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, a 1080 x 2340 display gives 0.02 x 1080 = 21.6.
        minEdgeUnit = (0.02f) * Math.min(dm.widthPixels, dm.heightPixels);

        realWidth = safeWidth == 0 ? dm.widthPixels : safeWidth;
        realHeight = safeHeight == 0 ? dm.heightPixels : safeHeight;
        String msg = String.format(Locale.ENGLISH, "lxSetLayout 栏高:%d  %4.0f %4.0f  %4.0f %s", navBarVisible ? 1 : 0, realWidth, realHeight, barOffset, "---");

        boolean isPort = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPort) {
            realHeight += navBarVisible ? 0 : barOffset;
            logPortraitSize(realWidth, realHeight);
        } else {
            realWidth += navBarVisible ? 0 : barOffset;
            logLandscapeSize(realWidth, realHeight);
        }
        msg = String.format(Locale.ENGLISH, "lxSetLayout 栏高:%d  %4.0f %4.0f  %4.0f %s", navBarVisible ? 1 : 0, realWidth, realHeight, barOffset, "+++");

        AppUtils.setViewFrame(0, 0, realWidth, realHeight, promptView);
        AppUtils.setViewFrame(0, 0, realWidth, realHeight, loadView);

        if (isPort) {
            orientationListener.disable();
        } else {
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
        }

    }

    public final void logPortraitSize(float w, float h) {
        AppLog.info("ActBasic", "竖屏 WxH:%.0fx%.0f", w, h);
    }

    public final void logLandscapeSize(float w, float h) {
        AppLog.info("ActBasic", "横屏 WxH:%.0fx%.0f", w, h);
    }

    /**
     * Key is 0 to 3, as filled in onCreate.
     */
    public ViewGroup getViewGroup(Integer orientation) {
        return viewGroups.get(orientation);
    }

    public ViewGroup backgroundView = null;

    public final Map<Integer, ViewGroup> viewGroups = new HashMap<>();

    public float getMinEdgeUnit() {
        return minEdgeUnit;
    }

    public float getLayoutHeight() {
        return realHeight;
    }

    public float getLayoutWidth() {
        return realWidth;
    }

    public lxLoadView getLoadView() {
        return loadView;
    }

    public int getStoragePermission() {
        return storagePermission;
    }

    public int getNotificationPermission() {
        return notificationPermission;
    }

    public float getTopSafeInset() {
        return topSafeInset;
    }

    public int getMediaPermission() {
        return mediaPermission;
    }

    public OrientationEventListener orientationListener = null;

    /**
     * Usable size in pixels, written by InsetsUpdater. 0 means the first insets pass hasn't run
     * yet.
     */
    public float safeWidth = 0;
    public float safeHeight = 0;

    public String lastText = "";

}
