package standin.router;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the router stand-in (stubs/router): the router's answer to neighbour discovery, on a UDP
 * port of this machine. Each probe (4 zero bytes) is answered, to the address it came from, by the
 * probe's 4 bytes followed by records of [0][tag][length, 2 bytes][value]: MAC (tag 1), identity
 * (5), version (7) and board (12) from the data. The reply's source address tells the router's.
 */
final class Discovery implements Runnable {
    private static final int TAG_MAC = 1;
    private static final int TAG_IDENTITY = 5;
    private static final int TAG_VERSION = 7;
    private static final int TAG_BOARD = 12;

    private final DatagramSocket socket;
    private final RouterData data;

    Discovery(DatagramSocket socket, RouterData data) {
        this.socket = socket;
        this.data = data;
    }

    void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[64];
        DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
        while (true) {
            try {
                probe.setLength(buffer.length);
                socket.receive(probe);
                if (probe.getLength() == 4 && buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0 && buffer[3] == 0) {
                    byte[] reply = reply();
                    socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private byte[] reply() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[4], 0, 4);
        record(out, TAG_MAC, data.mac);
        record(out, TAG_IDENTITY, data.identity.getBytes(StandardCharsets.UTF_8));
        record(out, TAG_VERSION, data.version.getBytes(StandardCharsets.UTF_8));
        record(out, TAG_BOARD, data.board.getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(0);
        out.write(tag);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }
}
