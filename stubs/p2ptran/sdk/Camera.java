/*
 * Stand-in for the IP cameras that the vendor P2P SDK reaches (the device behind the p2ptransdk
 * stand-in), in-process. Cameras present are named by system property p2ptransdk.cameras:
 * "ID:password[:bell][:nocard],..." (a bell sleeps until woken; nocard: no SD card). Each keeps its
 * state for the life of the process: password, settings, SD card, clock, users online, whether it
 * is awake, the last command it got and what it heard on the talk session (find(id) shows them).
 * It answers each command from that state and streams its picture and sound to the sessions
 * (Session) of the clients logged in to it.
 */
package p2ptran.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Camera {
    static final String PROPERTY = "p2ptransdk.cameras";
    /** Its sound is G.711 A-law: AEInit/decoder type 0 (function[2] of the login answer). */
    static final int LAW = 0;
    private static final int MAX_USERS = 4;
    private static final int CARD_MB = 32768;
    private static final long DAY = 86400000L;
    /** Each day it records ten minutes from these times of day (UTC). */
    private static final long[] RECORDING_STARTS = {8 * 3600000L, 12 * 3600000L + 30 * 60000L, 20 * 3600000L + 15 * 60000L};
    private static final long RECORDING_LENGTH = 10 * 60000L;
    private static final byte[] TONE = Media.tone(LAW);
    private static final Map<String, Camera> known = new HashMap<String, Camera>();

    final String id;
    private final boolean bell;
    private final boolean card;
    private String password;
    private boolean awake;
    private int battery = 100;
    private int users;
    private long clockOffset;
    /** Recordings are on the card from this time on (first use, or the last format). */
    private long cardSince;
    private String ssid = "CameraAP";
    private short resolution = 1;
    private short frameRate = Media.FPS;
    private int gmtMinutes;
    private String timeZone = "UTC";
    private byte recordMode = 2;
    private byte motion = 2;
    private byte pir = 2;
    private byte mirror;
    private byte flip;
    private byte sound = 2;
    private byte workMode;
    private int lastCommand;
    private byte[] lastPayload = new byte[0];
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    private Camera(String[] spec) {
        List<String> flags = Arrays.asList(spec);
        id = spec[0];
        password = spec.length > 1 ? spec[1] : "";
        bell = flags.contains("bell");
        card = !flags.contains("nocard");
        awake = !bell;
        cardSince = now() - 7 * DAY;
    }

    /** The cameras on the network now, as the system property names them. */
    static synchronized List<Camera> present() {
        List<Camera> list = new ArrayList<Camera>();
        for (String spec : System.getProperty(PROPERTY, "").split(",")) {
            String[] fields = spec.trim().split(":");
            if (fields[0].isEmpty()) {
                continue;
            }
            Camera camera = known.get(fields[0]);
            if (camera == null) {
                camera = new Camera(fields);
                known.put(fields[0], camera);
            }
            list.add(camera);
        }
        return list;
    }

    /** The camera with this id if it is present, else null. */
    public static Camera find(String id) {
        for (Camera camera : present()) {
            if (camera.id.equals(id)) {
                return camera;
            }
        }
        return null;
    }

    /** The last command that reached it. */
    public synchronized int lastCommand() {
        return lastCommand;
    }

    /** The data of the last command. */
    public synchronized byte[] lastPayload() {
        return lastPayload.clone();
    }

    /** What it heard on talk sessions: 16-bit little-endian PCM, 8 kHz mono. */
    public synchronized byte[] heard() {
        return heard.toByteArray();
    }

    /** On the local network beside the address the SDK was given: x.y.z.(100 + its place). */
    String ip() {
        String local = p2ptransdk.localIp;
        return local.substring(0, local.lastIndexOf('.') + 1) + (100 + present().indexOf(this));
    }

    String address() {
        return ip() + "-9000";
    }

    synchronized boolean isAwake() {
        return awake;
    }

    /** Each wake-up of a sleeping bell costs it 1% battery. */
    synchronized void wakeUp() {
        if (!awake) {
            awake = true;
            battery = Math.max(0, battery - 1);
        }
    }

    /** A client found it: punching through (status 1), through (2), the login answer, users online. */
    synchronized void connect(p2ptransdk.Client client) {
        client.reader.push(4, 0, p2ptransdk.le(4).putInt(1));
        client.reader.push(4, 0, p2ptransdk.le(4).putInt(2));
        if (!password.equals(decrypt(client.password))) {
            client.reader.push(5, 0, p2ptransdk.le(4).putInt(2));
            return;
        }
        users++;
        client.camera = this;
        byte[] function = new byte[16];
        function[2] = LAW;
        // bit 0 full-duplex talk, bit 1 rate type, bit 2 status indicator
        function[3] = (byte) (bell ? 6 : 3);
        short capability = (short) (7 | (card ? 8 : 0) | (bell ? 16 : 0));
        client.reader.push(5, 0, p2ptransdk.le(28).putInt(0).putShort(capability).putShort((short) 16)
                .putShort((short) 100).putShort((short) 100).put(function));
        client.reader.push(6, 0, p2ptransdk.le(4).putShort((short) users).putShort((short) MAX_USERS));
    }

    synchronized void disconnect() {
        users = Math.max(0, users - 1);
    }

    synchronized void hear(byte[] data, int length) {
        byte[] pcm = Media.toPcm(LAW, data, 0, length);
        heard.write(pcm, 0, pcm.length);
    }

    /** The answer to a command (sent back as cmd + 1), from its state. */
    synchronized ByteBuffer command(p2ptransdk.Client client, int cmd, byte[] data) {
        lastCommand = cmd;
        lastPayload = data;
        ByteBuffer in = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        Session replay = client.replay;
        switch (cmd) {
            case 2000:
                return p2ptransdk.le(204).put(field(bell ? "BELL" : "IPC", 64)).put(field("V1.0.0", 64))
                        .put(field("p2ptransdk stand-in", 64)).putInt(card ? CARD_MB : 0).putInt(freeMb()).putInt(battery);
            case 2002:
                return recordings(in);
            case 2004:
                ssid = text(in, 32);
                return result(0);
            case 2006:
                return p2ptransdk.le(8).putShort((short) 0).putShort(resolution).putShort(frameRate).putShort((short) 0);
            case 2008:
                in.getShort();
                resolution = in.getShort();
                frameRate = in.getShort();
                return result(0);
            case 2014:
                if (!password.equals(decrypt(text(in, 32)))) {
                    return result(-1);
                }
                password = decrypt(text(in, 32));
                return result(0);
            case 2016:
                return p2ptransdk.le(260).putInt(gmtMinutes).put(field(timeZone, 256));
            case 2018:
                gmtMinutes = in.getInt();
                timeZone = text(in, 256);
                return result(0);
            case 2020:
                clockOffset = p2ptransdk.toMillis(in.getInt(), in.getInt()) - System.currentTimeMillis();
                return result(0);
            case 2022:
                if (!card) {
                    return result(-1);
                }
                cardSince = now();
                return result(0);
            case 2024:
                return p2ptransdk.le(4).putShort((short) 0).put(recordMode).put((byte) remainingDays());
            case 2026:
                in.getShort();
                recordMode = in.get();
                return result(0);
            case 2028:
                return p2ptransdk.le(4).putShort((short) 0).put(motion).put((byte) (motion > 0 ? 1 : 0));
            case 2030:
                in.getShort();
                motion = in.get();
                return result(0);
            case 2032:
                return p2ptransdk.le(4).putShort((short) 0).put(pir).put((byte) (pir > 0 ? 1 : 0));
            case 2034:
                in.getShort();
                pir = in.get();
                return result(0);
            case 2036:
                return result(replay == null ? -1 : replay.play(this, in));
            case 2038:
                return result(replay == null ? -1 : replay.pause());
            case 2040:
                return result(replay == null ? -1 : replay.stop());
            case 2042:
                return p2ptransdk.le(32).put(field(ssid, 32));
            case 2074:
                return p2ptransdk.le(4).putShort((short) 0).put(mirror).put(flip);
            case 2076:
                in.getShort();
                mirror = in.get();
                flip = in.get();
                return result(0);
            case 2080:
                in.getShort();
                sound = in.get();
                return result(0);
            case 2082:
                return p2ptransdk.le(4).putShort((short) 0).put(sound).put((byte) (sound > 0 ? 1 : 0));
            case 2102:
                in.getShort();
                workMode = in.get();
                return result(0);
            case 2104:
                return p2ptransdk.le(4).putShort((short) 0).put(workMode).put((byte) 0);
            default: // 2048 orientation, 2060/2062 upgrade: taken in, kept as the last command
                return result(0);
        }
    }

    /** 2002: the recordings between two times, from a begin index; begin index -1 without a card. */
    private ByteBuffer recordings(ByteBuffer in) {
        in.position(24);
        int first = in.getInt();
        long from = p2ptransdk.toMillis(in.getInt(), in.getInt());
        long to = p2ptransdk.toMillis(in.getInt(), in.getInt());
        List<Long> begins = new ArrayList<Long>();
        for (long day = Math.floorDiv(from, DAY) * DAY; card && day <= to; day += DAY) {
            for (long start : RECORDING_STARTS) {
                if (day + start >= from && day + start <= to && keeps(day + start, day + start + RECORDING_LENGTH)) {
                    begins.add(day + start);
                }
            }
        }
        int count = Math.max(0, begins.size() - first);
        ByteBuffer out = p2ptransdk.le(28 + 36 * count).putShort((short) (card ? first : -1)).putShort((short) count)
                .put(field(id, 24));
        for (long begin : begins.subList(begins.size() - count, begins.size())) {
            long end = begin + RECORDING_LENGTH;
            // file handle: begin and end, each low then high
            out.putInt((int) begin).putInt((int) (begin >>> 32)).putInt((int) end).putInt((int) (end >>> 32));
            out.putInt((int) (begin >>> 32)).putInt((int) begin).putInt((int) (end >>> 32)).putInt((int) end);
            out.putInt((int) (RECORDING_LENGTH / 1000 * 40000));
        }
        return out;
    }

    /** Whether this recording is on its card: made, and not formatted away. */
    synchronized boolean keeps(long begin, long end) {
        long start = Math.floorMod(begin, DAY);
        boolean scheduled = false;
        for (long s : RECORDING_STARTS) {
            scheduled |= s == start;
        }
        return card && scheduled && end == begin + RECORDING_LENGTH && begin >= cardSince && end <= now();
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private int freeMb() {
        int used = (int) Math.min(CARD_MB, (now() - cardSince) / DAY * dayMb());
        return card ? CARD_MB - used : 0;
    }

    private int dayMb() {
        return recordMode == 2 ? 2048 : 512;
    }

    private int remainingDays() {
        return card && recordMode != 0 ? Math.min(127, freeMb() / dayMb()) : 0;
    }

    private static ByteBuffer result(int value) {
        return p2ptransdk.le(4).putInt(value);
    }

    static byte[] field(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
    }

    private static String text(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        int end = 0;
        while (end < length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    private static String decrypt(String text) {
        byte[] out = new byte[1024];
        int length = p2ptransdk.Decrypt(text, out);
        return length < 0 ? null : new String(out, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * A session a client opened (P2PCreateSession): type 1 live video, 4 (+ 65536 a channel) live
     * audio, 3 replay (after 2036, until 2038 pauses or 2040 stops it), 2 talk (P2PSessionSend).
     * While the client is logged in, it pushes frames to its reader at their pace: video 15 a
     * second, audio one 40 ms frame at a time.
     */
    static final class Session implements Runnable {
        final p2ptransdk.Client client;
        private final int kind;
        private final p2ptransdk.Reader reader;
        private volatile boolean closed;
        private boolean playing;
        private long startedAt;
        private int video;
        private int audio;
        /** Replay: the recording, and the time in it where playing started. */
        private long fileBegin;
        private long fileEnd;
        private long from;

        Session(p2ptransdk.Client client, int type, p2ptransdk.Reader reader) {
            this.client = client;
            this.kind = type & 0xffff;
            this.reader = reader;
            playing = kind != 3;
            startedAt = System.currentTimeMillis();
            if (kind != 2 && reader != null) {
                Thread thread = new Thread(this, "camera session " + type);
                thread.setDaemon(true);
                thread.start();
            }
        }

        void close() {
            closed = true;
        }

        @Override
        public void run() {
            while (!closed) {
                if (!pushNext()) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        /** Pushes the next frame that is due; false when none is. */
        private synchronized boolean pushNext() {
            if (client.camera == null || !playing) {
                return false;
            }
            long elapsed = System.currentTimeMillis() - startedAt;
            if (kind != 4 && video * 1000L / Media.FPS <= elapsed) {
                long time = from + video * 1000L / Media.FPS;
                if (kind == 3 && time >= fileEnd) {
                    playing = false;
                    return false;
                }
                byte[] h264 = Media.videoFrame(video);
                short key = (short) (Media.isKeyFrame(video) ? 1 : 0);
                ByteBuffer frame = p2ptransdk.le(28 + h264.length);
                if (kind == 3) {
                    frame.putShort((short) 0).putShort((short) 1).putInt((int) (time >>> 32)).putInt((int) time)
                            .putShort(key).putShort((short) 0).putInt(Media.WIDTH).putInt(Media.HEIGHT).putInt(0);
                } else {
                    frame.putShort((short) 1).putShort((short) 1).putInt(28).putInt(1)
                            .putShort(key).putShort((short) 0).putInt(video).putInt((int) (time - from)).putInt(0);
                }
                reader.push(kind, 0, frame.put(h264));
                video++;
                return true;
            }
            if (kind != 1 && audio * 40L <= elapsed) {
                long time = from + audio * 40L;
                ByteBuffer frame = p2ptransdk.le(20 + TONE.length);
                if (kind == 3) {
                    frame.putShort((short) 0).putShort((short) 2).putInt((int) (time >>> 32)).putInt((int) time)
                            .putShort((short) LAW).putShort((short) 0).putInt(8000);
                } else {
                    frame.putShort((short) 1).putShort((short) 2).putInt(20).putInt(1)
                            .putShort((short) LAW).putShort((short) audio).putInt((int) (time - from));
                }
                reader.push(kind, 0, frame.put(TONE));
                audio++;
                return true;
            }
            return false;
        }

        /** 2036: file handle and start time (high, low); a zero handle goes on with the paused recording. */
        synchronized int play(Camera camera, ByteBuffer in) {
            int[] handle = {in.getInt(), in.getInt(), in.getInt(), in.getInt()};
            long time = p2ptransdk.toMillis(in.getInt(), in.getInt());
            if (handle[0] != 0 || handle[1] != 0) {
                fileBegin = p2ptransdk.toMillis(handle[1], handle[0]);
                fileEnd = p2ptransdk.toMillis(handle[3], handle[2]);
                from = fileBegin;
            }
            if (fileEnd == 0 || !camera.keeps(fileBegin, fileEnd)) {
                return -1;
            }
            if (time >= fileBegin && time < fileEnd) {
                from = time;
            }
            startedAt = System.currentTimeMillis();
            video = 0;
            audio = 0;
            playing = true;
            return 0;
        }

        synchronized int pause() {
            if (playing) {
                from += video * 1000L / Media.FPS;
                playing = false;
            }
            return 0;
        }

        synchronized int stop() {
            playing = false;
            fileBegin = 0;
            fileEnd = 0;
            return 0;
        }
    }
}
