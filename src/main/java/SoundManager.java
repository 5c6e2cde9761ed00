import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's audio: one channel that plays the sounds of the resource pack by their id (the entry
 * in the pack's sound group), once or looped. A sound plays only while both switches are on, the
 * saved sound option (GameData.soundEnabled) and the music switch (GameData.musicOn). Audio
 * failures, e.g. a machine without an audio device, are caught and the game carries on silent.
 */
public final class SoundManager implements PlayerListener {
    private static final SoundManager LISTENER = new SoundManager();
    private static byte[][] sounds;
    private static String[] types;
    private static Player player;
    private static boolean busy;

    /**
     * Reads every sound of the pack: the sound group is the first one whose entry 0 is audio.
     * GameData.soundOn tells whether sounds were found and can be played.
     */
    public static void init() {
        GameData.soundOn = false;
        for (int group = 0; GameData.resourceIndex != null && group < GameData.resourceIndex.length
                && sounds == null; group++) {
            try {
                if (GameData.resourceIndex[group] == null || GameData.resourceIndex[group].length < 2
                        || typeOf(read(group << 16, 4)) == null)
                    continue;
                int count = GameData.resourceIndex[group].length / 2;
                byte[][] data = new byte[count][];
                types = new String[count];
                for (int id = 0; id < count; id++) {
                    data[id] = read(group << 16 | id, -1);
                    types[id] = typeOf(data[id]);
                }
                sounds = data;
            } catch (Throwable t) {
                // a group that cannot be read holds no sounds
            }
        }
        GameData.soundOn = sounds != null;
    }

    /** Reads up to max bytes (all for -1) of a pack entry, as GameData.readResource finds it. */
    private static byte[] read(int resource, int max) throws java.io.IOException {
        int length = GameData.readResource(resource);
        if (max >= 0 && length > max)
            length = max;
        byte[] data = new byte[length];
        int done = 0;
        while (done < length) {
            int n = GameData.dataStream.read(data, done, length - done);
            if (n < 0)
                break;
            done += n;
        }
        GameData.dataCursor += done;
        return data;
    }

    private static String typeOf(byte[] d) {
        if (d == null || d.length < 4)
            return null;
        if (d[0] == 'M' && d[1] == 'T' && d[2] == 'h' && d[3] == 'd')
            return "audio/midi";
        if (d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F')
            return "audio/x-wav";
        if (d[0] == '.' && d[1] == 's' && d[2] == 'n' && d[3] == 'd')
            return "audio/basic";
        if (d[0] == 'I' && d[1] == 'D' && d[2] == '3')
            return "audio/mpeg";
        return null;
    }

    /** Stops what plays and starts sound id, looped when loop is set, if both switches are on. */
    public static void play(int id, boolean loop) {
        stop();
        GameData.soundId = id;
        GameData.musicLooping = loop;
        if (!isSoundOn() || !isMusicOn() || !GameData.soundOn || sounds == null || id < 0
                || id >= sounds.length || types[id] == null)
            return;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), types[id]);
            if (p == null)
                return;
            // A new player is UNREALIZED; a closed one could not reach a MIDI device, so the
            // machine plays no sound and no further player is tried.
            if (p.getState() == Player.CLOSED && "audio/midi".equals(types[id])) {
                GameData.soundOn = false;
                p.close();
                return;
            }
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

    /** Silences the game once a switch is turned off. */
    public static void applyAudio() {
        if (!isSoundOn() || !isMusicOn())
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
