package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.activity.basic.ActBasic;
import com.activity.basic.lxApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the activities and custom views: absolute layout inside FrameLayouts,
 * drawn backgrounds, text colours, toasts, keyboard, intents, device info and formatting.
 */
public final class AppUtils {
    /** Suffix of the FileProvider authority; the manifest declares applicationId + this. */
    public static final String FILE_PROVIDER_SUFFIX = ".provider";
    /** Default free-space floor of getStorageState, in MB. */
    public static final int MIN_FREE_MB = 100;

    private static Toast toast = null;

    private AppUtils() {
    }

    // ---- geometry ----

    /**
     * Places the view at (x, y) with size w x h, all in pixels (cut to int), as left/top margins
     * of its layout params. Existing margin params are reused, so the parent keeps its own type.
     */
    public static void setViewFrame(float x, float y, float w, float h, View view) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        lp.width = (int) w;
        lp.height = (int) h;
        lp.leftMargin = (int) x;
        lp.topMargin = (int) y;
        view.setLayoutParams(lp);
    }

    /**
     * Sets only the size (negative values are the MATCH_PARENT/WRAP_CONTENT constants). A
     * non-negative size is also the view's minimum, so a view drawn off-screen at its measured
     * size (map markers) gets it too.
     */
    public static void setViewSize(float w, float h, View view) {
        ViewGroup.MarginLayoutParams lp = marginParams(view);
        lp.width = (int) w;
        lp.height = (int) h;
        if (w >= 0) view.setMinimumWidth((int) w);
        if (h >= 0) view.setMinimumHeight((int) h);
        view.setLayoutParams(lp);
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        return new FrameLayout.LayoutParams(0, 0);
    }

    // ---- backgrounds ----

    /**
     * Rounded-rectangle background: fill colour, stroke width (px, 0 for none), stroke colour and
     * corner radius (px).
     */
    public static void setRoundBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        view.setBackground(drawable);
    }

    /**
     * Like setRoundBackground, with one radius pair per corner in GradientDrawable order
     * (top-left, top-right, bottom-right, bottom-left; x and y each).
     */
    public static void setCornerBackground(int fillColor, int strokeWidth, int strokeColor, float[] radii, View view) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadii(radii);
        view.setBackground(drawable);
    }

    // ---- text ----

    public static float measureTextWidth(TextView view) {
        return measureTextWidth(view, view.getText().toString());
    }

    /**
     * Width in px of text drawn with the view's current paint (size and typeface).
     */
    public static float measureTextWidth(TextView view, String text) {
        return view.getPaint().measureText(text == null ? "" : text);
    }

    /**
     * One line, vertically centred, for text that sits beside an icon.
     */
    public static void adjustTextView(TextView view) {
        view.setSingleLine(true);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * Text colour at rest and while pressed. Callers that keep their own selection swap the two.
     */
    public static void setTextColorSelector(Context context, TextView view, int normalColor, int pressedColor) {
        view.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressedColor, normalColor}));
    }

    /**
     * Image resource at rest and while pressed, ordered like setTextColorSelector.
     */
    public static void setImageSelector(Context context, ImageView view, int normalRes, int pressedRes) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, pressedRes));
        drawable.addState(new int[]{}, ContextCompat.getDrawable(context, normalRes));
        view.setImageDrawable(drawable);
    }

    public static int getColorCompat(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    // ---- toast, keyboard, system UI ----

    /**
     * Short toast. A new one replaces the one still showing. Call on the UI thread.
     */
    public static void showToast(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Drops the toast still showing; activities call it when they pause, exit or are destroyed.
     */
    public static void cleanup() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Hides the soft keyboard of the activity's focused view (or its window).
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        hideKeyboard(context, view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    /**
     * Full screen: status and navigation bars hidden until swiped in.
     */
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isOLSLandscape(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Top inset (px) of a display cutout, 0 without one or before the window is attached.
     */
    public static float getTopSafeInset(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null || insets.getDisplayCutout() == null) {
            return 0;
        }
        return insets.getDisplayCutout().getSafeInsetTop();
    }

    // ---- checks ----

    /**
     * -1 for an empty address, 0 for a malformed one, 1 when it looks like an email address.
     */
    public static int checkEmailFormat(String email) {
        if (TextUtils.isEmpty(email)) {
            return -1;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() ? 1 : 0;
    }

    /**
     * 1 when the phone storage that photos, videos and downloads go to is full, that is has less
     * than minFreeMb free (MIN_FREE_MB for 0 or less); 0 otherwise.
     */
    public static int getStorageState(Context context, int minFreeMb) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        long floor = (minFreeMb > 0 ? minFreeMb : MIN_FREE_MB) * 1024L * 1024L;
        return dir.getUsableSpace() < floor ? 1 : 0;
    }

    /**
     * True when the name ends with one of the extensions, ignoring case. An extension may be given
     * with or without its dot ("mp4" or ".mp4").
     */
    public static boolean hasExtension(String name, String... extensions) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            String e = ext.toLowerCase(Locale.ROOT);
            if (lower.endsWith(e.startsWith(".") ? e : "." + e)) {
                return true;
            }
        }
        return false;
    }

    // ---- formatting ----

    /**
     * Byte count with a 1024-based unit, e.g. 1536 -> "1.50KB", 16000000000 -> "14.90GB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int i = -1;
        do {
            value /= 1024;
            i++;
        } while (value >= 1024 && i < units.length - 1);
        return String.format(Locale.ENGLISH, "%.2f%s", value, units[i]);
    }

    /**
     * Bits per second with a 1000-based unit, without the "/s" the callers append, e.g.
     * 8000000 -> "8.00Mb".
     */
    public static String formatBitrate(int bitsPerSecond) {
        if (bitsPerSecond < 1000) {
            return bitsPerSecond + "b";
        }
        if (bitsPerSecond < 1000 * 1000) {
            return String.format(Locale.ENGLISH, "%.2fKb", bitsPerSecond / 1000.0);
        }
        return String.format(Locale.ENGLISH, "%.2fMb", bitsPerSecond / 1000000.0);
    }

    /**
     * Elapsed time in ms as "mm:ss", or "h:mm:ss" from one hour on. 0 or less (not recording)
     * gives "".
     */
    public static String formatDuration(long ms) {
        if (ms <= 0) {
            return "";
        }
        long s = ms / 1000;
        if (s >= 3600) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Wall-clock time in ms with a SimpleDateFormat pattern; null means "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTime(String pattern, long ms) {
        return new SimpleDateFormat(pattern != null ? pattern : "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
    }

    // ---- app and device info ----

    public static String getAppVersion() {
        Context context = lxApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * SSID of the connected Wi-Fi without its quotes ("<unknown ssid>" without the location
     * permission).
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || wifi.getConnectionInfo() == null) {
            return "";
        }
        String ssid = wifi.getConnectionInfo().getSSID();
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    // ---- push message ids ----

    /**
     * The "rev_id" values of a push "msg" payload: a JSON object whose rev_id is one id or an
     * array of ids. Anything else gives an empty list.
     */
    public static List<String> parseMessageIds(String msg) {
        List<String> ids = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(msg);
            JSONArray array = json.optJSONArray("rev_id");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } else if (json.has("rev_id")) {
                ids.add(json.getString("rev_id"));
            }
        } catch (Exception e) {
            // not a JSON payload: no ids
        }
        return ids;
    }

    /**
     * Shows the notification message that carried this id; ActBasic has just stored it (with the
     * id in its "transmission") under eNotificationMsgInFoKey.
     */
    public static void handleMessageId(ActBasic activity, String id) {
        String msgInfo = (String) PrefUtils.get(activity, "eNotificationMsgInFoKey", "");
        MessageRecorder.showNotificationMsg(activity, msgInfo);
    }

    // ---- intents ----

    public static void startActivity(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The system page of this app, where the user can grant the permissions it was refused.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * The share methods return 0 when the chooser was started and -1 when it could not be (a
     * path outside the FileProvider roots, no activity to take it).
     */
    public static int shareImages(Activity activity, List<String> paths, String title, int requestCode) {
        return share(activity, paths, "image/*", title, requestCode);
    }

    public static int shareVideos(Activity activity, List<String> paths, String title, int requestCode) {
        return share(activity, paths, "video/*", title, requestCode);
    }

    public static int shareVideo(Activity activity, String path, String title) {
        return shareVideo(activity, path, title, -1);
    }

    public static int shareVideo(Activity activity, String path, String title, int requestCode) {
        return share(activity, Collections.singletonList(path), "video/*", title, requestCode);
    }

    /**
     * Any file (the exported log); a null title leaves the chooser's own.
     */
    public static int shareFile(Activity activity, String path, String title, int requestCode) {
        return share(activity, Collections.singletonList(path), "*/*", title, requestCode);
    }

    /**
     * Offers local files to other apps through the chooser, as content URIs of the app's
     * FileProvider (authority packageName + FILE_PROVIDER_SUFFIX) with read permission granted.
     * A request code below 0 starts the chooser without a result.
     */
    private static int share(Activity activity, List<String> paths, String mimeType, String title, int requestCode) {
        String authority = activity.getPackageName() + FILE_PROVIDER_SUFFIX;
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                uris.add(FileProvider.getUriForFile(activity, authority, new File(path)));
            }
            Intent intent;
            if (uris.size() == 1) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            intent.setType(mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
            return 0;
        } catch (RuntimeException e) {
            Log.w("AppUtils", "share: " + e);
            return -1;
        }
    }
}
