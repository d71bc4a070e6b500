package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Local album storage. The app's media folders (photos, videos, files copied from the camera's
 * SD card) sit side by side in the app's external files directory.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Absolute path of the named media folder (created if missing), without a trailing separator. */
    public static String getDirPath(Context context, String folder) {
        return context.getExternalFilesDir(folder).getAbsolutePath();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void mkdirs(String path) {
        new File(path).mkdirs();
    }

    /** Deletes the file and lets the media scanner drop it from the media store. */
    public static void deleteFile(Context context, String path) {
        File file = new File(path);
        if (file.delete()) {
            MediaScanUtil.scanFile(context, file);
        }
    }
}
