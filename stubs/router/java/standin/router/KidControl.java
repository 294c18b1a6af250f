package standin.router;

import app.codes.NovaKc;
import app.codes.NovaValue;
import app.menu.message.Message;

import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): the kid control commands on its users (path 134,2).
 * Pause (1) pauses each user the request names in U32_ATTR_11 (one id or a list of them): with
 * NovaKc.PAUSE_DURATION (seconds) the pause ends that long from now, with NovaKc.PAUSE_TILL (seconds
 * since 1970) at that time, else (NovaKc.PAUSE_INDEF) it has no end; the user keeps PAUSED, the
 * pause's length and its end (0 and 0 for none). Resume (2) ends the pause. Removing a user
 * removes the devices that belong to it (path 134,1, NovaKc.USER_ID), as the app removes a device
 * it takes off its users. Error 4 when a named user is not there.
 */
final class KidControl {
    static final int[] USERS = {134, 2};
    static final int[] DEVICES = {134, 1};
    static final int PAUSE = 1;
    static final int RESUME = 2;

    private KidControl() {
    }

    /** Whether the request is pause, resume or a user's removal, which answer carries out. */
    static boolean handles(Message request, RouterData data) {
        int type = request.getType();
        return Arrays.equals(request.getPath(), USERS) && data.hasPath(USERS)
                && (type == PAUSE || type == RESUME || type == Session.REMOVE);
    }

    static Message answer(RouterData data, Message request, Message reply) {
        if (request.getType() == Session.REMOVE) {
            int id = request.getIndex() != -1 ? request.getIndex() : request.getIntOrDefault(NovaValue.U32_ATTR_11, -1);
            if (!data.remove(USERS, id)) {
                return reply.setError(Session.ERROR_OBJECT, "no such user " + id);
            }
            if (data.hasPath(DEVICES)) {
                for (Message device : data.all(DEVICES)) {
                    if (device.getIntOrDefault(NovaKc.USER_ID, -1) == id) {
                        data.remove(DEVICES, device.getIndex());
                    }
                }
            }
            return reply;
        }
        Integer one = request.findField(NovaValue.U32_ATTR_11).getInteger();
        int[] ids = one != null ? new int[]{one} : request.getIntArrayOrDefault(NovaValue.U32_ATTR_11, new int[0]);
        for (int id : ids) {
            if (data.get(USERS, id) == null) {
                return reply.setError(Session.ERROR_OBJECT, "no such user " + id);
            }
        }
        Message state = new Message().setField(NovaKc.PAUSED, request.getType() == PAUSE);
        int now = (int) (System.currentTimeMillis() / 1000);
        int duration = 0;
        int till = 0;
        if (request.getType() == PAUSE && request.hasField(NovaKc.PAUSE_DURATION)) {
            duration = request.getIntOrDefault(NovaKc.PAUSE_DURATION, 0);
            till = now + duration;
        } else if (request.getType() == PAUSE && request.hasField(NovaKc.PAUSE_TILL)) {
            till = request.getIntOrDefault(NovaKc.PAUSE_TILL, 0);
            duration = Math.max(till - now, 0);
        }
        state.setField(NovaKc.PAUSE_DURATION, duration).setField(NovaKc.PAUSE_TILL, till);
        for (int id : ids) {
            data.set(USERS, id, state);
        }
        return reply;
    }
}
