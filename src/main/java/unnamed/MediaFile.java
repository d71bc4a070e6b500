package unnamed;

import java.io.File;
import java.util.Locale;

/**
 * One photo or video of the album: a local file, or a file on the camera's SD card whose local copy
 * is at path. status: -1 on the card only, 0 queued for download, 1 downloading, 2 stored locally.
 * It is also the progress listener of its own download.
 */
public class MediaFile implements Comparable<MediaFile>, SdCardCommander.OverlayListener {
    public final String name;
    public final String path;
    /** Listed by the camera's SD card (as opposed to found in a local folder). */
    public boolean remote = false;
    public int status = 2;
    public boolean selected = false;
    public float progress = 0;
    /** Result of the last download request. */
    public int dlResult = 0;
    /** Whole-file download: 0 none, 1 running, 2 done, -1 failed. */
    public int dlState = 0;
    /** Photo download running (1) or not (0). */
    public int pendingFlag = 0;
    /** Preview (thumbnail) download: 0 not fetched, 1 running, 2 done, -1 failed. */
    public int previewState = 0;
    /** Local target of the download that is picked next (the file, or its preview). */
    public String dlArg = null;
    /** Called by notifyChanged(), e.g. by the album view to redraw this item. */
    public Runnable changeListener = null;

    public MediaFile(String name, String dir) {
        this.name = name;
        this.path = new File(dir, name).getAbsolutePath();
    }

    public static MediaFile remote(String name, String dir) {
        MediaFile f = new MediaFile(name, dir);
        f.remote = true;
        f.resetDownload();
        return f;
    }

    public boolean isPhoto() {
        String n = name.toLowerCase(Locale.ENGLISH);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    public boolean isVideo() {
        String n = name.toLowerCase(Locale.ENGLISH);
        return n.endsWith(".mp4") || n.endsWith(".mov") || n.endsWith(".avi");
    }

    /**
     * 1 photo, 2 video, 0 anything else.
     */
    public int getFileType() {
        return isPhoto() ? 1 : (isVideo() ? 2 : 0);
    }

    /**
     * 1 for an SD-card entry, which the camera's file list keeps or prunes.
     */
    public long getLocalFlag() {
        return remote ? 1 : 0;
    }

    public int getDownloadFlag() {
        return remote ? 1 : 0;
    }

    public String getSavePath() {
        return path;
    }

    public String getPreviewPath() {
        return path + ".pic";
    }

    public boolean needsDownload() {
        return remote && status == 0 && dlState != 1;
    }

    public boolean needsPreview() {
        return remote && status == -1 && previewState == 0 && !new File(getPreviewPath()).exists();
    }

    /**
     * Back to the state its local copy gives: stored when the file exists, otherwise card only.
     */
    public void resetDownload() {
        status = new File(path).isFile() ? 2 : -1;
        pendingFlag = 0;
        if (dlState == 1) {
            dlState = 0;
        }
    }

    public void notifyChanged() {
        Runnable r = changeListener;
        if (r != null) {
            r.run();
        }
    }

    /**
     * Download progress of this file. type 4 is a preview; the other types are the whole file.
     */
    @Override
    public void onDownloadState(String fileName, int type, MjxDeviceClient.ProState state, float percent, int length) {
        if (fileName != null && !fileName.equals(name)) {
            return;
        }
        boolean preview = type == 4;
        if (state == MjxDeviceClient.ProState.Data || state == MjxDeviceClient.ProState.Cnted) {
            progress = percent;
            if (preview) {
                previewState = 1;
            } else {
                status = 1;
                dlState = 1;
            }
        } else if (state == MjxDeviceClient.ProState.Stop) {
            progress = percent;
            if (preview) {
                previewState = percent >= 1 ? 2 : -1;
            } else {
                dlState = percent >= 1 ? 2 : -1;
                pendingFlag = 0;
                status = percent >= 1 ? 2 : -1;
            }
        } else if (state == MjxDeviceClient.ProState.Error) {
            if (preview) {
                previewState = -1;
            } else {
                dlState = -1;
                pendingFlag = 0;
                status = -1;
            }
        }
        notifyChanged();
    }

    /**
     * Newest first: the names carry the date and time.
     */
    @Override
    public int compareTo(MediaFile o) {
        return o.name.compareTo(name);
    }
}
