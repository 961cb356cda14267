/*
 * Drives the game from the host's callbacks. The constructor runs the edition script, fits the
 * design size to the real screen measured by the launcher, initialises the subsystems and reads
 * the key maps; loadConfig then starts the first scene. Each updateFrame clears the command queue
 * and runs the script scheduler, which refills it, and paintFrame renders that queue scaled from
 * logical to screen pixels. Scenes form a stack through switchScene and popScene. Touches are
 * scaled back into logical coordinates, key codes go through the key map, and hide and show pause
 * audio and release input.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaEGL11;
import adapter.AdaManager;
import adapter.AdaResource;

import android.graphics.PixelFormat;

import com.zenravio.sankuo.npc.LogoActivity;

import common.LinkedDeque;
import common.ObjectList;

import engine.detail.Variant;

import extend.AnimatedSprite;

import java.util.Enumeration;

import javax.microedition.khronos.opengles.GL10;

/**
 * 引擎入口中介类。
 */
public abstract class GameManager implements AdaManager {
    /**
     * Counter bumped once per processed frame in updateFrame; it is never reset here.
     */
    private static int frameCount;

    /**
     * frameCount is static, so it is shared by every GameManager and survives scene changes.
     */
    public static void incrementFrameCount() {
        frameCount++;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * The engine that runScript's throwaway script contexts run under.
     */
    private ScriptEngine rootHandler;

    private int[] gravity = new int[3];

    /**
     * A LIFO of suspended scenes: switchScene adds to the front and popScene takes from the front.
     */
    private LinkedDeque sceneStack = new LinkedDeque();
    private ScriptEngine currentScene;

    private long lastTime;
    private boolean exitRequested;
    private boolean paused;

    private boolean keysEnabled = true;
    private boolean pointerEnabled = true;
    // Set false by the current scene to leave it; the next frame returns to the scene below
    private boolean running = true;

    private int screenWidth;
    private int screenHeight;

    /**
     * Reused by toDesignCoords so that touch events allocate no arrays.
     */
    private int[] pointerBuffer = new int[4];

    /**
     * Final caps on the logical size, fixed in the constructor and read by the fitting code.
     */
    private final float SMaxW;
    private final float SMaxH;

    /**
     * The logical screen size is capped at 1080 x 600 by SMaxW and SMaxH.
     */
    public GameManager(AdaContext context) {
        SMaxW = 1080f;
        SMaxH = 600f;
        this.context = context;
        rootHandler = new ScriptEngine(this);

        AdaResource.useUpdate(true);
        // edition.cs runs before ScreenW and ScreenH are read, so the design size comes from
        // whatever the script has set in ColorTable.
        runScript("edition.cs");

        int[] screenSize = LogoActivity.ScreenRealSize;
        int[] safeArea = LogoActivity.ScreenSafeArea;

        float designWidth = ColorTable.getInt("ScreenW");
        float designHeight = ColorTable.getInt("ScreenH");

        float screenW = screenSize[0];
        float screenH = screenSize[1];
        // Width over height of the real screen, compared below with the design's ratio to pick
        // which side fits first.
        float aspect = screenW / screenH;
        float maxW = SMaxW;
        float maxH = SMaxH;

        // Fit the design size to the screen, capping the logical size at SMaxW x SMaxH
        if (aspect <= (designWidth / designHeight)) {
            // When the screen is no wider than the design, width fits first. Example with a
            // 960x540 design on a 1600x1200 screen: the scale is 1.667, giving height 720. That is
            // over 600, so the scale becomes 2 and the logical size 800x600.
            scaleY = scaleX = screenW / designWidth;
            designHeight = screenH / scaleX;
            if (designHeight > SMaxH) {
                scaleX = scaleY = screenH / SMaxH;
                designWidth = aspect * SMaxH;
                scaleX = screenW / designWidth;
                maxW = designWidth;
            } else {
                // Under the cap, maxW keeps the design width and maxH becomes the screen height
                // divided by the shared scale.
                maxW = designWidth;
                maxH = designHeight;
            }
        } else {
            // When the screen is wider than the design, height fits first. Example with a 960x540
            // design on a 2340x1080 screen: the scale is 2, giving width 1170. That is over 1080,
            // so the scale becomes 2.1667 and the logical size 1080x498.
            scaleX = scaleY = screenH / designHeight;
            designWidth = screenW / scaleX;
            if (designWidth > SMaxW) {
                scaleX = scaleY = screenW / SMaxW;
                designHeight = SMaxW / aspect;
                // scaleY is recomputed from the capped height; it equals scaleX up to rounding,
                // since designHeight is SMaxW / aspect.
                scaleY = screenH / designHeight;
                maxH = designHeight;
            } else {
                maxW = designWidth;
                maxH = designHeight;
            }

        }
        // These overwrite the design size, so later readers of ScreenW and ScreenH get the logical
        // size after fitting.
        ColorTable.setInt("ScreenW", (int) maxW);
        ColorTable.setInt("ScreenH", (int) maxH);
        // Stored as truncated ints; the floats maxW and maxH are not kept.
        screenWidth = (int) maxW;
        screenHeight = (int) maxH;

        Math.max(safeArea[1], safeArea[3]);
        // Screens wider than 2:1 get a Notch value of 25.
        if (aspect > 2) {
            ColorTable.setInt("Notch", 25);
        }

        // The subsystems are initialised after the size is settled and before loadKeyMaps, which
        // needs KeyArray and ActArray already present as globals.
        ScriptContext.runScheduler();
        CommandPool.init();
        LayerDrawer.init();
        SoundManager.init();
        loadKeyMaps();

        loadConfig();
    }

    private void runScript(String scriptFile) {
        // A fresh context is created, Main_0 is called with no arguments, and the context is
        // destroyed, so only the globals the script set remain afterwards.
        ScriptContext context = ScriptContext.create(rootHandler, 0, 0, 0, true);
        context.load(scriptFile);
        context.call("Main_0", (Variant[]) null);
        context.destroy();
    }

    public void loadConfig() {
        lastTime = System.currentTimeMillis();
        // Cancels every scene, current one included, before config.cs runs.
        clearScenes(true);

        Enumeration varNames = ScriptContext.globals.keys();
        // Names are collected first and deleted after the loop, so the key enumeration is never
        // walked while the table changes.
        ObjectList globalsToDelete = new ObjectList();

        // Globals not starting with an upper-case letter are dropped
        while (varNames.hasMoreElements()) {
            String name = (String) varNames.nextElement();
            // 90 is 'Z'. The test keeps any name whose first char is at or below 'Z', including
            // digits. Names starting with '_' or a lower-case letter are dropped, and so are empty
            // names.
            if (name.length() < 1 || name.charAt(0) > 90) {
                globalsToDelete.addLast(name);
            }
        }

        for (int i = 0; i < globalsToDelete.size(); i++) {
            ScriptContext.clearGlobal((String) globalsToDelete.get(i));
        }

        runScript("config.cs");
        // currentScene is null after clearScenes(true), so this only creates the start scene.
        switchScene(getStartScene(), false);

    }

    private void loadKeyMaps() {
        int i = 0;
        // KeyArray and ActArray are removed after reading, so this can run only once per
        // ColorTable load.
        ObjectList keyList = ColorTable.get("KeyArray").getArray();
        // get returns null when the global is missing, and getArray on it would then throw.
        int keyCount = keyList.size();
        int[] keyCodes = new int[keyCount];
        for (i = 0; i < keyCount; ++i) {
            keyCodes[i] = ((Variant) keyList.get(i)).getNumber();
        }
        ColorTable.remove("KeyArray");

        ObjectList actList = ColorTable.get("ActArray").getArray();
        int actCount = actList.size();
        int[] actCodes = new int[actCount];
        for (i = 0; i < actCount; ++i) {
            actCodes[i] = ((Variant) actList.get(i)).getNumber();
        }
        ColorTable.remove("ActArray");
        // Both arrays are handed over in their list order.
        KeyInput.setKeyMap(keyCodes, actCodes);
    }

    /**
     * With isSub, the current scene is stopped and kept on sceneStack for popScene. Otherwise it
     * is cancelled for good.
     */
    public void switchScene(String sceneName, boolean isSub) {
        ScriptEngine scene = currentScene;

        if (scene != null) {
            if (isSub) {
                sceneStack.addFirst(scene);
                // currentScene is the same object as scene here.
                currentScene.stopIfRunning();
            } else {
                scene.cancelScript();
            }
        }
        // The new scene is created only after the old one is stopped or cancelled.
        currentScene = createScene(sceneName);
    }

    public void popScene() {
        // With no scene to return to the game's services end and the current scene stays.
        if (sceneStack.size() < 1) {
            destroy();
            return;
        }

        ScriptEngine scene = currentScene;
        if (scene != null) {
            // The scene being left is cancelled for good, not kept.
            scene.cancelScript();
        }

        // removeFirst gives the scene suspended most recently.
        ScriptEngine previous = (ScriptEngine) sceneStack.removeFirst();
        previous.resumeScript();
        currentScene = previous;
        // Skips two paints, letting the resumed scene draw before anything is shown.
        context.skipPaint(2);
    }

    public ScriptEngine getCurrentScene() {
        return currentScene;
    }

    public void clearScenes(boolean clearCurrent) {
        // The stack is emptied and currentScene nulled before any scene is cancelled. Cancellation
        // therefore happens after the runtime holds no references to those scenes.
        ObjectList scenesToRemove = new ObjectList();
        while (sceneStack.size() > 0) {
            scenesToRemove.addLast(sceneStack.removeFirst());
        }

        if (clearCurrent && currentScene != null) {
            scenesToRemove.addLast(currentScene);
            currentScene = null;
        }

        // Suspended scenes are cancelled from the front of the stack first, and the current scene
        // last.
        for (int i = 0; i < scenesToRemove.size(); i++) {
            ((ScriptEngine) scenesToRemove.get(i)).cancelScript();
        }
    }

    protected AdaContext context;

    /**
     * Ratio of real to logical pixels, set in the constructor; paintFrame multiplies by it and
     * toDesignCoords divides by it.
     */
    protected float scaleX;
    protected float scaleY;

    @Override
    public void paintFrame(AdaEGL11 g2d) {
        // A pause stops drawing even when updateFrame keeps running for active audio.
        if (!exitRequested && !paused) {
            g2d.setPerspectiveAngle(0.0F);
            g2d.setDefaultProgram();
            g2d.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            // This clears the colour and stencil buffers, sets src-alpha / one-minus-src-alpha
            // blending, and disables stencil test.
            g2d.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
            g2d.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            g2d.glDisable(GL10.GL_STENCIL_TEST);
            g2d.glColorMask(true, true, true, true);

            g2d.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // The matrix is reset before beginFrame, so each frame's scale starts from identity
            // and does not stack up.
            g2d.loadIdentity();

            // The design-to-screen scale is applied after beginFrame, so everything in
            // CommandQueue is drawn in logical coordinates.
            LayerDrawer.beginFrame(g2d);

            // Skipped at exactly 1, where scaling would change nothing.
            if ((scaleX != 1.0F) || (scaleY != 1.0F)) {
                g2d.scale(scaleX, scaleY, 1.0f);
            }

            // A render failure is only printed, so paintExtra still runs and the next frame is
            // attempted.
            try {
                CommandQueue.render(g2d);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs with the scale still applied, so overrides also draw in logical coordinates.
            paintExtra(g2d);

        }
    }

    /**
     * Empty hook that subclasses override to draw after the queue.
     */
    public void paintExtra(AdaEGL11 g2d) {
    }

    /**
     * Whether host keys reach the key state.
     */
    public void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
        // Releasing on every toggle means no key held before the change stays pressed after it.
        releaseInput();
    }

    /**
     * Whether host touches reach the pointer state.
     */
    public void setPointerEnabled(boolean enabled) {
        pointerEnabled = enabled;
        releaseInput();
    }

    /**
     * The logical screen size after fitting, the size scripts draw in.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Bits per pixel of the RGBA 8888 surface the game draws on.
     */
    public int getScreenDepth() {
        PixelFormat info = new PixelFormat();
        // RGBA 8888 reports 32 bits per pixel.
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, info);
        return info.bitsPerPixel;
    }

