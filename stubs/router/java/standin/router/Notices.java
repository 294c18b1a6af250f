package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the router stand-in (stubs/router): the change notices one session sends (Session's
 * CHANGED messages). The changes a request makes reach the session that sent it after its reply,
 * as the app reads them: it takes a new object's id from the reply, then its notice. An added or
 * changed object in a notice also carries U32_ATTR_20 (1), a removed one does not: the kid
 * control lists take an object with it as one that is there, one without it as removed.
 */
final class Notices {
    private final RouterStandIn.Wire wire;
    private final List<byte[]> held = new ArrayList<>();
    private Thread answering;

    Notices(RouterStandIn.Wire wire) {
        this.wire = wire;
    }

    /** From now until release, the notices of the changes this thread makes wait for its reply. */
    synchronized void hold() {
        answering = Thread.currentThread();
    }

    /** Sends the notices held back, after the reply. */
    void release() {
        List<byte[]> out;
        synchronized (this) {
            answering = null;
            out = new ArrayList<>(held);
            held.clear();
        }
        for (byte[] notice : out) {
            wire.send(notice);
        }
    }

    /** Sends the notice of a change to object (held back while its own request is answered). */
    void send(Message notice, Message object) {
        if (object.getIntOrDefault(NovaValue.DYNAMIC_U32_ATTRIBUTE_INDEX, 1) == 0) {
            object.setField(NovaValue.U32_ATTR_20, 1);
        }
        byte[] bytes = notice.toBytes(true, true);
        synchronized (this) {
            if (Thread.currentThread() == answering) {
                held.add(bytes);
                return;
            }
        }
        wire.send(bytes);
    }
}
