package standin.router;

import app.codes.NovaValue;
import app.codes.PropertyIds;
import app.menu.message.Message;
import app.menu.message.MsgField;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the router stand-in (stubs/router): the filters a get-all request carries
 * (FILTER_MSGARRAY_ATTR_INDEX). Each filter holds an operation (U32_ATTR_22: 0 is, 1 is not,
 * 2 less than, 3 more than) and, in COMPARE_VALUE, a field and the value to compare it with. An
 * object is listed when it passes every filter: numbers are compared as numbers, anything else as
 * its text; an object without the field passes only "is not".
 */
final class ListFilter {
    private ListFilter() {
    }

    static Message[] apply(Message request, Message[] objects) {
        Message[] filters = request.findField(NovaValue.FILTER_MSGARRAY_ATTR_INDEX).getMsgA();
        if (filters == null || filters.length == 0) {
            return objects;
        }
        List<Message> passed = new ArrayList<>();
        for (Message object : objects) {
            boolean pass = true;
            for (Message filter : filters) {
                pass &= passes(object, filter);
            }
            if (pass) {
                passed.add(object);
            }
        }
        return passed.toArray(new Message[0]);
    }

    private static boolean passes(Message object, Message filter) {
        int operation = filter.getIntOrDefault(NovaValue.U32_ATTR_22, 0);
        SparseArray<MsgField> compared = filter.getMessageOrDefault(PropertyIds.COMPARE_VALUE, new Message()).getFields();
        for (int i = 0; i < compared.size(); i++) {
            MsgField wanted = compared.valueAt(i);
            Object value = object.findField(wanted.getId()).getValue();
            int order = value == null ? 1 : compare(value, wanted.getValue());
            boolean pass;
            switch (operation) {
                case 1: pass = value == null || order != 0; break;
                case 2: pass = value != null && order < 0; break;
                case 3: pass = value != null && order > 0; break;
                default: pass = value != null && order == 0;
            }
            if (!pass) {
                return false;
            }
        }
        return true;
    }

    private static int compare(Object value, Object wanted) {
        try {
            return Long.compare(Long.parseLong(String.valueOf(value)), Long.parseLong(String.valueOf(wanted).trim()));
        } catch (NumberFormatException e) {
            return String.valueOf(value).compareTo(String.valueOf(wanted));
        }
    }
}
