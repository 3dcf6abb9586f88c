/*
 * Stand-in for the camera maker's P2P SDK (p2ptran.sdk.p2ptransdk): its static calls as the
 * project makes them, doing the work in-process. Handles are ints naming objects (readers, frames,
 * clients, search sessions, sessions, decoders, MP4 writers); a reader is a frame queue; a frame
 * carries msg, userData and bytes. The cameras it reaches are the Camera stand-ins (system property
 * p2ptransdk.cameras). JCodec decodes the H.264 (decoder type 1, I420 result) and writes MP4;
 * G.711 goes both ways (decoder type 10, AEInit/AEEncode). Times are 64-bit milliseconds from the
 * fields taken as UTC, split into a high and a low int.
 */
package p2ptran.sdk;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public class p2ptransdk {
    private static final Map<Integer, Object> objects = new ConcurrentHashMap<Integer, Object>();
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static volatile Reader searchReader;
    /** The local address the library handed over; the cameras sit beside it. */
    static volatile String localIp = "127.0.0.1";
    private static volatile int encodeType;

    public static int InitP2P(String param) {
        return 0;
    }

    public static int DeInitP2P() {
        return 0;
    }

    public static int InitFrameDecoderLib() {
        return 0;
    }

    public static int DeInitFrameDecoderLib() {
        return 0;
    }

    public static int P2PSetLocalAddr(String ip, int port) {
        localIp = ip;
        return 0;
    }

    /** Frees any object; a client logs out, a session stops, an MP4 writer closes. */
    public static int P2PDeleteObject(int handle) {
        Object object = objects.remove(handle);
        if (object instanceof Client) {
            logout((Client) object);
        } else if (object instanceof Camera.Session) {
            Camera.Session session = (Camera.Session) object;
            session.close();
            if (session.client.replay == session) {
                session.client.replay = null;
            }
        } else if (object instanceof Mp4) {
            ((Mp4) object).close();
        }
        return object == null ? -1 : 0;
    }

    // readers and frames

    public static int P2PCreateReader() {
        return add(new Reader());
    }

    /** Takes the frame at the head of the queue: its handle, or 0 when the queue is empty. */
    public static int P2PReaderGetFrame(int reader) {
        Reader r = get(reader, Reader.class);
        Frame frame = r == null ? null : r.frames.poll();
        return frame == null ? 0 : add(frame);
    }

    public static int P2PReaderGetSize(int reader) {
        Reader r = get(reader, Reader.class);
        return r == null ? 0 : r.frames.size();
    }

    public static int P2PReaderFreeFrame(int frame) {
        return objects.remove(frame) instanceof Frame ? 0 : -1;
    }

    public static int P2PFrameGetLength(int frame) {
        Frame f = get(frame, Frame.class);
        return f == null ? -1 : f.data.length;
    }

    public static int P2PFrameGetMsg(int frame) {
        Frame f = get(frame, Frame.class);
        return f == null ? -1 : f.msg;
    }

    public static int P2PFrameGetUserData(int frame) {
        Frame f = get(frame, Frame.class);
        return f == null ? -1 : f.userData;
    }

    public static int P2PFrameGetData(int frame, byte[] data, int length) {
        Frame f = get(frame, Frame.class);
        if (f == null) {
            return -1;
        }
        int n = Math.min(Math.min(length, f.data.length), data.length);
        System.arraycopy(f.data, 0, data, 0, n);
        return n;
    }

    // finding cameras on the LAN

    public static int P2PStartSearchClient(int reader, int port) {
        searchReader = get(reader, Reader.class);
        return searchReader == null ? -1 : 0;
    }

    public static int P2PStopSearchClient() {
        searchReader = null;
        return 0;
    }

    /** Each camera present answers the scan: msg 3, a 64-byte id and a 32-byte IP. */
    public static int P2PClientScan() {
        Reader reader = searchReader;
        if (reader == null) {
            return -1;
        }
        List<Camera> cameras = Camera.present();
        for (Camera camera : cameras) {
            reader.push(3, 0, le(96).put(Camera.field(camera.id, 64)).put(Camera.field(camera.ip(), 32)));
        }
        return cameras.size();
    }

    /** Wakes the bell camera with this id: 0 when the wake-up reached it, 1 when it is not present. */
    public static int P2PWakeup(String ip, String deviceId) {
        Camera camera = Camera.find(deviceId);
        if (camera == null) {
            return 1;
        }
        camera.wakeUp();
        return 0;
    }

    /** 0 when the camera with this id is present and awake (live), 1 when it sleeps or is absent. */
    public static int P2PGetLive(String ip, String deviceId) {
        Camera camera = Camera.find(deviceId);
        return camera != null && camera.isAwake() ? 0 : 1;
    }

    // clients: login, commands

    public static int P2PCreateClient(int reader, int p1, int p2, int timeout1, int timeout2) {
        Reader r = get(reader, Reader.class);
        return r == null ? 0 : add(new Client(r));
    }

    public static int P2PCreateSearchSession(int reader, String deviceId) {
        Reader r = get(reader, Reader.class);
        return r == null ? 0 : add(new Search(r, deviceId));
    }

    /** Starts the login: msg 1 asks the library to search the camera out (P2PClientSearch). */
    public static int P2PClientLogin(int client, String addr, int port, String deviceId, String user, String password) {
        Client c = get(client, Client.class);
        if (c == null) {
            return -1;
        }
        c.deviceId = deviceId;
        c.password = password;
        c.reader.push(1, 0, le(0));
        return 0;
    }

    /** A camera present and awake answers with msg 2, its address; others never answer. */
    public static int P2PClientSearch(int searchSession) {
        Search search = get(searchSession, Search.class);
        Camera camera = search == null ? null : Camera.find(search.deviceId);
        if (camera == null || !camera.isAwake()) {
            return -1;
        }
        search.reader.push(2, 0, le(64).put(Camera.field(camera.address(), 64)));
        return 0;
    }

    /** Connects to the camera found: msgs 4 (status 1, 2), 5 (login result), 6 (users online). */
    public static int P2PClientSetAddr(int client, String addr) {
        Client c = get(client, Client.class);
        Camera camera = c == null ? null : Camera.find(c.deviceId);
        if (camera == null) {
            return -1;
        }
        camera.connect(c);
        return 0;
    }

    public static int P2PClientReconnect(int client, int timeout1, int timeout2) {
        return get(client, Client.class) == null ? -1 : 0;
    }

    public static int P2PClientLogout(int client) {
        Client c = get(client, Client.class);
        if (c == null) {
            return -1;
        }
        logout(c);
        return 0;
    }

    /** The camera answers with msg cmd + 1 and userData requestId; -1 when not logged in. */
    public static int P2PClientSend(int client, int cmd, int requestId, byte[] data, int length) {
        Client c = get(client, Client.class);
        Camera camera = c == null ? null : c.camera;
        if (camera == null) {
            return -1;
        }
        byte[] payload = data == null ? new byte[0] : Arrays.copyOf(data, length);
        c.reader.push(cmd + 1, requestId, camera.command(c, cmd, payload));
        return 0;
    }

    // sessions

    public static int P2PCreateSession(int client, int type, int reader, byte[] param, int paramLength, int p1, int bufferSize) {
        Client c = get(client, Client.class);
        if (c == null) {
            return 0;
        }
        Camera.Session session = new Camera.Session(c, type, get(reader, Reader.class));
        if (type == 3) {
            c.replay = session;
        }
        return add(session);
    }

    /** Talk: G.711 to the camera, which keeps what it heard. */
    public static int P2PSessionSend(int session, byte[] data, int length) {
        Camera.Session s = get(session, Camera.Session.class);
        Camera camera = s == null ? null : s.client.camera;
        if (camera == null) {
            return -1;
        }
        camera.hear(data, length);
        return length;
    }

    // decoders

    public static int P2PCreateFrameDecoder(int type, int p1, int bufferSize) {
        return add(new Decoder(type));
    }

    public static int P2PDeleteFrameDecoder(int decoder) {
        return P2PDeleteObject(decoder);
    }

    /** 98 (and 0, the players' start value) leave the picture as it is; n adds 98 - n to Y. */
    public static int P2PSetYOffset(int decoder, int offset) {
        Decoder d = get(decoder, Decoder.class);
        if (d == null) {
            return -1;
        }
        d.yOffset = offset;
        return 0;
    }

    /** Decodes a frame (28-byte video or 20-byte audio header first); > 0 when a result is kept. */
    public static int P2PFrameDecode(int decoder, byte[] data, int length) {
        Decoder d = get(decoder, Decoder.class);
        return d == null ? -1 : d.decode(data, length);
    }

    public static int P2PGetResultHeaderLength(int decoder) {
        Decoder d = get(decoder, Decoder.class);
        return d == null ? 0 : d.copy(true, null, 0);
    }

    public static int P2PGetResultHeader(int decoder, byte[] data, int length) {
        Decoder d = get(decoder, Decoder.class);
        return d == null ? -1 : d.copy(true, data, length);
    }

    public static int P2PGetResultByteData(int decoder, byte[] data, int length) {
        Decoder d = get(decoder, Decoder.class);
        return d == null ? -1 : d.copy(false, data, length);
    }

    public static int P2PReleaseResultData(int decoder) {
        Decoder d = get(decoder, Decoder.class);
        if (d == null) {
            return -1;
        }
        d.release();
        return 0;
    }

    // audio encoding

    /** 0 selects G.711 A-law, 1 mu-law. */
    public static int AEInit(int type) {
        encodeType = type;
        return 0;
    }

    /** 16-bit little-endian PCM in, one G.711 byte a sample out; returns the bytes written. */
    public static int AEEncode(byte[] dataIn, byte[] dataOut, int length) {
        int n = Math.min(length / 2, dataOut.length);
        for (int i = 0; i < n; i++) {
            dataOut[i] = Media.encode(encodeType, (short) (dataIn[2 * i] & 0xff | dataIn[2 * i + 1] << 8));
        }
        return n;
    }

    // time

    public static int Time2HL(int year, int month, int day, int hour, int minute, int second, int millisecond, int[] out) {
        long time = LocalDateTime.of(year, month, day, hour, minute, second).toEpochSecond(ZoneOffset.UTC) * 1000 + millisecond;
        out[0] = (int) time;
        out[1] = (int) (time >>> 32);
        return 0;
    }

    /** Year, month, day, hour, minute, second, millisecond (UTC) of the time. */
    public static int HL2Time(int highTime, int lowTime, int[] timeArray) {
        long time = toMillis(highTime, lowTime);
        LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(time, 1000), 0, ZoneOffset.UTC);
        int[] fields = {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(),
                (int) Math.floorMod(time, 1000)};
        System.arraycopy(fields, 0, timeArray, 0, fields.length);
        return 0;
    }

    static long toMillis(int high, int low) {
        return (long) high << 32 | (low & 0xffffffffL);
    }

    // files

    /** MP4 of the live video frames handed in, from the first key frame on. */
    public static int MP4Open(String fileName, int bufferSize, int param) {
        try {
            return add(new Mp4(NIOUtils.writableChannel(new File(fileName))));
        } catch (IOException e) {
            return 0;
        }
    }

    public static int MP4AddFrame(int mp4, int frame) {
        Mp4 m = get(mp4, Mp4.class);
        Frame f = get(frame, Frame.class);
        return m == null || f == null ? -1 : m.add(f.data);
    }

    public static int MP4Flush(int mp4) {
        return get(mp4, Mp4.class) == null ? -1 : 0;
    }

    public static int MP4Close(int mp4) {
        Object m = objects.remove(mp4);
        return m instanceof Mp4 ? ((Mp4) m).close() : -1;
    }

    /** Creates the file; nothing writes AVI here. */
    public static int AVIOpen(String fileName) {
        File file = new File(fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            return 0;
        }
        return add(file);
    }

    private static final SecretKeySpec KEY = new SecretKeySpec("p2ptransdk-stand".getBytes(StandardCharsets.US_ASCII), "AES");

    /** AES of the UTF-8 text, written as Base64 text with a 0 after it; returns its length. */
    public static int Encrypt(String text, byte[] out) {
        return crypt(Cipher.ENCRYPT_MODE, text, out);
    }

    /** The reverse of Encrypt: the text, UTF-8 and 0-terminated in out; -1 when it isn't ours. */
    public static int Decrypt(String text, byte[] out) {
        return crypt(Cipher.DECRYPT_MODE, text, out);
    }

    private static int crypt(int mode, String text, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            byte[] result = mode == Cipher.ENCRYPT_MODE
                    ? Base64.getEncoder().encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                    : cipher.doFinal(Base64.getDecoder().decode(text.trim()));
            if (result.length >= out.length) {
                return -1;
            }
            System.arraycopy(result, 0, out, 0, result.length);
            out[result.length] = 0;
            return result.length;
        } catch (Exception e) {
            return -1;
        }
    }

    // the objects behind the handles

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int add(Object object) {
        int handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    private static <T> T get(int handle, Class<T> type) {
        Object object = objects.get(handle);
        return type.isInstance(object) ? type.cast(object) : null;
    }

    private static void logout(Client client) {
        Camera camera;
        synchronized (client) {
            camera = client.camera;
            client.camera = null;
        }
        if (camera != null) {
            camera.disconnect();
        }
    }

    static final class Frame {
        final int msg;
        final int userData;
        final byte[] data;

        Frame(int msg, int userData, byte[] data) {
            this.msg = msg;
            this.userData = userData;
            this.data = data;
        }
    }

    static final class Reader {
        final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();

        void push(int msg, int userData, ByteBuffer data) {
            frames.add(new Frame(msg, userData, Arrays.copyOf(data.array(), data.position())));
        }
    }

    static final class Client {
        final Reader reader;
        volatile String deviceId;
        volatile String password;
        /** The camera it is logged in to, or null. */
        volatile Camera camera;
        volatile Camera.Session replay;

        Client(Reader reader) {
            this.reader = reader;
        }
    }

    private static final class Search {
        final Reader reader;
        final String deviceId;

        Search(Reader reader, String deviceId) {
            this.reader = reader;
            this.deviceId = deviceId;
        }
    }

    /**
     * Type 1: H.264 to I420, result header short 0, short 1, int 28, int 1, int 0, int width, int
     * height, int dataLen; kept until released. Type 10: G.711 to PCM, header short 0, short 2,
     * int 20, int 1, short 16 (bits), short 1 (channels), int dataLen; each decode replaces it.
     */
    private static final class Decoder {
        final int type;
        volatile int yOffset;
        private H264Decoder h264;
        private byte[][] planes;
        private byte[] header;
        private byte[] result;

        Decoder(int type) {
            this.type = type;
        }

        synchronized int decode(byte[] frame, int length) {
            if (type == 10) {
                int law = frame[12] & 0xff | frame[13] << 8;
                result = Media.toPcm(law, frame, 20, length - 20);
                header = le(20).putShort((short) 0).putShort((short) 2).putInt(20).putInt(1)
                        .putShort((short) 16).putShort((short) 1).putInt(result.length).array();
                return result.length;
            }
            if (h264 == null) {
                h264 = new H264Decoder();
                planes = new byte[3][1920 * 1088];
            }
            Picture picture;
            try {
                picture = h264.decodeFrame(ByteBuffer.wrap(Arrays.copyOfRange(frame, 28, length)), planes);
            } catch (RuntimeException e) {
                return 0;
            }
            if (picture == null) {
                return 0;
            }
            int width = picture.getCroppedWidth();
            int height = picture.getCroppedHeight();
            int shift = yOffset == 0 ? 0 : 98 - yOffset;
            byte[] i420 = new byte[width * height * 3 / 2];
            int at = 0;
            for (int plane = 0; plane < 3; plane++) {
                int w = plane == 0 ? width : width / 2;
                int h = plane == 0 ? height : height / 2;
                int stride = picture.getPlaneWidth(plane);
                byte[] data = picture.getPlaneData(plane);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int value = data[y * stride + x] + 128 + (plane == 0 ? shift : 0);
                        i420[at++] = (byte) Math.max(0, Math.min(255, value));
                    }
                }
            }
            result = i420;
            header = le(28).putShort((short) 0).putShort((short) 1).putInt(28).putInt(1).putInt(0)
                    .putInt(width).putInt(height).putInt(i420.length).array();
            return i420.length;
        }

        /** Copies the result header (or data) out; with no array, its length; 0 with no result. */
        synchronized int copy(boolean head, byte[] data, int length) {
            byte[] from = head ? header : result;
            if (from == null) {
                return 0;
            }
            if (data == null) {
                return from.length;
            }
            int n = Math.min(Math.min(length, from.length), data.length);
            System.arraycopy(from, 0, data, 0, n);
            return n;
        }

        synchronized void release() {
            header = null;
            result = null;
        }
    }

    private static final class Mp4 {
        private final SeekableByteChannel channel;
        private MP4Muxer muxer;
        private MuxerTrack track;
        private long firstTime;
        private int frames;

        Mp4(SeekableByteChannel channel) {
            this.channel = channel;
        }

        /** A live video frame: 28-byte header (media_type 1 = key frame, ts in ms), then H.264. */
        synchronized int add(byte[] frame) {
            ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            boolean key = header.getShort(12) == 1;
            if (header.getShort(2) != 1 || (track == null && !key)) {
                return 0;
            }
            ByteBuffer h264 = ByteBuffer.wrap(Arrays.copyOfRange(frame, 28, frame.length));
            try {
                if (track == null) {
                    muxer = MP4Muxer.createMP4MuxerToChannel(channel);
                    track = muxer.addVideoTrack(Codec.H264, new H264Decoder().getCodecMeta(h264.duplicate()));
                    firstTime = header.getInt(20);
                }
                track.addFrame(Packet.createPacket(h264, header.getInt(20) - firstTime, 1000, 1000 / Media.FPS, frames++,
                        key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            } catch (IOException e) {
                return -1;
            }
            return 1;
        }

        synchronized int close() {
            try {
                if (muxer != null) {
                    muxer.finish();
                }
                channel.close();
            } catch (IOException e) {
                return -1;
            }
            return 0;
        }
    }
}
