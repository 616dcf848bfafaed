package com.norbelix.Houceine_Eljassmi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a track by its URI, or its downloaded file, with the media framework; a file it can read
 * reports empty(), as a file has no stream figures.
 */
class RemoteFetchTask extends TrackMetadataTask<String> {

    RemoteFetchTask(MetadataFetchListener callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String downloaded = AudioCacheMap.downloadedFile(uri);
            if (downloaded != null) {
                retriever.setDataSource(downloaded);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return fail(uri, CANNOT_READ);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // already released
            }
        }
    }
}
