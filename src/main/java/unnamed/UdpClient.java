/*
 * Keeps one UDP socket bound to a local port with a daemon thread that copies each received
 * datagram into a new array for the listener. bind() always closes the earlier socket and thread
 * first, and close() ends the receive loop by closing that loop's own socket. send() reads the
 * current socket under the lock but sends outside it, so sending never blocks bind or close.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * UDP socket bound to a local port. A receive thread hands every datagram to the listener, and
 * send() goes out from the same socket so the device answers to the bound port.
 */
public class UdpClient {
    public static final String TAG = "UdpClient";

    public interface UdpListener {
        void onUdpData(UdpClient client, byte[] data, int size);
    }

    public DatagramSocket socket = null;
    public UdpListener listener = null;
    public Thread receiveThread = null;

    /**
     * Binds the local port (any address) and starts receiving. An earlier socket is closed first.
     */
    public synchronized void bind(int localPort, UdpListener l) {
        close();
        listener = l;
        try {
            // The socket is created unbound so that address reuse can be set before bind, which is
            // when it takes effect.
            final DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(localPort));
            socket = s;
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop gets its own socket rather than the field, so an old thread stops
                    // when its socket closes, even after a rebind.
                    receiveLoop(s);
                }
            }, "UdpClient-" + localPort);
            receiveThread.setDaemon(true);
            receiveThread.start();
        } catch (Exception e) {
            AppLog.error(TAG, "bind %d: %s", localPort, e.getMessage());
            // A failed bind leaves no socket, so send() returns false until a later bind succeeds.
            socket = null;
        }
    }

    public boolean send(String ip, int port, byte[] packet) {
        DatagramSocket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null || packet == null) {
            return false;
        }
        try {
            s.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(ip), port));
            return true;
        } catch (Exception e) {
            AppLog.error(TAG, "send %s:%d: %s", ip, port, e.getMessage());
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    public final void receiveLoop(DatagramSocket s) {
        // A datagram longer than 2048 bytes is cut to 2048; getLength() gives the length actually
        // received.
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] data = new byte[p.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                UdpListener l = listener;
                if (l != null) {
                    l.onUdpData(this, data, data.length);
                }
            } catch (Exception e) {
                // Closing the socket makes receive() throw; that expected case is not logged, and
                // the loop test then ends the thread.
                if (!s.isClosed()) {
                    AppLog.error(TAG, "receive: %s", e.getMessage());
                }
            }
        }
    }
}
