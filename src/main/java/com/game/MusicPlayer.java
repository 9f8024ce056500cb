/*
 * Plays looping MIDI background music from /music/ in the jar, holding one Player at a time.
 * playTrack always records the track index. Only when musicEnabled is nonzero does it stop the
 * current player, build a new one, set endless looping and the volume, and start it.
 */
package com.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

    /**
     * Zero turns music off; any other value lets playTrack play.
     */
    public static int musicEnabled = 0;
    private Player player;
    /**
     * playTrack indexes this array, so a track must be 0 to 4. Other values throw before any try
     * block.
     */
    private String[] trackNames = {"bg1.mid", "bg2.mid", "bg3.mid", "bg4.mid", "bg5.mid"};

    public int currentTrack;
    private int volumeLevel = 30;

    public MusicPlayer() {
        String[] altTrackNames = new String[]{"bg1.mid", "bg2.mid", "bg3.mid", "man_mid.wav"};
    }

    public final void playTrack(int track) {
        this.currentTrack = track;
        if (musicEnabled != 0) {
            this.stopPlayback();
            InputStream stream = "".getClass()
                    .getResourceAsStream((new StringBuffer("/music/")).append(this.trackNames[track]).toString());

            try {
                this.player = Manager.createPlayer(stream, "audio/midi");
                this.player.realize();
                this.player.prefetch();
                // -1 loops until the player is stopped.
                this.player.setLoopCount(-1);
                VolumeControl volumeControl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
                volumeControl.setLevel(this.volumeLevel);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

            // Failures in start are caught and ignored, so music stays silent.
            try {
                this.player.start();
                return;
            } catch (MediaException ex) {
                return;
            } catch (Exception ex) {
                return;
            }
        }

    }

    /**
     * Every exception is swallowed, including the one raised when no player has been created yet.
     */
    public final void stopPlayback() {
        try {
            this.player.stop();
            this.player.deallocate();
            this.player.close();
        } catch (Exception ex) {
        }

    }
}
