/*
 * Stand-in for com.lxProLib.lxAVPlayer, the maker's native (JNI) video player from its camera SDK,
 * which cannot be had. It decodes nothing. A local file is opened and played on the player's own
 * clock: its duration comes from MediaMetadataRetriever when that works, otherwise from the file
 * size at a fixed byte rate; it gives no frames. A live URL (rtsp://host[:port]/name) is read in
 * the plain form the drone stand-in serves instead of RTSP: the player connects, sends
 * "PLAY <url> RTSP/1.0" and an empty line, and then reads frames, each a header (length int,
 * type byte: 0 JPEG, 1 and 2 raw; key-frame byte; width and height shorts; big-endian) and the
 * frame's bytes, which on a key frame end in the bIFrameTailData tail bytes. Every frame goes to
 * lgAVPlayerStreamCallback without its tail, the tail to lgAVPlayerTailDataCbk; the first frame
 * makes the state Start, a stream that cannot be reached or ends makes it Error. State changes,
 * frames and tails reach Interface on the main thread.
 */
package com.lxProLib;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
    /** Port of a live URL that names none. */
    public static final int RTSP_PORT = 554;
    public static final int CONNECT_TIMEOUT_MS = 2000;

    public AVPlayerInterface Interface = null;
    public int bIFrameTailData = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ste state = Ste.Nil;
    private long durationMs = 0;
    private long positionMs = 0;
    private long clockStart = 0;
    private boolean live = false;
    private Runnable endRunnable = null;
    // The live stream read now and its number; StartPlay, StopPlay and release end it.
    private Socket liveSocket = null;
    private int liveSession = 0;

    public lxAVPlayer(Context context) {
    }

    /**
     * chl -1 plays the local file at url, any other value a live stream. Returns 0, or -1 when the
     * file cannot be opened.
     */
    public synchronized int StartPlay(boolean loop, int chl, String url) {
        cancelEnd();
        closeLive();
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
            setState(Ste.Open);
            openLive(url);
            return 0;
        }
        setState(Ste.Open);
        clockStart = System.currentTimeMillis();
        setState(Ste.Start);
        scheduleEnd();
        return 0;
    }

    public synchronized void StopPlay() {
        cancelEnd();
        closeLive();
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
        closeLive();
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

    private void openLive(final String url) {
        final int session = ++liveSession;
        final Socket socket = new Socket();
        liveSocket = socket;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLive(session, socket, url);
            }
        }, "lxAVPlayer-live");
        reader.setDaemon(true);
        reader.start();
    }

    private void closeLive() {
        liveSession++;
        if (liveSocket != null) {
            try {
                liveSocket.close();
            } catch (IOException ignored) {
            }
            liveSocket = null;
        }
    }

    private void readLive(int session, Socket socket, String url) {
        try {
            URI uri = new URI(url);
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? RTSP_PORT : uri.getPort()), CONNECT_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(("PLAY " + url + " RTSP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                int length = in.readInt();
                int type = in.readUnsignedByte();
                boolean key = in.readUnsignedByte() != 0;
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                byte[] data = new byte[length];
                in.readFully(data);
                if (!deliverFrame(session, data, type, key, width, height)) {
                    return;
                }
            }
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            synchronized (this) {
                if (session == liveSession) {
                    closeLive();
                    setState(Ste.Error);
                }
            }
        }
    }

    /** Hands one frame and its tail on; false once this stream was ended. */
    private synchronized boolean deliverFrame(int session, byte[] data, final int type, boolean key, final int width, final int height) {
        if (session != liveSession) {
            return false;
        }
        if (state == Ste.Open) {
            clockStart = System.currentTimeMillis();
            setState(Ste.Start);
        }
        if (state != Ste.Start) {
            return true;
        }
        int tailLength = key && bIFrameTailData > 0 && data.length >= bIFrameTailData ? bIFrameTailData : 0;
        final byte[] frame = Arrays.copyOf(data, data.length - tailLength);
        final byte[] tail = tailLength > 0 ? Arrays.copyOfRange(data, frame.length, data.length) : null;
        final long pts = currentPosition();
        handler.post(new Runnable() {
            @Override
            public void run() {
                AVPlayerInterface cb = Interface;
                if (cb != null) {
                    cb.lgAVPlayerStreamCallback(lxAVPlayer.this, pts, frame, type, width, height);
                    if (tail != null) {
                        cb.lgAVPlayerTailDataCbk(lxAVPlayer.this, tail);
                    }
                }
            }
        });
        return true;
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
