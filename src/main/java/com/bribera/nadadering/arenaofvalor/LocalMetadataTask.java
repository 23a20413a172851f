/*
 * Reads title, artist, album and year from the media at the first given URL in the background, and
 * passes them, or null on failure, to the listener.
 */
package com.bribera.nadadering.arenaofvalor;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
class LocalMetadataTask extends TrackInfoTask<String> {
    private final TrackMetadataListener listener;

    LocalMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata returns null for a tag the media lacks, so any of these four fields may
        // be null.
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means the request carries no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Releasing in finally frees the retriever whether reading worked or not; a
                // failure to release is only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        listener.onMetadataLoaded((TrackMetadata) metadata);
    }
}
