package com.norbelix.Houceine_Eljassmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens an asset track with the media framework; a file it can read reports empty(), as a file
 * has no stream figures.
 */
class AssetFetchTask extends TrackMetadataTask<AssetFileDescriptor> {

    AssetFetchTask(MetadataFetchListener callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return fail(null, CANNOT_READ);
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }
}
