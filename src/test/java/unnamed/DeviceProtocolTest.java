/*
 * Tests the MjxDeviceClient link in four parts: UDP packets sent to a loopback port, the checks on
 * received packets with their result codes, JSON replies rebuilt from split TCP reads together
 * with the pending-query flags, and the retry limit, checked against a real local TCP server. The
 * client is a singleton, so its listener is swapped in before each test and restored after, and
 * each test first resets the fields it depends on (sequence, lastSeq, tcpBuffer, version state).
 * The UDP tests compare whole packets with the worked examples, whose payload begins at index 12.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mjx.holystone.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the Mjx link the device jobs rest on: the "[Rt>" UDP framing and
 * checksum, the receive checks, the JSON replies cut out of the TCP stream by brace matching, and
 * the retries of unanswered queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {
    /** Worked examples. */
    static final byte[] APP_PHOTO_PACKET = bytes("5B 52 74 3E 11 00 01 00 E0 00 C5 00 AA 18 05 1E 01");
    /**
     * The flight-controller frame begins at index 12; the receive test slices it there to compare
     * it with what is delivered.
     */
    static final byte[] GPS_INFO_PACKET = bytes("5B 52 74 3E 2B 00 01 07 D0 00 61 00 AA 01 1F 44 00 DB 76 0D BE 1A ED 43 "
            + "0C 00 23 00 1E 78 F4 01 0A 02 76 0C 00 70 23 88 5A 00 01");

    /**
     * A shared instance: any field one test changes stays changed for the next unless it is reset.
     */
    final MjxDeviceClient client = MjxDeviceClient.getInstance();
    final Heard heard = new Heard();
    /**
     * Whatever listener was set before the test, put back afterwards so the swap does not leak.
     */
    MjxDeviceClient.MjxListener before;

    /** What the client hands up to the camera. */
    static class Heard implements MjxDeviceClient.MjxListener {
        /**
         * The client delivers flight-controller frames through onPhotoData, so they are collected
         * here.
         */
        final List<byte[]> fcFrames = new ArrayList<>();
        final List<String> json = new ArrayList<>();
        /**
         * Stays null until a list arrives; each new list replaces the last one.
         */
        List<String> fileNames = null;
        int photoEvents = 0;

        public void onProStateChanged(MjxDeviceClient c, MjxDeviceClient.ProState state) {
        }

        public void onVideoStatus(MjxDeviceClient c, MjxDeviceClient.VideoStatus status) {
        }

        public void onDownloadProgress(MjxDeviceClient c, String name, int type, MjxDeviceClient.ProState state, float progress, int size) {
        }

        public void onFileList(MjxDeviceClient c, List<String> names, int requestId) {
            fileNames = names;
        }

        public void onJsonMessage(MjxDeviceClient c, String text) {
            json.add(text);
        }

        public void onPhotoData(MjxDeviceClient c, byte[] data, int len) {
            fcFrames.add(data);
        }

        public void onPhotoCaptured(MjxDeviceClient c, byte[] data) {
            photoEvents++;
        }

        public void onVideoStatusData(MjxDeviceClient c, byte[] data) {
        }
    }

    /**
     * Splitting on runs of spaces tolerates doubled spaces, and the trim avoids an empty first
     * part. Values above 7F wrap to negative bytes through the cast.
     */
    static byte[] bytes(String hex) {
        String[] parts = hex.trim().split(" +");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    /**
     * Feeds text to the client as if it had been read from the command socket, without any
     * network.
     */
    void tcp(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        client.onTcpData(MjxDeviceClient.TCP_CLIENT, b, b.length);
    }

    @Before
    public void listen() {
        before = client.listener;
        client.listener = heard;
    }

    @After
    public void restore() {
        client.listener = before;
        // The receive test sets this to "live", which opens the flight-controller channel.
        // Clearing it keeps later tests starting with the channel shut.
        client.rtspName = null;
    }

    @Test
    public void flightControllerFramesAreSentInRtPacketsWithChecksum() throws Exception {
        // Stands in the device's place on loopback to catch what the client sends. The 5-second
        // timeout turns a lost packet into a failure instead of a hang.
        try (DatagramSocket device = new DatagramSocket(new InetSocketAddress("127.0.0.1", MjxDeviceClient.UDP_DEVICE_PORT))) {
            device.setSoTimeout(5000);
            // The client sends from this bound port, and that is the source port the device sees.
            MjxDeviceClient.UDP_CLIENT.bind(MjxDeviceClient.UDP_LOCAL_PORT, client);
            // Starting from 0 makes the first packet match the worked example byte for byte.
            client.sequence = 0;
            byte[] frame = Arrays.copyOfRange(APP_PHOTO_PACKET, 12, 17);
            // The 5-byte frame plus the 12 bytes the client puts before it gives 17.
            assertEquals(17, client.sendUdpPacket(frame, frame.length));
            assertEquals(17, client.sendUdpPacket(frame, frame.length));

            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            device.receive(p);
            assertArrayEquals(APP_PHOTO_PACKET, Arrays.copyOf(p.getData(), p.getLength()));
            assertEquals("the device answers to the bound port", MjxDeviceClient.UDP_LOCAL_PORT, p.getPort());
            device.receive(p);
            byte[] second = Arrays.copyOf(p.getData(), p.getLength());
            assertEquals("the sequence counts on", 1, second[7]);
            assertTrue(client.verifyChecksum(second, second.length));
        } finally {
            // Closed in finally so the port is free for later tests even after a failure.
            MjxDeviceClient.UDP_CLIENT.close();
        }
    }

    @Test
    public void receivedPacketsAreCheckedBeforeTheFlightControllerGetsThem() {
        byte[] gpsFrame = Arrays.copyOfRange(GPS_INFO_PACKET, 12, GPS_INFO_PACKET.length);
        // Without this, a sequence left from another test could make the example look like a
        // repeat.
        client.lastSeq = -1;
        // Until the stream is granted the channel is shut.
        client.rtspName = null;
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, GPS_INFO_PACKET, GPS_INFO_PACKET.length);
        assertTrue(heard.fcFrames.isEmpty());

        client.rtspName = "live";
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, GPS_INFO_PACKET, GPS_INFO_PACKET.length);
        assertEquals(1, heard.fcFrames.size());
        assertArrayEquals(gpsFrame, heard.fcFrames.get(0));
        // The same sequence again is a repeat and is dropped.
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, GPS_INFO_PACKET, GPS_INFO_PACKET.length);
        assertEquals(1, heard.fcFrames.size());

        byte[] next = GPS_INFO_PACKET.clone();
        // A new sequence number without a new checksum, so the sum check fails.
        next[7] = 8;
        byte[] badSum = next.clone();
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, badSum, badSum.length);
        assertEquals("a bad checksum is dropped", -4, client.getLastResult());
        byte[] badMagic = next.clone();
        badMagic[0] = '{';
        // The checksum is recomputed so that only the magic fails, giving -3.
        badMagic[10] = client.calcChecksum(badMagic);
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, badMagic, badMagic.length);
        assertEquals(-3, client.getLastResult());
        byte[] cut = Arrays.copyOf(next, next.length - 1);
        // Recomputed again, so only the shortened length is wrong.
        cut[10] = client.calcChecksum(cut);
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, cut, cut.length);
        assertEquals("a packet shorter than its length field is dropped", -3, client.getLastResult());
        // Too short to hold the header; the result is not checked, only that nothing is delivered.
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, Arrays.copyOf(next, 11), 11);
        assertEquals(1, heard.fcFrames.size());

        // With the checksum fixed, the new sequence is accepted and delivered.
        next[10] = client.calcChecksum(next);
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, next, next.length);
        assertEquals(0, client.getLastResult());
        assertEquals(2, heard.fcFrames.size());

        // Command 0x11 is the drone's photo event, not flight-controller data.
        byte[] photo = bytes("5B 52 74 3E 0D 00 01 09 11 00 00 00 01");
        // The hex carries 00 at index 10, so the checksum is filled in before sending.
        photo[10] = client.calcChecksum(photo);
        client.onUdpData(MjxDeviceClient.UDP_CLIENT, photo, photo.length);
        assertEquals(1, heard.photoEvents);
        assertEquals(2, heard.fcFrames.size());
    }

    @Test
    public void repliesAreCutFromTheTcpStreamByBraceMatching() {
        // Consuming the whole buffer drops leftovers. Every flag is set so the test can watch each
        // one clear.
        client.tcpBuffer.consume(client.tcpBuffer.size);
        client.versionInfoReady = false;
        client.fwVersion = null;
        client.pendingFlags = MjxDeviceClient.FLAGS_ALL;

        // One reply split across reads, the next one starting in the same read.
        tcp("{\"type\":\"getversioninfo\",\"firm");
        assertFalse(client.isVersionInfoReady());
        // This read completes the version reply, which is then handled at once, and starts the
        // next reply, which waits in the buffer.
        tcp("ware\":2,\"curmodel\":\"5G_B2\"}{\"type\":\"getdevicepara");
        assertTrue(client.isVersionInfoReady());
        assertEquals("5G_B2", client.curModel);
        // The device-parameter reply is not handled until its closing brace arrives in the next
        // read.
        assertNull(client.getFwVersion());
        tcp("meter_res\",\"fwversion\":\"1.0.3\",\"ptz\":1}");
        assertEquals("1.0.3", client.getFwVersion());

        // Two replies in one read; a malformed object in front does not hold them up.
        tcp("{\"type\" \"bad\"}{\"type\":\"synctime_res\"}{\"type\":\"getsdspace_res\",\"errorcode\":0}");
        // Four answered queries each clear their flag; the others stay pending.
        assertEquals(MjxDeviceClient.FLAGS_ALL & ~(MjxDeviceClient.FLAG_VERSION_INFO | MjxDeviceClient.FLAG_DEVICE_PARAM
                | MjxDeviceClient.FLAG_SYNC_TIME | MjxDeviceClient.FLAG_SD_SPACE), client.getPendingFlags());
        assertEquals(0, client.tcpBuffer.size);

        // A file list block (4-byte big-endian length) on the command socket, then a reply.
        byte[] list = "IMG_1.jpg,5\n.hidden,1\nREADME\nVID_2.mp4,9\n".getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[list.length + 4];
        // Only the low byte of the big-endian length is set, since the list is shorter than 128
        // bytes.
        block[3] = (byte) list.length;
        System.arraycopy(list, 0, block, 4, list.length);
        client.onTcpData(MjxDeviceClient.TCP_CLIENT, block, block.length);
        assertEquals(Arrays.asList("IMG_1.jpg", "VID_2.mp4"), heard.fileNames);
        tcp("{\"type\":\"takepicture_res\"}");
        assertTrue(heard.json.get(heard.json.size() - 1).contains("takepicture_res"));
        // The reply after the block is handled and nothing is left over.
        assertEquals(0, client.tcpBuffer.size);
    }

    @Test
    public void unansweredQueriesAreAskedAgainAtMostSixTimes() throws Exception {
        final StringBuilder received = new StringBuilder();
        // Address reuse lets the port be bound again soon after an earlier run closed it.
        ServerSocket device = new ServerSocket();
        device.setReuseAddress(true);
        try {
            // The command link is opened before the device listens: it keeps trying.
            client.connect();
            device.bind(new InetSocketAddress("127.0.0.1", MjxDeviceClient.TCP_PORT));
            // Records everything the client sends. The StringBuilder is locked because count()
            // reads it from the test thread at the same time.
            Thread thread = new Thread(() -> {
                try (Socket s = device.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        String text = new String(buf, 0, n, StandardCharsets.UTF_8);
                        // Only the time sync is answered.
                        if (text.contains("\"synctime\"")) {
                            out.write("{\"type\":\"synctime_res\"}".getBytes(StandardCharsets.UTF_8));
                        }
                        synchronized (received) {
                            received.append(text);
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread cannot keep the JVM alive if it is still blocked in accept or read.
            thread.setDaemon(true);
            thread.start();

            assertTrue(Ui.until(() -> count(received, "getversioninfo") == 6));
            // The other queries are counted after the sixth round. Waiting for four more polls
            // gives a seventh round time to show up.
            int polls = count(received, "getsdspace");
            // getsdspace keeps coming every 500 ms; meanwhile no seventh round.
            assertTrue(Ui.until(() -> count(received, "getsdspace") >= polls + 4));
            assertEquals(6, count(received, "getversioninfo"));
            assertEquals(6, count(received, "getmediaattr"));
            assertEquals("an answered query is not asked again", 1, count(received, "synctime"));
            assertFalse("unanswered, the device never counts as ready", client.isVersionInfoReady());
        } finally {
            // Runs even on failure, so the singleton and the port do not carry into other tests.
            client.reset();
            device.close();
        }
    }

    /**
     * Matches only the compact "type":"name" form. Because the closing quote is included, a name
     * like getversioninfo does not also match a longer type that starts with it.
     */
    static int count(StringBuilder received, String type) {
        synchronized (received) {
            String text = received.toString();
            String key = "\"type\":\"" + type + "\"";
            int n = 0;
            for (int i = text.indexOf(key); i >= 0; i = text.indexOf(key, i + 1)) {
                n++;
            }
            return n;
        }
    }
}
