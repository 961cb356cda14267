/*
 * Checks the keyed value store through its static calls, used here in the order selectData, load,
 * putValue or removeValue, then persist. A later selectData and load read the saved values back,
 * and delete removes the saved data so that a following selectData answers false. A second test
 * runs the application's module start against a stored version value. A third test clears the
 * private selection by reflection, then checks the error answer and the answers for a missing
 * file.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.AdaResource;
import com.zenravio.sankuo.Application;
import common.ObjectList;
import engine.EngineException;
import engine.detail.Variant;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Before
    public void setUp() {
        // Hands AdaResource the Robolectric application before any test reads or writes files.
        AdaResource.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void persistedValuesComeBackAfterAFreshLoad() {
        DataStore.selectData("vm_save");
        DataStore.load();
        Variant flag = new Variant();
        flag.setBoolean(true);
        ObjectList inner = new ObjectList();
        inner.add(new Variant("b"));
        ObjectList list = new ObjectList();
        list.add(new Variant(7));
        list.add(new Variant(inner));
        Variant object = new Variant();
        // A Variant holding a plain Java object; after the reload its getType is 0, so its content
        // is not kept.
        object.setObject(new Object());
        DataStore.putValue("flag", flag);
        DataStore.putValue("number", new Variant(-42));
        DataStore.putValue("text", new Variant("héllo"));
        DataStore.putValue("list", new Variant(list));
        DataStore.putValue("object", object);
        // Put and then removed before persist, so the reloaded store must not know the key.
        DataStore.putValue("gone", new Variant(1));
        DataStore.removeValue("gone");
        assertTrue(DataStore.persist());

        assertTrue(DataStore.selectData("vm_save"));
        assertTrue(DataStore.load());
        assertTrue(DataStore.getValue("flag").isBooleanTrue());
        assertEquals(-42, DataStore.getValue("number").getNumber());
        assertEquals("héllo", DataStore.getValue("text").getString());
        // The nested list reads back as bracketed text, with the inner list included.
        assertEquals("[7,[b]]", DataStore.getValue("list").toString());
        assertEquals(0, DataStore.getValue("object").getType());
        assertNull(DataStore.getValue("gone"));

        // delete drops the saved data, so selecting the same name afterwards finds nothing and
        // returns false.
        DataStore.delete();
        assertFalse(DataStore.selectData("vm_save"));
    }

    @Test
    public void launchClearsTheBaseDirectoryOnlyWhileTheStoredVersionIsNot4() {
        // Storing version 3 means the first initMoudle sees a version other than 4 and empties the
        // base directory, which removes old.txt.
        DataStore.selectData("clearversion");
        DataStore.load();
        DataStore.putValue("version", new Variant(3));
        DataStore.persist();
        AdaResource.setFileContent("old.txt", new byte[] {1}, false);
        new Application().initMoudle();
        assertFalse(AdaResource.fileIsExist("old.txt"));

        AdaResource.setFileContent("kept.txt", new byte[] {1}, false);
        // This second launch must leave kept.txt in place, which the test takes as the stored
        // version having reached 4 during the first launch.
        new Application().initMoudle();
        assertTrue(AdaResource.fileIsExist("kept.txt"));
    }

    @Test
    public void noSelectionAndMissingFile() throws Exception {
        // Sets the private static dataName to null so that no data is selected; putValue must then
        // throw EngineException with code 2.
        Field name = DataStore.class.getDeclaredField("dataName");
        name.setAccessible(true);
        name.set(null, null);
        try {
            DataStore.putValue("x", new Variant(1));
            fail("no EngineException");
        } catch (EngineException e) {
            assertEquals(2, e.code);
        }
        // Nothing was ever persisted under vm_fresh, so selectData returns false, yet getValue
        // answers null rather than throwing.
        assertFalse(DataStore.selectData("vm_fresh"));
        assertNull(DataStore.getValue("x")); // nothing put or loaded yet
        assertFalse(DataStore.selectData("vm_none"));
        // load on a name without a file returns false and leaves the store empty.
        assertFalse(DataStore.load());
        assertNull(DataStore.getValue("x"));
    }
}
