/*
 * Copies a track's audio into a public sound folder, registers the copy with the media store and
 * makes it the default sound of one kind, then reports back by local broadcast. onHandleIntent
 * reads the track, the playlist folder and the kind from PREFIX-named extras and hands them to
 * copy(), which returns the written file. It then inserts a media-store row for that file, sets
 * the resulting content URI as the default, and reads the setting back. Each request runs on the
 * IntentService worker thread, and each non-null request ends in one RINGTONE_SET or one ERROR
 * broadcast.
 */
package com.norbelix.Houceine_Eljassmi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: it copies the track's audio
 * (an asset in the playlist's folder, the downloaded file, or the remote file) into the shared
 * folder for that kind of sound, makes it known to the media store and sets it with
 * RingtoneManager. It answers RINGTONE_SET, or ERROR with the reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Both the extra names and the answer actions are built from this prefix, so a caller must put
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE under the same prefix.
     */
    private static final String PREFIX = "com.example.audioplayer.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any answer being broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request with no type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The answer starts as success, and the catch block replaces it, so only a run that
        // reaches the end without throwing reports RINGTONE_SET.
        Intent answer = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Throwing here sends a missing track through the same ERROR answer as a failed copy.
            if (item == null) {
                throw new IOException("No track to set");
            }
            File sound = copy(item, folder, type);
            String extension = MimeTypeMap.getFileExtensionFromUrl(sound.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each flag is true only when the type is its kind, so a type outside these three
            // marks none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or the external audio table from where the
            // file lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + sound);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The system keeps quiet when it refuses the sound, so the setting is read back.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException("The system did not take " + uri);
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught along with IOExceptions, so a failure from the content
            // resolver or the settings write reaches the client as ERROR.
            answer = new Intent(PREFIX + "ERROR");
            // String.valueOf turns an exception with no message into the text "null" rather than a
            // null extra.
            answer.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // A receiver matches this broadcast only if its filter lists CATEGORY_DEFAULT, as
        // AppHarness.hear does.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Writes the audio into the sound folder and names the file after the last path segment of
     * item.uri. For example, ".../audio/morning-walk.mp3" becomes "morning-walk.mp3", and an
     * existing file with that name is overwritten.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification goes to the Ringtones folder.
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(kind);
        // mkdirs is tried only when the folder is missing, and a failure to create it ends the
        // request.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A uri with no '/' gives lastIndexOf -1, so the whole uri becomes the file name.
        File sound = new File(directory, item.uri.substring(item.uri.lastIndexOf('/') + 1));
        String downloaded = AudioCacheMap.downloadedFile(item.uri);
        InputStream source;
        if (item.isAsset()) {
            // Asset paths are taken relative to the playlist folder when one is given, so folder
            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
            source = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (downloaded != null) {
            source = new FileInputStream(downloaded);
        } else {
            source = new URL(item.uri).openStream();
        }
        // The source is declared first, so it is closed even if the output file cannot be opened.
        try (InputStream in = source; OutputStream out = new FileOutputStream(sound)) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return sound;
    }
}
