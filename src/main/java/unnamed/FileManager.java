package unnamed;

import android.graphics.drawable.Drawable;

import com.activity.basic.lxApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads local album images through Glide and keeps a version per file. Refreshing a file gives
 * it a new version, so an image Glide cached before (e.g. an older preview of the same path) is
 * not shown again.
 */
public class FileManager {
    private static final FileManager INSTANCE = new FileManager();

    private final Map<String, Long> versions = new HashMap<>();

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public synchronized void refreshFile(File file) {
        versions.put(file.getAbsolutePath(), System.currentTimeMillis());
    }

    /** Files never refreshed all share version 0. */
    public synchronized RequestBuilder<Drawable> load(File file) {
        Long version = versions.get(file.getAbsolutePath());
        return Glide.with(lxApplication.getInstance())
                .load(file)
                .signature(new ObjectKey(version == null ? 0L : version));
    }
}
