/*
 * Robolectric tests of loading and drawing animations. AnimWriter writes the animation files,
 * Animation loads them through its cache, and an AdaEGL11 records each GL call as text, so the
 * tests compare lists of calls. setUp enables update resources and clears the cache, so each test
 * loads only its own files.
 */
package engine;

import static org.junit.Assert.*;
import static testsupport.AnimWriter.rec;

import adapter.AdaEGL11;
import adapter.AdaResource;
import common.EventSink;
import extend.AnimationInstance;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AnimWriter;

@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
    private static final int[] NONE = {};
    /**
     * JUnit makes a new instance for each test, so gl starts each test with no recorded calls.
     */
    private final AdaEGL11 gl = new AdaEGL11();

    @Before
    public void setUp() throws Exception {
        AdaResource.init(RuntimeEnvironment.getApplication());
        // Lets loads see files placed under update/, where aBadFileRaisesCodeOne writes
        // update/bad.ani.
        AdaResource.useUpdate(true);
        // Clearing the cache keeps an animation loaded by an earlier test under the same name from
        // being reused.
        Animation.clearCache();
    }

    private String drawn(AnimationInstance instance) {
        // Clears the recorder and the command queue so the text holds only this draw. drawList
        // queues the instance's current action, layer, frame, flip and palette, and render replays
        // them into gl.
        gl.clearCalls();
        CommandQueue.reset();
        CommandQueue.drawList(instance.getAnimation(), instance.action, instance.layer, instance.frame,
                instance.flip, instance.palette);
        CommandQueue.render(gl);
        return gl.calls.toString();
    }

    @Test
    public void drawsThroughBindings() throws Exception {
        // hero.ani: part 0 places part 0 of arm.ani at (10, 20); arm.ani and claw.ani show an image
        new AnimWriter(new String[]{"arm.ani"}, new String[0], 1)
                .part(true, 4, 4, false, new float[][]{rec(0, -1, 0, 10, 20)}, NONE, NONE).install("hero.ani");
        new AnimWriter(new String[0], new String[]{"arm.png"}, 1)
                .part(true, 4, 4, false, new float[][]{rec(0, 1, 0, 0, 0)}, NONE, NONE).install("arm.ani");
        new AnimWriter(new String[0], new String[]{"claw.png"}, 1)
                .part(true, 4, 4, false, new float[][]{rec(0, 1, 0, 0, 0)}, NONE, NONE).install("claw.ani");
        AnimWriter.image("arm.png", 3);
        AnimWriter.image("claw.png", 3);
        AnimationInstance hero = new AnimationInstance("hero.ani", -1, 4);
        String plain = drawn(hero);
        // The plain draw records a mirror on x and the (10, 20) offset that hero.ani gives its
        // nested part.
        assertTrue(plain, plain.contains("scale -1.0 1.0 1.0") && plain.contains("translate 10.0 20.0 0.0"));
        assertTrue(plain, plain.contains("drawImage arm.png 0 0 1 1 0.0 0.0 8.0 8.0"));
        // bind swaps the whole nested file: every reference to arm.ani now draws claw.ani.
        hero.bind("arm.ani", "claw.ani");
        assertTrue(drawn(hero).contains("drawImage claw.png 0 0 1 1"));
        // bindFrame maps claw.png frame 0 to arm.png frame 2; this takes effect on the output of
        // the earlier bind, so the two bindings chain.
        hero.bindFrame("claw.png", 0, "arm.png", 2);
        assertTrue(drawn(hero).contains("drawImage arm.png 2 0 1 1"));
        // reset drops every binding, so the original arm.png frame 0 comes back.
        hero.reset();
        assertTrue(drawn(hero).contains("drawImage arm.png 0 0 1 1"));
    }

    @Test
    public void collectsTheEventsOfAFrame() throws Exception {
        // part 0 nests part 1 from frame 0; part 0 has events 7, 8 at frame 2, part 1 has 9 at frame 2
        new AnimWriter(new String[0], new String[0], 3)
                .part(false, 4, 4, false, new float[][]{rec(0, 0, 1, 0, 0)}, new int[]{2 << 6 | 2, 7, 8}, NONE)
                .part(false, 4, 4, false, new float[0][], new int[]{1 << 6 | 1, 5, 2 << 6 | 1, 9},
                        new int[]{2 << 10 | 1, 1, 2, 3, 4, 5})
                .part(false, 40, 40, false, new float[0][], NONE, new int[]{33 << 10 | 1, 6, 7, 8, 9, 10}).install("ev.ani");
        AnimationInstance ev = new AnimationInstance("ev.ani", -1, 0);
        // Moves the instance two frames on, to frame 2, where both parts have events.
        ev.step(2);
        EventSink sink = new EventSink();
        ev.getAnimation().collectFilteredEvents(sink, ev.action, ev.frame, true);
        // With the flag true, the nested part's 9 comes before the outer part's 7 and 8; with it
        // false, only the outer part's own events are collected.
        assertEquals("[9, 7, 8]", list(sink));
        sink.clear();
        ev.getAnimation().collectFilteredEvents(sink, ev.action, ev.frame, false);
        assertEquals("[7, 8]", list(sink));
        sink.clear();
        // collectEvents reads each part's last table instead of the filtered one and gives 1 to 5
        // at frame 2.
        ev.getAnimation().collectEvents(sink, ev.action, ev.frame);
        assertEquals("[1, 2, 3, 4, 5]", list(sink));
        sink.clear();
        ev.getAnimation().collectEvents(sink, 2, 33); // a sound record from frame 32 on
        assertEquals("[6, 7, 8, 9, 10]", list(sink));
    }

    private static String list(EventSink sink) {
        // Copies the sink's values into an array so that Arrays.toString gives text such as [7, 8]
        // to compare.
        int[] values = new int[sink.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = sink.get(i);
        }
        return Arrays.toString(values);
    }

    @Test
    public void loopingPartsWrapAndOthersClamp() throws Exception {
        // the same track in a looping and a clamped part: keys at frame 0 (x 1) and frame 2 (x 2)
        float[][] keys = {rec(0, 0, 2, 1, 0), rec(2, 0, 2, 2, 0)};
        new AnimWriter(new String[0], new String[0], 3).part(true, 4, 4, false, keys, NONE, NONE)
                .part(false, 4, 4, false, keys, NONE, NONE).part(false, 1, 1, false, new float[0][], NONE, NONE)
                .install("loop.ani");
        AnimationInstance loop = new AnimationInstance("loop.ani", -1, 0);
        // After 5 steps, the looping part wraps to frame 1 (5 % 4) while cursor keeps the raw
        // count of 5.
        loop.step(5);
        assertEquals(1, loop.frame);
        assertEquals(5, loop.cursor);
        assertEquals(1, loop.state);
        assertFalse(loop.isFinished());
        // Action 1 is the clamped part, so the same 5 steps stop at frame 3, the last of its 4
        // frames; the instance then reports finished and has no state.
        loop.setAction(1);
        loop.step(5);
        assertEquals(3, loop.frame);
        assertTrue(loop.isFinished());
        assertNull(loop.getState());
        // frame 5 of the track: 5 % 4 = 1 shows the first key, min(5, 3) = 3 the second
        loop.getAnimation().drawPart(gl, 0, -1, 5, null);
        loop.getAnimation().drawPart(gl, 1, -1, 5, null);
        assertEquals("[pushMatrix, translate 1.0 0.0 0.0, popMatrix, pushMatrix, translate 2.0 0.0 0.0, popMatrix]",
                gl.calls.toString());
    }

    @Test
    public void aFrameBeforeTheFirstKeyDrawsNothing() throws Exception {
        AnimWriter.image("late.png", 1);
        new AnimWriter(new String[0], new String[]{"late.png"}, 1)
                .part(false, 6, 6, false, new float[][]{rec(3, 1, 0, 5, 5)}, NONE, NONE).install("late.ani");
        Animation late = Animation.load("late.ani");
        // Frame 2 is before the only key, at frame 3, so nothing is recorded at all, not even a
        // push and pop.
        late.drawPart(gl, 0, -1, 2, null);
        assertTrue(gl.calls.isEmpty());
        late.drawPart(gl, 0, -1, 3, null);
        assertTrue(gl.calls.toString(), gl.calls.toString().contains("drawImage late.png"));
    }

    @Test
    public void nestedBlendSwitchesOnceAtTheOutermostLevel() throws Exception {
        new AnimWriter(new String[0], new String[0], 2)
                .part(false, 1, 1, true, new float[][]{rec(0, 0, 1, 0, 0)}, NONE, NONE)
                .part(false, 1, 1, true, new float[0][], NONE, NONE).install("glow.ani");
        // The nested part sets its blend flag too, but adds no second switch; blendDepth is back
        // to 0 afterwards, so the next draw starts unblended.
        Animation.load("glow.ani").drawPart(gl, 0, -1, 0, null);
        assertEquals("[glBlendFunc 770 1, pushMatrix, popMatrix, glBlendFunc 770 771]", gl.calls.toString());
        assertEquals(0, Animation.blendDepth);
    }

    @Test
    public void aBadFileRaisesCodeOne() {
        // A malformed file and a name with no file at all must both raise EngineException with
        // code 1 and not some other exception.
        AdaResource.setFileContent("update/bad.ani", new byte[]{0, 0, 0, 99, 0}, false);
        for (String name : new String[]{"bad.ani", "missing.ani"}) {
            try {
                Animation.load(name);
                fail(name);
            } catch (EngineException e) {
                assertEquals(1, e.code);
            }
        }
    }
}
