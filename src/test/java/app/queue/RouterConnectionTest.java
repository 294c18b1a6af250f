package app.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.codes.NovaValue;
import app.menu.message.Message;
import app.menu.message.PathListener;
import app.menu.message.PendingRequest;
import app.sync.ObjectListPoller;
import app.udp.ReliableUdpLink;
import app.udp.UdpConnection;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keys.RomonKeys;
import protocol.Command;
import request.Request;
import standin.router.RouterData;
import standin.router.RouterStandIn;

/** The router link over TCP and the UDP/MAC link, against the router stand-in (stubs/router) on a free port of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RouterConnectionTest {
    private static final int SET = 0xFE0003, GET_ALL = 0xFE0004, ADD = 0xFE0005, REMOVE = 0xFE0006;
    private static final int CHANGED = 0xFE000B, GET = 0xFE0010, TRACK = 0xFE0012;
    private static final int[] INTERFACES = {20, 0};
    private static final int[] ADDRESSES = {20, 1};

    private RouterStandIn router;
    private int port;
    private final List<RouterConnection> connections = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void startRouter() throws Exception {
        router = new RouterStandIn(RouterData.load(Paths.get(RouterStandIn.DEFAULT_DATA)));
        port = router.start(0);
    }

    @After
    public void stopRouter() {
        for (RouterConnection connection : connections) {
            connection.close();
        }
        router.stop();
    }

    @Test
    public void loginAcceptedTellsWhatTheRouterIs() throws Exception {
        RouterConnection connection = connect();
        Message reply = connection.login("admin", "admin-pass", context());
        assertFalse(reply.isError());
        assertEquals("stand-in", reply.getStringOrDefault(RouterConnection.IDENTITY, ""));
        assertEquals("7.20rc1", reply.getStringOrDefault(RouterConnection.VERSION, ""));
        assertEquals(Arrays.asList(RouterConnection.STATE_CONNECTING, RouterConnection.STATE_CONNECTED,
                RouterConnection.STATE_LOGGED_IN), states);
    }

    @Test
    public void udpMacLinkConnectsAndLogsIn() throws Exception {
        // the link's frames go to the stand-in's UDP port instead of the broadcast address
        System.setProperty(ReliableUdpLink.BROADCAST_SETTING, "127.0.0.1:" + port);
        try {
            RouterConnection connection = connect("00:00:5E:00:53:01");
            assertTrue(connection instanceof UdpConnection);
            Message reply = connection.login("admin", "admin-pass", context());
            assertFalse(reply.isError());
            assertEquals("stand-in", reply.getStringOrDefault(RouterConnection.IDENTITY, ""));
        } finally {
            System.clearProperty(ReliableUdpLink.BROADCAST_SETTING);
        }
    }

    @Test
    public void loginRefusedAnswersCodeAndText() throws Exception {
        Message reply = connect().login("admin", "wrong", context());
        assertTrue(reply.isError());
        assertEquals(2, reply.getErrorCode());
        assertEquals("invalid user name or password", reply.getErrorMessage());
    }

    @Test
    public void setThenGetShowsTheChange() throws Exception {
        RouterConnection connection = loggedIn();
        Message get = at(GET, INTERFACES, 2);
        assertEquals("ether2", call(connection, get).getStringOrDefault(NovaValue.STD_NAME, ""));

        CountDownLatch done = new CountDownLatch(1);
        Message set = at(SET, INTERFACES, 2).setField(NovaValue.STRING_ATTR_3, "lan");
        connection.sendHandler(new PendingRequest(set, reply -> done.countDown()));
        assertTrue(done.await(5, TimeUnit.SECONDS));

        Message again = call(connection, at(GET, INTERFACES, 2));
        assertEquals("lan", again.getStringOrDefault(NovaValue.STRING_ATTR_3, ""));
        assertEquals("ether2", again.getStringOrDefault(NovaValue.STD_NAME, ""));

        // sets queued right before the close still reach the router, the last one too
        for (int i = 1; i <= 10; i++) {
            connection.sendAsync(at(SET, INTERFACES, 2).setField(NovaValue.STRING_ATTR_3, "wan" + i), null);
        }
        connection.close();
        assertEquals("wan10", call(loggedIn(), at(GET, INTERFACES, 2)).getStringOrDefault(NovaValue.STRING_ATTR_3, ""));
    }

    @Test
    public void addThenRemove() throws Exception {
        RouterConnection connection = loggedIn();
        Message added = call(connection, new Message(true, ADD, ADDRESSES).setField(new NovaValue("s10"), "203.0.113.1/24"));
        assertEquals(3, added.getIndex());
        assertEquals(3, call(connection, new Message(true, GET_ALL, ADDRESSES)).getStdObjects().length);

        LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();
        List<PendingRequest> batch = new ArrayList<>();
        batch.add(new PendingRequest(at(REMOVE, ADDRESSES, 3), replies::add));
        batch.add(new PendingRequest(new Message(true, GET_ALL, ADDRESSES), replies::add));
        connection.sendMultiple(batch);
        assertFalse(replies.poll(5, TimeUnit.SECONDS).isError());
        Message[] left = replies.poll(5, TimeUnit.SECONDS).getStdObjects();
        assertEquals(2, left.length);
        assertEquals("192.0.2.1/24", left[0].getStringOrDefault(new NovaValue("s10"), ""));
    }

    @Test
    public void trackerReceivesPushedChange() throws Exception {
        RouterConnection tracker = loggedIn();
        LinkedBlockingQueue<Message> pushed = new LinkedBlockingQueue<>();
        PathListener listener = new PathListener(INTERFACES);
        listener.setCallback(pushed::add);
        tracker.addListener(listener);
        call(tracker, new Message(true, TRACK, INTERFACES));

        RouterConnection other = loggedIn();
        call(other, at(SET, INTERFACES, 3).setBooleanField(NovaValue.BOOL_ATTR_4, false));

        Message change = pushed.poll(5, TimeUnit.SECONDS);
        assertNotNull(change);
        assertEquals(CHANGED, change.getType());
        Message object = change.getStdObjects()[0];
        assertEquals(3, object.getIndex());
        assertFalse(object.getBooleanOrDefault(NovaValue.BOOL_ATTR_4, true));
        assertEquals("wlan1", object.getStringOrDefault(NovaValue.STD_NAME, ""));
    }

    @Test
    public void missingPathAnswersAnError() throws Exception {
        Message reply = call(loggedIn(), new Message(true, GET_ALL, new int[]{99, 9}));
        assertTrue(reply.isError());
        assertEquals(3, reply.getErrorCode());
    }

    @Test
    public void romonNeighboursListedFromTheRouter() throws Exception {
        RouterConnection connection = loggedIn();
        assertFalse(call(connection, new Message(true, 9, new int[]{127, 2})).isError());
        LinkedBlockingQueue<Message[]> listings = new LinkedBlockingQueue<>();
        ObjectListPoller poller = new ObjectListPoller(connection, new Request().setPath(127, 4)
                .setType(Command.Type.QUERY).setInterval(1000).setCommand(0xFE000F));
        poller.setListener(new ObjectListPoller.Listener() {
            public void onUpdate(LinkedList<Message> all, Message[] listed) { listings.add(listed); }
            public void onError(String reason) { }
            public void onProgress(int progress) { }
            public void onRemoved(LinkedList<Message> removed) { }
            public void onStarted(int stdObjs) { }
            public void onFinished(LinkedList<Message> stdObjs) { }
        });
        poller.start(new ArrayList<>());
        Message[] neighbours = listings.poll(5, TimeUnit.SECONDS);
        poller.stop();
        assertEquals(2, neighbours.length);
        assertArrayEquals(new byte[]{0, 0, 0x5E, 0, 0x53, 2}, neighbours[0].getByteArrayOrDefault(RomonKeys.ADDRESS, new byte[0]));
        assertEquals("warehouse", neighbours[1].getStringOrDefault(RomonKeys.IDENTITY, ""));
    }

    // a request on the object of this index
    private static Message at(int type, int[] path, int index) {
        Message message = new Message(true, type, path);
        message.setIndex(index);
        return message;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private RouterConnection connect() {
        return connect("127.0.0.1:" + port);
    }

    private RouterConnection connect(String address) {
        RouterConnection connection = RouterConnection.create(address, (byte) 6, new RouterConnection.Notifier() {
            public void onText(String status) { }
            public void onProgress(int progress) { }
            public void onSize(int size) { }
            public void onMessage(Message m) { }
            public void onState(int state) { states.add(state); }
        });
        connections.add(connection);
        assertTrue(connection.connect(context()));
        return connection;
    }

    private RouterConnection loggedIn() {
        RouterConnection connection = connect();
        assertFalse(connection.login("admin", "admin-pass", context()).isError());
        return connection;
    }

    private static Message call(RouterConnection connection, Message request) throws InterruptedException {
        LinkedBlockingQueue<Message> reply = new LinkedBlockingQueue<>();
        connection.sendWithCallback(request, reply::add);
        Message message = reply.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        return message;
    }
}
