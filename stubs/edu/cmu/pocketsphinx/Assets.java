/*
 * Stand-in for edu.cmu.pocketsphinx.Assets of the pocketsphinx-android library (not served here).
 * Like the library it copies the app's assets under "sync/" (the acoustic model, dictionaries and
 * grammars) to the app's external files and returns that folder; an app without such assets gets
 * an empty folder.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {
    public static final String SYNC_DIR = "sync";

    private final AssetManager assetManager;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File appDir = context.getExternalFilesDir(null);
        if (appDir == null) {
            throw new IOException("cannot get external files dir, external storage state is "
                    + android.os.Environment.getExternalStorageState());
        }
        externalDir = new File(appDir, SYNC_DIR);
        assetManager = context.getAssets();
    }

    public File syncAssets() throws IOException {
        copy(SYNC_DIR, externalDir);
        return externalDir;
    }

    /** Copies an asset file, or a folder with everything in it. */
    private void copy(String assetPath, File target) throws IOException {
        String[] names = assetManager.list(assetPath);
        if (assetPath.equals(SYNC_DIR) || names != null && names.length > 0) {
            target.mkdirs();
            for (String name : names == null ? new String[0] : names) {
                copy(assetPath + "/" + name, new File(target, name));
            }
            return;
        }
        try (InputStream in = assetManager.open(assetPath); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
