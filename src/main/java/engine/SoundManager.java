/*
 * Plays game sounds on nine MediaPlayer slots: eight effect channels and a music slot, each with
 * its name and its paused and held flags. Every start goes through start, which stops the slot,
 * copies the resource to a file through copy and prepares a new player. It then either starts the
 * player or marks it held while playback is suspended. paused is set only by pause, held by
 * suspension, and setSuspended(false) starts the held players. release stops all slots and deletes
 * the copies, and init calls it before creating the directory.
 */
package engine;

import adapter.AdaResource;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Sound playback on MediaPlayer: effect channels 0..CHANNELS-1 and one music player. A sound is
 * a game resource (AdaResource), copied once to a file that MediaPlayer opens. Sounds paused by
 * pause/pauseAll are resumed by resumeAll; sounds held by a suspension (and those started while
 * suspended) start again when the suspension ends.
 */
public final class SoundManager {
    private static final int CHANNELS = 8;
    /**
     * Music uses the slot after the last effect channel, index 8.
     */
    private static final int MUSIC = CHANNELS;

    private static final MediaPlayer[] players = new MediaPlayer[CHANNELS + 1];
    private static final String[] names = new String[CHANNELS + 1];
    private static final boolean[] paused = new boolean[CHANNELS + 1];
    private static final boolean[] held = new boolean[CHANNELS + 1];
    private static boolean suspended;
    /**
     * Copied sound files live here, under the JVM temporary directory.
     */
    private static File dir = new File(System.getProperty("java.io.tmpdir"), "sound");

    public static void init() {
        release();
        dir.mkdirs();
    }

    /**
     * Plays an effect on a free channel (the first one not playing, else channel 0).
     */
    public static void play(String name, boolean loop) {
        int channel = 0;
        for (int i = 0; i < CHANNELS; i++) {
            // Paused and held channels count as busy and are not taken over. When all eight are
            // busy, channel 0 is stopped and reused.
            if (!isPlaying(i) && !paused[i] && !held[i]) {
                channel = i;
                break;
            }
        }
        start(channel, name, loop);
    }

    public static void playOnChannel(int channel, String name, boolean loop) {
        start(channel, name, loop);
    }

    public static void playMusic(String name, boolean loop) {
        start(MUSIC, name, loop);
    }

    /**
     * The name of the music last started, or null.
     */
    public static String getCurrent() {
        return names[MUSIC];
    }

    private static boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].isPlaying();
    }

    public static void stop(int channel) {
        MediaPlayer player = players[channel];
        if (player != null) {
            player.stop();
            // The player is released rather than kept, so each start builds a fresh one.
            player.release();
        }
        players[channel] = null;
        names[channel] = null;
        paused[channel] = false;
        held[channel] = false;
    }

    public static void pause(int channel) {
        if (isPlaying(channel)) {
            players[channel].pause();
            paused[channel] = true;
        }
    }

    public static void pauseAll() {
        for (int i = 0; i <= CHANNELS; i++) {
            pause(i);
        }
    }

    public static void resumeAll() {
        for (int i = 0; i <= CHANNELS; i++) {
            if (paused[i]) {
                paused[i] = false;
                if (!suspended) {
                    // While suspended, a resumed sound becomes held instead and starts when the
                    // suspension ends.
                    players[i].start();
                } else {
                    held[i] = true;
                }
            }
        }
    }

    public static void setSuspended(boolean suspend) {
        // A repeated call with the same value does nothing, so held players are never started
        // twice.
        if (suspend == suspended) {
            return;
        }
        suspended = suspend;
        for (int i = 0; i <= CHANNELS; i++) {
            // Suspending pauses only players that are playing. Paused ones keep their paused flag
            // and wait for resumeAll.
            if (suspend && isPlaying(i)) {
                players[i].pause();
                held[i] = true;
            } else if (!suspend && held[i]) {
                held[i] = false;
                players[i].start();
            }
        }
    }

    /**
     * Stops everything and drops the copied sound files, so sounds are read afresh.
     */
    public static void release() {
        for (int i = 0; i <= CHANNELS; i++) {
            stop(i);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static void start(int channel, String name, boolean loop) {
        stop(channel);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(copy(name).getPath());
            player.setLooping(loop);
            player.prepare();
        } catch (IOException e) {
            // A sound that can't be read is skipped; the game goes on without it
            e.printStackTrace();
            player.release();
            // The slot stays empty because stop already cleared it.
            return;
        }
        players[channel] = player;
        names[channel] = name;
        if (suspended) {
            held[channel] = true;
        } else {
            player.start();
        }
    }

    private static File copy(String name) throws IOException {
        // Slashes become underscores so a nested resource name maps to one file in dir, e.g.
        // "se/hit.ogg" becomes "se_hit.ogg".
        File file = new File(dir, name.replace('/', '_'));
        // An existing copy is reused, so each resource is read once until release deletes the
        // files.
        if (!file.isFile()) {
            InputStream in = AdaResource.getResourceContent(name);
            if (in == null) {
                throw new IOException("No sound " + name);
            }
            // The directory is created again before writing, so the copy still lands if it is
            // missing.
            dir.mkdirs();
            try {
                Files.copy(in, file.toPath());
            } finally {
                in.close();
            }
        }
        return file;
    }
}
