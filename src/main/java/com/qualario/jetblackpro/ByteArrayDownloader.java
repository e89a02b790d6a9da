package com.qualario.jetblackpro;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader that also serves song covers for URIs made by buildImageUri: the album art
 * MediaStore keeps for the album, else the picture embedded in the song file. Other URIs go to
 * the default downloader.
 */
public class ByteArrayDownloader extends BaseImageDownloader {

    private static final String SCHEME = "albumart://";
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    public ByteArrayDownloader(Context context) {
        super(context);
    }

    /**
     * For example album 12 and song 345 give "albumart://12/345".
     */
    public static String buildImageUri(long albumId, long songId) {
        return SCHEME + albumId + "/" + songId;
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (!imageUri.startsWith(SCHEME)) {
            return super.getStreamFromOtherSource(imageUri, extra);
        }
        String[] ids = imageUri.substring(SCHEME.length()).split("/");
        try {
            // openInputStream throws FileNotFoundException when MediaStore holds no art for the
            // album, and that sends control to the embedded-picture fallback.
            return context.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(ALBUM_ART_URI, Long.parseLong(ids[0])));
        } catch (FileNotFoundException e) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(ids[1])));
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture == null) {
                    throw new FileNotFoundException("No cover for " + imageUri);
                }
                return new ByteArrayInputStream(picture);
            } catch (RuntimeException ex) {
                throw new FileNotFoundException("No cover for " + imageUri);
            } finally {
                // Runs on every path, including the successful return; the picture bytes were
                // already copied into the array, so releasing the retriever does not affect the
                // stream.
                retriever.release();
            }
        }
    }
}
