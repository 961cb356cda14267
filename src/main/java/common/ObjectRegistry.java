/*
 * Static helpers shared across the engine. Objects are put into a fixed ring of Slot holders and
 * addressed by the returned int, which resolve uses to pass script Variants through paths that
 * carry only ints. Memory reservations are kept per id in a map and mirrored into CommandPool's
 * account, so each reserve or free changes the pool's usage by the same bytes. The remaining
 * methods split numbers into digits, round sizes up to powers of two and copy values into
 * ObjectLists as Variants.
 */
package common;

import engine.CommandPool;

import engine.detail.Variant;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles for objects that travel through the int fields of queued commands, the scripts' memory
 * reservations and figures, and small number helpers.
 * Handles come from a ring of SLOTS slots: a handle stays valid until SLOTS later registrations,
 * far more than one frame's commands make.
 */
public final class ObjectRegistry {
    private static final int SLOTS = 8192;

    /**
     * The place a handle refers to.
     */
    public static final class Slot {
        private Object value;

        public Object get() {
            return value;
        }
    }

    /**
     * The Slot objects are created once and reused. register overwrites a slot's value in place,
     * so once the ring wraps, an old handle reads the newer object.
     */
    private static final Slot[] slots = new Slot[SLOTS];
    private static int next;
    private static final Map<Integer, Integer> reservations = new HashMap<Integer, Integer>();
    private static final int[] digits = new int[12];

    static {
        for (int i = 0; i < SLOTS; i++) {
            slots[i] = new Slot();
        }
    }

    public static int register(Object value) {
        int handle = next;
        // Wraps after SLOTS registrations: handle 8191 is followed by 0.
        next = (next + 1) % SLOTS;
        slots[handle].value = value;
        return handle;
    }

    public static Slot lookup(int handle) {
        // There is no range check, so a handle outside 0..SLOTS-1 throws
        // ArrayIndexOutOfBoundsException.
        return slots[handle];
    }

    /**
     * A number passes as itself; any other value travels as the handle of a copy of it.
     */
    public static int resolve(Variant value) {
        // Type 2 is the number case and passes through without using a slot. Any other value is
        // wrapped in a new Variant built from it, and that Variant is registered.
        return value.getType() == 2 ? value.getNumber() : register(new Variant(value));
    }

    /**
     * The value whose handle resolve(Variant) gave.
     */
    public static Variant resolve(int handle) {
        // The cast assumes the slot holds a Variant; a handle that register(Object) gave for
        // another type throws ClassCastException here.
        return (Variant) lookup(handle).get();
    }

    /**
     * Reserves bytes of the engine's memory account under id, in place of what id held.
     */
    public static void reserve(int id, int bytes) {
        // Freeing first keeps the account exact when an id is reused: reserve(5, 100) followed by
        // reserve(5, 40) adds 100, takes it back, then adds 40.
        free(id);
        reservations.put(id, bytes);
        CommandPool.reserve(bytes);
    }

    public static void free(int id) {
        Integer bytes = reservations.remove(id);
        if (bytes != null) {
            // An id with no reservation is ignored, so calling free twice changes nothing the
            // second time.
            CommandPool.release(bytes);
        }
    }

    /**
     * Bytes reserved under id.
     */
    public static int getSize(int id) {
        Integer bytes = reservations.get(id);
        return bytes == null ? 0 : bytes;
    }

    /**
     * Bytes reserved under the ids from first to last.
     */
    public static int getTotal(int first, int last) {
        int total = 0;
        // Both bounds are inclusive and every entry is visited, so the cost grows with the number
        // of reservations, not with the width of the range.
        for (Map.Entry<Integer, Integer> e : reservations.entrySet()) {
            if (e.getKey() >= first && e.getKey() <= last) {
                total += e.getValue();
            }
        }
        return total;
    }

    public static int getFreeMemory() {
        // Runtime reports longs; a value above Integer.MAX_VALUE is capped rather than wrapped.
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().freeMemory());
    }

    public static int getTotalMemory() {
        return (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().totalMemory());
    }

    /**
     * The decimal digits of number: [0] their count, [1] 1 when negative, [2..] the digits from the
     * most significant. The array is shared and the next call overwrites it.
     */
    public static int[] toDigits(int number) {
        // Widening to long before abs keeps Integer.MIN_VALUE positive: 2147483648 has 10 digits,
        // which fit in slots 2 to 11.
        long n = Math.abs((long) number);
        int count = 0;
        // The do-while counts at least one digit, so 0 gives a count of 1 and the single digit 0.
        do {
            count++;
        } while ((n /= 10) > 0);
        n = Math.abs((long) number);
        // Fills from the least significant end: for -305 the count is 3, slots 2 to 4 become 3, 0,
        // 5, and slot 1 is then set to 1.
        for (int i = count + 1; i >= 2; i--) {
            digits[i] = (int) (n % 10);
            n /= 10;
        }
        digits[0] = count;
        digits[1] = number < 0 ? 1 : 0;
        return digits;
    }

    /**
     * The length of a number's text, sign included.
     */
    public static int lengthOf(int number) {
        int[] d = toDigits(number);
        // For -305 this is 3 + 1 = 4, the length of "-305".
        return d[0] + d[1];
    }

    /**
     * The smallest power of two not below size (the texture size that holds it).
     */
    public static int textureSize(int size) {
        int n = 1;
        // Doubles from 1 until it reaches size: 300 gives 512, 512 stays 512, and any size of 1 or
        // less gives 1.
        while (n < size) {
            n <<= 1;
        }
        return n;
    }

    public static void copyTo(EventSink values, ObjectList list) {
        for (int i = 0; i < values.size(); i++) {
            // Each short becomes its own Variant, appended after whatever the list already holds;
            // the sink itself is left unchanged.
            list.add(new Variant(values.get(i)));
        }
    }

    public static void copyTo(int[] values, ObjectList list) {
        for (int i = 0; i < values.length; i++) {
            list.add(new Variant(values[i]));
        }
    }
}
