package standin.router;

import app.codes.NovaValue;
import app.codes.PropertyIds;
import app.menu.message.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the router stand-in (stubs/router): what the router knows, read from a plain data file
 * (router-data.txt says how it is written): its identity, board, architecture, version, MAC
 * address and packages, the users who may log in, and its objects per path, kept in memory and
 * changed by clients. Sessions that track a path are told of each change there. Its files (the
 * package list, the menu definitions, the skin) are the plain files of the folder "files" beside
 * the data file.
 */
public final class RouterData {
    String identity = "";
    String board = "";
    String architecture = "";
    String version = "";
    // the quick setup types the router offers, one bit each (Router.featureMask)
    int features;
    String macText = "";
    byte[] mac = new byte[6];
    Path files;
    // the data file it was read from (Romon reads a neighbour from it)
    Path source;
    final List<String> packages = new ArrayList<>();
    final Map<String, String> users = new HashMap<>();
    // what each user may do: the policy bits the login reply tells
    final Map<String, Integer> policies = new HashMap<>();
    // objects by id, per path ("20,0")
    private final Map<String, TreeMap<Integer, Message>> paths = new HashMap<>();
    private final Map<String, Set<Session>> trackers = new HashMap<>();
    // The file list: one object per file or folder the clients see
    static final int[] FILE_LIST = {72};
    static final int FOLDER = 5;
    // The fields of a user in a configuration
    private static final NovaValue.MessageArrayValue USERS = new NovaValue.MessageArrayValue(1);
    private static final NovaValue.StringValue PASSWORD = new NovaValue.StringValue(1);
    private static final NovaValue.U32Value POLICY = new NovaValue.U32Value(2);
    // The files clients wrote, by name (null: moved away); they stand before the plain files of the same name
    private final Map<String, byte[]> written = new HashMap<>();
    // the order of the ordered paths' objects
    final Ordering ordering = new Ordering();
    // The traffic: byte counters that grow as the data's traffic lines say
    final Traffic traffic = new Traffic();

