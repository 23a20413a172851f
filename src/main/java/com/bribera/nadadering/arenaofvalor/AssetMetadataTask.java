/*
 * Reads the tags of one asset track with MediaMetadataRetriever and hands them to the listener
 * given to the constructor. If reading fails, the listener gets null instead.
 */
package com.bribera.nadadering.arenaofvalor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset track. */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackMetadataListener listener;

    AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read. Its start offset and length select this track's bytes inside
            // the descriptor's file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return LocalMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // On every path, failures included, the retriever is released and the descriptor
            // closed, so the task owns the descriptor it is handed.
            try {
                retriever.release();
                files[0].close();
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