    /**
     * Drops the cached animations, images and sounds, so the scene that starts next loads them
     * afresh. Callers set it right before the scene change.
     */
    public void setReloadResources(boolean reload) {
        if (reload) {
            // Each subsystem's cache is cleared at once; the flag itself is not stored.
            Animation.clearCache();
            LayerDrawer.clear();
            SoundManager.release();
        }
    }

    /**
     * Drops the cached script definitions and the random sequence, so the scene that starts next
     * reads its scripts afresh.
     */
    public void setReloadScripts(boolean reload) {
        if (reload) {
            ScriptContext.clearMemoryPool();
            MathLib.reset();
        }
    }

    public void setRunning(boolean running) {
        // A false value is acted on in updateFrame, after the scheduler has run.
        this.running = running;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    /**
     * Setting exitRequested makes paintFrame and updateFrame do nothing from then on.
     */
    public void exit() {
        context.exitApplication();
        // Set after exitApplication returns, so the flag takes effect from the next callback.
        exitRequested = true;
    }

    @Override
    public int getFramePerSecond() {
        // Read from the globals on every call, so a missing setting gives 0.
        return ColorTable.getInt("FramesPerSecond");
    }

    @Override
    public void destroyEGL(AdaEGL11 g2d) {
        // The queue is reset before textures are released, so none of its commands refer to them
        // afterwards.
        CommandQueue.reset();
        LayerDrawer.release(g2d);
        TextRenderer.releaseTexture(g2d);
    }

    @Override
    public void updateFrame() {
        // While paused, frames still update if audio is active.
        if (!exitRequested && (!paused || isAudioActive())) {

            // Input begin and end calls bracket the scripts, which read this frame's key and
            // pointer state between them.
            KeyInput.beginFrame();

            PointerInput.beginFrame();
            try {
                // Counted before the scripts run, so they see this frame's number.
                incrementFrameCount();

                // The queue is emptied here and refilled by the scheduler, and paintFrame draws
                // what is left in it.
                CommandQueue.reset();
                ScriptContext.runScheduler();
                if (!running) {
                    // Reset to true before popScene, so the resumed scene starts out running.
                    running = true;
                    popScene();
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringBuffer messageBuilder = new StringBuffer();
                messageBuilder.append("Call function stack :").append("\r\n");
                // The script call stack, one entry per line, goes ahead of the Java exception
                // text.
                ObjectList stackTrace = ScriptContext.currentLog();
                for (int i = 0; i < stackTrace.size(); i++) {
                    messageBuilder.append(stackTrace.get(i)).append("\r\n");
                }
                messageBuilder.append(e.toString());
                // Script errors become EngineException code 4. The message carries the script call
                // stack.
                throw new EngineException(4, messageBuilder.toString());
            }

            // Reached only when the scripts ran without throwing.
            PointerInput.endFrame();

            KeyInput.endFrame();

            AnimatedSprite.clearCurrent();

        }
    }

    @Override
    public void pointerPressed(int x, int y) {
        if (pointerEnabled) {
            // Both coordinates are read from the shared buffer before any other touch call can
            // overwrite it.
            int[] coords = toDesignCoords(x, y);
            PointerInput.pointerEvent(coords[0], coords[1], true);
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        if (pointerEnabled) {
            int[] coords = toDesignCoords(x, y);
            PointerInput.pointerMoved(coords[0], coords[1]);
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        if (pointerEnabled) {
            int[] coords = toDesignCoords(x, y);
            PointerInput.pointerEvent(coords[0], coords[1], false);
        }
    }

    /**
     * Returns the shared pointerBuffer, which the next call overwrites. Callers must read both
     * values at once.
     */
    private int[] toDesignCoords(int x, int y) {
        if ((scaleX != 1.0F) || (scaleY != 1.0F)) {
            // Truncated toward zero: with scale 2.1667, screen x 1000 becomes 461.
            x = (int) ((float) x / scaleX);
            y = (int) ((float) y / scaleY);
        }

        pointerBuffer[0] = x;
        pointerBuffer[1] = y;
        return pointerBuffer;
    }

    @Override
    public void keyPressed(int keyCode) {
        if (keysEnabled) {
            dispatchKey(keyCode, true);
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        if (keysEnabled) {
            dispatchKey(keyCode, false);
        }
    }

    private void dispatchKey(int keyCode, boolean pressed) {
        int mappedKey;
        // ASCII '0'..'9' map to 10..19, so '5' (53) becomes 15. '*' maps to 20 and '#' to 21. Any
        // other code that maps to 0 is ignored.
        if (keyCode >= 48 && keyCode <= 57) {
            // Plain digit codes never go through KeyInput.mapKeyCode.
            mappedKey = keyCode + 10 - 48;
        } else if (keyCode == 35) {
            mappedKey = 21;
        } else if (keyCode == 42) {
            mappedKey = 20;
        } else {
            // A mapped code of 0 means the key is not bound to anything.
            mappedKey = KeyInput.mapKeyCode(keyCode);
            if (mappedKey == 0) {
                return;
            }
        }
        KeyInput.setKey(mappedKey, pressed);
        // The action bound to the key, if any, is set to the same pressed state.
        int actionKey = KeyInput.getActionKey(mappedKey);
        if (actionKey != 0) {
            KeyInput.setKey(actionKey, pressed);
        }
    }

    @Override
    public void gravityChanged(float x, float y, float z) {
        // Stored in tenths and truncated toward zero, so 9.81 becomes 98.
        gravity[0] = (int) (x * 10.0F);
        // Negative values truncate toward zero too: -9.81 becomes -98.
        gravity[1] = (int) (y * 10.0F);
        gravity[2] = (int) (z * 10.0F);
    }

    public int getGravityX() {
        return gravity[0];
    }

    public int getGravityY() {
        return gravity[1];
    }

    public int getGravityZ() {
        return gravity[2];
    }

    @Override
    public void hideNotify() {
        // Active audio is suspended instead of paused per sound, and showNotify resumes it the
        // same way.
        if (isAudioActive()) {
            SoundManager.setSuspended(true);
        } else {
            SoundManager.pauseAll();
        }
        // Held keys and pointers are released so nothing stays pressed across the pause.
        releaseInput();
        // Drops queued draw commands so nothing from before the pause is drawn after it.
        CommandQueue.reset();
        // Set last, after sound and input are dealt with; paintFrame and updateFrame read it on
        // the next frame.
        paused = true;
    }

    @Override
    public void showNotify() {
        if (isAudioActive()) {
            SoundManager.setSuspended(false);
        } else {
            SoundManager.resumeAll();
        }
        releaseInput();
        CommandQueue.reset();
        // Cleared only after sound is back and the queue is reset, so the first frame after
        // resuming starts clean.
        paused = false;
    }

    /**
     * Releases held keys and the pointer.
     */
    public void releaseInput() {
        KeyInput.reset();
        PointerInput.reset();
    }

    public String getProperty(String key) {
        // The cast assumes the context returns a String or null for every key.
        return (String) context.getProperty(key);
    }

    public boolean platformRequest(String url) {
        return context.platformRequest(url);
    }

    // Abstract methods

    public abstract ScriptEngine createScene(String sceneName);

    /**
     * The name switchScene is given when loadConfig starts the game.
     */
    public abstract String getStartScene();

    /**
     * Read in updateFrame, hideNotify and showNotify, where it decides whether frames keep running
     * while paused and whether sound is suspended as a whole or paused sound by sound.
     */
    public abstract boolean isAudioActive();
}
