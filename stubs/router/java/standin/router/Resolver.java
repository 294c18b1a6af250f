package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the router stand-in (stubs/router): a command with an input and an output, path [24,5]
 * (the definitions' "Resolve"). START looks up the host name in s1 with this machine's resolver
 * and answers the job's index, or an error for an empty or unknown name; POLL of that index answers the address in s2, with BOOL_ATTR_5 set
 * false as a finished command's last output; STOP forgets the job.
 */
final class Resolver {
    static final int[] PATH = {24, 5};
    static final int START = 20;
    static final int POLL = 21;
    static final int STOP = 22;
    static final NovaValue.StringValue NAME = new NovaValue.StringValue(1);
    static final NovaValue.StringValue ADDRESS = new NovaValue.StringValue(2);

    private final Map<Integer, Message> jobs = new HashMap<>();
    private int nextId = 1;

    Message answer(Message request, Message reply) {
        switch (request.getType()) {
            case START: {
                String name = request.getStringOrDefault(NAME, "");
                Message output = new Message();
                // an empty name is no host name (this machine's resolver would answer its loopback)
                if (name.trim().isEmpty()) {
                    return reply.setError(Session.ERROR_OBJECT, "no host name given");
                }
                try {
                    output.setField(ADDRESS, InetAddress.getByName(name).getHostAddress());
                } catch (UnknownHostException e) {
                    return reply.setError(Session.ERROR_OBJECT, "cannot resolve " + name);
                }
                output.setField(NovaValue.BOOL_ATTR_5, false);
                int id = nextId++;
                jobs.put(id, output);
                reply.setIndex(id);
                return reply;
            }
            case POLL: {
                Message output = jobs.get(request.getIndex());
                return output == null ? reply.setError(Session.ERROR_OBJECT, "no such job")
                        : reply.copyFieldsFrom(output);
            }
            case STOP:
                jobs.remove(request.getIndex());
                return reply;
            default:
                return reply.setError(Session.ERROR_COMMAND, "unknown command " + Integer.toHexString(request.getType()));
        }
    }
}
