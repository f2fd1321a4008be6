/*
 * Plays one MIDI resource at a time through an MMAPI Player held by a lazily created singleton.
 * play builds, realizes, prefetches and starts a Player for a new resource path, and keeps the
 * path, loop count and VolumeControl in fields. release and stop tear the Player down and clear
 * those fields. setVolume sends the stored level to the live VolumeControl, and a level of 0
 * releases playback; play only starts something while the stored volume is above 0.
 */
package game2;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private static MidiPlayer instance;

    private Player player;
    private VolumeControl volumeControl;
    private int volume = 0;
    private String currentSong;
    private int loopCount;

    private MidiPlayer() {
    }

    public static MidiPlayer getInstance() {
        if (instance == null) {
            instance = new MidiPlayer();
        }
        return instance;
    }

    /**
     * A nonzero level updates the live VolumeControl if there is one, or restarts the remembered
     * song when rising from 0. A zero level stores 0 and releases the Player, so later play calls
     * start nothing until a nonzero level is set.
     */
    public final void setVolume(int volume) {
        if (volume != 0) {
            boolean wasZero = this.volume == 0;
            this.volume = volume;
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            } else {
                if (wasZero && currentSong != null) {
                    play(currentSong, loopCount);
                }
            }
        } else {
            this.volume = 0;
            release();
        }
    }

    public final void play(String song, int loopCount) {
        if (song == null) {
            release();
        } else if (song.equals("")) {
            release();
        } else if (!song.equals(currentSong)) {
            if (player != null) {
                release();
            }
            // With volume 0 the new song is neither stored nor started.
            if (volume > 0) {
                currentSong = song;
                this.loopCount = loopCount;
                try {
                    this.player = Manager.createPlayer(getClass().getResourceAsStream(currentSong), "audio/midi");
                    if (this.player.getState() == Player.UNREALIZED) {
                        this.player.realize();
                    }
                    if (this.player.getState() == Player.REALIZED) {
                        this.player.prefetch();
                    }
                    volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
                    volumeControl.setLevel(volume);
                    // loopCount goes straight to the Player, and MMAPI treats -1 as looping
                    // forever.
                    this.player.setLoopCount(loopCount);
                    this.player.start();
                } catch (MediaException ex) {
                    // A failure while building or starting releases the partly built Player and
                    // forgets the song, so the next play call tries again.
                    release();
                } catch (IOException ex) {
                    release();
                }
            }
        }
    }

    /**
     * Stops and deallocates only when the Player's state calls for it, then closes the Player and
     * swallows any error. currentSong is cleared even when there was no Player.
     */
    private void release() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                player.close();
                player = null;
                volumeControl = null;
            }
        } catch (Exception ex) {
        }
        currentSong = null;
    }

    /**
     * Like release, this forgets currentSong and volumeControl, so the next play of the same song
     * starts it again.
     */
    public final void stop() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.deallocate();
                player.close();
                player = null;
                volumeControl = null;
                currentSong = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final int getVolume() {
        return volume;
    }
}
