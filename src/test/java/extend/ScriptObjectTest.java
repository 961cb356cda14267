/*
 * Drives ScriptObject's static pair operations on one keyed object, checking size, keyAt and the
 * name{key:value,...} form of toString after each step. The pair calls treat existing keys
 * differently: insert keeps a key that is present, update skips a key that is missing, and append
 * moves the key to the end. The whole-object forms take their pairs from another ScriptObject
 * wrapped in a Variant.
 */
package extend;

import static org.junit.Assert.*;

import engine.detail.Variant;
import org.junit.Test;

public class ScriptObjectTest {
    /**
     * Wraps an Integer as a number and a String as text; anything else, a ScriptObject included,
     * becomes an object Variant.
     */
    private static Variant v(Object o) {
        Variant var = new Variant();
        if (o instanceof Integer) {
            var.setNumber((Integer) o);
        } else if (o instanceof String) {
            var.setString((String) o);
        } else {
            var.setObject(o);
        }
        return var;
    }

    @Test
    public void keepsKeyedValuesFilledPairByPairOrFromAnother() {
        ScriptObject hero = new ScriptObject("hero");
        ScriptObject.assignPair(hero, v("hp"), v(10));
        ScriptObject.appendPair(hero, v("mp"), v(3));
        ScriptObject.insertPair(hero, v("hp"), v(99)); // present: kept
        ScriptObject.updatePair(hero, v("xp"), v(1)); // missing: not added
        ScriptObject.appendPair(hero, v("hp"), v(12)); // moves last
        assertEquals(2, ScriptObject.size(hero));
        assertEquals("mp", ScriptObject.keyAt(hero, 0));
        assertNull(ScriptObject.keyAt(hero, 2));
        assertEquals("hero{mp:3,hp:12}", hero.toString());

        // A ScriptObject named by the number 7, which toString prints as its name.
        ScriptObject more = new ScriptObject(7);
        ScriptObject.assignPair(more, v("mp"), v(5));
        ScriptObject.assignPair(more, v("gold"), v("a"));
        ScriptObject.update(hero, v(more));
        assertEquals("hero{mp:5,hp:12}", hero.toString());
        ScriptObject.insert(hero, v(more));
        ScriptObject.remove(hero, v("hp"));
        ScriptObject.assign(hero, v(more));
        assertEquals("hero{mp:5,gold:a}", hero.toString());
        ScriptObject.assignPair(more, v("gold"), v("b"));
        ScriptObject.insertPair(hero, v(1), v(1)); // number keys by their text
        assertEquals("hero{mp:5,gold:a,1:1}", hero.toString());
        // append moves mp and gold behind 1, and gold takes more's newer value b; more itself is
        // left unchanged.
        ScriptObject.append(hero, v(more));
        assertEquals("hero{1:1,mp:5,gold:b}", hero.toString());
        assertEquals("7{mp:5,gold:b}", more.toString());
    }
}
