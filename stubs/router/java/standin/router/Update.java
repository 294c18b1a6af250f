package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

/**
 * Part of the router stand-in (stubs/router): its package update, path [24,24] (the home's update
 * row and its reboot dialog). The path's one object holds the installed version (s1), the latest
 * one (s2), the state of an install (u3: 2 while it runs) and what it is doing (s3); a get of it is
 * answered as any object's. INSTALL starts installing the latest version: for RUN_MILLIS the state
 * is 2, then it is 0 with "rebooting", the latest version is the router's own (its login tells
 * it), and after REBOOT_MILLIS the router reboots (RouterStandIn.reboot: its links drop and it
 * answers again after DOWN_MILLIS). CANCEL stops an install that has not ended.
 */
final class Update {
    static final int[] PATH = {24, 24};
    static final int INSTALL = 3;
    static final int CANCEL = 2;
    static final NovaValue.StringValue INSTALLED = new NovaValue.StringValue(1);
    static final NovaValue.StringValue LATEST = new NovaValue.StringValue(2);
    static final NovaValue.U32Value STATE = new NovaValue.U32Value(3);
    static final NovaValue.StringValue MESSAGE = new NovaValue.StringValue(3);
    static final int RUNNING = 2;
    static final long RUN_MILLIS = 1500;
    static final long REBOOT_MILLIS = 1500;
    static final long DOWN_MILLIS = 2000;

    private final RouterStandIn router;
    private Thread install;

    Update(RouterStandIn router) {
        this.router = router;
    }

    Message answer(Message request, Message reply) {
        switch (request.getType()) {
            case INSTALL:
                start();
                return reply;
            case CANCEL:
                cancel();
                return reply;
            default:
                return reply.setError(Session.ERROR_COMMAND, "unknown command " + Integer.toHexString(request.getType()));
        }
    }

    private synchronized void start() {
        if (install != null) {
            return;
        }
        Message update = router.data.get(PATH, -1);
        String latest = update == null ? router.data.version : update.getStringOrDefault(LATEST, router.data.version);
        router.data.set(PATH, -1, new Message().setField(STATE, RUNNING).setField(MESSAGE, "installing " + latest));
        install = new Thread(() -> run(latest), "router-update");
        install.setDaemon(true);
        install.start();
    }

    private void run(String latest) {
        try {
            Thread.sleep(RUN_MILLIS);
            synchronized (this) {
                if (install != Thread.currentThread()) {
                    return;
                }
                router.data.set(PATH, -1, new Message().setField(STATE, 0).setField(MESSAGE, "rebooting").setField(INSTALLED, latest));
                router.data.version = latest;
            }
            Thread.sleep(REBOOT_MILLIS);
            router.data.set(PATH, -1, new Message().setField(MESSAGE, ""));
            router.reboot(DOWN_MILLIS);
        } catch (InterruptedException e) {
            // cancelled
        }
    }

    private synchronized void cancel() {
        if (install != null) {
            install.interrupt();
            install = null;
            router.data.set(PATH, -1, new Message().setField(STATE, 0).setField(MESSAGE, "cancelled"));
        }
    }
}
