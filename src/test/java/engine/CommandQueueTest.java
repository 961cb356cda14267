/*
 * Checks that CommandQueue records drawing, state and transform commands into numbered queues, and
 * that render replays them onto a recording AdaEGL11 whose call strings the assertions compare
 * word for word. CommandQueue, LayerDrawer and TextRenderer are used through static calls, so
 * setUp rebuilds all of that state before each test: resources, the text renderer, released
 * layers, queues 0 to 32 re-enabled and emptied, and a default text style. Each test queues its
 * commands first and then calls render once, so only that frame's output is compared.
 */
package engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import adapter.AdaEGL11;
import adapter.AdaResource;
import engine.detail.Command;
import engine.detail.Variant;
import extend.LayerHandle;
import extend.Point;
import extend.PrimitiveDrawer;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AnimWriter;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {
    /**
     * One recorder is shared by setUp's release and by every render, and its calls list is reused
     * across renders.
     */
    private final AdaEGL11 gl = new AdaEGL11();

    @Before
    public void setUp() {
        AdaResource.init(RuntimeEnvironment.getApplication());
        AdaResource.useUpdate(true);
        TextRenderer.create(24, 512, 512, 1);
        LayerDrawer.release(gl);
        // The bound is inclusive, so queues 0 through 32 are enabled. This matters because a queue
        // switched off in one test would otherwise stay off in the next.
        for (int i = 0; i <= 32; i++) {
            CommandQueue.setQueueEnabled(i, true);
        }
        CommandQueue.reset();
        // This default text color is why drawText below is preceded by a white glColor4f, and why
        // the fill color is set again after it.
        CommandQueue.setTextStyle(48, 0xFFFFFF, 0, 0);
    }

    /**
     * Clears the recorder before rendering and returns the recorder's own list, not a copy, so
     * later edits to the result also change gl.calls.
     */
    private List<String> render() {
        gl.clearCalls();
        CommandQueue.render(gl);
        return gl.calls;
    }

    @Test
    public void playsAQueuedFrame() throws Exception {
        AnimWriter.image("icon.img", 2);
        LayerHandle icon = new LayerHandle("icon.img", 1, 3, '6', false);
        // The override turns the custom command into a recorded call carrying its target, first
        // and eighth argument, which is expected to read "custom mark 1 8".
        ScriptEngine engine = new ScriptEngine(null) {
            @Override
            public void drawCustom(AdaEGL11 g, Command c) {
                g.calls.add("custom " + c.target + " " + c.arg1 + " " + c.arg8);
            }
        };
        CommandQueue.clearScreen(0);
        CommandQueue.setFillColor(255, 0, 0);
        // A rectangle is x, y, width, height, drawn as its four corners. For (1, 2, 3, 4) that
        // gives (1,2), (4,2), (4,6), (1,6), and fillRect(5, 6, 7, 8) gives (5,6), (12,6), (12,14),
        // (5,14).
        CommandQueue.drawRect(1, 2, 3, 4);
        CommandQueue.fillRect(5, 6, 7, 8);
        CommandQueue.drawLine(0, 0, 9, 9);
        CommandQueue.setBlend(true);
        CommandQueue.setProgram("glow");
        CommandQueue.pushTransform();
        CommandQueue.translate(10, 20, 0);
        CommandQueue.rotate(90, 0, 0, 1);
        // Scale arguments are percentages: 150, 50 and 100 are recorded as 1.5, 0.5 and 1.0.
        CommandQueue.scale(150, 50, 100);
        CommandQueue.popTransform();
        // Placed at (40, 30) with this handle's mode, the 8x8 image is expected at (36, 26),
        // shifted back by 4 on each axis. The two-argument form below draws image 0 at the origin.
        CommandQueue.drawLayer(icon.getLayer(), icon.index, 40, 30, icon.mode);
        CommandQueue.drawLayer(icon.getLayer(), 0);
        // Expected as two tiles, image 0 at x 0 and image 1 at x 8, each one advancing by the
        // 8-pixel width.
        CommandQueue.drawLayerText(icon.getLayer(), 67, icon.style, 0, 0, 0);
        CommandQueue.drawText("Hi", 2, 3, 0);
        // Of the text "ab\ncd", only the line "cd" is expected, drawn at (5, 5) in the Variant's
        // green. The red fill color is set again afterwards.
        CommandQueue.drawPrimitive(new PrimitiveDrawer("ab\ncd", 500, new Variant(0x00FF00), 48, 0, 0), 5, 5, 1, 9);
        CommandQueue.drawCustom(engine, "mark", 1, 2, 3, 4, 5, 6, 7, 8);
        assertEquals(asList("glClearColor 0.0 0.0 0.0 1.0", "glClear 16384", "glColor4f 1.0 0.0 0.0 1.0",
                "drawArrays 2 4 1.0 2.0 4.0 2.0 4.0 6.0 1.0 6.0", "drawArrays 6 4 5.0 6.0 12.0 6.0 12.0 14.0 5.0 14.0",
                "drawArrays 1 2 0.0 0.0 9.0 9.0", "glBlendFunc 770 1", "setProgram glow", "pushMatrix",
                "translate 10.0 20.0 0.0", "rotate 90.0 0.0 0.0 1.0", "scale 1.5 0.5 1.0", "popMatrix",
                "drawImage icon.img 1 0 1 1 36.0 26.0 8.0 8.0", "drawImage icon.img 0 0 1 1 0.0 0.0 8.0 8.0",
                "drawImage icon.img 0 0 1 1 0.0 0.0 8.0 8.0", "drawImage icon.img 1 0 1 1 8.0 0.0 8.0 8.0",
                "glColor4f 1.0 1.0 1.0 1.0", "drawText Hi 2.0 3.0 2.0", "glColor4f 1.0 0.0 0.0 1.0",
                "glColor4f 0.0 1.0 0.0 1.0", "drawText cd 5.0 5.0 2.0", "glColor4f 1.0 0.0 0.0 1.0",
                "custom mark 1 8"), render());
    }

    @Test
    public void keepsLoadedImagesUntilUnloaded() throws Exception {
        // Taken as a baseline, because the pool is shared; loading this image must add exactly 8
        // and unloading must give all 8 back.
        int usage = CommandPool.getUsage();
        AnimWriter.image("shot.img", 2);
        DataInputStream in = new DataInputStream(AdaResource.getResourceContent("shot.img"));
        LayerDrawer shot = LayerDrawer.load("shot", in);
        // Loading a name that is already loaded returns the same drawer, and the loaded count
        // stays at 1.
        assertSame(shot, LayerDrawer.load("shot", in));
        assertSame(shot, LayerDrawer.lookup("shot"));
        assertEquals(1, LayerDrawer.getLoadedCount());
        assertEquals(usage + 8, CommandPool.getUsage());
        LayerDrawer.unload("shot");
        assertEquals(0, LayerDrawer.getLoadedCount());
        assertEquals(usage, CommandPool.getUsage());
        // Unloading does not touch GL right away. The texture is deleted only by the next
        // beginFrame, which is the one call recorded here.
        gl.clearCalls();
        LayerDrawer.beginFrame(gl);
        assertEquals(asList("deleteTexture shot"), gl.calls);
        try {
            // An unknown name throws EngineException with code 1.
            LayerDrawer.lookup("missing.img");
            fail();
        } catch (EngineException e) {
            assertEquals(1, e.code);
        }
    }

    @Test
    public void matrixStackSavesFifteenLevelsAndTransformFollowsIt() {
        CommandQueue.translate(5, 0, 0);
        CommandQueue.rotate(90, 0, 0, 1);
        CommandQueue.scale(200, 200, 100);
        for (int i = 0; i < 16; i++) {
            CommandQueue.pushTransform();
        }
        CommandQueue.translate(7, 0, 0);
        for (int i = 0; i < 17; i++) {
            CommandQueue.popTransform();
        }
        List<String> calls = render();
        assertEquals(15, Collections.frequency(calls, "pushMatrix"));
        assertEquals(15, Collections.frequency(calls, "popMatrix"));
        Point drawn = new Point(), local = new Point();
        drawn.set(5, 2);
        CommandQueue.transform.apply(drawn, local);
        assertEquals(1.0F, local.x, 1e-5F);
        assertEquals(0.0F, local.y, 1e-5F);
    }

    @Test
    public void opacityAndFillCarryBetweenCommands() {
        // Opacity is sent at once as white with alpha 0.5. The red fill keeps that alpha. After
        // switching to queue 2, opacity 25 keeps the red, and gray 0 gives black with alpha 0.25,
        // so this state carries across queues.
        CommandQueue.setOpacity(50);
        CommandQueue.setFillColor(255, 0, 0);
        CommandQueue.setQueue(2);
        CommandQueue.setOpacity(25);
        CommandQueue.setFillGray(0);
        assertEquals(asList("glColor4f 1.0 1.0 1.0 0.5", "glColor4f 1.0 0.0 0.0 0.5", "glColor4f 1.0 0.0 0.0 0.25",
                "glColor4f 0.0 0.0 0.0 0.25"), render());
    }

    @Test
    public void disabledQueuesAreSkippedAndQueuesPlayInOrder() {
        // Queues are filled in the order 3, 2, 1 but played by number. Queue 2 is disabled, so
        // only a and c remain.
        CommandQueue.setQueue(3);
        CommandQueue.setProgram("c");
        CommandQueue.setQueue(2);
        CommandQueue.setProgram("b");
        CommandQueue.setQueue(1);
        CommandQueue.setProgram("a");
        CommandQueue.setQueueEnabled(2, false);
        assertEquals(asList("setProgram a", "setProgram c"), render());
        // reset empties the queues but leaves queue 2 disabled, so the render after it is empty.
        CommandQueue.reset();
        CommandQueue.setQueue(2);
        CommandQueue.setProgram("b");
        assertEquals(asList(), render());
        try {
            // Queue 0 is refused with IllegalArgumentException, even though setUp enables it.
            CommandQueue.setQueue(0);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void clipMasksUntilANegativeSize() {
        // Registering p makes setProgram p show up in the recording.
        AdaEGL11.registerProgram("p");
        CommandQueue.setProgram("p");
        // A positive size switches to the shape program, defines the mask by filling the rectangle
        // with the same corner rule as fillRect, starts the mask and then restores program p.
        CommandQueue.clipRect(1, 2, 3, 4);
        // A negative width ends the mask with stopMask instead of drawing.
        CommandQueue.clipRect(0, 0, -1, 5);
        assertEquals(asList("setProgram p", "setProgram shape", "defineMask",
                "drawArrays 6 4 1.0 2.0 4.0 2.0 4.0 6.0 1.0 6.0", "startMask", "setProgram p", "stopMask"), render());
    }

    @Test
    public void textAlignsByAnchorAndDrawsItsOutline() {
        TextRenderer.getInstance().configure(48, -1, -1, -1);
        // w is an int, so w / 2 in cx below is integer division.
        int w = TextRenderer.getInstance().measureText("ab");
        CommandQueue.setOpacity(50);
        // With -1 the size is kept. Outline mode 1 draws one blue copy offset by +4 on both axes
        // under the red text.
        CommandQueue.setTextStyle(-1, 0xFF0000, 0x0000FF, 1);
        // Anchor 1 | 2 centers the text: x is 100 - w/2 and y is 26, which is 50 moved up by 24,
        // half the 48 size.
        CommandQueue.drawText("ab", 100, 50, 1 | 2);
        // Mode 2 draws four blue copies at ±4 in x and then in y, before the red text.
        CommandQueue.setTextStyle(-1, -1, -1, 2);
        // Anchor 8 | 32 gives x = 100 - w and y = 2, which is 50 - 48. After each text, the color
        // goes back to white at the current 0.5 opacity.
        CommandQueue.drawText("ab", 100, 50, 8 | 32);
        CommandQueue.setTextStyle(-1, -1, -1, 0);
        CommandQueue.drawText("ab", 100, 50, 0);
        float cx = 100 - w / 2, rx = 100 - w;
        assertEquals(asList("glColor4f 1.0 1.0 1.0 0.5",
                "glColor4f 0.0 0.0 1.0 0.5", "drawText ab " + (cx + 4) + " 30.0 2.0",
                "glColor4f 1.0 0.0 0.0 0.5", "drawText ab " + cx + " 26.0 2.0", "glColor4f 1.0 1.0 1.0 0.5",
                "glColor4f 0.0 0.0 1.0 0.5", "drawText ab " + (rx + 4) + " 2.0 2.0", "drawText ab " + (rx - 4) + " 2.0 2.0",
                "drawText ab " + rx + " -2.0 2.0", "drawText ab " + rx + " 6.0 2.0",
                "glColor4f 1.0 0.0 0.0 0.5", "drawText ab " + rx + " 2.0 2.0", "glColor4f 1.0 1.0 1.0 0.5",
                "glColor4f 1.0 0.0 0.0 0.5", "drawText ab 100.0 50.0 2.0", "glColor4f 1.0 1.0 1.0 0.5"), render());
        CommandQueue.reset();
        String line = "x".repeat(300); // longer than the 256 chars it first holds
        CommandQueue.drawText(line, 0, 0, 0);
        // The 300-character line is expected whole, so the text buffer has to grow beyond its
        // first size.
        assertTrue(render().contains("drawText " + line + " 0.0 0.0 2.0"));
    }

    @Test
    public void numbersKeepTheirMinusSign() {
        CommandQueue.drawNumber(-42, 0, 0, 0);
        CommandQueue.drawNumber(7, 0, 0, 0);
        // Integer.MIN_VALUE has no positive counterpart in int, yet it is expected to print with
        // its sign and every digit.
        CommandQueue.drawNumber(Integer.MIN_VALUE, 0, 0, 0);
        // Removing from the returned list also removes from gl.calls, which is what the assertion
        // below reads.
        render().removeIf(s -> !s.startsWith("drawText"));
        assertEquals(asList("drawText -42 0.0 0.0 2.0", "drawText 7 0.0 0.0 2.0", "drawText -2147483648 0.0 0.0 2.0"), gl.calls);
    }
}
