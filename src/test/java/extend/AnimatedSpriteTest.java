/*
 * Checks AnimatedSprite both as a touch button and as built from animation files written by
 * AnimWriter. frame() runs one game frame: it feeds pointer input, brackets update with the
 * pointer's begin and end of frame, and then clears the sprite that holds the current touch. The
 * int returned by update is the button state the assertions follow, together with view.action, the
 * part being shown.
 */
package extend;

import static org.junit.Assert.*;
import static testsupport.AnimWriter.rec;

import adapter.AdaEGL11;
import adapter.AdaResource;
import engine.Animation;
import engine.CommandQueue;
import engine.PointerInput;
import engine.ScriptContext;
import engine.SoundManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import testsupport.AnimWriter;

@RunWith(RobolectricTestRunner.class)
public class AnimatedSpriteTest {
    /**
     * One context is shared by every update. The engine passed to it is null.
     */
    private final ScriptContext context = ScriptContext.create(null, 4, 4, 4, true);
    private AnimatedSprite button;

    /** One frame as GameManager runs it; pressed null moves the pointer, else presses or releases. */
    private int frame(int x, int y, Boolean pressed) {
        // A null pressed means a move, as used for dragging. True or false sends a press or a
        // release at that point.
        if (pressed == null) {
            PointerInput.pointerMoved(x, y);
        } else {
            PointerInput.pointerEvent(x, y, pressed);
        }
        PointerInput.beginFrame();
        int state = button.update(context);
        PointerInput.endFrame();
        AnimatedSprite.clearCurrent();
        return state;
    }

    @Test
    public void aButtonReactsToPressesInsideItsBounds() throws Exception {
        AdaResource.init(RuntimeEnvironment.getApplication());
        AdaResource.useUpdate(true);
        Animation.clearCache();
        PointerInput.reset();
        AnimatedSprite.clearCurrent(); // a sprite of an earlier test may still hold the touch
        AnimatedSprite.clearCurrent();
        int[] none = {};
        AnimWriter.image("btn.png", 4);
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        SoundManager.init();
        AdaResource.setFileContent("update/0007.wav", new byte[]{1}, false);
        // part 0 holds the box (-20, -10, 40 x 20) in its frame-0 sound record; part 1 the press sound 7
        new AnimWriter(new String[0], new String[]{"btn.png"}, 4)
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 0, 0, 0)}, none, new int[]{1, 0, -20, -10, 40, 20})
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 1, 0, 0)}, new int[]{1, 7}, none)
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 2, 0, 0)}, none, none)
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 3, 0, 0)}, none, none).install("btn.ani");
        // The box from part 0, (-20, -10, 40 x 20), is placed at (100, 100), so its bounds are
        // (80, 90, 40, 20).
        button = new AnimatedSprite("btn.ani", 4, 100, 100, 0);
        assertArrayEquals(new int[]{80, 90, 40, 20}, button.getBounds());
        CommandQueue.reset();
        AdaEGL11 gl = new AdaEGL11();
        button.draw(gl);
        // Drawing moves to the sprite's position before the parts are drawn.
        assertTrue(gl.calls.toString(), gl.calls.contains("translate 100.0 100.0 0.0"));

        assertEquals(0, frame(10, 10, true)); // outside
        assertEquals(0, frame(10, 10, false));
        assertEquals(1, frame(100, 100, true)); // inside: pressed, shows part 1 and plays 0007.wav
        assertEquals(1, button.view.action);
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        // A release inside after a press counts as a click: state 3, and part 2 is shown.
        assertEquals(3, frame(100, 100, false)); // released inside: clicked, shows part 2
        assertEquals(2, button.view.action);
        assertEquals(0, frame(100, 100, false)); // back to idle, the click frame stays until it ends
        assertEquals(2, button.view.action);
        // One more frame and the click part has ended, so the action goes back to 0.
        frame(100, 100, false);
        assertEquals(0, button.view.action);

        assertEquals(1, frame(100, 100, true));
        // y 125 is 15 below the box's bottom edge at 110, within the 32 margin.
        assertEquals(2, frame(100, 125, null)); // dragged out, within the 32 margin: still pressed
        assertEquals(1, button.view.action);
        // y 160 is 50 past the edge, beyond the margin. The state is still 2, but the part shown
        // goes back to 0.
        assertEquals(2, frame(100, 160, null)); // dragged far out
        assertEquals(0, button.view.action);
        assertEquals(0, frame(100, 160, false)); // released outside: no click

        button.setHidden(true);
        // A hidden sprite ignores a press inside its box: state 0, and action 3 is shown.
        assertEquals(0, frame(100, 100, true));
        assertEquals(3, button.view.action);
    }

    @Test
    public void soundZeroIsNamedAndASizedButtonsBoxFollowsItsFlip() throws Exception {
        AdaResource.init(RuntimeEnvironment.getApplication());
        AdaResource.useUpdate(true);
        Animation.clearCache();
        AnimWriter.image("btn.png", 2);
        new AnimWriter(new String[0], new String[]{"btn.png"}, 2)
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 0, 0, 0)}, new int[0], new int[]{1, 0, -20, -10, 40, 20})
                .part(false, 1, 1, false, new float[][]{rec(0, 1, 1, 0, 0)}, new int[]{1, 0}, new int[0]).install("zero.ani");
        AnimatedSprite[] zero = new AnimatedSprite[1];
        // Built on its own thread so that join can give up after 10 s.
        Thread build = new Thread(() -> zero[0] = new AnimatedSprite("zero.ani", 2, 0));
        build.setDaemon(true); // an endless naming loop must not keep the run alive
        build.start();
        build.join(10000);
        assertNotNull("still building after 10 s", zero[0]);
        // Sound number 0 in part 1 is named "0000.wav", in the same four-digit form as 0007.wav.
        assertEquals("0000.wav", ((String[]) ReflectionHelpers.getField(zero[0], "frameSounds"))[1]);
        // anchored at its top left, mirrored both ways around it
        assertArrayEquals(new int[]{-40, -20, 40, 20}, new AnimatedSprite(40, 20, 0, 2).getBounds());
    }
}
