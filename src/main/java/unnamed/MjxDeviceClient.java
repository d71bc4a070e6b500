/*
 * Drives a camera device over three kinds of link: JSON commands on a persistent TCP connection,
 * framed binary packets on UDP, and short-lived TCP data connections that carry file lists and
 * downloaded files. Commands are built as JSON strings and sent through sendCommand. Replies
 * arrive in onTcpData, are buffered, split into balanced-brace objects and dispatched by their
 * "type" in handleJsonMessage, which clears bits in pendingFlags and updates cached state. When
 * the command link reaches Cnted, setProState arms all six query flags and PollThread resends each
 * one still pending about every 300 ms until a retry limit. UDP packets must pass magic, length
 * and checksum checks before their payload reaches the listener.
 */
package unnamed;

import android.text.TextUtils;

import com.lxProLib.lxEglView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives callbacks for the command and UDP clients, which connect registers with this; the
 * photo-list and download clients get anonymous listeners in handleJsonMessage instead, so those
 * callbacks never reach onTcpState or onTcpData here.
 */
public class MjxDeviceClient implements UdpClient.UdpListener, TcpClient.TcpListener {
    public static final String LOG_TAG = "lxMjxPro";
    /**
     * Built once at class load from the same system property as DEVICE_IP; getRtspUrl appends the
     * stream name taken from a streamvideo_res reply.
     */
    public static final String RTSP_URL_PREFIX = "rtsp://" + System.getProperty("device.ip", "192.168.99.1") + ":554/";

    /**
     * Bits kept in pendingFlags; a set bit means that query has been sent or is due and its reply
     * has not yet been handled, and handleJsonMessage clears the bit when the matching reply type
     * arrives.
     */
    public static final int FLAG_SYNC_TIME = 1;
    public static final int FLAG_VIDEO_STATUS = 2;
    public static final int FLAG_SD_SPACE = 4;
    public static final int FLAG_VERSION_INFO = 8;
    public static final int FLAG_MEDIA_ATTR = 16;
    public static final int FLAG_DEVICE_PARAM = 32;

    // Little-endian "[Rt>"
    public static final int PACKET_MAGIC = 0x3E74525B;
    /**
     * Command ids read from bytes 8 and 9 of incoming UDP packets in onUdpData; any other id is
     * only logged.
     */
    public static final int CMD_STREAM_DATA = 0xd0;
    public static final int CMD_TAKE_PHOTO = 0x11;
    public static final int CMD_RECORD_STATUS = 0x12;

    /**
     * Command id written into bytes 8 and 9 of every packet built by sendUdpPacket.
     */
    public static final int CMD_EXTRA_CODE = 0xE0;
    public static final int PROTOCOL_PORT_MARK = 32992;

    public static final String JSON_KEY_TYPE = "type";
    public static final String JSON_KEY_STATUS = "status";

    public static final String FILE_TYPE_SD_TMP = "SdTmp";
    public static final String FILE_TYPE_SD_PHOTO = "SdPhoto";
    public static final String FILE_TYPE_SD_VIDEO = "SdVideo";
    public static final String FILE_TYPE_LC_PHOTO = "LcPhoto";
    public static final String FILE_TYPE_LC_VIDEO = "LcVideo";

    /**
     * The only file type values downloadFile accepts; anything else returns -1 before any command
     * is sent.
     */
    public static final int FILE_TYPE_NONE = 0x0;
    public static final int FILE_TYPE_BIT_2 = 0x2;
    public static final int FILE_TYPE_BIT_4 = 0x4;
    public static final int FILE_TYPE_BIT_8 = 0x8;

    /**
     * Reply type strings compared in handleJsonMessage; GET_VERSION_INFO carries no _res suffix
     * and is matched exactly as written.
     */
    public static final String TAKE_PICTURE_RES = "takepicture_res";
    public static final String SET_RECORD_STATUS_RES = "setrecordstatus_res";
    public static final String GET_INDEX_FILE_RES = "getindexfile_res";
    public static final String DOWNLOAD_FILE_RES = "downloadfile_res";
    public static final String DOWNLOAD_FILE_FINISH_RES = "downloadfilefinish_res";
    public static final String DELETE_FILE_RES = "deletefile_res";
    public static final String GET_SD_SPACE_RES = "getsdspace_res";
    public static final String GET_VIDEO_STATUS_RES = "getvideostatus_res";
    public static final String SET_MIRROR_RES = "setmirror_res";
    public static final String SET_FLIP_RES = "setflip_res";
    public static final String SET_SD_FORMAT_RES = "setsdformat_res";
    public static final String STREAM_VIDEO_RES = "streamvideo_res";
    public static final String STREAM_VIDEO_FINISH_RES = "streamvideofinish_res";
    public static final String SYNC_TIME_RES = "synctime_res";
    public static final String GET_DEVICE_PARAMETER_RES = "getdeviceparameter_res";
    public static final String GET_VERSION_INFO = "getversioninfo";
    public static final String GET_MEDIA_ATTR_RES = "getmediaattr_res";
    public static final String SET_MEDIA_ATTR_RES = "setmediaattr_res";
    public static final String NO_UDP_DATA_RET = "NoUdpData_ret";

    /**
     * Read from the "device.ip" system property once at class load; all TCP and UDP traffic in
     * this class goes to this host.
     */
    public static final String DEVICE_IP = System.getProperty("device.ip", "192.168.99.1");
    public static final int TCP_PORT = 8080;
    public static final int UDP_LOCAL_PORT = 8001;
    public static final int UDP_DEVICE_PORT = 9001;

    public static final String FILE_LIST_NAME = "filelist.txt";
    /**
     * The two model strings isBandSupported accepts as the reported current model.
     */
    public static final String BAND_2G = "2.4G_B1";
    public static final String BAND_5G = "5G_B2";

    /**
     * The union of the six query flags, 1|2|4|8|16|32 = 63; setProState assigns it on every
     * transition to Cnted.
     */
    public static final int FLAGS_ALL = 0x3F;

    public static MjxDeviceClient getInstance() {
        return INSTANCE;
    }

    /**
     * INSTANCE is created before the four static clients are assigned, which works because the
     * instance field initializers never touch those clients.
     */
    public static final MjxDeviceClient INSTANCE = new MjxDeviceClient();
    /**
     * Command channel; every JSON command goes out through it and its replies feed tcpBuffer.
     */
    public static final TcpClient TCP_CLIENT = new TcpClient();
    public static final UdpClient UDP_CLIENT = new UdpClient();
    /**
     * Data connection opened to the port in a getindexfile_res reply; its bytes go into
     * downloadBuffer.
     */
    public static final TcpClient PHOTO_LIST_CLIENT = new TcpClient();
    /**
     * Data connection opened to the port in a downloadfile_res reply; its bytes are written
     * straight to fileBuffer.
     */
    public static final TcpClient DOWNLOAD_CLIENT = new TcpClient();

    /**
     * Each call site copies listener into a local and checks it for null before calling, so
     * assigning null while a callback is being prepared does not throw.
     */
    public interface MjxListener {
        void onProStateChanged(MjxDeviceClient client, ProState state);
        void onVideoStatus(MjxDeviceClient client, VideoStatus status);
        void onDownloadProgress(MjxDeviceClient client, String fileName, int fileType, ProState state, float progress, int totalSize);
        void onFileList(MjxDeviceClient client, List<String> fileNames, int requestId);
        void onJsonMessage(MjxDeviceClient client, String json);
        void onPhotoData(MjxDeviceClient client, byte[] data, int len);
        void onPhotoCaptured(MjxDeviceClient client, byte[] data);
        void onVideoStatusData(MjxDeviceClient client, byte[] data);
    }

    public enum ProState {
        Error, Stop, Cnting, Cnted, Data;
        public static ProState[] copyValues(){
            // Returns a new array on each call, so callers may change it without affecting the
            // enum.
            return new ProState[]{ Error, Stop, Cnting, Cnted, Data };
        }
    }

