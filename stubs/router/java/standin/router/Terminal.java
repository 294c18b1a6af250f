package standin.router;

import app.codes.NovaValue;
import app.codes.StatusCodes;
import app.menu.message.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the router stand-in (stubs/router): the terminal service on path [76], a small
 * line-editing shell for one client's sessions. OPEN checks the password against the logged-in
 * user's and answers with the new session's index, then sends a prompt; DATA from the client is
 * echoed (backspace erases with ESC [K) and each line ended by CR runs one command:
 * "/system identity print", "/system resource print", "print N,N" (the objects of that path,
 * id and name) and "quit". Output goes out as DATA messages of the session's index carrying the
 * cumulative count of bytes RECEIVED from the client. RESIZE keeps the size, CLOSE ends it.
 */
final class Terminal {
    static final int[] PATH = {76};
    static final int OPEN = 655461;
    static final int CLOSE = 655462;
    static final int DATA = 655463;
    static final int RESIZE = 655464;

    private static final class Shell {
        final StringBuilder line = new StringBuilder();
        int received;
        int columns;
        int rows;
    }

    private final RouterData data;
    private final RouterStandIn.Wire wire;
    private final Map<Integer, Shell> shells = new HashMap<>();
    private int nextId = 1;
    /** The session opened by the request being answered, and its user; -1 when none. */
    private int pending = -1;
    private String pendingUser;

    Terminal(RouterData data, RouterStandIn.Wire wire) {
        this.data = data;
        this.wire = wire;
    }

    synchronized Message answer(Message request, Message reply, String user) {
        switch (request.getType()) {
            case OPEN: {
                if (!request.getStringOrDefault(StatusCodes.PASSWORD, "").equals(data.users.get(user))) {
                    return reply.setError(Session.ERROR_LOGIN, "invalid password");
                }
                Shell shell = new Shell();
                shell.columns = request.getIntOrDefault(StatusCodes.COLUMNS, 80);
                shell.rows = request.getIntOrDefault(StatusCodes.ROWS, 24);
                int id = nextId++;
                shells.put(id, shell);
                reply.setIndex(id);
                // The reply goes out after this one returns; the prompt follows it.
                pending = id;
                pendingUser = user;
                return reply;
            }
            case DATA: {
                Shell shell = shells.get(request.getIndex());
                if (shell == null) return reply.setError(Session.ERROR_OBJECT, "no such session");
                byte[] in = request.getByteArrayOrDefault(StatusCodes.DATA, new byte[0]);
                shell.received += in.length;
                if (in.length > 0) {
                    output(request.getIndex(), shell, type(request.getIndex(), shell, in, user));
                }
                return reply;
            }
            case RESIZE: {
                Shell shell = shells.get(request.getIndex());
                if (shell == null) return reply.setError(Session.ERROR_OBJECT, "no such session");
                shell.columns = request.getIntOrDefault(StatusCodes.COLUMNS, shell.columns);
                shell.rows = request.getIntOrDefault(StatusCodes.ROWS, shell.rows);
                return reply;
            }
            case CLOSE:
                shells.remove(request.getIndex());
                return reply;
            default:
                return reply.setError(Session.ERROR_COMMAND, "unknown command " + Integer.toHexString(request.getType()));
        }
    }

    /** Sends the prompt of a session opened by the request just answered. */
    synchronized void afterReply() {
        if (pending == -1) return;
        Shell shell = shells.get(pending);
        if (shell != null) output(pending, shell, prompt(pendingUser));
        pending = -1;
    }

    private String prompt(String user) {
        return "[\u001b[36m" + user + "\u001b[0m@\u001b[32m" + data.identity + "\u001b[0m] > ";
    }

    /** Takes the typed bytes into the line; returns what the terminal shows for them. */
    private String type(int id, Shell shell, byte[] in, String user) {
        StringBuilder out = new StringBuilder();
        for (byte b : in) {
            char c = (char) (b & 0xff);
            if (c == '\r') {
                String command = shell.line.toString().trim();
                shell.line.setLength(0);
                out.append("\r\n");
                if (command.equals("quit")) {
                    shells.remove(id);
                    out.append("interrupted\r\n");
                    return out.toString();
                }
                out.append(run(command)).append(prompt(user));
            } else if (c == 8 || c == 127) {
                if (shell.line.length() > 0) {
                    shell.line.setLength(shell.line.length() - 1);
                    out.append("\b\u001b[K");
                }
            } else if (c >= ' ') {
                shell.line.append(c);
                out.append(c);
            }
        }
        return out.toString();
    }

    private String run(String command) {
        if (command.isEmpty()) return "";
        if (command.equals("/system identity print")) {
            return "  name: " + data.identity + "\r\n";
        }
        if (command.equals("/system resource print")) {
            return "  version: " + data.version + "\r\n  architecture-name: " + data.architecture
                    + "\r\n  board-name: " + data.board + "\r\n";
        }
        if (command.startsWith("print ")) {
            String[] parts = command.substring(6).trim().split(",");
            int[] path = new int[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) path[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return "\u001b[31mbad path\u001b[0m\r\n";
            }
            if (!data.hasPath(path)) return "\u001b[31mno such path\u001b[0m\r\n";
            StringBuilder out = new StringBuilder();
            for (Message object : data.all(path)) {
                out.append(String.format("%3d  %s\r\n", object.getIndex(),
                        object.getStringOrDefault(NovaValue.STD_NAME, "")));
            }
            return out.toString();
        }
        return "\u001b[31mbad command name " + command.split(" ")[0] + "\u001b[0m\r\n";
    }

    private void output(int id, Shell shell, String text) {
        Message out = new Message(false, DATA, PATH);
        out.setIndex(id);
        out.setField(StatusCodes.DATA, text.getBytes(StandardCharsets.UTF_8));
        out.setField(StatusCodes.RECEIVED, shell.received);
        wire.send(out.toBytes(true, true));
    }
}
