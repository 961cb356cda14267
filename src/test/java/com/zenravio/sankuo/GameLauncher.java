/*
 * Runs the game without a screen for a set span of looper time and prints what it reached: screen
 * size, frames and fps, logical screen, current scene and script, and every renderer call recorded
 * for the last frame. It asserts nothing, so it never fails on the state it prints.
 */
package com.zenravio.sankuo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenravio.sankuo.npc.LogoActivity;

import engine.ColorTable;
import engine.GameManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the program under Robolectric as its host (not a test; run it with
 * mvn -q test -Dtest=GameLauncher): LogoActivity, then the Application it starts, whose frame loop
 * runs for -Dlauncher.seconds (default 3) seconds of the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    @Test
    public void run() {
        // Every media source reports a 1000 ms duration and no preparation delay, so sounds can be
        // prepared and played without real media files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the host plays sounds
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The intent of the activity that LogoActivity started in setup.
        Intent next = shadowOf(logo).getNextStartedActivity();
        System.out.println("screen " + LogoActivity.ScreenRealSize[0] + "x" + LogoActivity.ScreenRealSize[1]
                + ", starting " + next.getComponent().getClassName());
        Application app = Robolectric.buildActivity(Application.class, next).setup().get();
        // Integer.getInteger falls back to 3 when launcher.seconds is missing or not a number.
        ShadowLooper.idleMainLooper(Integer.getInteger("launcher.seconds", 3), TimeUnit.SECONDS);
        // The cast expects the activity's manager to be a GameManager.
        GameManager game = (GameManager) app.getManager();
        System.out.println("frames run " + app.getFrameCount() + " at " + game.getFramePerSecond() + " fps, logical screen "
                + ColorTable.getInt("ScreenW") + "x" + ColorTable.getInt("ScreenH"));
        System.out.println("scene " + game.getCurrentScene().getClass().getSimpleName() + " running "
                + ColorTable.getString("sceneScript") + ", Scene=" + ColorTable.getString("Scene")
                + ", StartCount=" + ColorTable.getInt("StartCount"));
        System.out.println("last frame, as the renderer stand-in recorded it:");
        for (String call : app.getEGL().calls) {
            System.out.println("  " + call);
        }
    }
}
