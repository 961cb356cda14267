/*
 * Maps keys to values through an array of singly linked bucket chains, sized to a power of two by
 * the constructor and doubled as it grows. put, get and remove spread the key's hashCode with
 * hash, pick a bucket with indexFor, and scan that chain comparing the stored spread hash before
 * identity and equals. insert pushes new entries onto the head of a chain; once the count reaches
 * threshold, resize moves every entry into a larger table through transfer. keys and values walk
 * the live table bucket by bucket through HashEnumerator.
 */
package common;

import java.util.Enumeration;

/**
 * A hash map with separate chaining and power-of-two table sizing.
 * Keys must be Objects (hashCode and equals are used).
 */
public final class ChainedHashMap {
    /**
     * Number of entries; insert, removeEntry and clear keep it in step.
     */
    private int size;
    /**
     * Entry count at which the next insert grows the table: loadFactor percent of the table
     * length, using integer division.
     */
    private int threshold;
    /**
     * Whole percentage, so 75 means 0.75; resize keeps it to recompute threshold.
     */
    private int loadFactor;

    private Entry[] table;

    public ChainedHashMap() {
        this(16, 75);
    }

    public ChainedHashMap(int initialCapacity) {
        this(initialCapacity, 75);
    }

    public ChainedHashMap(int initialCapacity, int loadFactorPercent) {
        this.loadFactor = loadFactorPercent;
        int cap;
        // Rounds the capacity up to a power of two: 20 becomes 32, giving threshold 75 * 32 / 100
        // = 24. A request of 0 or less still gives one bucket.
        for (cap = 1; cap < initialCapacity; cap <<= 1) {
        }
        this.threshold = loadFactor * cap / 100;
        this.table = new Entry[cap];
    }

    private static int indexFor(int hash, int tableSize) {
        // With a power-of-two length the mask equals hash mod length and can reach every bucket;
        // with 16 buckets, hash 0x2F lands in bucket 15.
        return hash & (tableSize - 1);
    }

    private void insert(int hash, Object key, Object value, int bucket) {
        Entry[] arr = this.table;
        Entry head = arr[bucket];
        arr[bucket] = new Entry(hash, key, value, head);
        // Compares the count from before this entry, so with threshold 12 the 13th entry doubles
        // the table.
        if (this.size++ >= threshold) {
            resize(arr.length * 2);
        }
    }

    /**
     * Relinks entries by their stored hash, so no hashCode is recomputed. Each entry goes to the
     * head of its new chain, which reverses order within a bucket.
     */
    private void transfer(Entry[] newArr) {
        Entry[] oldArr = this.table;
        int newSize = newArr.length;

        for (int i = 0; i < oldArr.length; i++) {
            Entry e = oldArr[i];
            if (e != null) {
                oldArr[i] = null;
                do {
                    // next must be read before e.next is overwritten by the relink.
                    Entry nxt = e.next;
                    int idx = indexFor(e.hash, newSize);
                    e.next = newArr[idx];
                    newArr[idx] = e;
                    e = nxt;
                } while (e != null);
            }
        }
    }

