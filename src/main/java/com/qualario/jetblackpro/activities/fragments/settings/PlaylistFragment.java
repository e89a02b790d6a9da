/*
 * The adapter mirrors what SongModel has stored: reloadAdapter empties it and refills it from
 * SongModel.loadSongs, and it runs when the view is built and after songs are added. Adding goes
 * out to MusicChooserActivity and comes back through onActivityResult, which stores each returned
 * song before the reload. Deleting works the other way: the row's model is deleted from storage
 * and then removed from the adapter directly, with no reload. The edit menu item flips the
 * adapter's edit mode and rebuilds the options menu so that the item's title follows.
 */
package com.qualario.jetblackpro.activities.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.PlaylistAdapter;
import com.qualario.jetblackpro.models.SongModel;
import com.qualario.jetblackpro.musicchooser.MusicChooserActivity;
import com.qualario.jetblackpro.musicchooser.MusicChooserFragment;
import com.qualario.jetblackpro.musicchooser.Song;

/**
 * The playlist played during a ride. Add opens the music chooser and stores the picked songs
 * after the others, in the order picked; in edit mode a row's delete button removes its song.
 */
public class PlaylistFragment extends BaseFragment implements PlaylistAdapter.OnClickRowListener {

    /**
     * This request code ties the chooser's result back to onActivityResult; results with any other
     * code are passed over.
     */
    private static final int REQUEST_SONGS = 1;

    private PlaylistAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_chooser, container, false);
        initViews(view);
        return view;
    }

    @Override
    protected void initViews(View view) {
        mAdapter = new PlaylistAdapter(getActivity(), 0);
        mAdapter.setOnClickRowListener(this);
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        reloadAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mnu_add, menu);
        inflater.inflate(R.menu.mnu_edit, menu);
        // The title names the action a tap will take: the done string while editing, and the edit
        // string otherwise.
        menu.findItem(R.id.mnu_edit).setTitle(mAdapter.isEditMode() ? R.string.done : R.string.history_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishFragment();
                return true;
            case R.id.mnu_add:
                startActivityForResult(new Intent(getActivity(), MusicChooserActivity.class), REQUEST_SONGS);
                return true;
            case R.id.mnu_edit:
                mAdapter.setEditMode(!mAdapter.isEditMode());
                // Without this the menu would keep its old title, because onCreateOptionsMenu sets
                // the title only when the menu is rebuilt.
                getActivity().invalidateOptionsMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SONGS && resultCode == Activity.RESULT_OK) {
            // This is reached only with RESULT_OK. Data and its list are used without null checks,
            // and songs are stored in list order.
            for (Song song : data.<Song>getParcelableArrayListExtra(MusicChooserFragment.ARG_RESPONSE_SONG)) {
                SongModel.addSong(song);
            }
            reloadAdapter();
        }
    }

    @Override
    public void onDelete(SongModel song, int position) {
        song.delete();
        mAdapter.remove(song);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.music);
    }

    private void reloadAdapter() {
        mAdapter.clear();
        mAdapter.addAll(SongModel.loadSongs());
    }
}
