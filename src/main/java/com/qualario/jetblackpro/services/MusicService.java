/*
 * Plays a list of device audio tracks through one MediaPlayer for clients that bind and reach the
 * service through MusicBinder. A client supplies songs with setList, picks an index with setSong
 * and calls playSong. playSong resets the player, broadcasts the chosen song and starts
 * asynchronous preparation from its MediaStore URI. onPrepared then starts playback, and
 * onCompletion moves on through playNext, in order with wraparound or at random when shuffle is
 * set. songs, songPos and isPrepare are shared by the control methods and the player callbacks.
 */
package com.qualario.jetblackpro.services;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SongModel;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    public static final String ACTION_FROM_MUSIC_SERVICE = "com.qualario.jetblackpro.action.FROM_MUSIC_SERVICE";


    //media player
    private MediaPlayer player;
    //song list
    private List<SongModel> songs;
    //current position
    private int songPos;
    //binder
    private final IBinder musicBind = new MusicBinder();

    /**
     * When true, playNext picks a random index other than the current one instead of advancing.
     */
    private boolean shuffle = false;

    private Random rand;

    /**
     * True only from onPrepared until the next playSong, error or destroy, so clients can tell
     * whether the current track has been prepared.
     */
    private boolean isPrepare = false;

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Starting with an empty list lets isSongEmpty and the playSong guard work before setList is
     * called.
     */
    public MusicService() {
        songs = new ArrayList<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        songPos = 0;
        rand = new Random();
        player = new MediaPlayer();
        initMusicPlayer();
    }

    public void initMusicPlayer() {
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public void setList(List<SongModel> models) {
        // Copies the list, so later changes to the caller's list do not change what plays.
        songs = new ArrayList<>(models);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("music service unbind");
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    public void playSong() {
        // An out-of-range index leaves the player untouched. Example: after clearSongs the size is
        // 0, so any songPos returns here.
        if (songs == null || songPos < 0 || songPos >= songs.size()) {
            return;
        }
        // reset returns the player to idle so a new data source can be set, whatever it was doing
        // before.
        player.reset();
        SongModel model = songs.get(songPos);
        updateSong(model);
        long songId = model.getSongId();
        Uri trackUri = ContentUris.withAppendedId(android.provider
                .MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        try {
            player.setDataSource(getApplicationContext(), trackUri);
            // prepareAsync returns at once; playback starts later in onPrepared, and isPrepare
            // stays false until then.
            isPrepare = false;
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(e.toString());
            ToastUtil.show(getApplicationContext(), R.string.play_music_error);
        }
    }

    /**
     * No bounds check here; playSong rejects an invalid index.
     */
    public void setSong(int songIndex) {
        songPos = songIndex;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (player.getCurrentPosition() >= 0) {
            mp.reset();
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v("Playback Error");
        isPrepare = false;
        mp.reset();
        // Returning false makes MediaPlayer also call onCompletion, which moves on to the next
        // song.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepare = true;
        mp.start();
    }

    public int getPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pausePlayer() {
        player.pause();
    }

    public void stopPlayer() {
        player.stop();
    }

    public void seek(int pos) {
        player.seekTo(pos);
    }

    public void go() {
        player.start();
    }

    public void playPrev() {
        // Example: with 5 songs, index 0 wraps to 4. With an empty list it becomes -1, and
        // playSong returns without playing.
        songPos--;
        if (songPos < 0) {
            songPos = songs.size() - 1;
        }
        playSong();
    }

    public void playNext() {
        if (shuffle) {
            int newSong = songPos;
            // With one song or none there is no other index to pick, so the current one is kept.
            while (newSong == songPos && songs.size() > 1) {
                newSong = rand.nextInt(songs.size());
            }
            songPos = newSong;
        } else {
            // Example: with 3 songs, index 2 wraps to 0.
            songPos++;
            if (songPos >= songs.size()) {
                songPos = 0;
            }
        }
        playSong();
    }

    @Override
    public void onDestroy() {
        Log.d("music service destroy");
        isPrepare = false;
        player.stop();
        player.release();
        stopForeground(true);
    }

    public boolean isSongEmpty() {
        return songs == null || songs.size() == 0;
    }

    public void clearSongs() {
        songs = new ArrayList<>();
    }

    public boolean isPrepare() {
        return isPrepare;
    }


    public void updateSong(SongModel model) {
        Intent intent = new Intent(ACTION_FROM_MUSIC_SERVICE);
        intent.putExtra("song", model);
        // Only receivers holding this permission get the song broadcast.
        sendBroadcast(intent, "com.qualario.cycling.permission.ALLOW");
    }

}
