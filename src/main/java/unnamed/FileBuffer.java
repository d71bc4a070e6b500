/*
 * Writes the bytes of one download to a local file through a 64 KiB buffered stream and counts
 * them against an expected total. open replaces any stream already open and creates missing parent
 * folders. write, flush and close do nothing while no stream is open. I/O errors are logged rather
 * than thrown. Every method is synchronized on the instance, so one thread can write while another
 * flushes or closes.
 */
package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output file of one download from the camera. open() replaces the file; writes are buffered until
 * flush() or close().
 */
public class FileBuffer {
    public OutputStream out = null;
    public String path = null;
    public int totalSize = 0;
    public int written = 0;

    public synchronized void open(String path, int totalSize) {
        // Closing first releases the previous download's stream, so calling open twice without
        // close leaves nothing open behind.
        close();
        this.path = path;
        this.totalSize = totalSize;
        this.written = 0;
        try {
            File file = new File(path);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);
        } catch (IOException e) {
            AppLog.error("FileBuffer", "open %s: %s", path, e.getMessage());
            // A failed open leaves out null, so later writes are dropped and isOpen returns false.
            out = null;
        }
    }

    public synchronized void write(byte[] data, int off, int len) {
        if (out == null || data == null || len <= 0) {
            return;
        }
        try {
            out.write(data, off, len);
            // written grows only after a successful write; nothing here compares it with
            // totalSize.
            written += len;
        } catch (IOException e) {
            AppLog.error("FileBuffer", "write %s: %s", path, e.getMessage());
        }
    }

    public synchronized void flush() {
        if (out == null) {
            return;
        }
        try {
            out.flush();
        } catch (IOException e) {
            AppLog.error("FileBuffer", "flush %s: %s", path, e.getMessage());
        }
    }

    public synchronized void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            AppLog.error("FileBuffer", "close %s: %s", path, e.getMessage());
        }
        // out is cleared even when close failed, so a later open starts from a clean state.
        out = null;
    }

    public synchronized boolean isOpen() {
        return out != null;
    }
}
