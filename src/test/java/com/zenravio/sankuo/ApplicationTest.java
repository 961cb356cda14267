/*
 * Robolectric tests of the game activity's host calls: the network type it reports, queued actions
 * running between frames, and the debug overlay. Each test launches LogoActivity and then the
 * Application it starts, and advances the main looper so that frames run.
 */
package com.zenravio.sankuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenravio.sankuo.npc.LogoActivity;

import engine.ColorTable;
import engine.TextRenderer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private Application launch() {
        // The Application is built from the intent LogoActivity started, so it starts the way it
        // does after the logo.
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        return Robolectric.buildActivity(Application.class, shadowOf(logo).getNextStartedActivity()).setup().get();
    }

    private static void frames() {
        // Advances the main looper's clock by 100 ms so that the waiting frame callbacks run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static NetworkInfo network(int type, String name) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because newInstance takes no parameter for it.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void hostCallsGiveNetworkTypeAndGameState() {
        Application app = launch();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI"));
        // Wi-Fi gives 2, mobile gives 1, and ethernet or no network at all gives 0.
        assertEquals(2, app.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "mobile"));
        assertEquals(1, app.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET"));
        assertEquals(0, app.getNetworkType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, app.getNetworkType());

        Application.gameState = 0;
        // Finishing init moves gameState from 0 to 2.
        app.onInitFinished(0, "127.0.0.1", true, "1");
        assertEquals(2, Application.gameState);
    }

    @Test
    public void queuedActionsRunBetweenFramesAndExitIsThePlatformsWhenAsked() {
        Application app = launch();
        app.putAction(new Object[]{"InitializeConfig", "Gold", "Number", "7", "Vip", "Boolean", "true",
                "Nick", "String", "ab", "Skip", "Float", "1.5"});
        // Both actions set Gold, so getting 8 shows that the actions run in the order they were
        // queued.
        app.putAction(new Object[]{"InitializeConfig", "Gold", "Number", "8"}); // queued later: runs later
        // Nothing has run before a frame does.
        assertEquals(0, ColorTable.getInt("Gold"));
        frames();
        assertEquals(8, ColorTable.getInt("Gold"));
        assertTrue(ColorTable.getBoolean("Vip"));
        assertEquals("ab", ColorTable.getString("Nick"));

        // With AppWillCheckExit set, exitConfirm only queues the exit, so the activity finishes on
        // the next frame and not at once.
        ColorTable.setBoolean("AppWillCheckExit", true);
        app.exitConfirm();
        assertFalse(app.isFinishing());
        frames();
        assertTrue(app.isFinishing());
        ColorTable.setBoolean("AppWillCheckExit", false);
    }

    @Test
    public void debugOverlayDrawsItsFiguresOnlyWhileDebugIsOn() {
        Application app = launch();
        // The text renderer must exist before the overlay can draw any text.
        TextRenderer.create(24, 512, 512, 0);
        frames();
        // With Debug off, the recorded calls contain no text.
        assertFalse(app.getEGL().calls.toString().contains("drawText"));
        ColorTable.setBoolean("Debug", true);
        frames();
        int texts = 0;
        for (String call : app.getEGL().calls) {
            texts += call.startsWith("drawText") ? 1 : 0;
        }
        // Debug is reset before the assertion, so a failing assertion still leaves it off for the
        // other tests.
        ColorTable.setBoolean("Debug", false);
        assertEquals(6, texts);
    }
}
