package standin.router;

import app.codes.NovaValue;
import app.codes.ProtocolIds;
import app.codes.UserIds;
import app.menu.message.Message;

import java.util.Arrays;

/**
 * Part of the router stand-in (stubs/router): quick setup and the password of a router user.
 * The settings request of a quick setup type (GET_VALUE on path 120 and the type's id) is answered
 * with the type's object and, for the logged-in user, whether the setup may set its password
 * (ProtocolIds.CHANGE_PASSWORD: the user is on the user list, path 13,1, by its STD_NAME) and its
 * id there (USER_INDEX, -1 when it is not listed). The setup's settings come back as a set of the
 * single object (Session.SET_ITEM). PASSWORD (3) on a user of the list sets its login password to
 * UserIds.PASSWORD when PASSWORD_CONFIRM repeats it; error 4 when there is no such user, error 6
 * when the two differ.
 */
final class QuickSetup {
    static final int[] SETUP = {120};
    static final int[] USER_LIST = {13, 1};
    static final int PASSWORD = 3;
    static final int ERROR_PASSWORD = 6;

    private QuickSetup() {
    }

    /** Whether the request is a quick setup type's settings request or a password change, which answer answers. */
    static boolean handles(Message request, RouterData data) {
        int[] path = request.getPath();
        if (request.getType() == Session.GET_VALUE && path.length == 2 && path[0] == SETUP[0]) {
            return data.hasPath(path);
        }
        return request.getType() == PASSWORD && Arrays.equals(path, USER_LIST) && data.hasPath(USER_LIST);
    }

    static Message answer(RouterData data, Message request, Message reply, String user) {
        if (request.getType() == PASSWORD) {
            Message listed = data.get(USER_LIST, request.getIndex());
            if (listed == null) {
                return reply.setError(Session.ERROR_OBJECT, "no such user " + request.getIndex());
            }
            String password = request.getStringOrDefault(UserIds.PASSWORD, "");
            if (!password.equals(request.getStringOrDefault(UserIds.PASSWORD_CONFIRM, ""))) {
                return reply.setError(ERROR_PASSWORD, "passwords do not match");
            }
            synchronized (data) {
                data.users.put(listed.getStringOrDefault(NovaValue.STD_NAME, ""), password);
            }
            return reply;
        }
        Message settings = data.get(request.getPath(), -1);
        if (settings == null) {
            return reply.setError(Session.ERROR_OBJECT, "no quick setup settings");
        }
        int index = -1;
        if (data.hasPath(USER_LIST)) {
            for (Message listed : data.all(USER_LIST)) {
                if (listed.getStringOrDefault(NovaValue.STD_NAME, "").equals(user)) {
                    index = listed.getIndex();
                }
            }
        }
        reply.setIndex(settings.getIndex());
        return reply.copyFieldsFrom(settings)
                .setField(ProtocolIds.CHANGE_PASSWORD, index != -1)
                .setField(ProtocolIds.USER_INDEX, index);
    }
}
