package app.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The queue that carries every frame of the UDP link between its sender and its reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the queue needs no app start
public class MessageQueueTest {

    @Test
    public void framesComeOutInOrderUntilClosed() throws Exception {
        MessageQueue queue = new MessageQueue(8);
        assertTrue(queue.enqueue(new byte[]{1}));
        assertTrue(queue.enqueue(new byte[]{2, 3}));
        assertArrayEquals(new byte[]{1}, queue.pollBytes(10, TimeUnit.MILLISECONDS));
        assertArrayEquals(new byte[]{2, 3}, queue.pollBytes(10, TimeUnit.MILLISECONDS));
        assertNull(queue.pollBytes(10, TimeUnit.MILLISECONDS));

        queue.enqueue(new byte[]{4});
        queue.close();
        assertNull(queue.pollBytes(10, TimeUnit.MILLISECONDS));
        assertNull(queue.peekItem());
    }

    @Test
    public void emptyAndDisabledFramesAreNotQueued() {
        MessageQueue queue = new MessageQueue(8);
        assertEquals(false, queue.enqueue(new byte[0]));
        assertEquals(false, queue.enqueue(null));
        queue.setEnabled(false);
        assertTrue(queue.enqueue(new byte[]{1}));
        assertEquals(0, queue.size());
    }

    @Test
    public void unreadFramesExpireAfterSixteenSteps() throws Exception {
        MessageQueue queue = new MessageQueue(64);
        for (int i = 1; i <= 15; i++) {
            queue.enqueue(new byte[]{(byte) i});
        }
        assertEquals(15, queue.size());
        queue.enqueue(new byte[]{16});
        assertEquals(15, queue.size());
        assertArrayEquals(new byte[]{2}, queue.pollBytes(10, TimeUnit.MILLISECONDS));
    }

    @Test
    public void codecIsToldOfEachFrameAndDecodesWhatIsTaken() throws Exception {
        List<MessageQueue> ready = new ArrayList<>();
        MessageQueue queue = new MessageQueue(8);
        queue.setListener(new MessageQueue.Codec() {
            public byte[] encode(byte[] bytes) { return bytes; }
            public byte[] decode(byte[] bytes) { return new byte[]{(byte) (bytes[0] + 100)}; }
            public boolean needsAck(byte[] bytes) { return bytes[0] == 9; }
            public void notifyReady(MessageQueue q) { ready.add(q); }
        });
        queue.enqueue(new byte[]{1});
        queue.enqueue(new byte[]{2});
        // a frame that needs an acknowledgement takes the head of the queue out at once
        queue.enqueue(new byte[]{9});
        assertEquals(3, ready.size());
        assertArrayEquals(new byte[]{102}, queue.takeBytes());
        assertArrayEquals(new byte[]{109}, queue.takeBytes());
    }
}