    /**
     * Set only from a streamvideo_res reply; cleared by connect, reset, streamVideo and
     * sendFontFile. While it is empty, onUdpData drops every UDP packet.
     */
    public String rtspName = null;
    public final VideoStatus videoStatus = new VideoStatus();
    public MjxListener listener = null;
    /**
     * Incremented after each use in sendUdpPacket; as a byte it wraps from 127 to -128, which
     * still yields every 8-bit value on the wire.
     */
    public byte sequence = 0;
    public ProState proState = null;
    public long lastRecvTime = 0;
    /**
     * Outcome of the last onUdpData call: -2 bad buffer, -3 wrong magic or length, -4 checksum
     * mismatch, 0 processed. It stays -1 when a packet is dropped for the wrong client, a size
     * under 12, or no stream name.
     */
    public int lastResult = 0;
    /**
     * Sequence byte of the last stream-data packet; a packet repeating it is not delivered again.
     */
    public int lastSeq = -1;

    /**
     * Holds command-channel bytes across onTcpData calls until a complete file-list block or JSON
     * object can be consumed from its front.
     */
    public final StreamBuffer tcpBuffer = new StreamBuffer(512 * 1024);
    /**
     * Used only by the photo-list connection; the file download writes to fileBuffer without going
     * through it.
     */
    public final StreamBuffer downloadBuffer = new StreamBuffer(512 * 1024);
    /**
     * Opened when the download connection reports state 1, written by that connection's data
     * callback, and closed by a downloadfilefinish_res reply or by any transition away from Cnted.
     */
    public final FileBuffer fileBuffer = new FileBuffer();

    /**
     * True only from the moment the download connection opens until its first data chunk arrives;
     * it marks that the 4-byte header is still to be skipped, not that a download is running.
     */
    public boolean downloading = false;
    public String downloadFileName = null;
    public String downloadSavePath = null;
    public int downloadFileType = 0;
    public int downloadPos = 0;
    public int downloadedBytes = 0;
    /**
     * -1 means no getdeviceparameter_res reply has supplied a value; isPtzAvailable treats that
     * case separately.
     */
    public int ptz = -1;
    public String fwVersion = null;
    public boolean versionInfoReady = false;
    /**
     * Set to -1 on disconnect and to 0 when a version reply lacks the key; the isFirmwareType
     * checks also require versionInfoReady.
     */
    public int firmware = 0;
    public String curModel = null;
    public final MediaAttr mediaAttr = new MediaAttr();
    /**
     * Holds the caller's own object from the last setMediaAttr call whose send succeeded, not a
     * copy.
     */
    public MediaAttr pendingMediaAttr = null;
    public PollThread worker = null;
    public int pendingFlags = 0;
    /**
     * Number of resend rounds since the flags became pending; PollThread stops resending once it
     * exceeds 5.
     */
    public int retryCount = 0;

    /**
     * Background loop ticking about every 3 ms that resends pending queries, polls SD space,
     * closes a stale download connection and reports UDP silence. stopWorker ends it by clearing
     * running and interrupting it.
     */
    public class PollThread extends Thread {
        public boolean running = true;
        public long lastCmdTime = 0;
        public long lastStatusPollTime = 0;
        public long lastInfoPollTime = 0;
        public long lastUdpTimeoutSlot = 0;

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(3);
                } catch (Exception e) {
                    // An interrupt from stopWorker lands here during the sleep, so the thread
                    // exits at once instead of waiting for the running check.
                    break;
                }

