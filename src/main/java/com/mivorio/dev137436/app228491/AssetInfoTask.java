package com.mivorio.dev137436.app228491;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset and hands them to the callback on the main
 * thread (null when the asset can't be read). Closes the descriptor.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancellable {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteInfoTask.tagsOf(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
