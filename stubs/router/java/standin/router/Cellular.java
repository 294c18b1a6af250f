package standin.router;

import app.codes.AttributeCodes.ValueCodes;
import app.codes.NovaValue;
import app.menu.message.Message;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): the router's eSIM commands, for one client's session.
 * Profiles (path [20,128], the objects of the data: name s1, nickname s2, provider s3, ICCID s4, in
 * use b5), each command on the profile of the request's index: 1012 takes it out of use, 1013 puts
 * it in use (and the others out), 1015 gives it the nickname in NAME, 1016 removes it. The cellular service (path
 * [20,61]): 1014 answers that the modem is ready; 1018 and 1026 start a profile download from the
 * activation code in LOGIN ("LPA:1$HOST$MATCHING-ID"), the profile to be put in use when DARK_MODE
 * (the screen's "enable" switch) is set; 1023 names the host to reach (ID_LIST, DNS_NAMES), once; 1024
 * passes the host's bytes (HOST_ID, HOST_DATA) and answers with the bytes waiting for it; 1019
 * answers the download's status (STRING_ATTR_4; BOOL_ATTR_5 once it has ended) and, while it waits
 * for the user, the profile in question (MESSAGE_ATTR_8), whose answer ("y" or "n", STRING_CODE_101)
 * comes in the same field of a later 1019. The download talks lines with the host (ProfileServer):
 * "INFO id" is answered by "PROFILE name;ICCID;provider", and after a "y" "DOWNLOAD id" by "PACKAGE
 * name;ICCID;provider", which adds the profile; "ERROR text" ends it as failed.
 */
final class Cellular {
    static final int[] SERVICE = {20, 61};
    static final int[] PROFILES = {20, 128};
    static final int DEACTIVATE = 1012;
    static final int ACTIVATE = 1013;
    static final int MODEM_READY = 1014;
    static final int RENAME = 1015;
    static final int DELETE = 1016;
    static final int DOWNLOAD = 1018;
    static final int STATUS = 1019;
    static final int HOSTS = 1023;
    static final int RELAY = 1024;
    static final int DOWNLOAD_AND_ENABLE = 1026;

    /** One download: its host, what goes to and comes from it, and where it stands. */
    private static final class Download {
        String host;
        String matchingId;
        boolean enable;
        int hostId;
        boolean hostNamed;
        final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
        final StringBuilder fromHost = new StringBuilder();
        String status;
        /** The profile the user is asked about; null when no question is open. */
        Message question;
        boolean downloading;
        boolean ended;
    }

    private final RouterData data;
    private Download download;
    private int nextHostId = 1;

    Cellular(RouterData data) {
        this.data = data;
    }

    /** Whether the request is one of the commands this class answers. */
    static boolean handles(int[] path, int type) {
        if (Arrays.equals(path, PROFILES)) {
            return type == DEACTIVATE || type == ACTIVATE || type == RENAME || type == DELETE;
        }
        return Arrays.equals(path, SERVICE) && (type == MODEM_READY || type == DOWNLOAD || type == STATUS || type == HOSTS || type == RELAY || type == DOWNLOAD_AND_ENABLE);
    }

    synchronized Message answer(Message request, Message reply) {
        int[] path = request.getPath();
        if (!data.hasPath(path)) {
            return reply.setError(Session.ERROR_PATH, "no such path " + RouterData.key(path));
        }
        switch (request.getType()) {
            case DEACTIVATE:
                return use(reply, request.getIndex(), false);
            case ACTIVATE:
                return use(reply, request.getIndex(), true);
            case RENAME:
                return data.set(path, request.getIndex(), new Message().setField(ValueCodes.NICKNAME,
                        request.getStringOrDefault(ValueCodes.NAME, ""))) ? reply : noProfile(reply, request.getIndex());
            case DELETE:
                return data.remove(path, request.getIndex()) ? reply : noProfile(reply, request.getIndex());
            case MODEM_READY:
                return reply;
            case DOWNLOAD:
            case DOWNLOAD_AND_ENABLE:
                return start(request, reply);
            case STATUS:
                return status(request, reply);
            case HOSTS:
                return hosts(reply);
            default:
                return relay(request, reply);
        }
    }

    /** Puts the profile in use (and every other out of use) or out of use. */
    private Message use(Message reply, int index, boolean inUse) {
        if (data.get(PROFILES, index) == null) {
            return noProfile(reply, index);
        }
        if (inUse) {
            for (Message profile : data.all(PROFILES)) {
                if (profile.getIndex() != index && profile.getBooleanOrDefault(ValueCodes.ACTIVE, false)) {
                    data.set(PROFILES, profile.getIndex(), new Message().setField(ValueCodes.ACTIVE, false));
                }
            }
        }
        data.set(PROFILES, index, new Message().setField(ValueCodes.ACTIVE, inUse));
        return reply;
    }

    private Message start(Message request, Message reply) {
        String[] code = request.getStringOrDefault(ValueCodes.LOGIN, "").trim().split("\\$");
        if (code.length < 3 || !code[0].equals("LPA:1") || code[1].isEmpty() || code[2].isEmpty()) {
            return reply.setError(Session.ERROR_OBJECT, "invalid activation code");
        }
        Download next = new Download();
        next.host = code[1];
        next.matchingId = code[2];
        next.enable = request.getBooleanOrDefault(ValueCodes.DARK_MODE, false);
        next.hostId = nextHostId++;
        next.status = "Connecting to " + next.host;
        send(next, "INFO " + next.matchingId);
        download = next;
        return reply;
    }

    private Message status(Message request, Message reply) {
        Download d = download;
        if (d == null) {
            return reply.setError(Session.ERROR_OBJECT, "no download");
        }
        String answer = request.getMessageOrDefault(NovaValue.MESSAGE_ATTR_8, new Message())
                .getStringOrDefault(NovaValue.STRING_CODE_101, "");
        if (d.question != null && answer.equals("y")) {
            d.question = null;
            d.downloading = true;
            d.status = "Downloading the profile";
            send(d, "DOWNLOAD " + d.matchingId);
        } else if (d.question != null && answer.equals("n")) {
            end(d, "Download cancelled by the user");
        }
        reply.setField(NovaValue.STRING_ATTR_4, d.status).setField(NovaValue.BOOL_ATTR_5, d.ended);
        if (d.question != null) {
            reply.setField(NovaValue.MESSAGE_ATTR_8, d.question);
        }
        return reply;
    }

    private Message hosts(Message reply) {
        Download d = download;
        boolean name = d != null && !d.ended && !d.hostNamed;
        if (name) {
            d.hostNamed = true;
        }
        return reply.setField(ValueCodes.ID_LIST, name ? new int[]{d.hostId} : new int[0])
                .setField(ValueCodes.DNS_NAMES, name ? new String[]{d.host} : new String[0]);
    }

    private Message relay(Message request, Message reply) {
        Download d = download;
        // an ended download's host stays answered, with nothing for it, until the phone hangs up
        if (d == null || request.getIntOrDefault(ValueCodes.HOST_ID, -1) != d.hostId) {
            return reply.setError(Session.ERROR_OBJECT, "no such host");
        }
        d.fromHost.append(new String(request.getByteArrayOrDefault(ValueCodes.HOST_DATA, new byte[0]), StandardCharsets.UTF_8));
        for (int end = d.fromHost.indexOf("\n"); end >= 0 && !d.ended; end = d.fromHost.indexOf("\n")) {
            String line = d.fromHost.substring(0, end).trim();
            d.fromHost.delete(0, end + 1);
            hostSaid(d, line);
        }
        byte[] out = d.toHost.toByteArray();
        d.toHost.reset();
        return reply.setField(ValueCodes.HOST_DATA, out);
    }

    /** Takes one line from the host: the profile to ask about, the profile to add, or an error. */
    private void hostSaid(Download d, String line) {
        String[] words = line.split(" ", 2);
        String[] profile = (words.length > 1 ? words[1] : "").split(";", -1);
        if (words[0].equals("PROFILE") && profile.length == 3 && !d.downloading) {
            d.status = "Download the profile " + profile[0] + "?";
            d.question = new Message().setField(NovaValue.STRING_ATTR_4, d.status)
                    .setField(ValueCodes.NAME, profile[0])
                    .setField(ValueCodes.ICCID, profile[1])
                    .setField(ValueCodes.SPN, profile[2])
                    .setField(NovaValue.STD_DESCR, "From " + d.host);
        } else if (words[0].equals("PACKAGE") && profile.length == 3 && d.downloading) {
            if (d.enable) {
                for (Message other : data.all(PROFILES)) {
                    data.set(PROFILES, other.getIndex(), new Message().setField(ValueCodes.ACTIVE, false));
                }
            }
            data.add(PROFILES, new Message().setField(ValueCodes.NAME, profile[0])
                    .setField(ValueCodes.ICCID, profile[1])
                    .setField(ValueCodes.SPN, profile[2])
                    .setField(ValueCodes.ACTIVE, d.enable));
            end(d, "Profile " + profile[0] + " downloaded");
        } else {
            end(d, "Download failed: " + (words[0].equals("ERROR") && words.length > 1 ? words[1] : line));
        }
    }

    private static void send(Download d, String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        d.toHost.write(bytes, 0, bytes.length);
    }

    private static void end(Download d, String status) {
        d.status = status;
        d.question = null;
        d.ended = true;
    }

    private static Message noProfile(Message reply, int index) {
        return reply.setError(Session.ERROR_OBJECT, "no such profile " + index);
    }
}