    public static RouterData load(Path file) throws IOException {
        RouterData data = new RouterData();
        data.files = file.toAbsolutePath().getParent().resolve("files");
        data.source = file;
        TreeMap<Integer, Message> objects = null;
        String path = null;
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "identity": data.identity = rest; break;
                case "board": data.board = rest; break;
                case "architecture": data.architecture = rest; break;
                case "version": data.version = rest; break;
                case "features": data.features = Integer.parseUnsignedInt(rest, 16); break;
                case "mac":
                    data.macText = rest;
                    data.mac = bytes(rest);
                    break;
                case "package": data.packages.add(rest); break;
                case "user": {
                    String[] user = rest.split("\\s+", 3);
                    data.users.put(user[0], user.length > 1 ? user[1] : "");
                    data.policies.put(user[0], user.length > 2 ? Integer.parseUnsignedInt(user[2], 16) : 0);
                    break;
                }
                case "path":
                    objects = new TreeMap<>();
                    path = rest.replace(" ", "");
                    data.paths.put(path, objects);
                    break;
                case "ordered": data.ordering.mark(rest.replace(" ", "")); break;
                case "traffic": data.traffic.add(path, rest); break;
                case "object": {
                    if (objects == null) {
                        throw new IOException(file + ":" + number + ": object before any path");
                    }
                    String[] object = rest.split("\\s+", 2);
                    objects.put(Integer.parseInt(object[0]), parseFields(object.length > 1 ? object[1] : ""));
                    break;
                }
                default:
                    throw new IOException(file + ":" + number + ": unknown line " + words[0]);
            }
        }
        // a listed file's size is that of its bytes among the plain files
        for (Message object : data.hasPath(FILE_LIST) ? data.paths.get(key(FILE_LIST)).values() : new ArrayList<Message>()) {
            byte[] bytes = data.file(object.getStringOrDefault(NovaValue.STD_NAME, ""));
            if (bytes != null) {
                object.setField(PropertyIds.SIZE, bytes.length);
            }
        }
        return data;
    }

    /** The bytes of the router file name, or null when it has none by that name. */
    byte[] file(String name) {
        synchronized (this) {
            if (written.containsKey(name)) {
                return written.get(name);
            }
        }
        Path path = files.resolve(name).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            return null;
        }
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes bytes into the file name from offset on (offset 0 starts it anew) and lists it in
     * FILE_LIST with its size; false when the offset is past its end or a folder has the name.
     */
    boolean writeFile(String name, int offset, byte[] bytes) {
        byte[] file;
        synchronized (this) {
            byte[] old = offset == 0 ? new byte[0] : written.get(name);
            if (old == null || offset > old.length) {
                return false;
            }
            file = Arrays.copyOf(old, Math.max(old.length, offset + bytes.length));
            System.arraycopy(bytes, 0, file, offset, bytes.length);
            written.put(name, file);
        }
        Message listed = listed(name);
        // written now, with the size it has
        Message fields = new Message().setField(PropertyIds.SIZE, file.length)
                .setField(PropertyIds.TIME, (int) (System.currentTimeMillis() / 1000));
        if (listed == null) {
            return listFile(name, fields.setField(PropertyIds.TYPE_TEXT, typeText(name)));
        }
        return listed.getIntOrDefault(PropertyIds.TYPE, -1) != FOLDER
                && set(FILE_LIST, listed.getIndex(), fields);
    }

    /** The type a file's name tells, as the listed files show it: "script", "text", "backup", else "file". */
    private static String typeText(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        return name.lastIndexOf('.') < 0 ? "file" : extension.equals("rsc") ? "script"
                : extension.equals("txt") ? "text" : extension.equals("backup") ? "backup" : extension + " file";
    }

    /**
     * Moves the listed file or folder id to path to (its name, path, base name and folder), with
     * what a folder holds and the bytes of each file; false when there is no such object or
     * something has that name already.
     */
    boolean moveFile(int id, String to) {
        Message moved = get(FILE_LIST, id);
        if (moved == null || to.isEmpty() || listed(to) != null) {
            return false;
        }
        String from = moved.getStringOrDefault(NovaValue.STD_NAME, "");
        for (Message object : all(FILE_LIST)) {
            String name = object.getStringOrDefault(NovaValue.STD_NAME, "");
            if (name.equals(from) || name.startsWith(from + "/")) {
                String renamed = to + name.substring(from.length());
                byte[] bytes = file(name);
                synchronized (this) {
                    written.put(name, null);
                    if (bytes != null) {
                        written.put(renamed, bytes);
                    }
                }
                int slash = renamed.lastIndexOf('/');
                Message fields = new Message().setField(NovaValue.STD_NAME, renamed).setField(PropertyIds.PATH, renamed)
                        .setField(PropertyIds.BASENAME, renamed.substring(slash + 1));
                if (name.equals(from)) {
                    // the folder it is in now; -1 (none) at the root
                    Message parent = slash > 0 ? listed(renamed.substring(0, slash)) : null;
                    fields.setField(PropertyIds.PARENT_ID, parent != null ? parent.getIndex() : -1);
                }
                set(FILE_LIST, object.getIndex(), fields);
            }
        }
        return true;
    }

    /**
     * Its configuration, as a backup holds it: the objects of each path but the file list (a
     * message of the path each) and the users (name, password, policy).
     */
    synchronized Message configuration() {
        List<Message> objects = new ArrayList<>();
        for (Map.Entry<String, TreeMap<Integer, Message>> path : paths.entrySet()) {
            if (!path.getKey().equals(key(FILE_LIST))) {
                List<Message> stored = new ArrayList<>();
                for (Map.Entry<Integer, Message> object : path.getValue().entrySet()) {
                    stored.add(copy(object.getKey(), object.getValue()));
                }
                int[] ids = Arrays.stream(path.getKey().split(",")).mapToInt(Integer::parseInt).toArray();
                objects.add(new Message(false, 0, ids).setField(NovaValue.STD_OBJECTS, stored.toArray(new Message[0])));
            }
        }
        List<Message> logins = new ArrayList<>();
        for (Map.Entry<String, String> user : users.entrySet()) {
            logins.add(new Message().setField(NovaValue.STD_NAME, user.getKey()).setField(PASSWORD, user.getValue())
                    .setField(POLICY, policies.get(user.getKey())));
        }
        return new Message().setField(NovaValue.STD_OBJECTS, objects.toArray(new Message[0]))
                .setField(USERS, logins.toArray(new Message[0]));
    }

    /** Takes the configuration that configuration() gave in place of its own; the file list stays. */
    synchronized void restoreConfiguration(Message configuration) {
        Message[] logins = configuration.findField(USERS).getMsgA();
        paths.keySet().removeIf(path -> !path.equals(key(FILE_LIST)));
        for (Message path : configuration.getStdObjects()) {
            TreeMap<Integer, Message> objects = new TreeMap<>();
            for (Message object : path.getStdObjects()) {
                objects.put(object.getIndex(), new Message().copyFieldsFrom(object).removeField(NovaValue.U32_ATTR_11));
            }
            paths.put(key(path.getPath()), objects);
        }
        users.clear();
        policies.clear();
        for (Message user : logins != null ? logins : new Message[0]) {
            users.put(user.getStringOrDefault(NovaValue.STD_NAME, ""), user.getStringOrDefault(PASSWORD, ""));
            policies.put(user.getStringOrDefault(NovaValue.STD_NAME, ""), user.getIntOrDefault(POLICY, 0));
        }
    }

    /** A folder named name in FILE_LIST; false when something has that name already. */
    boolean makeFolder(String name) {
        return listed(name) == null && listFile(name, new Message().setField(PropertyIds.TYPE, FOLDER));
    }

    /** The object of FILE_LIST whose name (STD_NAME) is name, or null. */
    private synchronized Message listed(String name) {
        if (!hasPath(FILE_LIST)) {
            return null;
        }
        for (Message object : all(FILE_LIST)) {
            if (object.getStringOrDefault(NovaValue.STD_NAME, "").equals(name)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Adds name to FILE_LIST with fields: its name, path, base name (the part after the last '/')
     * and the id of the folder it is in (PARENT_ID, when the part before the last '/' is one).
     */
    private boolean listFile(String name, Message fields) {
        if (name.isEmpty() || !hasPath(FILE_LIST)) {
            return false;
        }
        int slash = name.lastIndexOf('/');
        fields.setField(NovaValue.STD_NAME, name)
                .setField(PropertyIds.PATH, name)
                .setField(PropertyIds.BASENAME, name.substring(slash + 1));
        Message parent = slash > 0 ? listed(name.substring(0, slash)) : null;
        if (parent != null) {
            fields.setField(PropertyIds.PARENT_ID, parent.getIndex());
        }
        add(FILE_LIST, fields);
        return true;
    }

    private static Message parseFields(String text) {
        Message fields = new Message();
        for (String field : text.split(";")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            int equals = field.indexOf('=');
            NovaValue id = fieldId(field.substring(0, equals).trim());
            fields.setField(id, parseValue(id, field.substring(equals + 1).trim()));
        }
        return fields;
    }

    private static NovaValue fieldId(String name) {
        try {
            return (NovaValue) NovaValue.class.getField(name).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return new NovaValue(name);
        }
    }

    private static Object parseValue(NovaValue id, String text) {
        int tag = id.getTag();
        if (tag < 0) {
            String[] items = text.isEmpty() ? new String[0] : text.split(",");
            if (tag == (NovaValue.TAG_ARRAY | NovaValue.TAG_STRING)) {
                return items;
            }
            int[] numbers = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                numbers[i] = Integer.decode(items[i].trim());
            }
            return numbers;
        }
        switch (tag) {
            case NovaValue.TAG_BOOL: return Boolean.parseBoolean(text);
            case NovaValue.TAG_U32: return Integer.decode(text);
            case NovaValue.TAG_U64: return Long.decode(text);
            case NovaValue.TAG_RAW: return bytes(text);
            default: return text;
        }
    }

    /** The bytes of hex pairs separated by ':' or '-' (a MAC address). */
    private static byte[] bytes(String text) {
        String[] pairs = text.split("[:-]");
        byte[] bytes = new byte[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pairs[i].trim(), 16);
        }
        return bytes;
    }

    static String key(int[] path) {
        StringBuilder key = new StringBuilder();
        for (int p : path) {
            key.append(key.length() > 0 ? "," : "").append(p);
        }
        return key.toString();
    }

    synchronized boolean hasPath(int[] path) {
        return paths.containsKey(key(path));
    }

    /** The id an index names on the path: itself if there, else for -1 the path's only object; -1 when none. */
    private int resolve(TreeMap<Integer, Message> objects, int index) {
        if (index == -1 && objects.size() == 1) {
            return objects.firstKey();
        }
        return objects.containsKey(index) ? index : -1;
    }

    /** Each object of the path, as a message with its id as index. */
    synchronized Message[] all(int[] path) {
        List<Message> list = new ArrayList<>();
        for (Map.Entry<Integer, Message> e : paths.get(key(path)).entrySet()) {
            list.add(traffic.apply(key(path), copy(e.getKey(), e.getValue())));
        }
        return list.toArray(new Message[0]);
    }

    /** The object, or null when the path has none of that index. */
    synchronized Message get(int[] path, int index) {
        TreeMap<Integer, Message> objects = paths.get(key(path));
        int id = resolve(objects, index);
        return id == -1 ? null : traffic.apply(key(path), copy(id, objects.get(id)));
    }

    /** Merges the fields into the object; false when there is none of that index. */
    boolean set(int[] path, int index, Message fields) {
        Message changed;
        synchronized (this) {
            TreeMap<Integer, Message> objects = paths.get(key(path));
            int id = resolve(objects, index);
            if (id == -1) {
                return false;
            }
            objects.get(id).copyFieldsFrom(fields);
            changed = copy(id, objects.get(id));
        }
        notifyTrackers(path, changed.setField(NovaValue.DYNAMIC_U32_ATTRIBUTE_INDEX, 0));
        return true;
    }

    /** A new object of these fields; returns its id. */
    int add(int[] path, Message fields) {
        Message added;
        synchronized (this) {
            TreeMap<Integer, Message> objects = paths.get(key(path));
            int id = objects.isEmpty() ? 1 : objects.lastKey() + 1;
            objects.put(id, new Message().copyFieldsFrom(fields));
            added = copy(id, fields);
        }
        notifyTrackers(path, added.setField(NovaValue.DYNAMIC_U32_ATTRIBUTE_INDEX, 0));
        return added.getIndex();
    }

    /** Removes the object; false when there is none of that index. */
    boolean remove(int[] path, int index) {
        int id;
        synchronized (this) {
            TreeMap<Integer, Message> objects = paths.get(key(path));
            id = resolve(objects, index);
            if (id == -1) {
                return false;
            }
            objects.remove(id);
        }
        Message removed = new Message();
        removed.setIndex(id);
        notifyTrackers(path, removed.setField(NovaValue.DYNAMIC_U32_ATTRIBUTE_INDEX, 1));
        return true;
    }

    synchronized void track(int[] path, Session session) {
        trackers.computeIfAbsent(key(path), k -> new LinkedHashSet<>()).add(session);
    }

    synchronized void cancel(int[] path, Session session) {
        Set<Session> sessions = trackers.get(key(path));
        if (sessions != null) {
            sessions.remove(session);
        }
    }

    synchronized void cancelAll(Session session) {
        for (Set<Session> sessions : trackers.values()) {
            sessions.remove(session);
        }
    }

    private void notifyTrackers(int[] path, Message object) {
        List<Session> sessions;
        synchronized (this) {
            sessions = new ArrayList<>(trackers.getOrDefault(key(path), new LinkedHashSet<>()));
        }
        for (Session session : sessions) {
            session.pushChange(path, object);
        }
    }

    private static Message copy(int id, Message object) {
        Message copy = new Message().copyFieldsFrom(object);
        copy.setIndex(id);
        // the object's id, as the app reads it among its values
        copy.setField(NovaValue.U32_ATTR_11, id);
        return copy;
    }
}
