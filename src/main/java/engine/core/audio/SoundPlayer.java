package engine.core.audio;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import engine.core.ui.Canvas;

/**
 * The music player of the core: a track is an index into the sound paths it is built with, and
 * play() starts that track looping through Canvas (one sound plays at a time) while active is
 * true. Sound path p is the MIDI file /snd/p.mid.
 */
public class SoundPlayer {
    /** True while the music should play; play() does nothing while it is false. */
    public boolean active;
    private final String[] paths;
    /**
     * -1 means no track, so play() does nothing until setTrack gives an index of 0 or more.
     */
    private int track = -1;

    public SoundPlayer(String[] paths) {
        this.paths = paths;
    }

    public int getTrack() {
        return track;
    }

    public void setTrack(int track) {
        this.track = track;
    }

    /** Starts the current track from the beginning, looping. */
    public void play() {
        if (active && track >= 0) {
            // load returns null for a missing or unplayable file, and playLoop with null only
            // stops the sound that is playing.
            Canvas.playLoop(load(paths[track]));
        }
    }

    /** A player for /snd/path.mid, or null when the file is missing or cannot be played. */
    public static Player load(String path) {
        // getResourceAsStream gives null when the file is not in the jar.
        InputStream in = SoundPlayer.class.getResourceAsStream("/snd/" + path + ".mid");
        if (in == null) {
            return null;
        }
        try {
            return Manager.createPlayer(in, "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
