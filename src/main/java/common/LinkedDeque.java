/*
 * Keeps values in a circular doubly linked list around one sentinel header, whose next is the
 * first element and whose prev is the last; an empty list is the header pointing at itself.
 * Insertion goes through linkBefore and removal through unlink, and both keep size in step.
 * moveToFront relinks a node directly instead. Index access walks from whichever end is nearer,
 * and value lookups call equals on the stored value.
 */
package common;

/**
 * A doubly-linked list (deque) with a sentinel header.
 * Supports adding/removing at both ends, and index-based access.
 */
public final class LinkedDeque {
    private Node header;
    private int size;

    public LinkedDeque() {
        Node sentinel = new Node(null, null, null);
        this.header = sentinel;
        this.size = 0;
        sentinel.prev = sentinel;
        sentinel.next = sentinel;
    }

    private Object unlink(Node node) {
        // Removing from an empty list reaches the header; throw null raises NullPointerException
        // rather than unlinking the sentinel.
        if (node == this.header)
            throw null;

        node.prev.next = node.next;
        node.next.prev = node.prev;
        this.size--;
        return node.value;
    }

    private void linkBefore(Object value, Node successor) {
        // Places the node between successor.prev and successor; with the header as successor, the
        // node becomes the last element.
        Node n = new Node(value, successor, successor.prev);
        n.prev.next = n;
        n.next.prev = n;
        this.size++;
    }

    /**
     * An index outside 0..size-1 returns the header, so get returns null and removeAt throws.
     */
    private Node nodeAt(int index) {
        Node current = this.header;
        // Walks from the nearer end. With size 10 and index 7, it takes three prev steps from the
        // header: 9, 8, 7.
        if (index < this.size >> 1) {
            for (int i = 0; i <= index; i++) {
                current = current.next;
            }
        } else {
            for (int i = this.size; i > index; i--) {
                current = current.prev;
            }
        }
        return current;
    }

    public int size() {
        return this.size;
    }

    public Object removeAt(int index) {
        return unlink(nodeAt(index));
    }

    public Object moveToFront(Object value) {
        Node found = null;
        Node t;

        for (t = this.header; (t = t.next) != this.header; ) {
            // equals is called on the stored value, so a null element throws when reached.
            if ((t.value).equals(value)) {
                found = t;
                break;
            }
        }

        if (found == null)
            return null;
        // A node that is already first stays put. Otherwise it is spliced out and relinked after
        // the header, and size is unchanged.
        if (found.prev != this.header) {
            found.prev.next = found.next;
            found.next.prev = found.prev;
            found.next = this.header.next;
            found.next.prev = found;
            found.prev = this.header;
            this.header.next = found;
        }
        return found.value;
    }

    public Object getLast() {
        // On an empty list header.prev is the header, so this returns null, as getFirst does.
        return this.header.prev.value;
    }

    public void addLast(Object value) {
        linkBefore(value, this.header);
    }

    public Object get(int index) {
        return nodeAt(index).value;
    }

    public Object getFirst() {
        return this.header.next.value;
    }

    public void addFirst(Object value) {
        linkBefore(value, this.header.next);
    }

    public Object removeFirst() {
        return unlink(this.header.next);
    }

    public Object removeObject(Object value) {
        Node t;
        for (t = this.header; (t = t.next) != header; ) {
            // Removes only the first match.
            if (t.value.equals(value)) {
                return unlink(t);
            }
        }
        return null;
    }

    public Object removeLast() {
        return unlink(this.header.prev);
    }

    public void clear() {
        Node t = this.header.next;
        while (t != this.header) {
            Node next = t.next;
            // Clears each node's links and value, then resets the header to point at itself.
            t.prev = null;
            t.next = null;
            t.value = null;
            t = next;
        }
        this.header.next = this.header;
        this.header.prev = this.header;
        this.size = 0;
    }

    private final class Node {
        Object value;
        Node next;
        Node prev;

        public Node(Object value, Node next, Node prev) {
            this.value = value;
            this.next = next;
            this.prev = prev;
        }
    }
}
