/*
 * Runs the shared RadioPlaylistManagerTest suite against Radio66592_PlaylistManager. It passes the
 * screen name, its onHandleIntent and getStatus, the playlist getter and setter, and a busy check
 * that joins isLoadingOrExpanding with isSavingOrExpanding.
 */
package com.mivorio.dev137436.app228491;

public class Radio66592PlaylistManagerTest extends RadioPlaylistManagerTest<Radio66592_PlaylistManager> {
    public Radio66592PlaylistManagerTest() {
        super("Radio66592", Radio66592_PlaylistManager.class, Radio66592_PlaylistManager::onHandleIntent, Radio66592_PlaylistManager::getStatus,
                Radio66592_PlaylistManager::getCurrentPlaylist, Radio66592_PlaylistManager::setCurrentPlaylist, Radio66592_PlaylistManager::isExpanding,
                c -> Radio66592_PlaylistManager.isLoadingOrExpanding(c) || Radio66592_PlaylistManager.isSavingOrExpanding(c));
    }
}
