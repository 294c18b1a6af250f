package standin.router;

import app.codes.NovaValue;
import app.codes.PropertyIds;
import app.menu.message.Message;
import app.queue.RouterConnection;
import keys.RomonKeys;

import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): one client's session, over TCP or the UDP/MAC link.
 * Each message the client sends is read with the app's Message class and answered, when it
 * expects a reply, by a message of the same message id. Nothing is answered before the login
 * (RouterConnection.LOGIN_PATH), which is checked against the users of the data; the reply tells
 * the router's identity, board, architecture, version and packages. Then the commands:
 * get-all (also as list and as a query's poll; the objects passing the filters it carries, ListFilter), get (by index; also as get-value), set (merges the fields; also as set-value; on an ordered path it may move the object, Ordering), add (the
 * reply's index is the new id), remove, track (each change on the path is then sent as a CHANGED message whose objects carry
 * DYNAMIC_U32_ATTRIBUTE_INDEX 0 for an added or changed object, 1 for a removed one) and cancel.
 * An index of -1 names the path's only object; set and remove take the id in U32_ATTR_11 when
 * the index is -1 and the request carries one, as several screens send it. Errors: 1 unknown command, 2 not logged in or
 * refused login, 3 no such path, 4 no such object. Path [76] is the terminal service (Terminal).
 * The eSIM commands on paths [20,61], [20,107] and [20,128] are Cellular's.
 * Install and cancel on [24,24] are the package update (Update), which ends in a reboot; the info
 * command on [88,3] answers a wireless interface's frequencies (WirelessInfo).
 * RoMON: ROMON_START on [127,2] is answered when the object there has RomonKeys.ENABLED, else by
 * error ERROR_ROMON_OFF; the neighbours are the objects of [127,4], read with list. With a
 * neighbour's RoMON id it passes the session on to that neighbour (Romon).
 * Files: RouterConnection.FILE_READ on FILE_PATH answers the size of the file named by STD_NAME
 * and its bytes from FILE_OFFSET on, at most FILE_PART of them; error 5 when there is no such file.
 * RouterConnection.FILE_WRITE there writes FILE_DATA into the file from FILE_OFFSET on, and
 * MAKE_FOLDER makes the folder STD_NAME; both list what they make on the file list (RouterData.FILE_LIST),
 * error 5 when they cannot. A set on the file list that carries PATH moves the file there (RouterData.moveFile).
 * SET_ITEM (a set of an item menu's single object) is answered as set. A new object (add) gets the
 * empty value of each field the path's objects have (Defaults). KidControl carries out the kid
 * control users' pause, resume and removal, QuickSetup the quick setup request and a user's password;
 * Notices sends the change notices (after the reply to the request that made them).
 * The router's own commands (backup, reboot, password...) are SystemCommands'.
 */
final class Session {
    static final int SET = 0xFE0003;
    static final int GET_ALL = 0xFE0004;
    /** A query's run (the default command of a query group): answered as get-all; with an object's index (a poll of its values), as get. */
    static final int POLL = 0xFE0002;
    static final int ADD = 0xFE0005;
    static final int REMOVE = 0xFE0006;
    static final int CHANGED = 0xFE000B;
    static final int GET = 0xFE0010;
    static final int TRACK = 0xFE0012;
    static final int CANCEL = 0xFE0013;
    static final int GET_VALUE = 0xFE000D;
    /** A set of a single item (an item menu's set, as the app sends quick setup, internet detection and SIM slot settings): answered as set. */
    static final int SET_ITEM = 0xFE000E;
    static final int LIST = 0xFE000F;
    static final int MAKE_FOLDER = 6;
    static final int ROMON_START = 9;
    static final int[] ROMON_PATH = {127, 2};

    static final int ERROR_COMMAND = 1;
    static final int ERROR_LOGIN = 2;
    static final int ERROR_PATH = 3;
    static final int ERROR_OBJECT = 4;
    static final int ERROR_FILE = 5;
    static final int FILE_PART = 4096;
    static final int ERROR_ROMON_OFF = 0xFE0009;

    private final RouterData data;
    private final RouterStandIn.Wire wire;
    private final Terminal terminal;
    private final Resolver resolver = new Resolver();
    private final Notices notices;
    private final Cellular cellular;
    private final Update update;
    private final SystemCommands system;
    private volatile String user;
    // the RoMON neighbour this session goes on to (Romon), once asked
    private Session neighbour;

    Session(RouterStandIn router, RouterStandIn.Wire wire) {
        this.data = router.data;
        this.wire = wire;
        this.terminal = new Terminal(data, wire);
        this.notices = new Notices(wire);
        this.cellular = new Cellular(data);
        this.update = new Update(router);
        this.system = new SystemCommands(router);
    }

    void onMessage(byte[] bytes) {
        if (neighbour != null) {
            neighbour.onMessage(bytes);
            return;
        }
        Message request;
        try {
            request = new Message(bytes);
        } catch (IllegalArgumentException e) {
            return;
        }
        notices.hold();
        Message reply = answer(request);
        if (request.isReplyExpected()) {
            reply.setMessageId(request.getMessageId());
            wire.send(reply.toBytes(true, true));
        }
        notices.release();
        terminal.afterReply();
    }

    void pushChange(int[] path, Message object) {
        Message pushed = data.ordering.pushed(data, path, object);
        Message change = new Message(false, CHANGED, path).setField(NovaValue.STD_OBJECTS, new Message[]{pushed});
        notices.send(change, pushed);
    }

    void close() {
        if (neighbour != null) {
            neighbour.close();
        }
        data.cancelAll(this);
    }

    private Message answer(Message request) {
        int[] path = request.getPath();
        Message reply = new Message(false, request.getType(), path);
        if (request.getType() == RouterConnection.LOGIN_COMMAND && Arrays.equals(path, RouterConnection.LOGIN_PATH)) {
            return login(request, reply);
        }
        if (user == null) {
            return reply.setError(ERROR_LOGIN, "not logged in");
        }
        if (Arrays.equals(path, Terminal.PATH)) {
            return terminal.answer(request, reply, user);
        }
        if (Arrays.equals(path, Resolver.PATH)) {
            return resolver.answer(request, reply);
        }
        if (KidControl.handles(request, data)) return KidControl.answer(data, request, reply);
        if (QuickSetup.handles(request, data)) return QuickSetup.answer(data, request, reply, user);
        if (Cellular.handles(path, request.getType())) {
            return cellular.answer(request, reply);
        }
        if (system.handles(path)) {
            return system.answer(request, reply, user);
        }
        int type = request.getType();
        if (Arrays.equals(path, Update.PATH) && (type == Update.INSTALL || type == Update.CANCEL)) {
            return update.answer(request, reply);
        }
        if (Arrays.equals(path, WirelessInfo.PATH) && type == WirelessInfo.INFO && data.hasPath(path)) {
            return WirelessInfo.answer(data, request, reply);
        }
        if (type == RouterConnection.FILE_READ && Arrays.equals(path, RouterConnection.FILE_PATH)) {
            return readFile(request, reply);
        }
        if (type == RouterConnection.FILE_WRITE && Arrays.equals(path, RouterConnection.FILE_PATH)) {
            String name = request.getStringOrDefault(NovaValue.STD_NAME, "");
            return data.writeFile(name, request.getIntOrDefault(RouterConnection.FILE_OFFSET, 0),
                    request.getByteArrayOrDefault(RouterConnection.FILE_DATA, new byte[0]))
                    ? reply : reply.setError(ERROR_FILE, "cannot write " + name);
        }
        if (type == SET && Arrays.equals(path, RouterData.FILE_LIST) && request.hasField(PropertyIds.PATH)) {
            String to = request.getStringOrDefault(PropertyIds.PATH, "");
            return data.moveFile(objectId(request), to) ? reply : reply.setError(ERROR_FILE, "cannot move to " + to);
        }
        if (type == MAKE_FOLDER && Arrays.equals(path, RouterConnection.FILE_PATH)) {
            String name = request.getStringOrDefault(NovaValue.STD_NAME, "");
            return data.makeFolder(name) ? reply : reply.setError(ERROR_FILE, "cannot make folder " + name);
        }
        if (Romon.isConnect(request)) {
            neighbour = Romon.connect(data, request, wire);
            return neighbour != null ? reply : reply.setError(ERROR_OBJECT, "no such RoMON neighbour");
        }
        if (type == ROMON_START && Arrays.equals(path, ROMON_PATH) && data.hasPath(path)) {
            Message romon = data.get(path, -1);
            return romon != null && romon.getBooleanOrDefault(RomonKeys.ENABLED, false) ? reply
                    : reply.setError(ERROR_ROMON_OFF, "RoMON is not enabled");
        }
        type = type == SET_ITEM ? SET : type;
        type = type == GET_VALUE || type == POLL && request.getIndex() >= 0 ? GET : type == LIST || type == POLL ? GET_ALL : type;
        if (type != SET && type != GET_ALL && type != ADD && type != REMOVE && type != GET && type != TRACK && type != CANCEL) {
            return reply.setError(ERROR_COMMAND, "unknown command " + Integer.toHexString(type));
        }
        if (!data.hasPath(path)) {
            return reply.setError(ERROR_PATH, "no such path " + RouterData.key(path));
        }
        if (type == ADD) request = Defaults.of(data, path, request);
        switch (type) {
            case GET_ALL:
                return reply.setField(NovaValue.STD_OBJECTS, ListFilter.apply(request, data.ordering.list(path, data.all(path))));
            case GET: {
                Message object = data.get(path, request.getIndex());
                if (object == null) {
                    return noObject(reply, request);
                }
                reply.setIndex(object.getIndex());
                return reply.copyFieldsFrom(object);
            }
            case SET:
                data.ordering.move(data, path, objectId(request), request);
                return data.set(path, objectId(request), request) ? reply : noObject(reply, request);
            case ADD:
                reply.setIndex(data.add(path, request));
                return reply;
            case REMOVE:
                return data.remove(path, objectId(request)) ? reply : noObject(reply, request);
            case TRACK:
                data.track(path, this);
                return reply;
            default:
                data.cancel(path, this);
                return reply;
        }
    }

    private Message login(Message request, Message reply) {
        String name = request.getStringOrDefault(RouterConnection.LOGIN_USER, "");
        String password = data.users.get(name);
        if (password == null || !password.equals(request.getStringOrDefault(RouterConnection.LOGIN_PASSWORD, ""))) {
            return reply.setError(ERROR_LOGIN, "invalid user name or password");
        }
        user = name;
        return reply.setField(RouterConnection.IDENTITY, data.identity)
                .setField(RouterConnection.BOARD, data.board)
                .setField(RouterConnection.ARCHITECTURE, data.architecture)
                .setField(RouterConnection.VERSION, data.version)
                .setField(RouterConnection.POLICY, data.policies.get(name))
                .setField(RouterConnection.FEATURES, data.features)
                .setField(RouterConnection.PACKAGES, data.packages.toArray(new String[0]));
    }

    private Message readFile(Message request, Message reply) {
        String name = request.getStringOrDefault(NovaValue.STD_NAME, "");
        byte[] file = data.file(name);
        if (file == null) {
            return reply.setError(ERROR_FILE, "no such file " + name);
        }
        int offset = Math.min(Math.max(request.getIntOrDefault(RouterConnection.FILE_OFFSET, 0), 0), file.length);
        return reply.setField(RouterConnection.FILE_SIZE, file.length)
                .setField(RouterConnection.FILE_DATA, Arrays.copyOfRange(file, offset, Math.min(file.length, offset + FILE_PART)));
    }

    /** The object a set or remove names: its index, else its id field. */
    private static int objectId(Message request) {
        return request.getIndex() != -1 ? request.getIndex() : request.getIntOrDefault(NovaValue.U32_ATTR_11, -1);
    }

    private static Message noObject(Message reply, Message request) {
        return reply.setError(ERROR_OBJECT, "no such object " + request.getIndex());
    }
}
