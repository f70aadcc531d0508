package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the map that AudioCacheSaver wrote to the app file named by extra FILENAME and broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and AUDIO_CACHE, or ERROR with FILENAME. A file
 * not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String result = "LOADED";
        try {
            ObjectInputStream in = new ObjectInputStream(new AtomicFile(new File(getFilesDir(), filename)).openRead());
            try {
                map.items.putAll((Map<String, CacheItem>) in.readObject());
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // no map saved under this name yet
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent replyIntent = new Intent("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast." + result);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUDIO_CACHE", map);
        sendBroadcast(replyIntent);
    }
}