                long now = System.currentTimeMillis();
                if (getPendingFlagsOf(MjxDeviceClient.this) != 0) {
                    // The first tick that sees pending flags only starts the timer, so the first
                    // resend waits more than 300 ms for the replies to the initial requests.
                    if (lastCmdTime == 0) {
                        lastCmdTime = now;
                    }
                    if (now - lastCmdTime > 300) {
                        long dt = now - lastCmdTime;
                        lastCmdTime = now;
                        // The continue also skips the SD poll, stale-download check and UDP check
                        // for this tick. Retries run at counts 0 through 5, giving six resend
                        // rounds; at 6 resending stops until the flags clear or setProState(Cnted)
                        // resets the count.
                        if (!isProConnected() || getRetryCount(MjxDeviceClient.this) > 5) {
                            continue;
                        }
                        setRetryCount(MjxDeviceClient.this, getRetryCount(MjxDeviceClient.this)+1);
                        AppLog.debug(LOG_TAG, "获取参数 第%d次  超时:%dms  getCmdInFoFlag:0x%02x",
                                getRetryCount(MjxDeviceClient.this), dt, getPendingFlagsOf(MjxDeviceClient.this));

                        // The flags are re-read before each query, so a bit cleared by a reply
                        // during the round is not requested again; each send is followed by a 20
                        // ms pause.
                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_SYNC_TIME) != 0) {
                            syncTime();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_VIDEO_STATUS) != 0) {
                            getVideoStatus();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_SD_SPACE) != 0) {
                            getSdSpace();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_VERSION_INFO) != 0) {
                            getVersionInfo();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_MEDIA_ATTR) != 0) {
                            getMediaAttr();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }

                        if ((getPendingFlagsOf(MjxDeviceClient.this) & FLAG_DEVICE_PARAM) != 0) {
                            getDeviceParameter();
                            try {
                                Thread.sleep(20);
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                } else {
                    // With nothing pending the timer and retry count reset, so the next set of
                    // flags gets a fresh 300 ms wait and full six rounds.
                    lastCmdTime = 0;
                    setRetryCount(MjxDeviceClient.this, 0);
                }

                // Runs every 500 ms while connected, independent of FLAG_SD_SPACE, so SD space is
                // also queried after its flag has cleared.
                if (isProConnected() && now - lastInfoPollTime > 500) {
                    lastInfoPollTime = now;
                    getSdSpace();
                }

                if (now - lastStatusPollTime > 1000) {
                    lastStatusPollTime = now;
                    // Checked once a second. A download client that has been active (last time not
                    // 0) but idle for over 5 s causes both data clients to be closed.
                    if (getDownloadClient().getLastActiveTime() != 0 && now - getDownloadClient().getLastActiveTime() > 5000) {
                        AppLog.debug(LOG_TAG, "lxMjxPro 超时主动关闭 proState:%s   dlState:%d  dt:%dms",
                                getProState(MjxDeviceClient.this), getDownloadClient().isConnected() ? 1 : 0, now - getDownloadClient().getLastActiveTime());
                        stopClients();
                    }
                }

                // Silence since the last UDP packet is cut into 5-second slots, and a NoUdpData
                // command goes out each time the slot number changes. For example, 4999 ms gives
                // slot 0, 5000 ms slot 1 and 10000 ms slot 2, each change sending once; a new
                // packet drops the slot back to 0, which is also a change.
                long lastRecvTimeSlot = (now - getLastRecvTime(MjxDeviceClient.this)) / 5000;
                if (isProConnected()) {
                    if (lastRecvTimeSlot != lastUdpTimeoutSlot) {
                        lastUdpTimeoutSlot = lastRecvTimeSlot;
                        AppLog.debug(LOG_TAG, "udp超时:%d  %d", lastRecvTimeSlot, now - getLastRecvTime(MjxDeviceClient.this));
                        sendNoUdpData();
                    }
                } else {
                    // While disconnected the slot is tracked without sending, so reconnecting does
                    // not fire a notice for slots that passed in the meantime.
                    lastUdpTimeoutSlot = lastRecvTimeSlot;
                }
            }
        }
    }

    /**
     * Camera image attributes exchanged as getmediaattr and setmediaattr JSON; hasInit becomes
     * true only after a parse finds at least one known key.
     */
    public static class MediaAttr {
        public boolean hasInit = false;
        public int saturation = 0;
        public int hue = 0;
        public int brightness = 0;
        public int contrast = 0;
        public int specialEffects = 0;
        public int awb = 0;
        public int iso = 0;
        public int resolution = 0;

        public boolean isSpecialEffect1() {
            return specialEffects == 1;
        }

        public boolean isSpecialEffect4() {
            return specialEffects == 4;
        }

        public boolean isSpecialEffect0() {
            return specialEffects == 0;
        }

        public boolean isSpecialEffect5() {
            return specialEffects == 5;
        }

        public boolean isSpecialEffect2() {
            return specialEffects == 2;
        }

        public boolean isSpecialEffect3() {
            return specialEffects == 3;
        }

        public boolean isResolution1() {
            return resolution == 1;
        }

        /**
         * Same comparison as isResolution1, so syncTo sets sdRlt1080P and sdRlt1080P60F to the
         * same value.
         */
        public boolean isResolution1Alt() {
            return resolution == 1;
        }

        public boolean isResolution2() {
            return resolution == 2;
        }

        public boolean isResolution0() {
            return resolution == 0;
        }

        public boolean hasExtraResolution() {
            // Always false, so syncTo always clears extraResolution.
            return false;
        }

        public MediaAttr(){}
        public MediaAttr(MediaAttr r) {
            copyFrom(r);
        }

        /**
         * Sets every value to -1 but leaves hasInit unchanged, so an initialized object can still
         * be serialized with these values.
         */
        public void reset() {
            this.saturation = -1;
            this.hue = -1;
            this.brightness = -1;
            this.contrast = -1;
            this.specialEffects = -1;
            this.awb = -1;
            this.iso = -1;
            this.resolution = -1;
        }

        public String toJson() {
            // Without hasInit the result is null, which sendCommand would reject with -1;
            // setMediaAttr checks hasInit before calling this.
            if (!this.hasInit) {
                return null;
            }
            try {
                JSONObject object = new JSONObject();
                object.put("type", "setmediaattr");
                object.put("saturation", this.saturation);
                object.put("hue", this.hue);
                object.put("brightness", this.brightness);
                object.put("contrast", this.contrast);
                object.put("specialeffects", this.specialEffects);
                object.put("awb", this.awb);
                object.put("iso", this.iso);
                object.put("resolution", this.resolution);
                return object.toString();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns -1 for empty text, -3 when the text is not valid JSON, and otherwise the result
         * of parseJsonObject.
         */
        public int parseJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return -1;
            }
            try {
                return parseJsonObject(new JSONObject(json));
            } catch (Exception e) {
                return -3;
            }
        }

        /**
         * A missing key keeps the current value, so a reply may update only some fields. The
         * method returns 0 when at least one key was read and -2 when none were. If getInt throws
         * partway through, the fields read before that stay updated, hasInit is left unchanged and
         * -3 is returned.
         */
        public int parseJsonObject(JSONObject object) {
            if (object == null) {
                return -1;
            }
            boolean ret = false;
            try {
                int tmpValue = 0;
                if (object.has("saturation")) {
                    this.saturation = object.getInt("saturation");
                    // Saturation is the first key checked, so the count can only be 0 here and
                    // becomes 1.
                    tmpValue = 0 + 1;
                }
                if (object.has("hue")) {
                    this.hue = object.getInt("hue");
                    tmpValue++;
                }
                if (object.has("brightness")) {
                    this.brightness = object.getInt("brightness");
                    tmpValue++;
                }
                if (object.has("contrast")) {
                    this.contrast = object.getInt("contrast");
                    tmpValue++;
                }
                if (object.has("specialeffects")) {
                    this.specialEffects = object.getInt("specialeffects");
                    tmpValue++;
                }
                if (object.has("awb")) {
                    this.awb = object.getInt("awb");
                    tmpValue++;
                }
                if (object.has("iso")) {
                    this.iso = object.getInt("iso");
                    tmpValue++;
                }
                if (object.has("resolution")) {
                    this.resolution = object.getInt("resolution");
                    tmpValue++;
                }
                this.hasInit = tmpValue > 0;
                AppLog.debug(LOG_TAG, "init: [%d] %s", Integer.valueOf(this.hasInit ? 1 : 0), toString());
                ret = this.hasInit;
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
            if (ret) {
                return 0;
            }
            return -2;
        }

        public void copyFrom(MediaAttr r) {
            // A null source leaves every field as it was.
            if (r == null) {
                return;
            }
            this.hasInit = r.hasInit;
            this.saturation = r.saturation;
            this.hue = r.hue;
            this.brightness = r.brightness;
            this.contrast = r.contrast;
            this.specialEffects = r.specialEffects;
            this.awb = r.awb;
            this.iso = r.iso;
            this.resolution = r.resolution;
        }

        @Override // java.lang.Object
        public String toString() {
            return "Mediaattr[" + (this.hasInit ? 1 : 0) + "]{" + "saturation=" + this.saturation + ", hue=" + this.hue + ", brightness=" + this.brightness + ", contrast=" + this.contrast + ", specialeffects=" + this.specialEffects + ", awb=" + this.awb + ", iso=" + this.iso + ", resolution=" + this.resolution + '}';
        }

        public void syncTo(CameraBase.CameraSettings st) {
            // Nothing is copied unless the attributes have been initialized; the error is only
            // logged.
            if (st == null || !this.hasInit) {
                AppLog.error(LOG_TAG, "Error syncToStInFo: st:%d  hasInit:%d", st == null ? 1 : 0, this.hasInit ? 1 : 0);
                return;
            }
            st.supported = true;
            st.enabled = true;
            st.contrast = this.contrast;
            st.saturation = this.saturation;
            st.brightness = this.brightness;
            st.hue = this.hue;
            // The resolution and effect flags are each derived from one equality test, so at most
            // one effect flag is set; a specialEffects value outside 0 to 5, such as -1 after
            // reset, sets none of them.
            st.is4K = isResolution0();
            st.sdRlt2p5K = isResolution2();
            st.sdRlt1080P = isResolution1Alt();
            st.sdRlt1080P60F = isResolution1();
            st.extraResolution = hasExtraResolution();
            st.effBlackWhite = isSpecialEffect1();
            st.effOvercast = isSpecialEffect2();
            st.effSunny = isSpecialEffect3();
            st.effHighcontrast = isSpecialEffect4();
            st.effNostalgia = isSpecialEffect5();
            st.effNomal = isSpecialEffect0();
            st.iso = this.iso;
            st.awb = this.awb;
        }
    }

    /**
     * Video stream state from a getvideostatus_res reply; mirror and flip are true when their
     * integer is non-zero.
     */
    public static class VideoStatus {
        public int wdr = 0;
        public boolean mirror = false;
        public boolean flip = false;
        public int width = 0;
        public int height = 0;
        public int fps = 0;
        public int bitrate = 0;
        public int resolution = 0;
        public int capability = 0;
        public int gop = 0;
        public int subStatus = 0;

        /**
         * Returns -1 for empty text and -2 when the text is not valid JSON or a value has the
         * wrong type.
         */
        public int parseJson(String str) {
            if (TextUtils.isEmpty(str)) {
                return -1;
            }
            try {
                return parseJsonObject(new JSONObject(str));
            } catch (Exception e) {
                return -2;
            }
        }

        /**
         * Unlike MediaAttr, every missing key resets its field to 0 or false, so each reply
         * replaces the whole state.
         */
        public int parseJsonObject(JSONObject jObj) {
            if (jObj == null) {
                return -1;
            }
            try {
                this.wdr = JsonUtils.hasKey(jObj, "wdr") ? jObj.getInt("wdr") : 0;
                boolean z = false;
                this.mirror = JsonUtils.hasKey(jObj, "mirror") && jObj.getInt("mirror") != 0;
                if (JsonUtils.hasKey(jObj, "flip") && jObj.getInt("flip") != 0) {
                    z = true;
                }
                this.flip = z;
                this.width = JsonUtils.hasKey(jObj, "width") ? jObj.getInt("width") : 0;
                this.height = JsonUtils.hasKey(jObj, "height") ? jObj.getInt("height") : 0;
                this.fps = JsonUtils.hasKey(jObj, "fps") ? jObj.getInt("fps") : 0;
                this.bitrate = JsonUtils.hasKey(jObj, "bitrate") ? jObj.getInt("bitrate") : 0;
                this.resolution = JsonUtils.hasKey(jObj, "resolution") ? jObj.getInt("resolution") : 0;
                this.capability = JsonUtils.hasKey(jObj, "capability") ? jObj.getInt("capability") : 0;
                this.gop = JsonUtils.hasKey(jObj, "gop") ? jObj.getInt("gop") : 0;
                this.subStatus = JsonUtils.hasKey(jObj, "subStatus") ? jObj.getInt("subStatus") : 0;
                return 0;
            } catch (Exception e) {
                return -2;
            }
        }
    }

    /**
     * Static accessors used by PollThread and the anonymous listeners to read and write this
     * client's fields.
     */
    public static boolean isDownloading(MjxDeviceClient client) {
        return client.downloading;
    }

    public static ProState getProState(MjxDeviceClient client) {
        return client.proState;
    }

    public static String getDownloadFileName(MjxDeviceClient client) {
        return client.downloadFileName;
    }

    public static String getDownloadSavePath(MjxDeviceClient client) {
        return client.downloadSavePath;
    }

    public static int getDownloadFileType(MjxDeviceClient client) {
        return client.downloadFileType;
    }

    public static FileBuffer getFileBuffer(MjxDeviceClient client) {
        return client.fileBuffer;
    }

    public static int getPendingFlagsOf(MjxDeviceClient client) {
        return client.getPendingFlags();
    }

    public static StreamBuffer getDownloadBuffer(MjxDeviceClient client) {
        return client.downloadBuffer;
    }

    public static long getLastRecvTime(MjxDeviceClient client) {
        return client.lastRecvTime;
    }

    public static int getDownloadedBytes(MjxDeviceClient client) {
        return client.downloadedBytes;
    }

    public static int getRetryCount(MjxDeviceClient client) {
        return client.retryCount;
    }

    public static void setDownloading(MjxDeviceClient client, boolean downloading) {
        client.downloading = downloading;
    }

    public static void setDownloadedBytes(MjxDeviceClient client, int downloadedBytes) {
        client.downloadedBytes = downloadedBytes;
    }

    public static void setRetryCount(MjxDeviceClient client, int retryCount) {
        client.retryCount = retryCount;
    }

    public static int parseFileItemsOf(MjxDeviceClient client, StreamBuffer buffer, byte[] buff, int flag) {
        return client.parseFileItems(buffer, buff, flag);
    }

    public static int finishDownloadOf(MjxDeviceClient client) {
        return client.finishDownload();
    }

    public static TcpClient getDownloadClient() {
        return DOWNLOAD_CLIENT;
    }

    // Only logs the stream check values; nothing is sent.
    public static void logStreamCheck(long l1, long l2) {
        AppLog.info(LOG_TAG, "lxMjxPro streamcheck 0 buff1: %d (0x%X)  buff2: %d (0x%X)", l1, l1, l2, l2);
        // Each value is folded while it exceeds 8 bits, low byte plus the rest, and each folded
        // result is added to sum. For example, l1 = 0x1234 folds once to 0x34 + 0x12 = 0x46,
        // giving 70; an input already below 256 adds nothing.
        long sum = 0;
        long tlong1 = l1;
        while (tlong1 >> 8 != 0) {
            tlong1 = (tlong1 & 0xFF) + (tlong1 >> 8);
            sum += tlong1;
        }
        tlong1 = l2;
        while (tlong1 >> 8 != 0) {
            tlong1 = (tlong1 & 0xFF) + (tlong1 >> 8);
            sum += tlong1;
        }
        AppLog.info(LOG_TAG, "lxMjxPro streamcheck 0 val: %d (0x%X)       customer_id: %d (0x%X)", sum, sum, l2, l2);
        // The customer id is printed as the characters "12" followed by l2 in hex, the same form
        // streamCheck sends.
        AppLog.info(LOG_TAG, "{\"type\":\"streamcheck\",\"val\":\"%d\",\"customer_id\":\"12%X\"}", sum, l2);
    }

    public boolean isCmdQueueIdle(){
        // Matches PollThread's stop condition: nothing is pending, or more than five resend rounds
        // have run.
        return pendingFlags == 0 || retryCount > 5;
    }

    public boolean isBandSupported(){
        // Compares against literals equal to BAND_2G and BAND_5G, and only after a version reply
        // has set curModel.
        return versionInfoReady && !TextUtils.isEmpty(curModel) && (curModel.equals("2.4G_B1") || curModel.equals("5G_B2"));
    }

    /**
     * Sums every byte except index 10, folds the carry above 8 bits back in, and compares the low
     * byte of the complement with byte 10. For example, a sum of 0x1234 folds to 0x34 + 0x12 =
     * 0x46, so byte 10 must be 0xB9. With a length of 10 or less, actualChecksum stays -1 and
     * never matches.
     */
    public boolean verifyChecksum(byte[] data, int length){
        if (data == null || length <= 0 || data.length < length) {
            return false;
        }
        int actualChecksum = -1;
        int sum = 0;
        // Byte 10 carries the checksum and is left out of the sum.
        for (int i = 0; i < length; i++) {
            if (i == 10) {
                actualChecksum = data[i] & 0xFF;
            } else {
                sum += data[i] & 0xFF;
            }
        }

        while (true) {
            int carry = sum >> 8;
            if (carry == 0) {
                break;
            }
            sum = (sum & 0xFF) + carry;
        }

        int expectedChecksum = (~sum) & 0xFF;
        return expectedChecksum == actualChecksum;
    }

    /**
     * Clears the stream name so UDP packets are dropped until a new streamvideo_res arrives, binds
     * the UDP port, starts the command connection and restarts the poll thread. It returns 0
     * whatever the outcome of the connect calls.
     */
    public int connect() {
        PHOTO_LIST_CLIENT.TAG = "Mjx图片列表";
        TCP_CLIENT.TAG = "Mjx命令";
        DOWNLOAD_CLIENT.TAG = "Mjx下载";

        this.rtspName = null;
        UDP_CLIENT.bind(UDP_LOCAL_PORT, this);
        TCP_CLIENT.connect(DEVICE_IP, TCP_PORT, 500, this);
        startWorker();
        return 0;
    }

    public final void startWorker() {
        // stopWorker always leaves worker null, so the following check always passes and a fresh
        // thread is started.
        stopWorker();
        if (this.worker == null) {
            this.worker = new PollThread();
            this.worker.start();
        }
    }

    /**
     * Scans brace depth and hands each top-level {...} object to handleJsonMessage, returning the
     * index of the last closing brace it passed. onTcpData consumes that index plus one. For
     * example, with {"a":1}{"b" the first object ends at 6, so 7 bytes are consumed and {"b" stays
     * buffered. Braces inside string values are counted like any others, and a result of 0 means
     * nothing is consumed.
     */
    public final int parseJsonMessages(byte[] buffer, int length) {
        if (buffer == null || length <= 0 || buffer.length < length) return -1;

        int lastArrEnd = 0;
        int arrStart = -1;
        int bracketCount = 0;

        for (int i = 0; i < length; i++) {
            byte b = buffer[i];

            if ((b & 0xFF) == '{') {
                if (arrStart < 0) arrStart = i;
                bracketCount++;
            } else if ((b & 0xFF) == '}') {
                bracketCount--;
                if (arrStart >= 0 && bracketCount == 0) {
                    try {
                        handleJsonMessage(new String(buffer, arrStart, i - arrStart + 1));
                        lastArrEnd = i;
                        arrStart = -1;
                        bracketCount = 0;
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                lastArrEnd = i;
            }
        }

        return lastArrEnd;
    }

    public int deleteFile(String fileName, int fileType) {
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"deletefile\",\"filename\":\"%s\",\"filetype\":%d}", fileName, fileType);
        return sendCommand(cmd);
    }

    /**
     * Clears running and interrupts so a sleeping thread exits at once; there is no join, so the
     * old thread may finish its current tick after this returns.
     */
    public final void stopWorker() {
        if (this.worker != null) {
            this.worker.running = false;
            this.worker.interrupt();
            this.worker = null;
        }
    }

    /**
     * Stops the poll thread first so it cannot resend queries during teardown, then closes the UDP
     * and data clients. A downloadfilefinish for the last download goes out while the command link
     * is still open, and only then is that link closed.
     */
    public void reset() {
        this.rtspName = null;
        stopWorker();
        UDP_CLIENT.close();
        stopClients();
        if (isProConnected()) {
            finishDownload();
        }
        TCP_CLIENT.close();
        TCP_CLIENT.isConnected();
    }

    /**
     * Returns -1 for bad arguments or file type, -2 when not connected, -3 while the download
     * client is connected, -4 while a file is still open, and otherwise the sendCommand result.
     * The name, type and save path are stored before sending because the downloadfile_res handler
     * and finishDownload read them.
     */
    public int downloadFile(String fileName, int fileType, int pos, String savePath) {
        String cmd;
        if (fileName == null || pos < 0 || savePath == null) {
            return -1;
        } else if (fileType != FILE_TYPE_NONE && fileType != FILE_TYPE_BIT_2 && fileType != FILE_TYPE_BIT_4 && fileType != FILE_TYPE_BIT_8) {
            return -1;
        } else {
            if (!isProConnected()) {
                return -2;
            } else if (DOWNLOAD_CLIENT.isConnected()) {
                return -3;
            } else if (this.fileBuffer.isOpen()) {
                return -4;
            } else {
                this.downloadFileName = fileName;
                this.downloadFileType = fileType;
                this.downloadPos = pos;
                this.downloadSavePath = savePath;
                this.downloadedBytes = 0;
                cmd = String.format(Locale.ENGLISH, "{\"type\":\"downloadfile\",\"filename\":\"%s\",\"pos\":%d,\"filetype\":%d}", fileName, Integer.valueOf(pos), Integer.valueOf(fileType));
                return sendCommand(cmd);
            }
        }
    }

    public int downloadFileFinish(String fileName, int fileType) {
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"downloadfilefinish\",\"filename\":\"%s\",\"filetype\":%d}", fileName, fileType);
        return sendCommand(cmd);
    }

    public int requestFileList() {
        // Sends a downloadfilefinish for the file list with type 7; it does not pass through
        // downloadFile's type check. It is also sent when the photo-list connection stops or
        // fails.
        return downloadFileFinish(FILE_LIST_NAME, 7);
    }

    /**
     * Same algorithm as verifyChecksum, but over the whole array. Index 10 is skipped, so the
     * result is the same whether that byte is 0 or already holds a checksum.
     */
    public byte calcChecksum(byte[] data) {
        int sum = 0;

        if (data == null || data.length <= 0) return (byte) 0;

        int carry;
        for (int i = 0; i < data.length; i++) {
            if (i == 10) continue;
            sum += data[i] & 0xFF;
        }

        while ((carry = sum >> 8) != 0) {
            sum = (sum & 0xFF) + carry;
        }

        return (byte) ((~sum) & 0xFF);
    }

    public int getPendingFlags() {
        return this.pendingFlags;
    }

    public int getVersionInfo() {
        // Clearing the flag makes every isFirmwareType check and isBandSupported return false
        // until the reply arrives.
        this.versionInfoReady = false;
        String str = "{\"type\":\"getversioninfo\"}";
        return sendCommand(str);
    }

    public int getDeviceParameter() {
        // Clearing ptz to -1 makes isPtzAvailable fall back to the firmware check until the reply
        // arrives.
        this.ptz = -1;
        this.fwVersion = null;
        String str = "{\"type\":\"getdeviceparameter\"}";
        return sendCommand(str);
    }

    public String getFwVersion() {
        return this.fwVersion;
    }

    public int requestIndexFile(long listIndex) {
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"getindexfile\",\"list\":%d}", Long.valueOf(listIndex));
        return sendCommand(cmd);
    }

    public int getMediaAttr() {
        // Until the reply arrives, copyMediaAttr returns an uninitialized copy, which setMediaAttr
        // rejects with -2.
        this.mediaAttr.hasInit = false;
        String str = "{\"type\":\"getmediaattr\"}";
        return sendCommand(str);
    }

    public MediaAttr copyMediaAttr() {
        return new MediaAttr(this.mediaAttr);
    }

    public int sendNoUdpData() {
        String date = AppUtils.formatTime("yyyyMMdd HH:mm:ss.SSS", System.currentTimeMillis());
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"NoUdpData\", \"date\":\"%s\"}", date);
        return sendCommand(cmd);
    }

    public int getLastResult() {
        return this.lastResult;
    }

    public long getIdleMillis() {
        // Returns 0 before any UDP packet has been received, not the time since start.
        return lastRecvTime == 0 ? 0 : System.currentTimeMillis() - lastRecvTime;
    }

    public int getSdSpace() {
        String str = "{\"type\":\"getsdspace\"}";
        return sendCommand(str);
    }

    public String getRtspName() {
        return this.rtspName;
    }

    /**
     * Only the command client changes proState; -1, 0 and 1 map to Error, Stop and Cnted, and any
     * other state value is ignored.
     */
    @Override
    public void onTcpState(TcpClient client, int state) {
        if (client != TCP_CLIENT) {
            return;
        }

        ProState proState = null;
        switch (state) {
            case -1: proState = ProState.Error; break;
            case 0: proState = ProState.Stop; break;
            case 1: proState = ProState.Cnted; break;
        }

        if (proState != null) {
            setProState(proState);
        }
    }

    public int getVideoList() {
        String cmd = "{\"type\":\"getvideolist\"}";
        return sendCommand(cmd);
    }

    /**
     * Packet layout: bytes 0-3 magic, 4-5 length (both little-endian), 7 sequence, 8-9 command id,
     * 10 checksum, payload from byte 12. The timestamp is updated before any check, so even a
     * rejected packet resets PollThread's UDP silence timer.
     */
    @Override
    public void onUdpData(UdpClient client, byte[] data, int size) {
        this.lastRecvTime = System.currentTimeMillis();
        this.lastResult = -1;

        if (data == null || size <= 0 || data.length < size) {
            this.lastResult = -2;
            AppLog.error(LOG_TAG, "Mjx Error 数据是否空:%d 长度:%d", (data != null ? data.length : -1), size);
            return;
        }
        if (client != UDP_CLIENT || size < 12 || isStreamNameEmpty()) {
            String date = AppUtils.formatTime("yyyyMMdd HH:mm:ss", System.currentTimeMillis());
            AppLog.error(LOG_TAG, "Mjx Error: sockEQ:%d  size:%d  isDevBusy:%d  date:%s", (client == UDP_CLIENT) ? 1 : 0, size, (isStreamNameEmpty()) ? 1 : 0, date);
            return;
        }

        int marks = ((data[0] & 0xFF)) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        int len = ((data[4] & 0xFF)) | ((data[5] & 0xFF) << 8);

        // The header length may be smaller than the received size, but the checksum below covers
        // all size bytes, not just len.
        if (marks != PACKET_MAGIC || len > size) {
            this.lastResult = -3;
            AppLog.error(LOG_TAG, "Mjx Error: marks:0x%08x[0x%08x]  len:%d[%d]", marks, PACKET_MAGIC, len, size);
            return;
        }
        if (!verifyChecksum(data, size)) {
            this.lastResult = -4;
            AppLog.dumpBytes("lxMjxPro Mjx飞控回调 校验失败", true, data, size);
            return;
        }

        int seq = data[7] & 0xFF;
        int cmdId = ((data[8] & 0xFF)) | ((data[9] & 0xFF) << 8);

        switch (cmdId) {
            case CMD_STREAM_DATA:
                // For example, sequence bytes 5, 5, 6 deliver the first and third packets. When
                // len is under 12 nothing is delivered, but lastSeq is still updated.
                int payloadLen = len - 12;
                if (this.lastSeq != seq && len >= 12) {
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 12, payload, 0, payloadLen);
                    MjxListener l = this.listener;
                    if (l != null) {
                        l.onPhotoData(this, payload, payloadLen);
                    }
                }
                this.lastSeq = seq;
                break;

            case CMD_TAKE_PHOTO:
                // A header length of 12 or less means no payload, and the listener is not called.
                payloadLen = len - 12;
                if (payloadLen > 0) {
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 12, payload, 0, payloadLen);
                    AppLog.dumpBytes("MJX 拍照状态回调", true, payload, payloadLen);
                    MjxListener l = this.listener;
                    if (l != null) {
                        l.onPhotoCaptured(this, payload);
                    }
                }
                break;

            case CMD_RECORD_STATUS:
                payloadLen = len - 12;
                if (payloadLen > 0) {
                    byte[] payload = new byte[payloadLen];
                    System.arraycopy(data, 12, payload, 0, payloadLen);
                    AppLog.dumpBytes("MJX 录像状态回调", true, payload, payloadLen);
                    MjxListener l = this.listener;
                    if (l != null) {
                        l.onVideoStatusData(this, payload);
                    }
                }
                break;

            default:
                AppLog.dumpBytes("lxMjxPro MJX操控命令回调 未识别命令:" + cmdId, true, data, size);
                break;
        }

        // Reached for unknown command ids too, so 0 means the packet passed the checks, not that
        // it was recognized.
        this.lastResult = 0;
    }

    public int getVideoStatus() {
        String cmd = "{\"type\":\"getvideostatus\"}";
        return sendCommand(cmd);
    }

    /**
     * Appends the chunk, tries first to consume a length-prefixed file-list block, then parses
     * JSON objects from what remains. An exception is caught here and leaves the buffer as it is.
     */
    @Override
    public void onTcpData(TcpClient client, byte[] data, int size) {
        if (client != TCP_CLIENT) {
            return;
        }

        try {
            this.tcpBuffer.append(data, size);

            byte[] merged = this.tcpBuffer.getBytes();
            // The first four bytes are read as a big-endian length. A JSON start such as {"ty
            // gives 0x7B227479 = 2065855609, far beyond the buffer, so it is rejected and JSON
            // parsing goes ahead. A return of 0 means bytes were consumed, so the array is fetched
            // again.
            if (parseFileItems(this.tcpBuffer, merged, 1) == 0) {
                merged = this.tcpBuffer.getBytes();
            }

            int consumed = parseJsonMessages(merged, merged != null ? merged.length : 0);
            if (consumed > 0) {
                this.tcpBuffer.consume(consumed + 1);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isVersionInfoReady() {
        return this.versionInfoReady;
    }

    public boolean isPtzAvailable() {
        // For example, ptz 1 gives true on any firmware; firmware type 1 with no ptz reply (-1)
        // also gives true, but firmware type 1 with ptz 0 gives false.
        return (isFirmwareType1() && this.ptz == -1) || this.ptz == 1;
    }

    public boolean isTcpConnecting() {
        return TCP_CLIENT.isConnecting();
    }

    public boolean isStreamNameEmpty() {
        return TextUtils.isEmpty(this.rtspName);
    }

    /**
     * Cnted arms all six queries and resets retries. Any other state closes the data clients,
     * clears pending flags and model info, and flushes and closes an open download file. The
     * listener is told last, after this cleanup.
     */
    public final void setProState(ProState state) {
        this.proState = state;
        MjxListener l;
        if (state == ProState.Cnted) {
            this.retryCount = 0;
            this.pendingFlags = FLAGS_ALL;
        } else {
            stopClients();
            this.pendingFlags = 0;
            this.firmware = -1;
            this.curModel = null;
            if (this.fileBuffer.isOpen()) {
                this.fileBuffer.flush();
                this.fileBuffer.close();
            }
        }
        l = this.listener;
        if (l != null) {
            l.onProStateChanged(this, state);
        }
    }

    public boolean isProConnected() {
        return TCP_CLIENT.isConnected() && this.proState == ProState.Cnted;
    }

    /**
     * Two separate if-chains run on each message: the first updates cached device info, and the
     * second handles replies that open data connections or end in the listener fallback.
     */
    public final void handleJsonMessage(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            String type = object.has(JSON_KEY_TYPE) ? object.getString(JSON_KEY_TYPE) : null;
            AppLog.info(LOG_TAG, "收到命令[%d]:%s", json.length(), json);
            if (type == null) {
                return;
            }
            if (type.equals(GET_VERSION_INFO)) {
                this.pendingFlags &= ~FLAG_VERSION_INFO;
                this.versionInfoReady = true;
                this.firmware = object.has("firmware") ? object.getInt("firmware") : 0;
                this.curModel = object.has("curmodel") ? object.getString("curmodel") : null;
            } else if (type.equals(GET_DEVICE_PARAMETER_RES)) {
                this.pendingFlags &= ~FLAG_DEVICE_PARAM;
                this.fwVersion = object.has("fwversion") ? object.getString("fwversion") : null;
                this.ptz = object.has("ptz") ? object.getInt("ptz") : -1;
            } else if (type.equals(GET_MEDIA_ATTR_RES)) {
                this.pendingFlags &= ~FLAG_MEDIA_ATTR;
                // Re-parses the raw string rather than reusing the already parsed object; the
                // parse result is not checked.
                this.mediaAttr.parseJson(json);
            } else if (type.equals(SET_MEDIA_ATTR_RES)) {
                // A successful set is followed by a fresh get, which clears hasInit until the new
                // values arrive.
                getMediaAttr();
            } else if (type.equals(GET_SD_SPACE_RES)) {
                this.pendingFlags &= ~FLAG_SD_SPACE;
            } else if (type.equals(STREAM_VIDEO_RES)) {
                String specialVal = object.has("specialval") ? object.getString("specialval") : null;
                // The stream name is stored even when specialval is missing or malformed. Once it
                // is non-empty, UDP packets start being accepted.
                this.rtspName = object.has("rtspname") ? object.getString("rtspname") : null;
                if (specialVal == null) {
                    return;
                }
                String[] parts = specialVal.split("\\/");
                if (parts.length < 2 || TextUtils.isEmpty(this.rtspName)) {
                    return;
                }
                // specialval holds two decimal numbers separated by a slash; a non-numeric part
                // throws and is caught below. For example, "4660/5" folds 4660 (0x1234) to 70 and
                // sends customer_id "125".
                long val1 = Long.parseLong(parts[0]);
                long val2 = Long.parseLong(parts[1]);
                streamCheck(val1, val2);
            }
            // Not joined to the chain above with else, so every type not matched in this chain,
            // including getsdspace_res and getversioninfo, also reaches onJsonMessage.
            if (type.equals(GET_VIDEO_STATUS_RES)) {
                this.pendingFlags &= ~FLAG_VIDEO_STATUS;
                this.videoStatus.parseJsonObject(object);
                MjxListener l = this.listener;
                if (l != null) {
                    l.onVideoStatus(this, this.videoStatus);
                }
            } else if (type.equals(GET_INDEX_FILE_RES)) {
                // A reply without a port, or with port 0, opens nothing. When the list connection
                // stops or fails, it is stopped and a finish command for the file list is sent.
                int i2 = object.has("port") ? object.getInt("port") : 0;
                if (i2 == 0) {
                    return;
                }
                PHOTO_LIST_CLIENT.connectData(DEVICE_IP, i2, 500, false, new TcpClient.TcpListener() {
                    @Override
                    public void onTcpState(TcpClient client, int state) {
                        if (state == -1 || state == 0) {
                            client.stop();
                            requestFileList();
                        }
                    }

                    @Override
                    public void onTcpData(TcpClient client, byte[] data, int size) {
                        getDownloadBuffer(MjxDeviceClient.this).append(data, size);
                        // Uses flag 0, so the listener can tell these lists from those found on
                        // the command channel (flag 1); an incomplete block returns -2 and stays
                        // in downloadBuffer for the next chunk.
                        int ret = parseFileItemsOf(MjxDeviceClient.this, getDownloadBuffer(MjxDeviceClient.this), getDownloadBuffer(MjxDeviceClient.this).getBytes(), 0);
                        if (ret < 0) {
                            AppLog.error(LOG_TAG, "onDcFileItemAry ret = %d", ret);
                        }
                    }
                });
            } else if (type.equals(DOWNLOAD_FILE_RES)) {
                int port = object.has("port") ? object.getInt("port") : 0;
                // Progress is downloaded bytes divided by this size as float; with no filesize in
                // the reply it is 0, so progress is NaN for 0/0 and Infinity once bytes arrive.
                int totalSize = object.has("filesize") ? object.getInt("filesize") : 0;
                this.downloadedBytes = 0;
                final int finalTotalSize = totalSize;
                DOWNLOAD_CLIENT.connectData(DEVICE_IP, port, 500, false, new TcpClient.TcpListener() {
                    @Override
                    public void onTcpState(TcpClient client, int state) {
                        ProState proState = null;
                        if (state == 1) {
                            proState = ProState.Cnted;
                            // The file is opened only when the connection succeeds, and
                            // downloading is set so the first chunk's header is skipped.
                            getFileBuffer(MjxDeviceClient.this).open(getDownloadSavePath(MjxDeviceClient.this), finalTotalSize);
                            setDownloading(MjxDeviceClient.this, true);
                            setDownloadedBytes(MjxDeviceClient.this, 0);
                        } else if (state == 0) {
                            proState = ProState.Stop;
                            getFileBuffer(MjxDeviceClient.this).flush();
                        } else if (state == -1) {
                            proState = ProState.Error;
                            getFileBuffer(MjxDeviceClient.this).flush();
                        }
                        AppLog.info(LOG_TAG, "downLoadSock 文件下载[%d %s], %6d, %6d", state, proState, getDownloadedBytes(MjxDeviceClient.this), finalTotalSize);
                        MjxListener l = listener;
                        if (l != null) {
                            l.onDownloadProgress(MjxDeviceClient.this, getDownloadFileName(MjxDeviceClient.this), getDownloadFileType(MjxDeviceClient.this), proState, (getDownloadedBytes(MjxDeviceClient.this) * 1.0f) / finalTotalSize, finalTotalSize);
                        }
                        // Both an orderly close and an error send downloadfilefinish for the
                        // current name, which in turn lets the command reply close the file.
                        if (proState == ProState.Stop || proState == ProState.Error) {
                            finishDownloadOf(MjxDeviceClient.this);
                        }
                    }

                    @Override
                    public void onTcpData(TcpClient client, byte[] data, int size) {
                        // The first chunk starts with a 4-byte header that is skipped.
                        if (isDownloading(MjxDeviceClient.this)) {
                            setDownloading(MjxDeviceClient.this, false);
                            // For example, a first chunk of 1028 bytes writes 1024 and counts
                            // 1024. A first chunk of 4 bytes or fewer writes nothing but still
                            // clears the flag, so later chunks are written whole.
                            if (data != null && size > 4) {
                                setDownloadedBytes(MjxDeviceClient.this, getDownloadedBytes(MjxDeviceClient.this) + (size-4));
                                getFileBuffer(MjxDeviceClient.this).write(data, 4, size-4);
                            }
                        } else if (data != null && size > 0) {
                            setDownloadedBytes(MjxDeviceClient.this, getDownloadedBytes(MjxDeviceClient.this) + size);
                            getFileBuffer(MjxDeviceClient.this).write(data, 0, size);
                        }
                        MjxListener l = listener;
                        if (l != null) {
                            l.onDownloadProgress(MjxDeviceClient.this, getDownloadFileName(MjxDeviceClient.this), getDownloadFileType(MjxDeviceClient.this), ProState.Data, (getDownloadedBytes(MjxDeviceClient.this) * 1.0f) / finalTotalSize, finalTotalSize);
                        }
                    }
                });
            } else if (type.equals(DOWNLOAD_FILE_FINISH_RES)) {
                String downloadFinishName = object.has("filename") ? object.getString("filename") : null;
                // A finish reply for the file list never closes fileBuffer, so a file download
                // still open is not cut short by it.
                if (!TextUtils.isEmpty(downloadFinishName) && !downloadFinishName.contains(FILE_LIST_NAME) && this.fileBuffer.isOpen()) {
                    this.fileBuffer.close();
                }
            } else if (type.equals(SYNC_TIME_RES)) {
                this.pendingFlags &= ~FLAG_SYNC_TIME;
            } else {
                MjxListener l = this.listener;
                
                if (l != null) {
                    l.onJsonMessage(this, json);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns -1 for four bytes or fewer, -2 when the big-endian length is not positive or the
     * block is not yet complete, and otherwise 0. The block is consumed before it is parsed, so a
     * malformed body is still dropped.
     */
    public final int parseFileItems(StreamBuffer buffer, byte[] buff, int flag) {
        if (buffer == null || buff == null || buff.length <= 4) {
            return -1;
        }
        
        // Big-endian 4-byte length prefix.
        int content_len = ((((buff[0] & 0xFF) << 8 | (buff[1] & 0xFF)) << 8 | (buff[2] & 0xFF)) << 8) | (buff[3] & 0xFF);

        if (content_len <= 0 || content_len > buff.length-4) {
            return -2;
        }

        AppLog.debug(LOG_TAG, "文件节点:%d(0x%x)/%d", content_len, content_len, buff.length);
        buffer.consume(content_len+4);
        try {
            String fileItems = new String(buff, 4, content_len);
            String[] singalItem = fileItems.split("\n");
            if (singalItem != null && singalItem.length > 0) {
                List<String> fileNames = new ArrayList<>();
                for (int i = 0; i < singalItem.length; i++) {
                    if (singalItem[i] != null && singalItem[i].length() >= 1) {
                        String[] fileSubItems = singalItem[i].split(",");
                        if (fileSubItems != null && fileSubItems.length > 0) {
                            // Keeps the first comma field of each line when it contains a dot and
                            // does not start with one. For example, "a.jpg,123\n.x,1\nfoo" yields
                            // only a.jpg.
                            if (fileSubItems[0] != null && fileSubItems[0].contains(".") &&
                                    !fileSubItems[0].startsWith(".")) {
                                fileNames.add(fileSubItems[0]);
                                AppLog.debug(LOG_TAG, " + 文件节点:[%2d/%2d] %s", i, singalItem.length, fileSubItems[0]);
                            } else {
                                AppLog.error(LOG_TAG, " - 文件节点:[%2d/%2d] %s", i, singalItem.length, fileSubItems[0]);
                            }
                        }
                    }
                }
                MjxListener l = this.listener;
                if (l != null) {
                    l.onFileList(this, fileNames, flag);
                }
            }
        } catch (Exception ignored) {}

        return 0;
    }

    public String getRtspUrl(){
        // Null until a streamvideo_res reply has supplied a name, and again after streamVideo or
        // sendFontFile clears it.
        if (TextUtils.isEmpty(this.rtspName)) {
            return null;
        }
        return RTSP_URL_PREFIX + this.rtspName;
    }

    public int setRecordStatus(boolean status) {
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"setrecordstatus\",\"status\":%d}", status ? 1 : 0);
        return sendCommand(cmd);
    }

    /**
     * The stored name is never cleared, so every later call, such as from reset, resends the
     * finish command for the same file.
     */
    public final int finishDownload(){
        if (TextUtils.isEmpty(this.downloadFileName)) {
            return 0;
        }
        return downloadFileFinish(this.downloadFileName, this.downloadFileType);
    }

    /**
     * Frames the payload behind a 12-byte header and sends it to the device's UDP port. It returns
     * the total length on success and -1 otherwise. For example, a 4-byte payload gives 16,
     * written as 0x10, 0x00 in bytes 4-5. Only the low 16 bits of the total fit there.
     */
    public int sendUdpPacket(byte[] payload, int len) {
        if (payload == null || len <= 0 || payload.length < len) {
            return -1;
        }

        int total_len = len + 12;
        byte[] packet = new byte[total_len];

        packet[0] = '[';
        packet[1] = 'R';
        packet[2] = 't';
        packet[3] = '>';
        packet[4] = (byte) (total_len & 0xFF);
        packet[5] = (byte) ((total_len >> 8) & 0xFF);
        packet[6] = 0x01;
        packet[7] = this.sequence++;
        packet[8] = (byte) (CMD_EXTRA_CODE & 0xFF);
        packet[9] = (byte) ((CMD_EXTRA_CODE >> 8) & 0xFF);
        packet[10] = 0;
        packet[11] = 0;

        System.arraycopy(payload, 0, packet, 12, len);
        // The checksum is computed while byte 10 is still 0 and then stored in it, which is the
        // form verifyChecksum checks on receive.
        packet[10] = calcChecksum(packet);

        if (UDP_CLIENT.send(DEVICE_IP, UDP_DEVICE_PORT, packet)) {
            return total_len;
        }
        return -1;
    }

    public int setFlip(boolean status) {
        String str = String.format(Locale.ENGLISH, "{\"type\":\"setflip\",\"status\":%d}", status ? 1 : 0);
        return sendCommand(str);
    }

    /**
     * Returns -1 for null and -2 for uninitialized attributes; otherwise it returns the
     * sendCommand result.
     */
    public int setMediaAttr(MediaAttr attr) {
        if (attr == null) {
            return -1;
        } else if (!attr.hasInit) {
            return -2;
        } else {
            String setStr = attr.toJson();
            int ret = sendCommand(setStr);
            if (ret > 0) {
                this.pendingMediaAttr = attr;
            }
            return ret;
        }
    }

    public int setMirror(boolean status) {
        String str = String.format(Locale.ENGLISH, "{\"type\":\"setmirror\",\"status\":%d}", status ? 1 : 0);
        return sendCommand(str);
    }

    public int setSdFormat() {
        String str = "{\"type\":\"setsdformat\"}";
        return sendCommand(str);
    }

    /**
     * Clears the stream name first, so UDP packets are dropped until the reply to this request
     * supplies a new name. A res of 0 sends the request without the mask field.
     */
    public int streamVideo(int res) {
        this.rtspName = null;

        String cmd;

        if (res == 0) {
            cmd = String.format(Locale.ENGLISH, "{\"type\":\"streamvideo\",\"live\":%d,\"filename\":\"%s\",\"filetype\":%d}", 0, "", -1);
        } else {
            cmd = String.format(Locale.ENGLISH, "{\"type\":\"streamvideo\",\"live\":%d,\"mask\":\"j7Wl6WI\",\"filename\":\"%s\",\"filetype\":%d}", res, "", -1);
        }

        return sendCommand(cmd);
    }

    /**
     * Closes only the data clients that report a connection; the command and UDP clients stay
     * open. It always returns 0.
     */
    public int stopClients() {
        if (DOWNLOAD_CLIENT != null) {
            if (DOWNLOAD_CLIENT.isConnected()) {
                DOWNLOAD_CLIENT.close();
            }
        }
        if (PHOTO_LIST_CLIENT != null) {
            if (PHOTO_LIST_CLIENT.isConnected()) {
                PHOTO_LIST_CLIENT.close();
            }
        }
        return 0;
    }

    public int sendFontFile() {
        // Only a null name is refused; an empty name passes and is then cleared to null.
        if (this.rtspName == null) {
            return -1;
        }
        this.rtspName = null;
        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"sendfontfile\",\"filename\":\"%s\"}", "");
        return sendCommand(cmd);
    }

    public boolean isFirmwareType6() {
        return this.versionInfoReady && this.firmware == 6;
    }

    /**
     * Uses the same fold as logStreamCheck and sends the result as a streamcheck command. tlong2
     * starts at l1 but is always overwritten before it is read.
     */
    public int streamCheck(long l1, long l2)
    {
        long i = 0;
        long tlong1 = l1;
        long tlong2 = l1;
        AppLog.debug(LOG_TAG, "lxMjxPro streamcheck0 buff1: %d (0x%X)  buff2: %d (0x%X)", l1, l1, l2, l2);
        while (tlong1 >> 8 != 0) {
            tlong2 = (tlong1 &0xFF)+(tlong1 >> 8);
            i += tlong2;
            tlong1 = tlong2;
        }
        tlong1 = l2;
        while (tlong1 >> 8 != 0) {
            tlong2 = (tlong1 &0xFF)+(tlong1 >> 8);
            i += tlong2;
            tlong1 = tlong2;
        }
        AppLog.debug(LOG_TAG, "lxMjxPro streamcheck1 val: %d (0x%X)       customer_id: %d (0x%X)", i, i, l2, l2);
        String str = String.format(Locale.ENGLISH, "{\"type\":\"streamcheck\",\"val\":\"%d\",\"customer_id\":\"12%X\"}", i, l2);
        return sendCommand(str);
    }

    public boolean isFirmwareType4() {
        return this.versionInfoReady && this.firmware == 4;
    }

    public boolean isFirmwareType5() {
        return this.versionInfoReady && this.firmware == 5;
    }

    public boolean isFirmwareType1() {
        return this.versionInfoReady && this.firmware == 1;
    }

    public void syncStreamInfo(CameraBase.CameraSettings settings) {
        this.mediaAttr.syncTo(settings);
    }

    public boolean isReserved() {
         return false;
    }

    public int syncTime() {
        String tzStr;
        lxEglView.lxTm tm = lxEglView.getTm(false);
        // The sign comes from tz_minuteswest, with zero or negative giving "+". For example, -480
        // gives GMT+08:00 and 300 gives GMT-05:00. The +1900 and +1 offsets turn the year and
        // month fields into calendar values.
        int offsetMin = Math.abs(tm.tz_minuteswest);
        int year = tm.tm_year + 1900;
        int month = tm.tm_mon + 1;
        int day = tm.tm_mday;
        int hour = tm.tm_hour;
        int minute = tm.tm_min;
        int second = tm.tm_sec;

        if (tm.tz_minuteswest <= 0) {
            tzStr = "+";
        } else {
            tzStr = "-";
        }

        String cmd = String.format(Locale.ENGLISH, "{\"type\":\"synctime\",\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"min\":%d,\"sec\":%d,\"timezone\":\"GMT%s%02d:%02d\"}", year, month, day, hour, minute, second, tzStr, offsetMin / 60, offsetMin % 60);

        return sendCommand(cmd);
    }

    public int takePicture() {
        String cmd = "{\"type\":\"takepicture\"}";
        return sendCommand(cmd);
    }

    /**
     * Returns -1 for empty text, -2 when the TCP send does not return 0, and otherwise the
     * command's length in chars, which differs from the byte count sent when the text has
     * non-ASCII characters.
     */
    public int sendCommand(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            return -1;
        }
        int result = -2;

        if (TCP_CLIENT.send(cmd.getBytes()) == 0) {
            result = cmd.length();
        }
        String date = AppUtils.formatTime("yyyyMMdd HH:mm:ss", System.currentTimeMillis());
        AppLog.debug(LOG_TAG, "发送命令(%d) [%d]:%s  date:%s", result, cmd.length(), cmd, date);
        return result;
    }
}
