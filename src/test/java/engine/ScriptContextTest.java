/*
 * Exercises the script VM through ScriptContext. ScriptWriter assembles bytecode functions and
 * installs them as script files, and a context loads them and runs them through call. The
 * scheduler tests use reflection to set private static priority fields and call the private
 * spawnContext, which spawns children with chosen priorities. They then check the order
 * runScheduler runs those children in, and how pause, resume and destroy on the parent reach them.
 * Globals are static and shared by all contexts, so the tests clear any global they check for
 * null.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testsupport.ScriptWriter.ADD;
import static testsupport.ScriptWriter.GT;
import static testsupport.ScriptWriter.SUB;

import adapter.AdaResource;
import common.ObjectList;
import engine.detail.MemberTable;
import engine.detail.Variant;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.ScriptWriter;

@RunWith(RobolectricTestRunner.class)
public class ScriptContextTest {
    /**
     * The same engine is the host of every context created here.
     */
    private final ScriptEngine host = new ScriptEngine(null);

    @Before
    public void setUp() {
        AdaResource.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads a private static field of ScriptContext, such as the symbol list the struct setup adds
     * to.
     */
    private static Object field(String name) throws Exception {
        Field f = ScriptContext.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void runsFunctionsGlobalsArraysStructsAndReturnsThroughCall() throws Exception {
        // Sum_2 adds b to a one at a time: locals, comparison and jumps.
        new ScriptWriter().function("Sum_2")
                .label("top").getLocal(1).pushInt(0).binary(GT).jumpIfFalse("done")
                .getLocal(0).pushInt(1).binary(ADD).setLocal(0)
                .getLocal(1).pushInt(1).binary(SUB).setLocal(1).jump("top")
                .label("done").ret(w -> w.getLocal(0))
                .function("Main_0").pushNull().op(22, 0) // local 0 starts empty
                .setGlobal("Total", w -> w.pushInt(3).pushInt(2000).call("Sum_2", 1))
                .pushInt(10).appendLocal(0).pushInt(20).appendLocal(0)
                .setGlobal("Arr", w -> w.getLocal(0)).setGlobal("Arr", "x", 3)
                .setGlobal("Pt", 5, "y")
                .ret(w -> w.getGlobal("Pt", "y").getGlobal("Arr", 1).binary(ADD))
                .function("Bad_0").ret(w -> w.getGlobal("Pt", "z"))
                .function("Ext_0").pushInt(0).call("Undefined_0", 0).ret()
                .install("vm_run.cs");
        // What the struct builtins do: register a member table, bind a global to it.
        ((ObjectList) field("symbols")).add(new MemberTable("VmPoint", "x, y"));
        // Pt gets its struct type before the script runs, so setGlobal("Pt", 5, "y") in Main_0
        // writes member y, the second of "x, y", and x stays null.
        Variant point = new Variant();
        ScriptContext.setStructType(point, "VmPoint");
        ScriptContext.setGlobal("Pt", point);
        ScriptContext context = ScriptContext.create(host, 0, 0, 0, true);
        context.load("vm_run.cs");

        // Trace of Main_0. Sum_2(3, 2000) adds 1 to a and takes 1 from b until b reaches 0, so
        // Total is 2003. Arr starts as [10, 20], and writing "x" at index 3 pads index 2 with
        // null. The result is Pt.y + Arr[1] = 5 + 20 = 25.
        assertEquals(25, context.call("Main_0", null).getNumber());
        assertEquals(2003, ScriptContext.getGlobal("Total").getNumber());
        assertEquals("[10,20,jsnull,x]", ScriptContext.getGlobal("Arr").toString());
        assertEquals("[jsnull,5]", ScriptContext.getGlobal("Pt").toString());
        // Arguments come in as a Variant array: Sum_2(4, 5) returns 4 + 5 = 9.
        assertEquals(9, context.call("Sum_2", new Variant[] {new Variant(4), new Variant(5)}).getNumber());
        // Unknown member, unknown script function, unknown engine function, missing script.
        assertCode(4, () -> context.call("Bad_0", null));
        assertCode(2, () -> context.call("Nowhere_0", null));
        assertCode(2, () -> context.call("Ext_0", null));
        assertCode(1, () -> context.load("vm_missing.cs"));
    }

    /**
     * Passes only if run throws EngineException with exactly this code. Returning normally or
     * throwing any other exception fails the test.
     */
    private static void assertCode(int code, Runnable run) {
        try {
            run.run();
            fail("no EngineException");
        } catch (EngineException e) {
            assertEquals(code, e.code);
        }
    }

    /** What the spawn builtins do: a one-shot priority, then Child_1(tag) spawned from parent. */
    private static ScriptContext spawn(ScriptContext parent, int priority, String tag) throws Exception {
        Field pending = ScriptContext.class.getDeclaredField("pendingPriority");
        Field threshold = ScriptContext.class.getDeclaredField("priorityThreshold");
        Method spawn = ScriptContext.class.getDeclaredMethod("spawnContext", ScriptContext.class, String.class,
                Variant[].class, boolean.class);
        pending.setAccessible(true);
        threshold.setAccessible(true);
        spawn.setAccessible(true);
        // The priority is one-shot: it applies to the next spawn only. A value of 0 takes the
        // parent's priority.
        pending.set(null, priority);
        // Spawns happen in the parent's slice, where its priority (50) is the threshold.
        threshold.set(null, 50);
        return (ScriptContext) spawn.invoke(parent, parent, "spawn_2", new Variant[] {new Variant("Child"), new Variant(tag)}, false);
    }

    /** A scheduled parent that has Child_1 but never starts itself. */
    private ScriptContext parent() {
        // Child_1 appends its argument to the global Log. Log is cleared below so each test's
        // children start from an empty log.
        new ScriptWriter().function("Child_1").setGlobal("Log", w -> w.getGlobal("Log").getLocal(0).binary(ADD)).ret()
                .install("vm_child.cs");
        ScriptContext.clearGlobal("Log");
        ScriptContext parent = ScriptContext.create(host, 0, 0, 0, false);
        parent.include("vm_child.cs", false);
        return parent;
    }

    @Test
    public void spawnedContextsRunByPriority() throws Exception {
        ScriptContext parent = parent();
        spawn(parent, 80, "8");
        spawn(parent, 0, "5"); // 0: the parent's priority
        spawn(parent, 60, "6");
        // With the threshold at 50, the spawn at 10 runs at once, 0 becomes 50, and 60 and 80
        // wait.
        spawn(parent, 10, "1");
        // Below the running priority a child runs at once; the others wait their turn.
        assertEquals("1", ScriptContext.getGlobal("Log").getString());
        // Waiting children run from the lowest priority number up, 50, 60 and then 80, which gives
        // "1568".
        ScriptContext.runScheduler();
        assertEquals("1568", ScriptContext.getGlobal("Log").getString());
        parent.destroy();
    }

    @Test
    public void pauseResumeAndDestroyReachSpawnedContexts() throws Exception {
        ScriptContext parent = parent();
        ScriptContext first = spawn(parent, 70, "D");
        spawn(parent, 60, "C");
        // Pausing the parent also suspends its children, so the scheduler pass runs none of them.
        parent.pause();
        ScriptContext.runScheduler();
        assertTrue(first.isSuspended());
        assertNull(ScriptContext.getGlobal("Log"));
        parent.resume();
        // The tick that pause() added is spent first.
        ScriptContext.runScheduler();
        assertNull(ScriptContext.getGlobal("Log"));
        ScriptContext.runScheduler();
        // Of the two resumed children, C at 60 runs before D at 70, and D has ended afterwards.
        assertEquals("CD", ScriptContext.getGlobal("Log").getString());
        assertFalse(first.isAlive());
        ScriptContext last = spawn(parent, 60, "E");
        // Destroying the parent ends a child that has not run yet, so it never runs and Log is
        // unchanged.
        parent.destroy();
        ScriptContext.runScheduler();
        assertFalse(last.isAlive());
        assertEquals("CD", ScriptContext.getGlobal("Log").getString());
    }
}
