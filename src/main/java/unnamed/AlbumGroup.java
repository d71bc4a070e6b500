package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of album files (a date, a folder, or the camera's SD card).
 */
public class AlbumGroup {
    public final String name;
    public final List<MediaFile> files = new ArrayList<>();

    public AlbumGroup(String name, List<MediaFile> files) {
        this.name = name;
        if (files != null) {
            this.files.addAll(files);
        }
    }

    public String getName() {
        return name;
    }

    public List<MediaFile> getFiles() {
        return files;
    }

    public void addFile(MediaFile file) {
        files.add(file);
    }

    /**
     * Adds a file of the camera's SD card whose local copy goes to localDir; a name already listed
     * is kept as it is.
     */
    public void addFile(String fileName, String localDir) {
        for (MediaFile f : files) {
            if (f.name.equals(fileName)) {
                return;
            }
        }
        files.add(MediaFile.remote(fileName, localDir));
    }

    public void clearFiles() {
        files.clear();
    }

    /**
     * Cancels every queued or running download and returns the files to their stored state.
     */
    public void reset() {
        for (MediaFile f : files) {
            f.resetDownload();
            if (f.previewState == 1) {
                f.previewState = 0;
            }
        }
    }

    /**
     * Whether a download of this group is running.
     */
    public boolean hasPending(int mode) {
        for (MediaFile f : files) {
            if (f.pendingFlag == 1 || f.dlState == 1 || f.previewState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next queued file to download for the tab mode (0 photos, 1 videos); dlArg is set to where
     * it goes.
     */
    public MediaFile pickFile(int mode) {
        for (MediaFile f : files) {
            if (matches(f, mode) && f.needsDownload()) {
                f.dlArg = f.getSavePath();
                return f;
            }
        }
        return null;
    }

    public static boolean matches(MediaFile f, int mode) {
        return mode == 0 ? f.isPhoto() : (mode != 1 || f.isVideo());
    }
}
