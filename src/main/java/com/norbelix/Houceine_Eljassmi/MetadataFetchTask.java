/*
 * Reads the figures a stream server publishes on its status page: read() turns the stream URI into
 * /7.html on the same protocol, host and port, fetches it and parses it with TrackMetadata.parse,
 * and each failure goes through fail() with a reason code.
 */
package com.norbelix.Houceine_Eljassmi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, /7.html on the stream's host and port.
 */
class MetadataFetchTask extends TrackMetadataTask<String> {

    MetadataFetchTask(MetadataFetchListener callback) {
        super(callback);
    }

    @Override
    TrackMetadata read(String uri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Stream servers give the figures only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(uri, NO_STATUS_PAGE);
            }
            TrackMetadata metadata = TrackMetadata.parse(Playlist.readText(connection.getInputStream()));
            // A page that parses to null counts as malformed rather than unreadable.
            return metadata != null ? metadata : fail(uri, MALFORMED_PAGE);
        } catch (IOException e) {
            return fail(uri, CANNOT_READ);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