    /**
     * Folds high bits into the low bits that indexFor keeps; otherwise keys whose hash codes
     * differ only above the mask would share a bucket.
     */
    private static int hash(int h) {
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private Entry findEntry(Object key) {
        // A null key throws NullPointerException here, as it does in put and removeEntry.
        int keyHash = hash(key.hashCode());
        Entry[] arr = this.table;

        for (Entry e = arr[indexFor(keyHash, arr.length)]; e != null; e = e.next) {
            // Checking the cached hash first avoids most equals calls along a chain.
            if (e.hash == keyHash) {
                Object ek = e.key;
                if (ek == key || key.equals(ek)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Returns the unlinked entry, or null once the chain runs out. prev equals e only at the chain
     * head, where the bucket slot itself is advanced.
     */
    private Entry removeEntry(Object key) {
        int keyHash = hash(key.hashCode());
        int idx = indexFor(keyHash, this.table.length);

        Entry e = this.table[idx];
        Entry prev = e;

        while (e != null) {
            Entry next = e.next;
            if (e.hash == keyHash) {
                Object ek = e.key;
                if (ek == key || key.equals(ek)) {
                    if (prev == e) {
                        this.table[idx] = next;
                    } else {
                        prev.next = next;
                    }
                    size--;
                    return e;
                }
            }
            prev = e;
            e = next;
        }
        return e;
    }

    public int size() {
        return this.size;
    }

    public Object get(Object key) {
        Entry e = findEntry(key);
        // null means either no mapping or a mapping to null.
        return e == null ? null : e.value;
    }

    /**
     * An existing key has its value replaced in place and the old value returned. Otherwise insert
     * reuses this hash and bucket.
     */
    public Object put(Object key, Object value) {
        int keyHash = hash(key.hashCode());
        int idx = indexFor(keyHash, this.table.length);

        for (Entry e = this.table[idx]; e != null; e = e.next) {
            if (e.hash == keyHash) {
                Object ek = e.key;
                if (ek == key || key.equals(ek)) {
                    Object old = e.value;
                    e.value = value;
                    return old;
                }
            }
        }
        insert(keyHash, key, value, idx);
        return null;
    }

    /**
     * Table lengths must stay powers of two for the indexFor mask to reach every bucket; threshold
     * is recomputed from the new length.
     */
    public void resize(int newSize) {
        Entry[] newTable = new Entry[newSize];
        transfer(newTable);
        table = newTable;
        threshold = loadFactor * newSize / 100;
    }

    public Object remove(Object key) {
        Entry e = removeEntry(key);
        return e == null ? null : e.value;
    }

    /**
     * Keeps the current table length and threshold.
     */
    public void clear() {
        Entry[] arr = this.table;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
        this.size = 0;
    }

    public Enumeration keys() {
        return new HashEnumerator(false);
    }

    public Enumeration values() {
        return new HashEnumerator(true);
    }

    /**
     * hash holds the spread value, so lookups and transfer never call hashCode again.
     */
    private final class Entry {
        public final int hash;
        public final Object key;
        public Object value;
        public Entry next;

        Entry(int hash, Object key, Object val, Entry next) {
            this.hash = hash;
            this.key = key;
            this.value = val;
            this.next = next;
        }

        public boolean equals(Object other) {
            Entry e = (Entry)other;
            Object otherKey = e.key;
            Object myKey = this.key;
            if ((myKey == otherKey || myKey.equals(otherKey))) {
                Object otherVal = e.value;
                if (other == otherVal || other.equals(otherVal)) {
                    return true;
                }
            }
            return false;
        }
    }

    private final class HashEnumerator implements Enumeration {
        private boolean keyMode;
        /**
         * Next bucket to scan, one past the bucket that holds entry.
         */
        private int index;
        private ChainedHashMap.Entry entry;

        public HashEnumerator(boolean wantValues) {
            this.keyMode = !wantValues;
            // On an empty map the scan is skipped and entry stays null, so hasMoreElements is
            // false at once.
            if (ChainedHashMap.this.size > 0) {
                ChainedHashMap.Entry[] arr = ChainedHashMap.this.table;
                while (index < arr.length && ((this.entry = arr[this.index++]) == null)) ;
            }
        }

        public boolean hasMoreElements() {
            return (this.entry != null);
        }

        public Object nextElement() {
            // Once entry is null this throws NullPointerException, so check hasMoreElements first.
            Object result = this.keyMode ? this.entry.key : this.entry.value;
            // Follows the current chain; at its end, scans forward to the next non-empty bucket.
            if ((this.entry = this.entry.next) == null) {
                ChainedHashMap.Entry[] arr = ChainedHashMap.this.table;
                while (this.index < arr.length && ((this.entry = arr[this.index++]) == null)) ;
            }
            return result;
        }
    }
}
