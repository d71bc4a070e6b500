package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.activity.basic.lxApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * printf-style logging facade. Every line goes to logcat and, once lxApplication has set
 * logFilePath, is also appended to the app log file that the user centre can export.
 */
public final class AppLog {
    private static final SimpleDateFormat LINE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    private AppLog() {
    }

    public static void debug(String tag, String format, Object... args) {
        write(Log.DEBUG, "D", tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        write(Log.INFO, "I", tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        write(Log.WARN, "W", tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        write(Log.ERROR, "E", tag, format, args);
    }

    /**
     * Returns the bytes as hex, two digits each and separated by spaces, e.g. "AA 01 FF". With
     * print set the line is also logged, after the message when there is one.
     */
    public static String dumpBytes(String message, boolean print, byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.ENGLISH, "%02X", data[i] & 0xFF));
        }
        String hex = sb.toString();
        if (print) {
            debug("AppLog", "%s", message == null ? hex : message + " " + hex);
        }
        return hex;
    }

    private static void write(int priority, String level, String tag, String format, Object... args) {
        String msg = String.format(Locale.ENGLISH, format, args);
        Log.println(priority, tag, msg);
        String path = lxApplication.logFilePath;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        synchronized (AppLog.class) {
            try (FileWriter writer = new FileWriter(path, true)) {
                writer.write(LINE_TIME.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w("AppLog", "log file: " + e.getMessage());
            }
        }
    }
}
