/*
 * Array-backed list of objects used both as a list and as a stack. add, push and addLast all
 * append at the tail, pop and peek work on that tail, and insert and removeAt shift the elements
 * after the index. get and set throw on an index outside 0..size()-1, while fetch, put and peek
 * return null or clamp instead. Membership tests use equals, so removeObject drops the first equal
 * element.
 */
package common;

/**
 * Growable list of objects, also used as a stack (push, pop and peek work on its tail).
 */
public final class ObjectList {
    private Object[] items;
    private int count;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        // A capacity below 1 is raised to 1, so that doubling in ensureCapacity always grows the
        // array.
        items = new Object[Math.max(capacity, 1)];
    }

    private void ensureCapacity(int needed) {
        if (needed > items.length) {
            // Grows to at least double the length, so a full array of 10 becomes 20 and repeated
            // single adds copy the array only rarely.
            Object[] grown = new Object[Math.max(needed, items.length * 2)];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
    }

    public int size() {
        return count;
    }

    public Object get(int index) {
        if (index < 0 || index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    /**
     * Like get, but an index outside the list gives null.
     */
    public Object fetch(int index) {
        return (index < 0 || index >= count) ? null : items[index];
    }

    public void set(int index, Object value) {
        get(index);
        items[index] = value;
    }

    public void add(Object value) {
        ensureCapacity(count + 1);
        items[count++] = value;
    }

    public void addLast(Object value) {
        add(value);
    }

    public void insert(int index, Object value) {
        // index may equal count, which appends.
        if (index < 0 || index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        ensureCapacity(count + 1);
        // Shifts the tail up one slot: inserting x at 1 into [a, b, c] moves b and c to give [a,
        // x, b, c].
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = value;
        count++;
    }

    /**
     * Inserts at index; an index past the end appends.
     */
    public void put(int index, Object value) {
        // Clamps the index, so -3 inserts at the front and 99 on a three-element list appends at
        // 3.
        insert(Math.max(0, Math.min(index, count)), value);
    }

    public Object removeAt(int index) {
        Object removed = get(index);
        System.arraycopy(items, index + 1, items, index, count - index - 1);
        // Nulls the vacated last slot so the array keeps no second reference to the element moved
        // down from it.
        items[--count] = null;
        return removed;
    }

    public int indexOf(Object value) {
        for (int i = 0; i < count; i++) {
            // Null matches only null; any other element is compared using its own equals against
            // value.
            if (items[i] == null ? value == null : items[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    public boolean removeObject(Object value) {
        int index = indexOf(value);
        if (index < 0) {
            return false;
        }
        removeAt(index);
        return true;
    }

    public void push(Object value) {
        add(value);
    }

    public Object pop() {
        // On an empty list the index is -1, so pop throws, unlike peek, which returns null.
        return removeAt(count - 1);
    }

    /**
     * The tail of the list, or null when it is empty.
     */
    public Object peek() {
        return count == 0 ? null : items[count - 1];
    }

    public void clear() {
        // Nulls each used slot so the array no longer references the cleared elements.
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    public Object[] toArray() {
        // A new array of exactly size() elements; changing it leaves the list as it was.
        Object[] copy = new Object[count];
        System.arraycopy(items, 0, copy, 0, count);
        return copy;
    }
}
