/*
 * Handles save requests one at a time on the IntentService worker thread. Each request serializes
 * the map's items HashMap with Java object serialization into an AtomicFile in the app's files
 * folder, in the format that AudioCacheLoader reads back under the same name.
 */
package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map in extra AUDIO_CACHE to the app file named by extra FILENAME, then broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME. AtomicFile keeps the previous file
 * whole when a write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app228491.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
        // AtomicFile writes the new content aside and replaces the old file only on finishWrite.
        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        // Starts as ERROR, so any failure before finishWrite reports it.
        String result = "ERROR";
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            ObjectOutputStream out = new ObjectOutputStream(stream);
            out.writeObject(map.items);
            // Pushes the object stream's buffered bytes into the file stream before finishWrite
            // commits it; without this the saved file could be cut short.
            out.flush();
            file.finishWrite(stream);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            // When startWrite itself failed there is no stream to discard, and the old file stays
            // as it was.
            if (stream != null)
                file.failWrite(stream);
        }
        Intent replyIntent = new Intent("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast." + result);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
        sendBroadcast(replyIntent);
    }
}
