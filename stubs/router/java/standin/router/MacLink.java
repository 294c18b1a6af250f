package standin.router;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the router stand-in (stubs/router): the router's end of the UDP/MAC link, on a UDP port
 * of this machine. Every datagram has a 22-byte header: [0] 1, [1] kind (0 open, 1 data, 2 ack),
 * source MAC 2..7, destination MAC 8..13, session 14..15, 0x0F90 at 16..17, and at 18..21 the
 * byte offset of the data in its stream (an ack: the next offset expected). Only frames sent to
 * the router's MAC count. Each open starts a new stream pair for the client's MAC; the router
 * acks it at once, takes data in order only, and resends what is not acked every 500 ms. The
 * streams carry messages in chunks (Chunks). Replies go to the address the client sent from.
 */
final class MacLink implements Runnable {
    private static final int HEADER = 22;
    private static final int MAX_DATA = 1450;
    private static final int RESEND_MS = 500;
    private static final int OPEN = 0;
    private static final int DATA = 1;
    private static final int ACK = 2;

    private final DatagramSocket socket;
    private final byte[] mac;
    private final RouterStandIn router;
    private final Map<String, Peer> peers = new HashMap<>();
    private volatile boolean running = true;

    MacLink(DatagramSocket socket, byte[] mac, RouterStandIn router) throws IOException {
        this.socket = socket;
        this.mac = mac;
        this.router = router;
        socket.setSoTimeout(100);
    }

    void stop() {
        running = false;
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
                if (packet.getLength() >= HEADER) {
                    onFrame(buffer, packet.getLength(), packet.getSocketAddress());
                }
            } catch (SocketTimeoutException e) {
                // time to resend
            } catch (IOException e) {
                break;
            }
            synchronized (peers) {
                for (Peer peer : peers.values()) {
                    peer.resendIfDue();
                }
            }
        }
        synchronized (peers) {
            for (Peer peer : peers.values()) {
                peer.session.close();
            }
            peers.clear();
        }
    }

    private void onFrame(byte[] frame, int length, SocketAddress from) {
        if (frame[0] != 1 || !Arrays.equals(Arrays.copyOfRange(frame, 8, 14), mac)) {
            return;
        }
        byte[] peerMac = Arrays.copyOfRange(frame, 2, 8);
        String key = macText(peerMac);
        int seq = ((frame[18] & 0xFF) << 24) | ((frame[19] & 0xFF) << 16) | ((frame[20] & 0xFF) << 8) | (frame[21] & 0xFF);
        Peer peer;
        synchronized (peers) {
            if (frame[1] == OPEN) {
                Peer old = peers.remove(key);
                if (old != null) {
                    old.session.close();
                }
                peer = new Peer(peerMac, frame[14], frame[15], from);
                peers.put(key, peer);
                peer.sendFrame(ACK, 0, null, 0, 0);
                return;
            }
            peer = peers.get(key);
        }
        if (peer == null) {
            return;
        }
        if (frame[1] == DATA) {
            peer.onData(seq, frame, length);
        } else if (frame[1] == ACK) {
            peer.onAck(seq);
        }
    }

    private static String macText(byte[] mac) {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    private final class Peer implements RouterStandIn.Wire {
        private final byte[] peerMac;
        private final byte sessionHigh;
        private final byte sessionLow;
        private final SocketAddress address;
        private final Session session;
        private final Chunks.Reader reader;
        private int received = 0;
        // what was sent and is not acked yet starts at offset acked
        private byte[] unacked = new byte[0];
        private int acked = 0;
        private int sent = 0;
        private long lastSent = 0;

        Peer(byte[] peerMac, byte sessionHigh, byte sessionLow, SocketAddress address) {
            this.peerMac = peerMac;
            this.sessionHigh = sessionHigh;
            this.sessionLow = sessionLow;
            this.address = address;
            this.session = new Session(router, this);
            this.reader = new Chunks.Reader(session::onMessage);
        }

        void onData(int seq, byte[] frame, int length) {
            synchronized (this) {
                if (seq == received) {
                    received += length - HEADER;
                } else {
                    sendFrame(ACK, received, null, 0, 0);
                    return;
                }
                sendFrame(ACK, received, null, 0, 0);
            }
            // outside the lock: the session answers through send()
            reader.feed(frame, HEADER, length - HEADER);
        }

        synchronized void onAck(int next) {
            int count = next - acked;
            if (count > 0 && next <= acked + unacked.length) {
                unacked = Arrays.copyOfRange(unacked, count, unacked.length);
                acked = next;
                if (sent < acked) {
                    sent = acked;
                }
                pump();
            }
        }

        @Override
        public synchronized void send(byte[] message) {
            byte[] chunks = Chunks.frame(message);
            byte[] all = Arrays.copyOf(unacked, unacked.length + chunks.length);
            System.arraycopy(chunks, 0, all, unacked.length, chunks.length);
            unacked = all;
            pump();
        }

        synchronized void resendIfDue() {
            if (sent > acked && System.currentTimeMillis() - lastSent > RESEND_MS) {
                sent = acked;
                pump();
            }
        }

        private void pump() {
            while (sent < acked + unacked.length) {
                int offset = sent - acked;
                int count = Math.min(MAX_DATA, unacked.length - offset);
                sendFrame(DATA, sent, unacked, offset, count);
                sent += count;
            }
        }

        private void sendFrame(int kind, int seq, byte[] data, int offset, int count) {
            byte[] frame = new byte[HEADER + count];
            frame[0] = 1;
            frame[1] = (byte) kind;
            System.arraycopy(mac, 0, frame, 2, 6);
            System.arraycopy(peerMac, 0, frame, 8, 6);
            frame[14] = sessionHigh;
            frame[15] = sessionLow;
            frame[16] = 0x0F;
            frame[17] = (byte) 0x90;
            frame[18] = (byte) (seq >> 24);
            frame[19] = (byte) (seq >> 16);
            frame[20] = (byte) (seq >> 8);
            frame[21] = (byte) seq;
            if (count > 0) {
                System.arraycopy(data, offset, frame, HEADER, count);
            }
            if (kind == DATA) {
                lastSent = System.currentTimeMillis();
            }
            try {
                socket.send(new DatagramPacket(frame, frame.length, address));
            } catch (IOException e) {
                // resent later
            }
        }
    }
}
