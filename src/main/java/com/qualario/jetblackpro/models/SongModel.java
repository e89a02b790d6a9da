package com.qualario.jetblackpro.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.databases.sqlite.Connection;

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
     * Returns the stored songs in insertion order; a query failure gives an empty list.
     */
    public static List<SongModel> loadSongs() {
        Connection connection = Connection.getInstance(AppApplication.get());
        try {
            return connection.getSongDao().queryBuilder().orderBy("id", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }
}
