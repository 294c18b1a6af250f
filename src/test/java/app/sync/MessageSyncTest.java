package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigParser;
import app.menu.ConfigGroup;
import app.menu.message.Message;
import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.router.RouterData;
import standin.router.RouterStandIn;

/** Mirroring a path of the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MessageSyncTest {
    private static final int REMOVE = 0xFE0006;

    private RouterStandIn router;
    private RouterConnection connection;
    private MessageSync sync;
    private final LinkedBlockingQueue<LinkedList<Message>> synced = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Message> removed = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        assertTrue(connection.connect(RuntimeEnvironment.getApplication()));
        assertFalse(connection.login("admin", "admin-pass", RuntimeEnvironment.getApplication()).isError());
        // the session's connection, which the lists send through
        ConfigParser.handler = connection;
    }

    @After
    public void disconnect() {
        sync.stop();
        ConfigParser.handler = null;
        connection.close();
        router.stop();
    }

    @Test
    public void listingArrivesWholeAndARemovalOnThePathFollows() throws Exception {
        sync = new MessageSync(connection, new ConfigGroup().setPath(20, 0), 5, 0L);
        sync.setListener(new MessageSync.MessageListener() {
            public void onSynced(LinkedList<Message> objects) { synced.add(objects); }
            public void onAdded(LinkedList<Message> objects, LinkedList<Message> added) { }
            public void onChanged(LinkedList<Message> objects, Message changed) { }
            public void onMoved(LinkedList<Message> objects, int from, int to) { }
            public void onBatch(LinkedList<Message> objects, Message[] batch) { }
            public void onRemoved(LinkedList<Message> objects, Message gone) { removed.add(gone); }
        });
        sync.start(true);
        LinkedList<Message> listed = synced.poll(5, TimeUnit.SECONDS);
        assertNotNull(listed);
        assertEquals(4, listed.size());

        Message remove = new Message(true, REMOVE, new int[]{20, 0});
        remove.setIndex(2);
        connection.sendAsync(remove, null);
        Message gone = removed.poll(5, TimeUnit.SECONDS);
        assertNotNull(gone);
        assertEquals(2, gone.getIndex());
        assertEquals(3, sync.getMessages().size());
    }
}
