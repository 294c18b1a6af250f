package standin.router;

import app.menu.message.Message;
import app.queue.RouterConnection;
import keys.RomonKeys;

import java.io.IOException;
import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): a RoMON session through it. A client logged into
 * the stand-in (the agent) sends RouterConnection.ROMON_START on RouterConnection.ROMON_PATH with
 * a neighbour's RoMON id (RomonKeys.ADDRESS); when RoMON is on and [127,4] lists a neighbour of
 * that id, the client's session goes on to that neighbour: all it sends from then on, its login
 * first, is answered by the neighbour. A neighbour is a router of the agent's data file, in
 * memory of its own, with the identity and MAC that [127,4] gives it (also in its system
 * identity, [24,1]).
 */
final class Romon {
    static final int[] NEIGHBOURS = {127, 4};
    static final int[] IDENTITY = {24, 1};

    private Romon() {
    }

    /** Whether the request asks to pass the session on to a neighbour. */
    static boolean isConnect(Message request) {
        return request.getType() == RouterConnection.ROMON_START
                && Arrays.equals(request.getPath(), RouterConnection.ROMON_PATH)
                && request.hasField(RomonKeys.ADDRESS);
    }

    /**
     * The session of the agent's neighbour that the request names, on the client's wire; null
     * when RoMON is off or the agent has no neighbour of that id.
     */
    static Session connect(RouterData agent, Message request, RouterStandIn.Wire wire) {
        Message romon = agent.hasPath(RouterConnection.ROMON_PATH) ? agent.get(RouterConnection.ROMON_PATH, -1) : null;
        if (romon == null || !romon.getBooleanOrDefault(RomonKeys.ENABLED, false) || !agent.hasPath(NEIGHBOURS)) {
            return null;
        }
        byte[] id = request.getByteArrayOrDefault(RomonKeys.ADDRESS, new byte[0]);
        for (Message neighbour : agent.all(NEIGHBOURS)) {
            if (Arrays.equals(neighbour.getByteArrayOrDefault(RomonKeys.ADDRESS, null), id)) {
                try {
                    RouterData data = RouterData.load(agent.source);
                    data.identity = neighbour.getStringOrDefault(RomonKeys.IDENTITY, "");
                    data.mac = id;
                    if (data.hasPath(IDENTITY)) {
                        data.set(IDENTITY, -1, new Message().setField(RouterConnection.IDENTITY, data.identity));
                    }
                    return new Session(new RouterStandIn(data), wire);
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
