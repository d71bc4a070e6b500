package unnamed;

import android.util.Log;

/**
 * What the connected drone and the build allow on the GPS flight screen.
 */
public final class DeviceCheck {
    public static final String TAG = "DeviceCheck";

    private DeviceCheck() {
    }

    /** The drone's camera stabilises the picture (EIS), so its guide lines can be shown. */
    public static boolean isSupported() {
        return SdCardCommander.getInstance().isEisDevice();
    }

    /**
     * The factory test panel is shown when the log tag is set to DEBUG on the phone
     * (adb shell setprop log.tag.DeviceCheck DEBUG).
     */
    public static boolean isTestMode() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
