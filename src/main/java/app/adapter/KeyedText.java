/*
 * Pair of an integer key and display text with no setters; toString returns the text, which
 * ArrayAdapter's default row view displays.
 */
package app.adapter;

public class KeyedText {

    /**
     * Text identifier
     */
    private int key;
    /**
     * Text value to display
     */
    private String value;

    public KeyedText(final int key, final String value) {

        this.key = key;
        this.value = value;
    }

    public int getKey() {

        return key;
    }

    public String getValue() {

        return value;
    }

    @Override
    public String toString() {

        return getValue();
    }
}
