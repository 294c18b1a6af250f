package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.menu.message.Message;
import app.queue.RouterConnection;
import com.garlevan.android.tikapp.activities.StatusListener;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.Command;
import request.Request;
import standin.router.RouterData;
import standin.router.RouterStandIn;

/** Polling a path of the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ObjectListPollerTest {
    private static final int GET_ALL = 0xFE0004, REMOVE = 0xFE0006;

    private RouterStandIn router;
    private RouterConnection connection;
    private ObjectListPoller poller;
    private final LinkedBlockingQueue<LinkedList<Message>> updates = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<LinkedList<Message>> removals = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        int port = router.start(0);
        connection = RouterConnection.create("127.0.0.1:" + port, (byte) 6, new StatusListener());
        assertTrue(connection.connect(RuntimeEnvironment.getApplication()));
        assertFalse(connection.login("admin", "admin-pass", RuntimeEnvironment.getApplication()).isError());
    }

    @After
    public void disconnect() {
        if (poller != null) {
            poller.stop();
        }
        connection.close();
        router.stop();
    }

    @Test
    public void objectGoneFromTheListingIsReportedRemoved() throws Exception {
        start(20, 0);
        assertEquals(4, next(updates).size());
        Message remove = new Message(true, REMOVE, new int[]{20, 0});
        remove.setIndex(2);
        connection.sendAsync(remove, null);

        LinkedList<Message> removed = next(removals);
        assertEquals(1, removed.size());
        assertEquals(2, removed.getFirst().getIndex());
        LinkedList<Message> listed;
        do {
            listed = next(updates);
        } while (listed.size() == 4);
        assertEquals(3, listed.size());
    }

    @Test
    public void errorReplyStopsThePolling() throws Exception {
        start(99, 9);
        assertEquals("no such path 99,9", next(errors));
        assertNull(errors.poll(300, TimeUnit.MILLISECONDS));
        assertTrue(updates.isEmpty());
    }

    private void start(int... path) {
        poller = new ObjectListPoller(connection, new Request().setPath(path).setType(Command.Type.QUERY)
                .setInterval(20).setCommand(GET_ALL));
        poller.setListener(new ObjectListPoller.Listener() {
            public void onUpdate(LinkedList<Message> stdObjs, Message[] newStdObjs) { updates.add(stdObjs); }
            public void onError(String reason) { errors.add(reason); }
            public void onProgress(int progress) { }
            public void onRemoved(LinkedList<Message> stdObjs) { removals.add(stdObjs); }
            public void onStarted(int stdObjs) { }
            public void onFinished(LinkedList<Message> stdObjs) { }
        });
        poller.start(new ArrayList<>());
    }

    private static <T> T next(LinkedBlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(item);
        return item;
    }
}
