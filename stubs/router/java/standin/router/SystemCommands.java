package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): the commands of the router itself that its
 * definitions (system.jg) offer, each on its own path. Backup (path [67]): SAVE writes its
 * configuration (RouterData.configuration) into the file named by NAME (".backup" added when the
 * name has no extension; the identity when it is empty), LOAD takes the configuration of such a
 * file in place of its own (error 5 when there is no such file or it holds no backup). Reboot
 * drops every link and answers again on the same ports after REBOOT_TIME; shutdown drops them
 * and stays silent until RouterStandIn.start is called again; reset configuration takes the
 * configuration of its seed file, then reboots. Change password sets the session user's password
 * to NEW_PASSWORD, after checking OLD_PASSWORD (error 2 when it is not the user's password).
 */
final class SystemCommands {
    static final int[] BACKUP = {67};
    static final int SAVE = 1;
    static final int LOAD = 2;
    static final int[] REBOOT = {24, 30};
    static final int[] SHUTDOWN = {24, 31};
    static final int[] RESET = {24, 32};
    static final int[] PASSWORD = {24, 33};
    /** The command each of the last four paths runs. */
    static final int RUN = 1;
    static final NovaValue.StringValue NAME = new NovaValue.StringValue(1);
    static final NovaValue.StringValue OLD_PASSWORD = new NovaValue.StringValue(1);
    static final NovaValue.StringValue NEW_PASSWORD = new NovaValue.StringValue(2);
    /** How long a reboot keeps it silent, in ms. */
    static final long REBOOT_TIME = 2000;
    // what a backup file starts with, before the configuration's message
    private static final byte[] BACKUP_MARK = "stand-in backup\n".getBytes(StandardCharsets.UTF_8);

    private final RouterStandIn router;

    SystemCommands(RouterStandIn router) {
        this.router = router;
    }

    boolean handles(int[] path) {
        return Arrays.equals(path, BACKUP) || Arrays.equals(path, REBOOT) || Arrays.equals(path, SHUTDOWN)
                || Arrays.equals(path, RESET) || Arrays.equals(path, PASSWORD);
    }

    Message answer(Message request, Message reply, String user) {
        int[] path = request.getPath();
        int type = request.getType();
        if (Arrays.equals(path, BACKUP) && type == SAVE) {
            return save(request.getStringOrDefault(NAME, ""), reply);
        }
        if (Arrays.equals(path, BACKUP) && type == LOAD) {
            return load(request.getStringOrDefault(NAME, ""), reply);
        }
        if (type != RUN || Arrays.equals(path, BACKUP)) {
            return reply.setError(Session.ERROR_COMMAND, "unknown command " + Integer.toHexString(type));
        }
        if (Arrays.equals(path, PASSWORD)) {
            RouterData data = router.data;
            synchronized (data) {
                if (request.hasField(OLD_PASSWORD) && !request.getStringOrDefault(OLD_PASSWORD, "").equals(data.users.get(user))) {
                    return reply.setError(Session.ERROR_LOGIN, "old password is not valid");
                }
                data.users.put(user, request.getStringOrDefault(NEW_PASSWORD, ""));
            }
            return reply;
        }
        if (Arrays.equals(path, RESET)) {
            try {
                router.data.restoreConfiguration(RouterData.load(router.data.source).configuration());
            } catch (IOException e) {
                return reply.setError(Session.ERROR_FILE, "cannot read " + router.data.source);
            }
        }
        restart(!Arrays.equals(path, SHUTDOWN));
        return reply;
    }

    private Message save(String name, Message reply) {
        name = name.isEmpty() ? router.data.identity : name;
        name = name.contains(".") ? name : name + ".backup";
        byte[] configuration = router.data.configuration().toBytes(true, true);
        byte[] file = Arrays.copyOf(BACKUP_MARK, BACKUP_MARK.length + configuration.length);
        System.arraycopy(configuration, 0, file, BACKUP_MARK.length, configuration.length);
        return router.data.writeFile(name, 0, file) ? reply : reply.setError(Session.ERROR_FILE, "cannot write " + name);
    }

    private Message load(String name, Message reply) {
        byte[] file = router.data.file(name);
        if (file == null) {
            return reply.setError(Session.ERROR_FILE, "no such file " + name);
        }
        if (file.length < BACKUP_MARK.length || !Arrays.equals(Arrays.copyOf(file, BACKUP_MARK.length), BACKUP_MARK)) {
            return reply.setError(Session.ERROR_FILE, name + " is not a backup");
        }
        Message configuration;
        try {
            configuration = new Message(Arrays.copyOfRange(file, BACKUP_MARK.length, file.length));
        } catch (IllegalArgumentException e) {
            return reply.setError(Session.ERROR_FILE, name + " is damaged");
        }
        router.data.restoreConfiguration(configuration);
        return reply;
    }

    /** Once the reply is out: reboots (RouterStandIn.reboot), or without again stops until it is started again. */
    private void restart(boolean again) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            if (again) {
                router.reboot(REBOOT_TIME);
            } else {
                router.stop();
            }
        }, "router-restart");
        thread.setDaemon(true);
        thread.start();
    }
}
