package com.mivorio.dev137436.app228491;

/**
 * Receives the tags read by AssetInfoTask or RemoteInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /**
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
