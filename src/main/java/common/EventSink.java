/*
 * Append-only buffer of shorts backed by one array that doubles when full. Readers index from 0 to
 * size()-1, and clear keeps the array, so refilling after a clear allocates nothing until it
 * outgrows the largest size reached.
 */
package common;

/**
 * Growable list of short values that animation event and sound collectors fill.
 */
public final class EventSink {
    private short[] values = new short[16];
    private int count;

    public void add(short value) {
        if (count == values.length) {
            // count equals the old length here, so doubling copies every stored value into an
            // array twice the size.
            short[] grown = new short[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    public short get(int index) {
        // Checked against count, not capacity, so values left over from before a clear cannot be
        // read.
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    public int size() {
        return count;
    }

    public void clear() {
        count = 0;
    }
}
