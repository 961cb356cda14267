/*
 * Checks the whole start-up path: LogoActivity measures the screen and starts Application, which
 * runs config.cs and start.cs into a SceneStage. After that, frames keep advancing and the screen
 * keeps being cleared.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenravio.sankuo.npc.LogoActivity;

import engine.ColorTable;
import engine.GameManager;
import game.SceneStage;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchReachesStartSceneWithFramesAdvancing() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertEquals(Application.class.getName(), next.getComponent().getClassName());
        // LogoActivity fills ScreenRealSize during setup.
        assertTrue(LogoActivity.ScreenRealSize[0] > 0 && LogoActivity.ScreenRealSize[1] > 0);

        Application app = Robolectric.buildActivity(Application.class, next).setup().get();
        GameManager game = (GameManager) app.getManager();
        assertTrue(game.getCurrentScene() instanceof SceneStage);
        assertEquals("start.cs", ColorTable.getString("sceneScript"));
        // config.cs and start.cs ran their Main_0
        assertTrue(ColorTable.getBoolean("Configured"));
        assertEquals("Start", ColorTable.getString("Scene"));

        // The frame count is static, so the test compares it before and after instead of expecting
        // a fixed number.
        int frames = GameManager.getFrameCount();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At least 20 frames must run in one second of looper time.
        assertTrue(GameManager.getFrameCount() >= frames + 20);
        assertTrue(app.getEGL().calls.contains("glClear 17408"));
    }
}
