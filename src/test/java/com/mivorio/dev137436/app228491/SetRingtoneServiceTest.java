/*
 * Calls SetRingtoneService's onHandleIntent directly and reads the first broadcast it sends. An
 * in-memory content provider is registered under MediaStore's authority and keeps rows in a list
 * and file contents in the cache folder. An asset must be copied into a new media row and become
 * the default ringtone. A live stream must be refused with an error broadcast.
 */
package com.mivorio.dev137436.app228491;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);

    /** Stand-in for the device's MediaStore: rows in memory, their files in the cache folder. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its list index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the first insert gets id 1. getType and
            // file() read that same id back.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Reports the MIME type saved with the row; an id that names no row throws.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cache file "media" plus the id, so whatever the service writes through
            // this uri lands where file() finds it.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }
        /**
         * Queries return null and updates and deletes change nothing; these tests do not need
         * them.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    }

    private Intent set(AudioItem item) {
        // Clears earlier broadcasts so that get(0) below is this call's reply.
        shadowOf(app).clearBroadcastIntents();
        // Asks for the phone ringtone, with an empty audio folder.
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "").putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Runs on the test thread, so the reply has been sent by the time this returns.
        service.onHandleIntent(intent);
        return shadowOf(app).getBroadcastIntents().get(0);
    }

    @Test public void anAssetBecomesTheDefaultRingtoneAndALiveStreamIsRefused() throws Exception {
        // Registered under MediaStore.AUTHORITY, so the service's inserts and file writes for
        // media uris reach these rows.
        MediaStoreStandIn store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Intent reply = set(new AudioItem("Test Tone", "", "tone.wav", AudioItem.Source.ASSET));
        assertEquals(SetRingtoneService.RINGTONE_SET, reply.getAction());
        Uri uri = Uri.parse(reply.getStringExtra(SetRingtoneService.RINGTONE_URI));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (AssetFileDescriptor tone = app.getAssets().openFd("tone.wav")) {
            // The copied file has as many bytes as the asset tone.wav, so the whole asset was
            // written.
            assertEquals(tone.getLength(), store.file(uri).length());
        }
        // The asset's row is the first insert and carries the ringtone flag.
        assertEquals(Boolean.TRUE, store.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        reply = set(new AudioItem("Stream", "", "http://127.0.0.1:8765/stream", AudioItem.Source.LIVE));
        assertEquals(SetRingtoneService.ERROR, reply.getAction());
        // The error text is the live-stream message formatted with the word for ringtone.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                reply.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }
}
