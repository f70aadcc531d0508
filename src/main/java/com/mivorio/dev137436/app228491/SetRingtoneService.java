/*
 * All work runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * item, folder and type extras and refuses live streams. It then calls store, which opens the
 * source through open and copies it with copy into a new MediaStore audio row. The returned
 * content uri becomes the default sound for that type. Results go out as broadcasts limited to
 * this package and given the default category, and any IOException or RuntimeException along the
 * way becomes an ERROR broadcast.
 */
package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist item as the default ringtone, notification or alarm sound: copies the sound
 * into the shared Ringtones (Notifications, Alarms) folder through MediaStore, then sets it with
 * RingtoneManager. Answers RINGTONE_SET (AUDIO_ITEM, RINGTONE_TYPE, RINGTONE_URI) or ERROR
 * (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev137436.app228491.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    /**
     * RINGTONE_SET and ERROR are broadcast actions; the other names above are extra keys.
     */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent when it is restarted after its process was
        // killed, and there is nothing to act on then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE. Both typeName here and the folder chosen in
        // store fall to the ringtone branch for any value that is neither alarm nor notification.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // Live streams have no end to copy, so they are refused before any I/O, and a missing item
        // gets the same message.
        if (item == null || item.source.isLive()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        try {
            // store runs first, so a failed copy leaves the current default sound as it was.
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // setPackage keeps the broadcast inside this app, and the uri travels as a string
            // extra.
            sendBroadcast(new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                    .putExtra(AUDIO_ITEM, item).putExtra(RINGTONE_TYPE, type).putExtra(RINGTONE_URI, uri.toString()));
        } catch (IOException | RuntimeException e) {
            // Checked I/O failures and runtime ones, such as a refused settings write, all end in
            // the same localized message.
            sendError(getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * Copies the item's sound into MediaStore, marked as a sound of the type, and returns its uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The name is the text after the last '/', e.g. "a/b/tone.mp3" gives "tone.mp3". With no
        // '/', lastIndexOf gives -1 and the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // The MIME type is guessed from the extension alone; a null or non-audio guess is replaced
        // by audio/mpeg below.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true, and IS_MUSIC false
        // marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before any row or file exists, so an unreachable source creates
        // nothing; try-with-resources closes it on every path.
        try (InputStream in = open(item, folder)) {
            // From API level Q the row is inserted with RELATIVE_PATH and the bytes are written
            // through the resolver. Earlier levels write the file directly and register its path
            // in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // insert gives null when the provider rejects the row; throwing here sends that
                // case to the ERROR broadcast.
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            // The file goes straight into the public folder, e.g. Ringtones/tone.mp3, and
            // FileOutputStream overwrites a file of the same name.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // DATA points MediaStore at the file just written, so the row is inserted only after
            // the copy succeeded.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            return uri;
        }
    }

    /**
     * An asset (relative to the playlist folder), a remote file, or a local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened at folder/uri when folder is non-empty, otherwise at uri alone; e.g.
        // folder "music" and uri "tone.wav" open "music/tone.wav".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isDownloadable()) {
            return new URL(item.uri).openStream();
        }
        // Any item that is neither an asset nor downloadable is read as a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
     * callers' try-with-resources blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Delivered like the success broadcast, with the default category and this package only; the
     * message is already localized.
     */
    private void sendError(String message) {
        sendBroadcast(new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(ERROR_MESSAGE, message));
    }
}
