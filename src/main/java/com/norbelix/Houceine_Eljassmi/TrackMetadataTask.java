package com.norbelix.Houceine_Eljassmi;

import android.os.AsyncTask;

/**
 * A task that looks up the information of one track in the background and reports to its
 * MetadataFetchListener; a cancelled task reports nothing.
 */
abstract class TrackMetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    static final int CANNOT_READ = -1;
    static final int NO_STATUS_PAGE = -2;
    static final int MALFORMED_PAGE = -3;

    private final MetadataFetchListener callback;
    private String failedText;
    private int failure;

    TrackMetadataTask(MetadataFetchListener callback) {
        this.callback = callback;
    }

    abstract TrackMetadata read(P source);

    /**
     * Records a failure; read() returns its result.
     */
    final TrackMetadata fail(String text, int code) {
        failedText = text;
        failure = code;
        return null;
    }

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(P... sources) {
        return read(sources[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (failure != 0) {
            callback.onTrackInfoFailed(failedText, failure);
        } else {
            callback.onTrackInfoDownloaded(result);
        }
    }
}
