package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the router stand-in (stubs/router): the fields a new object gets that its add request
 * leaves out. A router gives a new object every property of its menu; the stand-in gives it each
 * field the path's existing objects have, with the empty value of that field's kind (false, 0,
 * "", no bytes, an empty list), so the app reads the object back as it reads the others.
 */
final class Defaults {
    private Defaults() {
    }

    /** The fields of a new object on the path: the request's, and the empty value of each other field its objects have. */
    static Message of(RouterData data, int[] path, Message request) {
        Message object = new Message();
        for (Message existing : data.all(path)) {
            for (NovaValue id : ids(existing)) {
                if (id.getEncoded() != NovaValue.U32_ATTR_11.getEncoded()) {
                    object.setField(id, empty(id.getTag()));
                }
            }
        }
        return object.copyFieldsFrom(request);
    }

    /** The ids of the object's fields, read from its binary form (Message.toBytes) without its header. */
    private static List<NovaValue> ids(Message object) {
        List<NovaValue> ids = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(object.toBytes(false, false)))) {
            in.readUnsignedByte();
            for (int n = in.readInt(); n > 0; n--) {
                int code = in.readInt();
                int tag = in.readInt();
                ids.add(NovaValue.of(code, tag));
                skip(in, tag);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    private static void skip(DataInputStream in, int tag) throws IOException {
        if (tag < 0) {
            for (int n = in.readInt(); n > 0; n--) {
                skip(in, tag & ~NovaValue.TAG_ARRAY);
            }
            return;
        }
        switch (tag) {
            case NovaValue.TAG_BOOL: in.skipBytes(1); break;
            case NovaValue.TAG_U32: in.skipBytes(4); break;
            case NovaValue.TAG_U64: in.skipBytes(8); break;
            default: in.skipBytes(Math.max(in.readInt(), 0));
        }
    }

    private static Object empty(int tag) {
        switch (tag) {
            case NovaValue.TAG_BOOL: return false;
            case NovaValue.TAG_U32: return 0;
            case NovaValue.TAG_U64: return 0L;
            case NovaValue.TAG_STRING: return "";
            case NovaValue.TAG_MESSAGE: return new Message();
            case NovaValue.TAG_ARRAY | NovaValue.TAG_BOOL: return new boolean[0];
            case NovaValue.TAG_ARRAY | NovaValue.TAG_U32: return new int[0];
            case NovaValue.TAG_ARRAY | NovaValue.TAG_U64: return new long[0];
            case NovaValue.TAG_ARRAY | NovaValue.TAG_STRING: return new String[0];
            case NovaValue.TAG_ARRAY | NovaValue.TAG_MESSAGE: return new Message[0];
            default: return tag < 0 ? new byte[0][] : new byte[0];
        }
    }
}
