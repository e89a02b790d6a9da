/*
 * Shows the songs of a playlist, each row with album art, title and artist, plus drag and delete
 * controls that appear only in edit mode. Album art is loaded through the shared Universal Image
 * Loader instance from a URI built from the song's album and song ids. Switching edit mode redraws
 * the visible rows, and a delete tap is passed to the registered OnClickRowListener with the song
 * and its position.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.ByteArrayDownloader;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.SongModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaylistAdapter extends ArrayAdapter<SongModel> {
    private LayoutInflater mInflater;
    private DisplayImageOptions mAlbumArtLoaderOptions;


    /**
     * Decides whether the drag handle and delete button are shown; it is read on every bind.
     */
    private boolean isEditMode;
    private OnClickRowListener callBack;

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        // notifyDataSetChanged makes the list rebind its visible rows, so the controls appear or
        // vanish at once rather than on the next scroll.
        notifyDataSetChanged();
    }

    public void setOnClickRowListener(OnClickRowListener callBack) {
        this.callBack = callBack;
    }

    public PlaylistAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The default music image is shown while loading, for an empty URI and on failure; loaded
        // art is cached both in memory and on disk.
        mAlbumArtLoaderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defaultmusic)
                .showImageForEmptyUri(R.drawable.defaultmusic)
                .showImageOnFail(R.drawable.defaultmusic)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SongModel song = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_playlist, null);
            holder = new ViewHolder();

            holder.coverImage = (ImageView) convertView
                    .findViewById(R.id.cover_image);
            holder.title = (TextView) convertView.findViewById(R.id.title_text);
            holder.artist = (TextView) convertView
                    .findViewById(R.id.detail_text);
            holder.dragImage = (ImageView) convertView
                    .findViewById(R.id.drag_handle);
            holder.deleteImage = convertView.findViewById(R.id.del_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(song.getTitle());
        holder.artist.setText(song.getArtist());

        // The art URI depends on both album id and song id, and it is rebuilt on each bind so a
        // recycled row's image view points at the current song.
        final String imagePath = ByteArrayDownloader.buildImageUri(
                song.getAlbumId(), song.getSongId());
        ImageLoader.getInstance().displayImage(imagePath, holder.coverImage,
                mAlbumArtLoaderOptions);

        holder.dragImage.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        holder.deleteImage.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind so the captured song and position belong to the item
        // now in the row; taps made while no listener is registered do nothing.
        holder.deleteImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callBack != null) {
                    callBack.onDelete(song, position);
                }
            }
        });

        return convertView;
    }

    /**
     * Receives delete taps from a row, with the song and the adapter position it had when the row
     * was bound.
     */
    public interface OnClickRowListener {
        void onDelete(SongModel song, int position);
    }

    private static class ViewHolder {
        public ImageView coverImage;
        public TextView title;
        public TextView artist;
        public ImageView dragImage;
        public View deleteImage;
    }
}
