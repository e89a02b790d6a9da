/*
 * Persists chosen songs in the local Song table through the ORMLite DAO obtained from Connection.
 * addSong copies a picked Song's MediaStore fields into a new row. loadSongs reads all rows back
 * ordered by the generated id, and delete removes one row matched by that id. Database errors are
 * printed and swallowed, so callers see a missing row or an empty list rather than an exception.
 */
package com.qualario.jetblackpro.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;
import com.qualario.jetblackpro.musicchooser.Song;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist song; songId and albumId are the MediaStore audio and album ids.
 */
@DatabaseTable(tableName = "Song")
public class SongModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Auto-increment key. It fixes the insertion order that loadSongs relies on, and delete
     * matches rows on it.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private long songId;

    @DatabaseField
    private long albumId;

    @DatabaseField
    private String title;

    @DatabaseField
    private String artist;

    @DatabaseField
    private String album;

    public long getSongId() {
        return songId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Stores a song picked in the music chooser after the songs stored before it.
     */
    public static void addSong(Song song) {
        SongModel model = new SongModel();
        // Copied field by field; the Song's own id becomes songId, leaving id for the database to
        // assign.
        model.songId = song.id;
        model.albumId = song.albumId;
        model.title = song.title;
        model.artist = song.artist;
        model.album = song.album;
        try {
            // On failure the song is simply not stored, and the caller is not told.
            Connection.getInstance(AppApplication.get()).getSongDao().create(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete() {
        try {
            Connection.getInstance(AppApplication.get()).getSongDao().delete(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored songs in insertion order; a query failure gives an empty list.
     */
    public static List<SongModel> loadSongs() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            // Ascending id order, which is the order in which the songs were added.
            return connection.getSongDao().queryBuilder().orderBy("id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
