package request;

import app.menu.message.Message;
import protocol.Command;

/**
 * A request to the router as an ObjectListPoller runs it: the command, the path it goes to, how
 * it is run, and the time in ms between two runs.
 */
public class Request {
    private int[] path = new int[0];
    private Command.Type type = Command.Type.QUERY;
    private int interval;
    private int command;

    public Request setPath(int... path) {
        this.path = path;
        return this;
    }

    public Request setType(Command.Type type) {
        this.type = type;
        return this;
    }

    public Request setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public Request setCommand(int command) {
        this.command = command;
        return this;
    }

    public int[] getPath() {
        return path;
    }

    public Command.Type getType() {
        return type;
    }

    public int getInterval() {
        return interval;
    }

    public int getCommand() {
        return command;
    }

    /** The message of one run: the command on the path, expecting a reply. */
    public Message toMessage() {
        return new Message(true, command, path);
    }
}
