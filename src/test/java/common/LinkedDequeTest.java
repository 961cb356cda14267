/*
 * Checks that LinkedDeque's ends are not swapped: after addLast b, addLast c and addFirst a the
 * order is a, b, c. Removing from each end then takes c and a, leaving b.
 */
package common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The deque behind the scripts' deque functions: each end is read, added to and removed from as named. */
public class LinkedDequeTest {
    @Test
    public void eachEndIsTheOneItsNameSays() {
        LinkedDeque deque = new LinkedDeque();
        deque.addLast("b");
        deque.addLast("c");
        deque.addFirst("a");
        assertEquals("a", deque.getFirst());
        assertEquals("c", deque.getLast());
        assertEquals("b", deque.get(1));
        assertEquals("c", deque.removeLast());
        assertEquals("a", deque.removeFirst());
        assertEquals("b", deque.getFirst());
        assertEquals(1, deque.size());
    }
}
