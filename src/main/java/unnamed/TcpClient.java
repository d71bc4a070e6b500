package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * TCP client with its own connect-and-read thread. States go to the listener as -1 (connect or
 * read error), 0 (closed) and 1 (connected); received bytes arrive on the reader thread. connect()
 * keeps the link: after a failure or a close by the peer it tries again every RETRY_DELAY_MS
 * until close()/stop(). connectData() makes one attempt, for the one-shot data sockets.
 */
public class TcpClient {
    public static final int RETRY_DELAY_MS = 1000;

    public interface TcpListener {
        void onTcpState(TcpClient client, int state);

        void onTcpData(TcpClient client, byte[] data, int size);
    }

    public String TAG = "TcpClient";
    public final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "TcpClient-writer");
            t.setDaemon(true);
            return t;
        }
    });
    public Socket socket = null;
    public OutputStream out = null;
    public Thread worker = null;
    public TcpListener listener = null;
    public volatile boolean running = false;
    public volatile boolean connecting = false;
    public volatile long lastActiveTime = 0;
    public int lastState = 0;

    public void connect(String ip, int port, int timeoutMs, TcpListener l) {
        start(ip, port, timeoutMs, true, l);
    }

    public void connectData(String ip, int port, int timeoutMs, boolean reconnect, TcpListener l) {
        start(ip, port, timeoutMs, reconnect, l);
    }

    /**
     * Queues the bytes for the writer thread, so callers on the main thread do no network I/O.
     * Returns 0 when queued on a connected socket, -1 otherwise.
     */
    public int send(final byte[] data) {
        final OutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null || data == null) {
            return -1;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    o.write(data);
                    o.flush();
                    lastActiveTime = System.currentTimeMillis();
                } catch (IOException e) {
                    AppLog.error(TAG, "send: %s", e.getMessage());
                }
            }
        });
        return 0;
    }

    /**
     * Closes the link and reports state 0 if it was connected.
     */
    public void close() {
        boolean wasConnected = shutdown();
        if (wasConnected) {
            report(listener, 0);
        }
    }

    /**
     * Closes the link without reporting.
     */
    public void stop() {
        shutdown();
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Time of the last connect, send or receive; 0 when the socket is not in use.
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public final synchronized void start(final String ip, final int port, final int timeoutMs, final boolean reconnect, final TcpListener l) {
        shutdown();
        listener = l;
        running = true;
        lastState = 0;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(Thread.currentThread(), ip, port, timeoutMs, reconnect, l);
            }
        }, TAG + ":" + port);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns whether a socket was connected.
     */
    public final boolean shutdown() {
        Socket s;
        Thread w;
        synchronized (this) {
            running = false;
            connecting = false;
            s = socket;
            w = worker;
            socket = null;
            out = null;
            worker = null;
            lastActiveTime = 0;
        }
        if (w != null) {
            w.interrupt();
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        return s != null;
    }

    public final void runLink(Thread self, String ip, int port, int timeoutMs, boolean reconnect, TcpListener l) {
        byte[] buf = new byte[64 * 1024];
        while (isCurrent(self)) {
            int endState = 0;
            Socket s = new Socket();
            connecting = true;
            try {
                s.connect(new InetSocketAddress(ip, port), timeoutMs);
                s.setTcpNoDelay(true);
                InputStream in = s.getInputStream();
                synchronized (this) {
                    if (worker != self) {
                        s.close();
                        return;
                    }
                    socket = s;
                    out = s.getOutputStream();
                    connecting = false;
                    lastActiveTime = System.currentTimeMillis();
                }
                report(l, 1);
                int n;
                while ((n = in.read(buf)) >= 0) {
                    if (n > 0) {
                        lastActiveTime = System.currentTimeMillis();
                        byte[] data = new byte[n];
                        System.arraycopy(buf, 0, data, 0, n);
                        l.onTcpData(this, data, n);
                    }
                }
            } catch (IOException e) {
                endState = -1;
            }
            synchronized (this) {
                if (worker != self) {
                    // close() or stop() ended this link.
                    return;
                }
                connecting = false;
                socket = null;
                out = null;
                lastActiveTime = 0;
            }
            try {
                s.close();
            } catch (IOException ignored) {
            }
            report(l, endState);
            if (!reconnect) {
                synchronized (this) {
                    if (worker == self) {
                        worker = null;
                        running = false;
                    }
                }
                return;
            }
            try {
                Thread.sleep(RETRY_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final synchronized boolean isCurrent(Thread self) {
        return running && worker == self;
    }

    /**
     * A repeated failure state is reported once, so a retrying link does not flood the listener.
     */
    public final void report(TcpListener l, int state) {
        synchronized (this) {
            if (state != 1 && state == lastState) {
                return;
            }
            lastState = state;
        }
        if (l != null) {
            l.onTcpState(this, state);
        }
    }
}
