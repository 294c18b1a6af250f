package app.udp;

import app.network.AddressUtils;
import app.queue.BytePair;
import app.queue.MessageQueue;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ReliableUdpLink implements Runnable {
    // Frames go to 255.255.255.255 on the link's port. This system property, "host" or
    // "host:port", sends them elsewhere, e.g. "127.0.0.1:8291" to a router stand-in on this machine.
    public static final String BROADCAST_SETTING = "app.udp.broadcast";
    private boolean running = false;
    MessageQueue rxQueue;
    MessageQueue txQueue;
    private byte[] localMac;
    private byte[] remoteMac;
    byte[] receiveBuffer = new byte[2048];
    byte[] pendingInput = new byte[]{};
    private String disconnectReason = "";
    private Timer pumpTimer = new Timer();
    private Timer dataTimer = new Timer();
    private Timer syncTimer = new Timer();
    private TimerTask pumpTask = null;
    private TimerTask dataTask = null;
    private TimerTask syncTask = null;
    private DatagramSocket socket;
    private InetAddress broadcastAddress;
    private int broadcastPort = UdpConnection.Companion.getPort();
    private int packetCount = 0;
    private int retryCount = 0;
    private boolean synced = false;
    private int sendSeq = 0;
    private int recvSeq = 0;
    private int remoteSeq = -1;
    private byte[] outBuffer = new byte[]{};
    private byte[] inBuffer = new byte[]{};
    private boolean closing = false;
    private ArrayList window = new ArrayList();
    private short sessionId;
    private long bytesSent = 0;
    private long bytesReceived = 0;

    private TaskListener pumpListener;
    private TaskListener dataListener;
    private TaskListener syncListener;

    public interface TaskListener extends EventListener {
        public void onFire();
    }

    public ReliableUdpLink(DatagramSocket socket, MessageQueue rxQueue, MessageQueue txQueue, byte[] localMac, byte[] remoteMac) {
        this.socket = socket;
        this.rxQueue = rxQueue;
        this.txQueue = txQueue;
        this.localMac = localMac;
        this.remoteMac = remoteMac;
        Random rand = new Random();
        sessionId = (short) (rand.nextInt() % 65535 & 0xffff);
        String target = System.getProperty(BROADCAST_SETTING, "255.255.255.255");
        int colon = target.lastIndexOf(':');
        if (colon > 0) {
            broadcastPort = Integer.parseInt(target.substring(colon + 1));
            target = target.substring(0, colon);
        }
        try {
            broadcastAddress = InetAddress.getByName(target);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        pumpListener = new TaskListener() {
            @Override
            public void onFire() {
                onPump(this);
            }
        };
        dataListener = new TaskListener() {
            @Override
            public void onFire() {
                onDataTimeout(this);
            }
        };
        syncListener = new TaskListener() {
            @Override
            public void onFire() {
                onSyncTimeout(this);
            }
        };
    }

    // which: 0 = sync timer, 1 = data timer, 2 = pump timer
    private TimerTask scheduleTask(int msec, int which, final TaskListener listener) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                listener.onFire();
            }
        };
        switch (which) {
            case 0:
                syncTimer.schedule(task, msec);
                break;
            case 1:
                dataTimer.schedule(task, msec);
                break;
            case 2:
                pumpTimer.schedule(task, msec);
                break;
        }
        return task;
    }

    private DatagramPacket buildPacket(byte[] data, int sz) {
        DatagramPacket packet = new DatagramPacket(data, sz, broadcastAddress, broadcastPort);
        return packet;
    }

    private void markSynced() {
        retryCount = 0;
        outBuffer = new byte[]{};
        window.clear();
        cancelTask(0);
        synced = true;
    }

    private void disconnect(boolean graceful, String reason) {
        if (graceful && outBuffer.length != 0) {
            closing = true;
            return;
        }
        if (dataTask != null) {
            cancelTask(1);
            dataTask = null;
        }
        if (syncTask != null) {
            cancelTask(0);
            syncTask = null;
        }
        if (pumpTask != null) {
            cancelTask(2);
            pumpTask = null;
        }
        stop(reason);
    }

    private Frame buildFrame(int type, int seq) {
        Frame pkt = new Frame();
        pkt.type = (byte) UdpConnection.Companion.getTypeControl();
        pkt.subtype = (byte) type;
        System.arraycopy(localMac, 0, pkt.srcMac, 0, 6);
        System.arraycopy(remoteMac, 0, pkt.dstMac, 0, 6);
        pkt.sessionId = sessionId;
        pkt.magic = 3984;
        pkt.seq = seq;
        return pkt;
    }

    private void onPump(TaskListener listener) {
        pumpTask = null;
        sendNextSegment();
    }

    private void onSyncTimeout(TaskListener listener) {
        syncTask = null;
        disconnect(false, "Could not connect");
    }

    private void onDataTimeout(TaskListener listener) {
        if (window.isEmpty()) disconnect(false, "window empty");
        dataTask = null;
        retryCount++;
        if (retryCount > 30) {
            disconnect(false, "timed out");
            return;
        }
        int offset = 0;
        for (int i = 0; i < window.size(); i++) {
            Segment seg = (Segment) window.get(i);
            sendSegment(seg.seq, offset, seg.length);
            offset += seg.length;
        }
    }

    private void parseIncoming() {
        // assemble packets
        BytePair bp = new BytePair();
        int ofs = 0;
        boolean delivered = false;
        while ((ofs + 2) <= inBuffer.length) {
            bp.first = inBuffer[ofs + 0];
            bp.second = inBuffer[ofs + 1];
            if ((ofs + bp.getUnsignedFirst() + 2) > inBuffer.length) break;
            byte signal = bp.second;
            if (signal != -1) remoteSeq = signal;
            int pktlen = bp.getUnsignedFirst();
            byte[] packet = new byte[pktlen + 2];
            // preserve frame header
            packet[0] = (byte) pktlen;
            packet[1] = signal;
            // copy data
            System.arraycopy(inBuffer, ofs + 2, packet, 2, pktlen);
            pendingInput = AddressUtils.concat(pendingInput, packet);
            packetCount++;
            if (packet[0] != (byte) 0xff) {
                rxQueue.submit(pendingInput);
                pendingInput = new byte[]{};
                delivered = true;
            }
            ofs += pktlen + 2;
        }
        if (ofs > 0) {
            if (!delivered) {
                if (inBuffer.length == pendingInput.length) {
                    rxQueue.submit(pendingInput);
                    pendingInput = new byte[]{};
                }
            }
            inBuffer = AddressUtils.dropFirst(inBuffer, ofs);
        }
    }

    private void appendOutgoing(byte[] data) {
        outBuffer = AddressUtils.concat(outBuffer, data);
    }

    private void handleFrame(byte[] pkt, int length) {
        Frame frame = new Frame(pkt);
        if (frame.subtype == UdpConnection.Companion.getTypeData()) {
            int ack = frame.seq;
            if (syncTask != null && sendSeq == 0 && ack == 0) {
                Log.i("udpio", "recv ack :: sync ok " + sessionId);
                markSynced();
                return;
            }
            if (!synced) Log.w("udpio", "recv ack :: sync NOK seq: " + sendSeq + " pseq: " + ack);
            if (!window.isEmpty() && ((Segment) window.get(0)).seq == ack) {
                sendNextSegment();
                return;
            }
            int offset = 0;
            for (int i = 0; i < window.size(); i++) {
                Segment seg = (Segment) window.get(i);
                offset += seg.length;
                if ((seg.seq + seg.length) == ack) {
                    retryCount = 0;
                    outBuffer = AddressUtils.dropFirst(outBuffer, offset);
                    window = new ArrayList(window.subList(i + 1, window.size()));
                    sendNextSegment();
                    return;
                }
            }
            if (sendSeq != ack) Log.w("udpio", "out of order ack seq " + ack + ", expected " + sendSeq);
            return;
        }

        if (frame.subtype == UdpConnection.Companion.getTypeStart()) {
            if (frame.seq == recvSeq) {
                int pktlen = length - 22;
                recvSeq += pktlen;
                byte[] packet = new byte[pktlen];
                System.arraycopy(pkt, 22, packet, 0, pktlen);
                inBuffer = AddressUtils.concat(inBuffer, packet);
                parseIncoming();
            }
            // don't send ack too far ahead
            if (((long) recvSeq - frame.seq) >= 0x80000000L) {
                Log.w("udpio", "out of order data recvd seq=" + frame.seq + ", expected=" + recvSeq);
                return;
            }
            byte[] ack = buildFrame(UdpConnection.Companion.getTypeData(), recvSeq).toBytes();
            sendBytes(ack, ack.length);
            return;
        }
        Log.w("udpio", "unknown type=" + frame.subtype);
    }

    private void cancelTask(int which) {
        switch (which) {
            case 0:
                syncTask.cancel();
                syncTimer.purge();
                break;
            case 1:
                dataTask.cancel();
                dataTimer.purge();
                break;
            case 2:
                pumpTask.cancel();
                pumpTimer.purge();
                break;
        }
    }

    private void sendNextSegment() {
        if (pumpTask != null) {
            cancelTask(2);
            pumpTask = null;
        }
        if (window.size() == UdpConnection.Companion.getHeaderLength()) return;
        int inflightLen = 0;
        for (int i = 0; i < window.size(); i++) inflightLen += ((Segment) window.get(i)).length;
        int bytesRemaining = outBuffer.length - inflightLen;
        int segLen = Math.min(bytesRemaining, UdpConnection.Companion.getPayloadSize() - 22);
        if (segLen < 0) {
            segLen = Math.max(outBuffer.length - inflightLen, UdpConnection.Companion.getPayloadSize() - 22);
        }
        if (segLen == 0) {
            // nothing left to send
            if (window.isEmpty()) {
                if (dataTask != null) {
                    cancelTask(1);
                    dataTask = null;
                }
                if (closing) disconnect(false, "");
            }
            return;
        }
        window.add(new Segment(sendSeq, segLen));
        sendSegment(sendSeq, inflightLen, segLen);
        sendSeq += segLen;
    }

    private void sendSegment(int seq, int ofs, int length) {
        byte[] pkt = new byte[UdpConnection.Companion.getPayloadSize()];
        byte[] header = buildFrame(UdpConnection.Companion.getTypeStart(), seq).toBytes();
        System.arraycopy(header, 0, pkt, 0, 22);
        if (outBuffer.length >= (ofs + length)) {
            System.arraycopy(outBuffer, ofs, pkt, 22, length);
        }
        if (dataTask != null) {
            cancelTask(1);
        }
        dataTask = scheduleTask(500, 1, dataListener);
        sendBytes(pkt, length + 22);
    }

    private void queueOutgoing(byte[] data) {
        if (socket == null || closing) return;
        appendOutgoing(data);
        if (pumpTask == null) {
            pumpTask = scheduleTask(1, 2, pumpListener);
        }
    }

    private boolean sendBytes(byte[] data, int length) {
        try {
            socket.send(buildPacket(data, length));
        } catch (java.io.IOException e) {
            Log.e("udpio", "send failed");
            return false;
        }
        return true;
    }

    public void stop(String reason) {
        if (!reason.isEmpty()) {
            Log.e("udpio", "disconnected: " + reason);
            disconnectReason = reason;
        }
        running = false;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSynced() {
        return synced;
    }

    @Override
    public void run() {
        running = true;
        DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        byte[] data;
        while (isRunning()) {
            try {
                if (!txQueue.isEmpty()) {
                    data = txQueue.takeBytes();
                    int len = data.length;
                    if (len > 0) {
                        queueOutgoing(data);
                        bytesSent += len;
                        Thread.sleep(5);
                    }
                }
                try {
                    socket.receive(packet);
                    if (packet.getLength() < 22) {
                        continue;
                    }
                    Frame frame = new Frame(packet.getData(), packet.getLength());
                    if (Arrays.equals(frame.dstMac, localMac)) {
                        int len = packet.getLength();
                        handleFrame(packet.getData(), len);
                        bytesReceived += len;
                    }
                } catch (java.io.IOException exception) {
                    // receive errors are ignored
                }
            } catch (java.lang.InterruptedException exception) {
                running = false;
                exception.printStackTrace();
            }
        }
    }

    public void onStart() {

    }

    public void connect() {
        sendSeq = 0;
        window.clear();
        outBuffer = new byte[]{};
        byte[] pkt = buildFrame(UdpConnection.Companion.getTypeInit(), 0).toBytes();
        // Armed before the send, so a reply that comes at once is taken as the sync
        syncTask = scheduleTask(100, 0, syncListener);
        sendBytes(pkt, pkt.length);
    }

    public class Segment {
        int seq;
        int length;

        public Segment(int seq, int length) {
            this.seq = seq;
            this.length = length;
        }
    }

    public class Frame {
        byte type;
        byte subtype;
        byte[] srcMac = new byte[6];
        byte[] dstMac = new byte[6];
        short sessionId;
        short magic;
        int seq;
        byte[] payload = new byte[]{};

        public Frame() {}

        public Frame(byte[] buffer) {
            this(buffer, buffer.length);
        }

        public Frame(byte[] buffer, int length) {
            type = buffer[0];
            subtype = buffer[1];
            System.arraycopy(buffer, 2, srcMac, 0, 6);
            System.arraycopy(buffer, 8, dstMac, 0, 6);
            sessionId = (short) (buffer[15] & 0xff | (buffer[14] & 0xff) << 8);
            magic = (short) (buffer[17] & 0xff | (buffer[16] & 0xff) << 8);
            seq = buffer[21] & 0xff | (buffer[20] & 0xff) << 8 | ((buffer[19] & 0xff) << 16) | ((buffer[18] & 0xff) << 24);
            if (subtype == UdpConnection.Companion.getTypeStart()) {
                int sz = length - 22;
                if (sz > 0) {
                    byte[] payload = new byte[sz];
                    System.arraycopy(buffer, 22, payload, 0, sz);
                    this.payload = payload;
                }
            }
        }

        public byte[] toBytes() {
            byte[] bytes = new byte[22];
            bytes[0] = type;
            bytes[1] = subtype;
            System.arraycopy(srcMac, 0, bytes, 2, 6);
            System.arraycopy(dstMac, 0, bytes, 8, 6);
            bytes[14] = (byte)((sessionId >> 8) & 0xff);
            bytes[15] = (byte)(sessionId & 0xff);
            bytes[16] = (byte)((magic >> 8) & 0xff);
            bytes[17] = (byte)(magic & 0xff);
            bytes[18] = (byte)((seq >> 24) & 0xff);
            bytes[19] = (byte)((seq >> 16) & 0xff);
            bytes[20] = (byte)((seq >> 8) & 0xff);
            bytes[21] = (byte)(seq & 0xff);
            return bytes;
        }
    }
}
