/*
 * Holds one shared Random that random, reset and both range builders draw from, so reset restarts
 * the sequence for every caller. The range builders collect Variants in an ObjectList and
 * optionally shuffle it in place. They then wrap the list in a Variant.
 */
package engine;

import common.ObjectList;

import engine.detail.Variant;

import java.util.Random;

/**
 * The scripts' random numbers and number ranges.
 */
public final class MathLib {
    private static Random random = new Random();

    /**
     * A number from 0 to bound - 1.
     */
    public static int random(int bound) {
        // Random.nextInt throws when bound is not positive.
        return random.nextInt(bound);
    }

    /**
     * Starts a new random sequence.
     */
    public static void reset() {
        random = new Random();
    }

    /**
     * An array of the numbers from (inclusive) to to (exclusive), shuffled when asked.
     */
    public static Variant createRange(int from, int to, boolean shuffle) {
        // The capacity is at least 1, so an empty or reversed range (to <= from) still builds an
        // empty array.
        ObjectList list = new ObjectList(Math.max(to - from, 1));
        for (int i = from; i < to; i++) {
            list.add(new Variant(i));
        }
        return toArray(list, shuffle);
    }

    /**
     * An array of copies of values[from] (inclusive) to values[to] (exclusive), shuffled when
     * asked.
     */
    public static Variant createRangeFrom(int from, int to, Object[] values, boolean shuffle) {
        ObjectList list = new ObjectList(Math.max(to - from, 1));
        for (int i = from; i < to; i++) {
            list.add(new Variant((Variant) values[i]));
        }
        return toArray(list, shuffle);
    }

    private static Variant toArray(ObjectList list, boolean shuffle) {
        if (shuffle) {
            // Fisher-Yates shuffle: walking from the end, each position i swaps with a random j in
            // 0..i, so every order is equally likely.
            for (int i = list.size() - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                Object t = list.get(i);
                list.set(i, list.get(j));
                list.set(j, t);
            }
        }
        return new Variant(list);
    }
}
