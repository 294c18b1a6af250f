package standin.router;

import java.io.ByteArrayOutputStream;

/**
 * Part of the router stand-in (stubs/router): how a message travels on the router's stream, over
 * TCP and over the UDP/MAC link alike. A message is cut into chunks of [length][flag][data]; a
 * chunk of 255 bytes is followed by more of the same message, so the first shorter one (possibly
 * empty) ends it.
 */
final class Chunks {
    static final int FLAG = 1;

    private Chunks() {
    }

    static byte[] frame(byte[] message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(message.length + message.length / 255 * 2 + 2);
        int offset = 0;
        while (true) {
            int length = Math.min(255, message.length - offset);
            out.write(length);
            out.write(FLAG);
            out.write(message, offset, length);
            offset += length;
            if (length < 255) {
                return out.toByteArray();
            }
        }
    }

    /** Takes the stream in pieces of any size and hands on each message once its last chunk is in. */
    static final class Reader {
        interface Sink {
            void onMessage(byte[] message);
        }

        private final Sink sink;
        private byte[] pending = new byte[0];
        private final ByteArrayOutputStream message = new ByteArrayOutputStream();

        Reader(Sink sink) {
            this.sink = sink;
        }

        void feed(byte[] data, int offset, int count) {
            byte[] all = new byte[pending.length + count];
            System.arraycopy(pending, 0, all, 0, pending.length);
            System.arraycopy(data, offset, all, pending.length, count);
            int pos = 0;
            while (pos + 2 <= all.length) {
                int length = all[pos] & 0xFF;
                if (pos + 2 + length > all.length) {
                    break;
                }
                message.write(all, pos + 2, length);
                pos += 2 + length;
                if (length < 255) {
                    byte[] whole = message.toByteArray();
                    message.reset();
                    sink.onMessage(whole);
                }
            }
            pending = java.util.Arrays.copyOfRange(all, pos, all.length);
        }
    }
}
