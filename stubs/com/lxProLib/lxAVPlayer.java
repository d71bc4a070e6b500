/*
 * Stand-in for com.lxProLib.lxAVPlayer, the maker's native (JNI) video player from its camera SDK,
 * which cannot be had. It decodes nothing: it opens a local file or accepts a stream URL, keeps
 * play state, position and duration itself and reports state changes through Interface on the
 * main thread. The duration of a local file comes from MediaMetadataRetriever when that works,
 * otherwise from the file size at a fixed byte rate; the position runs on its own clock.
 */
package com.lxProLib;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class lxAVPlayer {
    public enum Ste {
        Nil, Open, Start, Pause, Stop, Error
    }

    public interface AVPlayerInterface {
        void lgAVPlayerSateCallback(lxAVPlayer player, Ste state);

        void lgAVPlayerStreamCallback(lxAVPlayer player, long pts, byte[] data, int type, int width, int height);

        void lgAVPlayerTailDataCbk(lxAVPlayer player, byte[] tail);
    }

    /** Bytes per second assumed for a local file whose duration cannot be read. */
    public static final long FALLBACK_BYTE_RATE = 256 * 1024;

    public AVPlayerInterface Interface = null;
    public int bIFrameTailData = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ste state = Ste.Nil;
    private long durationMs = 0;
    private long positionMs = 0;
    private long clockStart = 0;
    private boolean live = false;
    private Runnable endRunnable = null;

    public lxAVPlayer(Context context) {
    }

    /**
     * chl -1 plays the local file at url, any other value a live stream. Returns 0, or -1 when the
     * file cannot be opened.
     */
    public synchronized int StartPlay(boolean loop, int chl, String url) {
        cancelEnd();
        positionMs = 0;
        live = chl != -1;
        if (url == null || url.isEmpty()) {
            setState(Ste.Error);
            return -1;
        }
        if (!live) {
            File file = new File(url);
            if (!file.isFile()) {
                setState(Ste.Error);
                return -1;
            }
            durationMs = readDuration(file);
        } else {
            durationMs = 0;
        }
        setState(Ste.Open);
        clockStart = System.currentTimeMillis();
        setState(Ste.Start);
        scheduleEnd();
        return 0;
    }

    public synchronized void StopPlay() {
        cancelEnd();
        if (state == Ste.Start || state == Ste.Pause || state == Ste.Open) {
            positionMs = currentPosition();
            setState(Ste.Stop);
        }
    }

    public synchronized void PausePlay() {
        if (state == Ste.Start) {
            cancelEnd();
            positionMs = currentPosition();
            setState(Ste.Pause);
        }
    }

    public synchronized void ContinuePlay() {
        if (state == Ste.Pause) {
            clockStart = System.currentTimeMillis();
            setState(Ste.Start);
            scheduleEnd();
        }
    }

    public synchronized void SeekTimeMs(long ms) {
        if (live) {
            return;
        }
        positionMs = Math.max(0, Math.min(ms, durationMs));
        clockStart = System.currentTimeMillis();
        if (state == Ste.Start) {
            cancelEnd();
            scheduleEnd();
        }
    }

    public synchronized int GetCurTimeMs() {
        return (int) currentPosition();
    }

    public synchronized int GetDurTimeMs() {
        return (int) durationMs;
    }

    public synchronized Ste PlayState() {
        return state;
    }

    public synchronized void lgAvRelease() {
        cancelEnd();
        Interface = null;
        state = Ste.Nil;
    }

    private long currentPosition() {
        if (state != Ste.Start) {
            return positionMs;
        }
        long pos = positionMs + System.currentTimeMillis() - clockStart;
        return live ? pos : Math.min(pos, durationMs);
    }

    private void scheduleEnd() {
        if (live) {
            return;
        }
        endRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lxAVPlayer.this) {
                    if (endRunnable == this) {
                        endRunnable = null;
                        positionMs = durationMs;
                        setState(Ste.Stop);
                    }
                }
            }
        };
        handler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
    }

    private void cancelEnd() {
        if (endRunnable != null) {
            handler.removeCallbacks(endRunnable);
            endRunnable = null;
        }
    }

    private void setState(final Ste newState) {
        state = newState;
        final AVPlayerInterface cb = Interface;
        if (cb == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cb.lgAVPlayerSateCallback(lxAVPlayer.this, newState);
            }
        });
    }

    private static long readDuration(File file) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null && Long.parseLong(value) > 0) {
                return Long.parseLong(value);
            }
        } catch (Throwable ignored) {
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return Math.max(1000, file.length() * 1000 / FALLBACK_BYTE_RATE);
    }
}
