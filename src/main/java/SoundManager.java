import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's audio: one channel that plays the WAV sounds of the resource pack by their id (the
 * entry in the pack's sound group), once or looped. A looped track plays only while the music
 * switch (GameData.musicOn) is on, any other sound only while the saved sound option
 * (GameData.soundEnabled) is. Audio failures, e.g. a machine without an audio device, are caught
 * and the game carries on silent.
 */
public final class SoundManager implements PlayerListener {
    private static final SoundManager LISTENER = new SoundManager();
    private static byte[][] sounds;
    private static Player player;
    private static boolean busy;

    /** The pack group that holds the sounds; a sound's id is its entry there. */
    private static final int SOUND_GROUP = 49;

    /** Reads every sound of the pack. GameData.soundOn tells whether sounds can be played. */
    public static void init() {
        GameData.soundOn = false;
        try {
            int count = GameData.resourceIndex[SOUND_GROUP].length / 2;
            byte[][] data = new byte[count][];
            for (int id = 0; id < count; id++)
                data[id] = read(SOUND_GROUP << 16 | id);
            sounds = data;
        } catch (Throwable t) {
            // no sounds in the pack: the game runs silent
        }
        GameData.soundOn = sounds != null;
    }

    /** Reads a pack entry, as GameData.readResource finds it. */
    private static byte[] read(int resource) throws java.io.IOException {
        byte[] data = new byte[GameData.readResource(resource)];
        int done = 0;
        while (done < data.length) {
            int n = GameData.dataStream.read(data, done, data.length - done);
            if (n < 0)
                break;
            done += n;
        }
        GameData.dataCursor += done;
        return data;
    }

    /** Stops what plays and starts sound id, looped when loop is set, if its switch is on. */
    public static void play(int id, boolean loop) {
        stop();
        GameData.soundId = id;
        GameData.musicLooping = loop;
        if (!(loop ? isMusicOn() : isSoundOn()) || !GameData.soundOn || sounds == null || id < 0
                || id >= sounds.length || sounds[id].length == 0)
            return;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            player = p;
            busy = true;
            p.addPlayerListener(LISTENER);
            p.realize();
            p.prefetch();
            if (loop)
                p.setLoopCount(-1);
            p.start();
        } catch (Throwable t) {
            // no audio device or line: carry on without sound
            GameData.soundOn = false;
            stop();
        }
    }

    /** Stops and releases the sound; nothing is left to resume. */
    public static void stop() {
        GameData.soundQueued = false;
        release();
    }

    public static void stopAll() {
        stop();
        GameData.musicLooping = false;
    }

    /** Stops the sound but keeps it queued, so resume() starts it again. */
    public static void pause() {
        if (busy)
            GameData.soundQueued = true;
        release();
    }

    public static void resume() {
        if (GameData.soundQueued && !busy)
            play(GameData.soundId, GameData.musicLooping);
    }

    public static boolean isBusy() {
        return busy;
    }

    public static boolean isSoundOn() {
        return GameData.soundEnabled;
    }

    public static void setSoundOn(boolean on) {
        GameData.soundEnabled = on;
    }

    public static boolean isMusicOn() {
        return GameData.musicOn;
    }

    public static void setMusicOn(boolean on) {
        GameData.musicOn = on;
    }

    /** Silences what plays once its switch is turned off. */
    public static void applyAudio() {
        if (!(GameData.musicLooping ? isMusicOn() : isSoundOn()))
            stop();
    }

    /** Frees the player of a sound that has ended. */
    public static void update() {
        if (!busy && player != null)
            release();
    }

    private static void release() {
        Player p = player;
        player = null;
        busy = false;
        if (p != null) {
            try {
                p.removePlayerListener(LISTENER);
                p.stop();
            } catch (Throwable t) {
            }
            try {
                p.close();
            } catch (Throwable t) {
            }
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (p == player && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)
                || PlayerListener.STOPPED.equals(event) || PlayerListener.ERROR.equals(event)))
            busy = false;
    }
}
