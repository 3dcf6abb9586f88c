/*
 * Stand-in for the vendor's push server, on 127.0.0.1. UDP (9966): records each client's
 * heartbeat (header, channel, command 0, length 16, the app's 16-byte uuid) as uuid -> address
 * and sends pushes there. TCP (9999): reads the packets YeePushUtils sends (header, version,
 * command, a 16-byte field, a big-endian length, that many bytes) and keeps the bindings:
 * 100 starts an app's device list on this server, 101 adds to it, 102 logs a user in on an app,
 * 107 unbinds an app from a device, 106 logs an app out, 103/104 share/unshare a device with a
 * user. Pushes are packets of 5 header bytes (header, 1, command, content length big-endian) and
 * the content: 0x67/0x68 (share/unshare) and 0x69 (the user logged in on another app) carry a
 * 16-byte id; push(deviceId, alarm(...)) stands for a camera's alarm (0x11).
 */
package standin;

import com.example.mirelia.network.ddpush.PushConstants;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    /** app uuid -> where its last heartbeat came from */
    public final Map<String, SocketAddress> clients = new ConcurrentHashMap<>();
    /** device id -> app uuids its pushes go to */
    public final Map<String, Set<String>> bindings = new ConcurrentHashMap<>();
    /** user id (no leading zeros) -> the app uuid the user is logged in on */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    private final int udpPort, tcpPort;
    private DatagramSocket udp;
    private ServerSocket tcp;

    public PushServer() {
        this(9966, 9999);
    }

    public PushServer(int udpPort, int tcpPort) {
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(udpPort, loopback);
        tcp = new ServerSocket(tcpPort, 50, loopback);
        daemon(this::receive);
        daemon(this::accept);
    }

    public void stop() throws IOException {
        udp.close();
        tcp.close();
    }

    /** Sends the packet to the clients bound to the device; answers how many it went to. */
    public int push(String deviceId, byte[] packet) {
        int sent = 0;
        for (String app : bound(deviceId)) {
            sent += send(app, packet);
        }
        return sent;
    }

    /** The 0x11 packet of a camera's alarm: type, value (battery), when (to the second). */
    public static byte[] alarm(String deviceId, int type, int value, Calendar time) {
        ByteBuffer content = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).put((byte) 0).put((byte) value).put(new byte[5])
                .putShort((short) time.get(Calendar.YEAR)).put((byte) (time.get(Calendar.MONTH) + 1))
                .put((byte) time.get(Calendar.DAY_OF_MONTH)).put((byte) time.get(Calendar.HOUR_OF_DAY))
                .put((byte) time.get(Calendar.MINUTE)).put((byte) time.get(Calendar.SECOND))
                .put(id16(deviceId));
        return packet(0x11, content.array());
    }

    static byte[] packet(int cmd, byte[] content) {
        return ByteBuffer.allocate(5 + content.length).put((byte) PushConstants.header).put((byte) 1)
                .put((byte) cmd).putShort((short) content.length).put(content).array();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (packet.getLength() >= 21 && buffer[0] == PushConstants.header && buffer[2] == 0) {
                    clients.put(uuid(buffer, 5), packet.getSocketAddress());
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] head = new byte[19];
                in.readFully(head);
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                handle(head[2] & 0xff, text(head, 3, 16), body);
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private synchronized void handle(int cmd, String field, byte[] body) {
        String bodyText = text(body, 0, body.length);
        switch (cmd) {
        case 100:
            for (Set<String> apps : bindings.values()) {
                apps.remove(uuid(body, 2));
            }
            // fall through: the list's first device
        case 101:
            bound(field).add(uuid(body, 2));
            break;
        case 107:
            bound(field).remove(uuid(body, 2));
            break;
        case 102:
            String previous = users.put(user(text(body, 18, 11)), uuid(body, 2));
            if (previous != null && !previous.equals(uuid(body, 2))) {
                send(previous, packet(0x69, Arrays.copyOfRange(body, 2, 18)));
            }
            break;
        case 106:
            users.values().remove(bodyText);
            for (Set<String> apps : bindings.values()) {
                apps.remove(bodyText);
            }
            break;
        case 103:
        case 104:
            String app = users.get(user(field));
            if (app != null) {
                if (cmd == 103) {
                    bound(bodyText).add(app);
                } else {
                    bound(bodyText).remove(app);
                }
                send(app, packet(cmd, id16(bodyText)));
            }
            break;
        }
    }

    private Set<String> bound(String deviceId) {
        return bindings.computeIfAbsent(deviceId, k -> ConcurrentHashMap.newKeySet());
    }

    private int send(String app, byte[] packet) {
        SocketAddress to = clients.get(app);
        if (to == null) {
            return 0;
        }
        try {
            udp.send(new DatagramPacket(packet, packet.length, to));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    private static String uuid(byte[] b, int offset) {
        ByteBuffer bb = ByteBuffer.wrap(b, offset, 16);
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    private static String text(byte[] b, int offset, int length) {
        int end = offset;
        while (end < offset + length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.US_ASCII);
    }

    private static String user(String padded) {
        return padded.replaceFirst("^0+", "");
    }

    private static byte[] id16(String id) {
        return Arrays.copyOf(id.getBytes(StandardCharsets.US_ASCII), 16);
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "PushServer");
        thread.setDaemon(true);
        thread.start();
    }
}
