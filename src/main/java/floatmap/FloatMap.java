/*
 * Parses text of four-character keys, each followed by a float, into a key-to-value hash map, and
 * prints it back with quoted keys and short decimals. parse drives a StringScanner through
 * parseEntry until the input ends; put and merge add or overwrite keys.
 */
package floatmap;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class FloatMap {

    private static class Entry {
        String key;
        Float value;

        public Entry(String key, Float value) {
            this.key = key;
            this.value = value;
        }
    }


    private final HashMap<String, Float> values;
    static final Float UNIT_VALUE = 1.0f;
    static final Float FLOOR_VALUE = -14.0f;

    /**
     * Returns null if the key is absent or not exactly four characters long, or if the input ends
     * or no float follows the key.
     */
    private static Entry parseEntry(StringScanner sc) {
        sc.skipSpaces();

        String key = sc.readKey();
        if (key == null || key.length() != 4) return null;

        sc.skipSpaces();
        if (sc.isEnd()) {
            return null;
        }

        Float f = sc.readFloat();
        if (f == null) {
            return null;
        }
        return new Entry(key, f);
    }

    static FloatMap parse(String s) {
        FloatMap map = new FloatMap();

        StringScanner sc = new StringScanner(s);
        sc.skipSpaces();
        // A leading normal keyword yields null, the same result as malformed input.
        if (sc.consumeIf("normal")) {
            return null;
        }
        while (!sc.isEnd()) {

            Entry entry = parseEntry(sc);
            if (entry == null) {
                return null;
            }

            // A repeated key keeps the last value read.
            map.values.put(entry.key, entry.value);
            sc.skipSeparator();
        }
        return map;
    }

    // 创建空的列表
    public FloatMap() {
        this.values = new HashMap<>();
    }

    public void put(String prop, float value) {
        values.put(prop, value);
    }

    /**
     * Keys present in both maps take the other map's value; a null argument changes nothing.
     */
    public void merge(FloatMap anotherFloatMap) {
        if (anotherFloatMap == null) return;
        values.putAll(anotherFloatMap.values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Float> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("'");
            sb.append(entry.getKey());
            sb.append("' ");
            // Prints at most two decimals and drops trailing zeros, so 2.0 prints 2 and 0.456
            // prints 0.46.
            sb.append(new DecimalFormat("#.##").format(entry.getValue()));
        }
        return sb.toString();
    }


    public FloatMap(FloatMap anotherFloatMap) {
        this.values = new HashMap<>(anotherFloatMap.values);
    }
}
