/*
 * Parcelable value passed between the music chooser and its caller. writeToParcel and the private
 * Parcel constructor must keep the same field order: id, title, artist, album, albumId. Changing
 * one without the other shifts every field on read.
 */
package com.qualario.jetblackpro.musicchooser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song picked in the music chooser, as returned to the caller.
 */
public class Song implements Parcelable {

	public long id;
	public String title;
	public String artist;
	public String album;
	public long albumId;

	public Song(long pId) {
		id = pId;
	}

	private Song(Parcel pIn) {
		id = pIn.readLong();
		title = pIn.readString();
		artist = pIn.readString();
		album = pIn.readString();
		albumId = pIn.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeLong(id);
		pDest.writeString(title);
		pDest.writeString(artist);
		pDest.writeString(album);
		pDest.writeLong(albumId);
	}

	public static final Creator<Song> CREATOR = new Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel pIn) {
			return new Song(pIn);
		}

		@Override
		public Song[] newArray(int pSize) {
			return new Song[pSize];
		}
	};
}
