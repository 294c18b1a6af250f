package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

/**
 * Part of the router stand-in (stubs/router): the wireless interfaces' info command, path [88,3],
 * which the wireless settings ask for the frequencies an interface supports. INFO with the
 * interface's id in u1 answers the fields of that id's object on the path (its frequencies in MHz,
 * U2); error 4 when it has none.
 */
final class WirelessInfo {
    static final int[] PATH = {88, 3};
    static final int INFO = 6;
    static final NovaValue.U32Value INTERFACE = new NovaValue.U32Value(1);

    private WirelessInfo() {
    }

    static Message answer(RouterData data, Message request, Message reply) {
        Message info = data.get(PATH, request.getIntOrDefault(INTERFACE, -1));
        return info == null ? reply.setError(Session.ERROR_OBJECT, "no such interface") : reply.copyFieldsFrom(info);
    }
}
