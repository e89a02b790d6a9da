/*
 * Lists songs through a MediaAdapter, keeps the songs the user ticks in mSongSelected, and hands
 * them back to the calling activity when Done is pressed. onCreate builds the adapter and a
 * background HandlerThread, runs the adapter's query on the calling thread, and posts the result
 * to the worker, where handleMessage passes it to commitQuery. onCreateView then binds that same
 * adapter to the list. Clicks arrive through onItemClicked, which adds or removes songs by id, and
 * the Done item returns the list with RESULT_OK.
 */
package com.qualario.jetblackpro.musicchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This fragment is responsible for displaying list of songs, and return
 * selected songs to parent activity through
 * {@link Activity#setResult(int, Intent)}. Selected songs are wrapped into
 * {@link Bundle} object and put inside {@link Intent} object.
 */
public class MusicChooserFragment extends BaseFragment implements
		Handler.Callback, MediaListClickListener {

	/**
	 * Extra key under which the ArrayList of selected songs is put into the result intent.
	 */
	public static final String ARG_RESPONSE_SONG = "songs";

	/**
	 * handleMessage acts on MSG_COMMIT_QUERY alone; MSG_RUN_QUERY only travels in that message's
	 * arg1.
	 */
	private static final int MSG_RUN_QUERY = 1;
	private static final int MSG_REQUEST_REQUERY = 2;
	private static final int MSG_COMMIT_QUERY = 3;

	private ListView mListView;

	/**
	 * Bound to the load_song_thread looper, so handleMessage runs off the main thread.
	 */
	private Handler mWorkerHandler;

	private MediaAdapter mAdapter;

	/**
	 * Selected songs in click order. It starts empty, so Done with no picks returns an empty list.
	 */
	private ArrayList<Song> mSongSelected = new ArrayList<Song>();

	public static MusicChooserFragment newInstance() {
		return new MusicChooserFragment();
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		initModels(pSavedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {
		View view = pInflater.inflate(R.layout.fragment_music_chooser,
				pContainer, false);

		initViews(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		getActivity().getActionBar().setTitle(R.string.songs);
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void initModels(Bundle pSavedInstanceState) {
		// Created in onCreate so it exists before onCreateView binds it to the list view.
		mAdapter = new MediaAdapter(AppApplication.get(),
				2, this, null);

		// Start new thread which will handle the media query result.
		HandlerThread thread = new HandlerThread("load_song_thread");
		thread.start();

		mWorkerHandler = new Handler(thread.getLooper(), this);

		// Commit the initial query result on the worker thread
		mWorkerHandler.sendMessage(mWorkerHandler.obtainMessage(
				MSG_COMMIT_QUERY, MSG_RUN_QUERY, 0, mAdapter.query()));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.mnu_done, menu);
	}

	// @formatter:off
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// No result is set on this path.
			finishFragment();
			return true;

		case R.id.mnu_done: {
			Intent intent = new Intent();

			Bundle args = new Bundle();
			// The live selection list is added, holding the songs as they stand when Done is
			// tapped.
			args.putParcelableArrayList(ARG_RESPONSE_SONG, mSongSelected);

			intent.putExtras(args);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();

			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	// @formatter:on

	@Override
	protected void initViews(View pRoot) {
		mListView = (ListView) pRoot.findViewById(R.id.list_view);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(pRoot.findViewById(android.R.id.empty));
	}

	@Override
	public boolean handleMessage(Message pMsg) {
		switch (pMsg.what) {
		case MSG_COMMIT_QUERY:
			// Runs on the worker thread; obj is whatever mAdapter.query() returned in initModels.
			mAdapter.commitQuery(pMsg.obj);

			return true;
		}

		return false;
	}

	@Override
	public void onItemClicked(Intent pIntent, boolean pSelected) {
		// A missing id yields -1, and any negative id is ignored, so no song is ever stored under
		// it.
		long id = pIntent.getLongExtra("id", -1);
		if (id < 0) {
			return;
		}

		// On deselect, the first entry with this id is dropped. Removing through the iterator
		// avoids a ConcurrentModificationException, and break stops after one match.
		if (!pSelected) {
			for (Iterator<Song> iter = mSongSelected.iterator(); iter
					.hasNext();) {
				Song song = iter.next();
				if (song.id == id) {
					Log.d("remove song " + song.title);
					iter.remove();
					break;
				}
			}

			return;
		}

		// On select, a Song is built from the intent extras, with album_id defaulting to -1. No
		// duplicate check is made, so selecting the same id twice adds it twice.
		Song song = new Song(id);
		song.title = pIntent.getStringExtra("title");
		song.artist = pIntent.getStringExtra("artist");
		song.albumId = pIntent.getLongExtra("album_id",
				-1);
		song.album = pIntent.getStringExtra("album");

		mSongSelected.add(song);
		Log.d("add song " + song.title);
	}

	@Override
	public void onItemExpanded(Intent pIntent) {
	}
}
