/*
 * Keeps a script's ordered pairs in two parallel lists, keys and values, whose entries at the same
 * index belong together. Every public operation is static and goes through put, directly or
 * through putAll for each pair of a source object; three flags choose the assign, update, insert
 * or append behaviour. Only remove deletes a pair without adding it back.
 */
package extend;

import common.ObjectList;
import engine.detail.Variant;

/**
 * Keyed values a script keeps: unique string keys in order, each with its own copy of a value.
 * The pair forms work on one key; the one-value forms take another ScriptObject and do the same
 * for each of its pairs. assign sets a key (adding it at the end when new), update sets only a
 * key already there, insert adds only a key not there yet, append puts the key last (moving it
 * when present). Its text, as scripts print or pass it on, is its name and its pairs.
 */
public class ScriptObject {
    public final String name;
    /**
     * keys and values must always change together so their indexes stay aligned.
     */
    private final ObjectList keys = new ObjectList();
    private final ObjectList values = new ObjectList();

    public ScriptObject(String name) {
        this.name = name;
    }

    public ScriptObject(int id) {
        this(String.valueOf(id));
    }

    public static String keyAt(ScriptObject obj, int index) {
        return (String) obj.keys.fetch(index);
    }

    public static int size(ScriptObject obj) {
        return obj.keys.size();
    }

    /**
     * source must hold a ScriptObject; any other object fails the cast with ClassCastException.
     */
    public static void assign(ScriptObject obj, Variant source) {
        obj.putAll((ScriptObject) source.getObject(), true, true, false);
    }

    public static void assignPair(ScriptObject obj, Variant key, Variant value) {
        // The key is the Variant's text from toString, so keys are always compared as Strings.
        obj.put(key.toString(), value, true, true, false);
    }

    public static void update(ScriptObject obj, Variant source) {
        obj.putAll((ScriptObject) source.getObject(), true, false, false);
    }

    public static void updatePair(ScriptObject obj, Variant key, Variant value) {
        obj.put(key.toString(), value, true, false, false);
    }

    public static void insert(ScriptObject obj, Variant source) {
        obj.putAll((ScriptObject) source.getObject(), false, true, false);
    }

    public static void insertPair(ScriptObject obj, Variant key, Variant value) {
        obj.put(key.toString(), value, false, true, false);
    }

    public static void remove(ScriptObject obj, Variant key) {
        // A missing key does nothing.
        int index = obj.keys.indexOf(key.toString());
        if (index >= 0) {
            obj.keys.removeAt(index);
            obj.values.removeAt(index);
        }
    }

    public static void append(ScriptObject obj, Variant source) {
        obj.putAll((ScriptObject) source.getObject(), true, true, true);
    }

    public static void appendPair(ScriptObject obj, Variant key, Variant value) {
        obj.put(key.toString(), value, true, true, true);
    }

    /**
     * Puts each pair of src, in its order, as put does.
     */
    private void putAll(ScriptObject src, boolean replace, boolean add, boolean last) {
        for (int i = 0; i < src.keys.size(); i++) {
            put((String) src.keys.get(i), (Variant) src.values.get(i), replace, add, last);
        }
    }

    /**
     * Stores a copy of value under key: replace says whether a present key changes, add whether a
     * missing key is added, last whether the key then moves to the end.
     */
    private void put(String key, Variant value, boolean replace, boolean add, boolean last) {
        int index = keys.indexOf(key);
        // Presence decides: a present key continues only when replace is set, a missing one only
        // when add is set. For insert (false, true) a present key returns here unchanged.
        if (index >= 0 ? !replace : !add) {
            return;
        }
        // Replacing in place keeps the key's position in the order.
        if (index >= 0 && !last) {
            values.set(index, new Variant(value));
            return;
        }
        // For append the old entry is removed first, so a key is never stored twice: keys a, b, c
        // appending a gives b, c, a.
        if (index >= 0) {
            keys.removeAt(index);
            values.removeAt(index);
        }
        keys.add(key);
        values.add(new Variant(value));
    }

    @Override
    public String toString() {
        // Builds name{k1:v1,k2:v2}, with a comma only between pairs; an object with no pairs gives
        // name{}.
        StringBuffer sb = new StringBuffer(name).append('{');
        for (int i = 0; i < keys.size(); i++) {
            sb.append(i > 0 ? "," : "").append(keys.get(i)).append(':').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
