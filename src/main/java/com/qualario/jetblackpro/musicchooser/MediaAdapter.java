/*
 * Builds a filtered MediaStore query for music and reads the rows into Song objects off the main
 * thread. It then swaps the list in through the main looper, so the ListView only ever sees
 * changes made there. Selection is kept as a set of song ids apart from the list, so check marks
 * survive a new query and view recycling. query and commitQuery must be called in that order.
 */
package com.qualario.jetblackpro.musicchooser;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checkable list of the device's music from MediaStore. query() starts the query, commitQuery()
 * reads its result on the calling (worker) thread and hands the songs to the main thread, where
 * the list changes. A click toggles a song and reports it to the listener.
 */
public class MediaAdapter extends BaseAdapter {

	/**
	 * This column order fixes the cursor indexes read in commitQuery: 0 id, 1 title, 2 artist, 3
	 * album id, 4 album.
	 */
	private static final String[] PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};

	private final Context mContext;
	private final MediaListClickListener mListener;
	private final String mConstraint;
	/**
	 * Bound to the main looper, so list changes happen on the UI thread whatever thread
	 * commitQuery runs on.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Holds the selection by song id, not by position, so it stays correct after the list is
	 * replaced or rows are recycled.
	 */
	private final Set<Long> mSelectedIds = new HashSet<Long>();
	private List<Song> mSongs = new ArrayList<Song>();

	/**
	 * @param pType the media type; the list always holds songs (type 2)
	 * @param pConstraint part of the title to match, or null for all songs
	 */
	public MediaAdapter(Context pContext, int pType, MediaListClickListener pListener, String pConstraint) {
		mContext = pContext;
		mListener = pListener;
		mConstraint = pConstraint;
	}

	/**
	 * Returns the MediaStore cursor, or null when there is no media provider.
	 */
	public Object query() {
		// The IS_MUSIC condition keeps out audio that MediaStore does not flag as music.
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String[] selectionArgs = null;
		if (mConstraint != null) {
			selection += " AND " + MediaStore.Audio.Media.TITLE + " LIKE ?";
			// Passed as a bound argument, not spliced into the SQL. The % on both sides matches
			// the text anywhere in the title; for example, the constraint "rain" becomes "%rain%".
			selectionArgs = new String[]{"%" + mConstraint + "%"};
		}
		// Sorted by title. The call blocks until the provider answers.
		return mContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				PROJECTION, selection, selectionArgs, MediaStore.Audio.Media.TITLE);
	}

	/**
	 * Reads and closes the cursor from query(); a null cursor gives an empty list.
	 */
	public void commitQuery(Object pResult) {
		// Built on the calling thread and published only by the posted runnable, so the adapter's
		// list is never changed off the main thread.
		final List<Song> songs = new ArrayList<Song>();
		Cursor cursor = (Cursor) pResult;
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Song song = new Song(cursor.getLong(0));
				song.title = cursor.getString(1);
				song.artist = cursor.getString(2);
				song.albumId = cursor.getLong(3);
				song.album = cursor.getString(4);
				songs.add(song);
			}
			// Closed here once it has been read, so the caller must not use the cursor afterwards.
			cursor.close();
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Replaces the list rather than adding to it, so each commit shows only the songs
				// of the latest query.
				mSongs = songs;
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return mSongs.size();
	}

	@Override
	public Song getItem(int pPosition) {
		return mSongs.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		// The MediaStore id serves as a stable row id.
		return mSongs.get(pPosition).id;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		// Reuses a recycled row when one is given; it is always a CheckedTextView inflated by this
		// method.
		CheckedTextView view = (CheckedTextView) pConvertView;
		if (view == null) {
			view = (CheckedTextView) LayoutInflater.from(pParent.getContext())
					.inflate(android.R.layout.simple_list_item_multiple_choice, pParent, false);
		}
		final Song song = getItem(pPosition);
		view.setText(song.title + " - " + song.artist);
		// The checked state comes from the id set, which overwrites any state left over on a
		// recycled view.
		view.setChecked(mSelectedIds.contains(song.id));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// remove returns true when the id was selected, so selected holds the new state: a
				// selected song becomes unselected, and an unselected one becomes selected.
				boolean selected = !mSelectedIds.remove(song.id);
				if (selected) {
					mSelectedIds.add(song.id);
				}
				((CheckedTextView) pView).setChecked(selected);
				// Sends the song's fields as Intent extras together with the new state. mListener
				// must not be null.
				mListener.onItemClicked(new Intent()
						.putExtra("id", song.id)
						.putExtra("title", song.title)
						.putExtra("artist", song.artist)
						.putExtra("album_id", song.albumId)
						.putExtra("album", song.album), selected);
			}
		});
		return view;
	}
}
