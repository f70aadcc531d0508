/*
 * Runs the shared RadioPlaylistManagerTest suite against Radio85254_PlaylistManager. It passes the
 * screen name, its onHandleIntent and getStatus, and the playlist getter and setter. Here busy is
 * the three separate checks isLoading, isSaving and isExpanding joined by or.
 */
package com.mivorio.dev137436.app228491;

public class Radio85254PlaylistManagerTest extends RadioPlaylistManagerTest<Radio85254_PlaylistManager> {
    public Radio85254PlaylistManagerTest() {
        super("Radio85254", Radio85254_PlaylistManager.class, Radio85254_PlaylistManager::onHandleIntent, Radio85254_PlaylistManager::getStatus,
                Radio85254_PlaylistManager::getCurrentPlaylist, Radio85254_PlaylistManager::setCurrentPlaylist, Radio85254_PlaylistManager::isExpanding,
                c -> Radio85254_PlaylistManager.isLoading(c) || Radio85254_PlaylistManager.isSaving(c) || Radio85254_PlaylistManager.isExpanding(c));
    }
}
