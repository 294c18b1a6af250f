/*
 * Holds key/text pairs for a list widget in its own list rather than ArrayAdapter's storage;
 * getCount, getItem and getItemId are overridden to read that list, and toSparseArray exports it
 * by key.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EntryAdapter extends ArrayAdapter<KeyedText> {

    /**
     * Positions reported to the widget index this list, so changing it changes what each position
     * means.
     */
    private ArrayList<KeyedText> items;
    private Context context;

    public EntryAdapter(final Context context, final int textViewResourceId) {

        super(context, textViewResourceId);
        this.items = new ArrayList<KeyedText>();
        this.context = context;
    }

    /**
     * No duplicate check here; with repeated keys toSparseArray keeps the later item.
     */
    public void addItem(final int key, final String value) {

        items.add(new KeyedText(key, value));
    }

    public void mergeEntries(final SparseArray<String> entries) {

        // Skips keys already present and empty texts; the labelled continue moves to the next
        // entry on a match. Example: list {1:a}, entries {1:b, 2:"", 3:c} appends only 3:c.
        loop: for (int i = 0; i < entries.size(); i++) {

            final int key = entries.keyAt(i);
            final String value = entries.valueAt(i);

            //Lookup occurrences of the key in list of texts
            for (final KeyedText entry : items) {

                if (entry.getKey() == key) {
                    // Duplicate found
                    continue loop;
                }
            }
            //Insert entry if not found and not empty
            if(!value.isEmpty()) {
                items.add(new KeyedText(key, value));
            }
        }
    }

    public KeyedText getItem(int position) {

        return items.get(position);
    }

    /**
     * Convert ArrayAdapter items collection to SparseArray
     * @return SparseArray of adapter entries
     */
    public SparseArray<String> toSparseArray() {

        SparseArray<String> texts = new SparseArray<>();
        for (KeyedText entry : items) {

            texts.put(entry.getKey(), entry.getValue());
        }
        return texts;
    }

    public ArrayList<KeyedText> getItems() {

        return items;
    }

    public void clearItems() {

        items.clear();
    }

    public void sortByText() {

        Collections.sort(items, new Comparator<KeyedText>() {
            @Override
            public int compare(KeyedText o1, KeyedText o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The item's key, widened to long, serves as the row id instead of its position.
        return items.get(position).getKey();
    }
}
