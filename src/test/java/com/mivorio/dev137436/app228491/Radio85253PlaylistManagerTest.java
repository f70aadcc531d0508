/*
 * Runs the shared RadioPlaylistManagerTest suite against Radio85253_PlaylistManager. It passes the
 * screen name, its onHandleIntent and getStatus, the playlist getter and setter, and a busy check
 * that joins isLoadingOrExpanding with isSavingOrExpanding.
 */
package com.mivorio.dev137436.app228491;

public class Radio85253PlaylistManagerTest extends RadioPlaylistManagerTest<Radio85253_PlaylistManager> {
    public Radio85253PlaylistManagerTest() {
        super("Radio85253", Radio85253_PlaylistManager.class, Radio85253_PlaylistManager::onHandleIntent, Radio85253_PlaylistManager::getStatus,
                Radio85253_PlaylistManager::getCurrentPlaylist, Radio85253_PlaylistManager::setCurrentPlaylist, Radio85253_PlaylistManager::isExpanding,
                c -> Radio85253_PlaylistManager.isLoadingOrExpanding(c) || Radio85253_PlaylistManager.isSavingOrExpanding(c));
    }
}
