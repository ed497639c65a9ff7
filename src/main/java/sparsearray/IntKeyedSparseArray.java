/*
 * Maps int keys to values in two parallel arrays kept sorted by key, so lookups are binary
 * searches and keys need no boxing. Slots holding DELETED count as absent. compact squeezes them
 * out, and the index-based methods and growth paths run it lazily. put appends directly when the
 * key exceeds the largest one; otherwise insert shifts entries to keep the order.
 */
package sparsearray;

import androidx.annotation.Nullable;

public class IntKeyedSparseArray<E> implements Cloneable {

    /**
     * Sentinel compared by identity, so no stored value can be mistaken for it.
     */
    private static final Object DELETED = new Object();
    /**
     * When true, DELETED slots may sit among the first size entries; the index-based reads compact
     * first so that indexes count only live entries.
     */
    private boolean garbage = false;

    private int[] keys;
    private Object[] values;
    private int size;

    public IntKeyedSparseArray() {
        this(10);
    }

    /**
     * Copies each live entry down to the next free position o, keeping key order. For example,
     * values [a, DELETED, c] become [a, c] with size 2. Vacated value slots are nulled so no stale
     * references remain.
     */
    private void compact() {
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;

        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        garbage = false;
        size = o;
    }

    public void put(int key, E value) {
        // Fast path: with keys [1, 5], putting 9 appends at position 2 with no search, while
        // putting 3 goes to insert.
        if (size == 0 || key > keys[size - 1]) {
            if (garbage && size >= keys.length) {
                compact();
            }
            int pos = size;
            if (pos >= keys.length) {
                int n = ArrayHelpers.idealArraySize(pos + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            keys[pos] = key;
            values[pos] = value;
            size = pos + 1;
        }else{
            insert(key, value);
        }
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;
        // Values are nulled so the removed objects are not retained. Keys are left in place
        // because size bounds every search.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        garbage = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IntKeyedSparseArray<E> clone() {
        IntKeyedSparseArray<E> clone = null;
        try {
            clone = (IntKeyedSparseArray<E>) super.clone();
            // The arrays are copied so that puts on the clone don't affect this map; the value
            // objects themselves are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    @Nullable
    public E get(int key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = ArrayHelpers.binarySearch(keys, size, key);
        // A search hit on a DELETED slot reads as missing, and no compaction happens here.
        if (i < 0 || values[i] == DELETED) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    public int indexOfValue(E value) {
        if (garbage) {
            compact();
        }

        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (garbage) {
            compact();
        }
        return keys[index];
    }

    public void insert(int key, E value) {
        int i = ArrayHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // A negative search result is the complement of the insertion point. With keys [2, 6]
            // and key 4, the search gives ~1, so i becomes 1.
            i = ~i;

            // Reuses a DELETED slot at the insertion point without shifting, because the key still
            // fits the sorted order there.
            if (i < size && values[i] == DELETED) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (garbage && size >= keys.length) {
                compact();

                // Compaction moves entries, so the insertion point has to be recomputed.
                i = ~ArrayHelpers.binarySearch(keys, size, key);
            }

            int pos = size;
            if (pos >= keys.length) {
                int n = ArrayHelpers.idealArraySize(pos + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail right by one to open slot i. When i equals size, the key goes at the
            // end and nothing moves.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public int sizeOf() {
        if (garbage) {
            compact();
        }

        return size;
    }

    public E valueAt(int index) {
        if (garbage) {
            compact();
        }
        return (E) values[index];
    }

    public IntKeyedSparseArray(int initialCapacity) {
        // A capacity of 0 uses the shared empty arrays, and the first put grows them.
        if (initialCapacity == 0) {
            keys = ArrayHelpers.EMPTY_INTS;
            values = ArrayHelpers.EMPTY_OBJECTS;
        } else {
            initialCapacity = ArrayHelpers.idealArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
        size = 0;
    }

    @Override
    public String toString() {
        if (sizeOf() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            // Prints a placeholder when the map contains itself, which avoids endless recursion in
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
