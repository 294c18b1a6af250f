package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the router stand-in (stubs/router): the order of the objects of an ordered path (a line
 * "ordered N,N" of the data file). Its objects are listed in that order, each carrying the id of
 * the object after it (INDEX_U32_ATTRIBUTE_INDEX, -1 for the last one), in listings and in the
 * changes pushed to trackers. A set of that field moves the object before the object it names
 * (-1: to the end); the field itself is not kept. Objects start in id order; added ones go last.
 */
final class Ordering {
    // the ids in order, per ordered path ("20,90")
    private final Map<String, List<Integer>> orders = new HashMap<>();

    synchronized void mark(String key) {
        orders.put(key, new ArrayList<>());
    }

    /** The objects of the path (from RouterData.all), in its order, each with the next one's id. */
    synchronized Message[] list(int[] path, Message[] objects) {
        List<Integer> order = orders.get(RouterData.key(path));
        if (order == null) {
            return objects;
        }
        Map<Integer, Message> byId = new LinkedHashMap<>();
        for (Message object : objects) {
            byId.put(object.getIndex(), object);
        }
        // ids gone are dropped, ids new are added last
        order.retainAll(byId.keySet());
        for (Integer id : byId.keySet()) {
            if (!order.contains(id)) {
                order.add(id);
            }
        }
        Message[] listed = new Message[order.size()];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = byId.get(order.get(i)).setField(NovaValue.INDEX_U32_ATTRIBUTE_INDEX,
                    i + 1 < listed.length ? order.get(i + 1) : -1);
        }
        return listed;
    }

    /**
     * For a set on an ordered path that carries INDEX_U32_ATTRIBUTE_INDEX: moves the object id
     * before the one the field names and takes the field off the request.
     */
    void move(RouterData data, int[] path, int id, Message request) {
        if (!isOrdered(path) || !request.hasField(NovaValue.INDEX_U32_ATTRIBUTE_INDEX)) {
            return;
        }
        int before = request.getIntOrDefault(NovaValue.INDEX_U32_ATTRIBUTE_INDEX, -1);
        request.removeField(NovaValue.INDEX_U32_ATTRIBUTE_INDEX);
        Message[] objects = data.all(path);
        synchronized (this) {
            List<Integer> order = orders.get(RouterData.key(path));
            list(path, objects);
            if (!order.remove(Integer.valueOf(id))) {
                return;
            }
            int at = order.indexOf(before);
            order.add(at == -1 ? order.size() : at, id);
        }
    }

    /** A change pushed for the path: an added or changed object gets the next one's id. */
    Message pushed(RouterData data, int[] path, Message object) {
        if (isOrdered(path) && object.getIntOrDefault(NovaValue.DYNAMIC_U32_ATTRIBUTE_INDEX, 0) == 0) {
            for (Message listed : list(path, data.all(path))) {
                if (listed.getIndex() == object.getIndex()) {
                    object.setField(NovaValue.INDEX_U32_ATTRIBUTE_INDEX, listed.getIntOrDefault(NovaValue.INDEX_U32_ATTRIBUTE_INDEX, -1));
                }
            }
        }
        return object;
    }

    private synchronized boolean isOrdered(int[] path) {
        return orders.containsKey(RouterData.key(path));
    }
}
