/*
 * Checks SoundManager against Robolectric's ShadowMediaPlayer. Each player created is captured in
 * creation order, any source reports 1000 ms of media, and files are served from the update area.
 * One sequence runs through an effect, looping music, a missing file, pause and resume, a
 * suspension that holds back a new channel's sound, stopping a channel and releasing everything.
 * Each player's shadow state is read after each step.
 */
package engine;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

import adapter.AdaResource;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    @Test
    public void effectsMusicPauseSuspendStopRelease() {
        List<ShadowMediaPlayer> made = new ArrayList<>();
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source is given media info of 1000 ms, so any file counts as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            made.add(shadow);
        });
        AdaResource.useUpdate(true);
        // With useUpdate(true), files under update/ are played by their bare names.
        AdaResource.setFileContent("update/0007.wav", new byte[] {1, 2}, false);
        AdaResource.setFileContent("update/song.ogg", new byte[] {3, 4}, false);
        SoundManager.init();

        SoundManager.play("0007.wav", false);
        SoundManager.playMusic("song.ogg", true);
        SoundManager.play("missing.wav", false); // skipped, nothing stops
        // The effect made player 0 and the music made player 1.
        assertEquals(STARTED, made.get(0).getState());
        assertEquals(STARTED, made.get(1).getState());
        assertFalse(players.get(0).isLooping());
        assertTrue(players.get(1).isLooping());
        assertEquals("song.ogg", SoundManager.getCurrent());

        SoundManager.pauseAll();
        assertEquals(PAUSED, made.get(0).getState());
        SoundManager.resumeAll();
        assertEquals(STARTED, made.get(0).getState());

        // Suspending pauses the music. A sound played on channel 3 during the suspension is only
        // prepared, and it starts together with the music once the suspension ends.
        SoundManager.setSuspended(true);
        SoundManager.playOnChannel(3, "0007.wav", false); // held until the suspension ends
        assertEquals(PAUSED, made.get(1).getState());
        ShadowMediaPlayer held = made.get(made.size() - 1);
        assertEquals(PREPARED, held.getState());
        SoundManager.setSuspended(false);
        assertEquals(STARTED, made.get(1).getState());
        assertEquals(STARTED, held.getState());

        // Stopping channel 3 ends its player. release ends the music too and clears the current
        // track name.
        SoundManager.stop(3);
        assertEquals(END, held.getState());
        SoundManager.release();
        assertEquals(END, made.get(1).getState());
        assertNull(SoundManager.getCurrent());
    }
}
