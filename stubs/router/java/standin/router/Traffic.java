package standin.router;

import app.codes.NovaValue;
import app.menu.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the router stand-in (stubs/router): the traffic through its interfaces and to its
 * wireless clients. A data line "traffic ID FIELD=RATE ..." under a path names byte counters of
 * that path's object ID and the rate in bits per second at which each grows from the time the data
 * was loaded, as each answer shows them.
 */
final class Traffic {
    private final long start = System.currentTimeMillis();
    // the counters and their rates, by path and object id ("20,0#1")
    private final Map<String, List<Object[]>> rates = new HashMap<>();

    void add(String path, String line) {
        String[] words = line.trim().split("\\s+");
        List<Object[]> counters = new ArrayList<>();
        for (int i = 1; i < words.length; i++) {
            String[] counter = words[i].split("=");
            counters.add(new Object[]{new NovaValue(counter[0]), Long.parseLong(counter[1])});
        }
        rates.put(path + "#" + words[0], counters);
    }

    /** The object (an answer's copy) with its counters as they are now. */
    Message apply(String path, Message object) {
        long elapsed = System.currentTimeMillis() - start;
        for (Object[] counter : rates.getOrDefault(path + "#" + object.getIndex(), new ArrayList<>())) {
            NovaValue id = (NovaValue) counter[0];
            object.setField(id, object.getLongOrDefault(id, 0) + (Long) counter[1] * elapsed / 8000);
        }
        return object;
    }
}
