/*
 * Drives the whole app under Robolectric. launch starts LogoActivity, overwrites the static
 * ScreenRealSize, and then starts Application from the intent LogoActivity fired, so GameManager
 * sees the chosen screen. Time moves only through frame(), which idles the main looper for one
 * frame period. Key releases, taps and scene switches made between frames show up only after the
 * next frame. Scene results are read from ColorTable globals that the scripts set. ScriptContext's
 * memory pool is cleared before each test.
 */
package engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zenravio.sankuo.Application;
import com.zenravio.sankuo.npc.LogoActivity;

import game.ScreenshotStage;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.ScriptWriter;

/** Scenes, the screen fit, keys and touches through GameManager (ScreenshotStage), started as the program starts. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerTest {
    @Before
    public void clearScripts() {
        ScriptContext.clearMemoryPool();
    }

    /** LogoActivity's intent into Application, on a screen of the given size. */
    private static Application launch(int width, int height) {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Written after LogoActivity's setup, so these values are the ones Application starts
        // with.
        LogoActivity.ScreenRealSize[0] = width;
        LogoActivity.ScreenRealSize[1] = height;
        return Robolectric.buildActivity(Application.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    private static ScreenshotStage manager(Application app) {
        return (ScreenshotStage) app.getManager();
    }

    /** One pass of the host's frame loop (30 frames per second). */
    private static void frame() {
        // 34 ms covers one 1000/30 ≈ 33.3 ms frame period, so each call lets one frame run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(34));
    }

    private static void sceneChangePrelude(GameManager gm) {
        // what SceneScriptBridge's scene cases do before the change
        gm.releaseInput();
        CommandQueue.reset();
        gm.setReloadResources(true);
        gm.setReloadScripts(true);
    }

    @Test
    public void startSubSceneReturnRestartAndExit() {
        Application host = launch(1920, 1080);
        ScreenshotStage gm = manager(host);
        frame();
        assertEquals("Start", ColorTable.getString("Scene"));
        assertTrue(ColorTable.getBoolean("Configured"));
        ScriptEngine start = gm.getCurrentScene();

        new ScriptWriter().function("Main_0").setGlobal("Scene", "Sub").ret().install("sub.cs");
        ColorTable.setString("sceneScript", "sub.cs");
        sceneChangePrelude(gm);
        // With true, the new scene goes on top of the current one. The start scene is suspended,
        // not ended, as the next assertions show.
        gm.switchScene("Scene", true);
        frame();
        ScriptEngine sub = gm.getCurrentScene();
        assertEquals("Sub", ColorTable.getString("Scene"));
        assertTrue(start.runner.isSuspended());

        ColorTable.setString("sceneScript", "start.cs"); // a sub-scene of the sub-scene
        gm.switchScene("Scene", true);
        frame();
        gm.setRunning(false); // each leaves; the next frame returns to the scene below
        frame();
        assertSame(sub, gm.getCurrentScene());
        gm.setRunning(false);
        frame();
        assertSame(start, gm.getCurrentScene());
        assertFalse(start.runner.isSuspended());
        // The popped sub scene's runner has ended, while the start scene underneath runs again.
        assertFalse(sub.runner.isAlive());

        // restart: the reload flag makes the changed start.cs be read afresh
        new ScriptWriter().function("Main_0").setGlobal("Scene", "Restarted").ret().install("start.cs");
        sceneChangePrelude(gm);
        // loadConfig starts again from start.cs. The scene engine is a new instance, and
        // sceneScript is set back to start.cs.
        gm.loadConfig();
        frame();
        assertEquals("Restarted", ColorTable.getString("Scene"));
        assertNotSame(start, gm.getCurrentScene());
        assertEquals("start.cs", ColorTable.getString("sceneScript"));

        gm.exit();
        // exit finishes the host activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void popSceneWithEmptyStackEndsServicesAndKeepsTheScene() {
        ScreenshotStage gm = manager(launch(1920, 1080));
        ScriptEngine scene = gm.getCurrentScene();
        // With nothing underneath, popScene keeps the current scene but clears notifier.
        gm.popScene();
        assertSame(scene, gm.getCurrentScene());
        assertNull(gm.notifier);
    }

    @Test
    public void screenFitCapsHeightOrWidth() {
        // Removed so that the value asserted below is computed by this launch.
        ColorTable.remove("Notch");
        // no wider than the 960x540 design: width fits, height capped at 600
        GameManager gm = manager(launch(1600, 1200));
        assertEquals(800, ColorTable.getInt("ScreenW"));
        assertEquals(600, ColorTable.getInt("ScreenH"));
        assertEquals(800, gm.getScreenWidth());
        assertEquals(2f, gm.getScaleX(), 1e-4);
        assertEquals(2f, gm.getScaleY(), 1e-4);
        assertEquals(0, ColorTable.getInt("Notch"));
        // wider than 2:1: height fits, width capped at 1080
        gm = manager(launch(2340, 1080));
        assertEquals(1080, gm.getScreenWidth());
        assertEquals(498, gm.getScreenHeight());
        assertEquals(2340 / 1080f, gm.getScaleX(), 1e-4);
        assertEquals(25, ColorTable.getInt("Notch"));
    }

    @Test
    public void deviceKeyReachesKeyAndActionKey() {
        Application host = launch(1920, 1080);
        frame();
        // edition.cs maps device key 19 (up) to engine key 1, whose action key is digit 2
        host.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(KeyInput.isPressed(KeyInput.find("UP")));
        assertTrue(KeyInput.isPressed(KeyInput.find("2")));
        host.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(KeyInput.isPressed(KeyInput.find("UP"))); // a tap is seen by the next frame
        frame();
        // The last key is still UP after the frame has handled its release.
        assertEquals("UP", KeyInput.names[KeyInput.lastKey()]);
        assertFalse(KeyInput.isPressed(KeyInput.find("UP")));
        assertFalse(KeyInput.isPressed(KeyInput.find("2")));
        manager(host).keyPressed('5'); // digits come as their char
        assertTrue(KeyInput.isPressed(KeyInput.find("5")));
    }

    @Test
    public void touchesReachPointerState() {
        Application host = launch(1920, 1080); // scale 2
        ScreenshotStage gm = manager(host);
        frame();
        ViewGroup content = host.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        assertEquals(1, PointerInput.getAction());
        // With scale 2, the touch at (200, 100) is stored as (100, 50).
        assertEquals(100, PointerInput.getX());
        assertEquals(50, PointerInput.getY());
        gm.pointerDragged(300, 200); // not yet seen by a frame: still a press
        assertEquals(1, PointerInput.getAction());
        frame();
        gm.pointerDragged(300, 200);
        // Once a frame has seen the press, a drag reads as action 2, and x 300 scales to 150.
        assertEquals(2, PointerInput.getAction());
        assertEquals(150, PointerInput.getX());
        gm.pointerReleased(300, 200);
        // The press has already been seen, so the release takes effect at once.
        assertEquals(0, PointerInput.getAction());
        gm.pointerPressed(10, 10);
        gm.pointerReleased(10, 10); // a tap between frames lasts one frame
        assertEquals(1, PointerInput.getAction());
        frame();
        assertEquals(0, PointerInput.getAction());
    }
}
