/*
 * Lazily created singleton that wraps one MediaPlayer at a time: prepare replaces any previous
 * player and unPrepare drops it. While no player is loaded, the playback methods do nothing or
 * return false or 0. The stored file path is separate from the player; setPlaybackFile sets it and
 * unPrepare clears it.
 */
package com.qualario.jetblackpro.utils.media;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the session mp3 through one shared MediaPlayer. Times are in milliseconds unless stated.
 */
public class PlayBack {

    private static final String LOG_TAG = PlayBack.class.getSimpleName();

    private static PlayBack instance;

    private MediaPlayer mediaPlayer;
    private String playbackFile;

    /**
     * Synchronized so that two threads cannot create two instances; the player methods themselves
     * are not synchronized.
     */
    public static synchronized PlayBack getInstance() {
        if (instance == null) {
            instance = new PlayBack();
        }
        return instance;
    }

    public String getPlaybackFile() {
        return playbackFile;
    }

    public void setPlaybackFile(String playbackFile) {
        this.playbackFile = playbackFile;
    }

    /**
     * Loads the file at path. If it cannot be loaded the player stays empty and play() returns
     * false.
     */
    public void prepare(String path) {
        // The old player is released first, so a failed load leaves no player at all rather than
        // the previous one.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // This synchronous prepare blocks the calling thread until the file is loaded.
            player.prepare();
            // Assigned only after prepare succeeds, so mediaPlayer never points to an unprepared
            // player.
            mediaPlayer = player;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Cannot prepare " + path, e);
            player.release();
        }
    }

    /**
     * Releases the player and forgets the file, so the next prepare loads it again.
     */
    public void unPrepare() {
        releasePlayer();
        playbackFile = null;
    }

    /**
     * Moves the position by the given number of seconds, backwards when negative, but not before
     * the start.
     */
    public void offsetCurrentTime(int seconds) {
        if (mediaPlayer != null) {
            // Example: at 5000 ms, an offset of -10 seeks to max(0, -5000) = 0. Forward offsets
            // are not capped at the duration.
            mediaPlayer.seekTo(Math.max(0, mediaPlayer.getCurrentPosition() + seconds * 1000));
        }
    }

    public boolean play() {
        if (mediaPlayer == null) {
            return false;
        }
        mediaPlayer.start();
        return true;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public float playingDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    public float getPlayingCurrentTime() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
