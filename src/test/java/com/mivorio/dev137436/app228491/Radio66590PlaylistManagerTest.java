/*
 * Runs the shared RadioPlaylistManagerTest suite against Radio66590_PlaylistManager. It passes the
 * screen name, its onHandleIntent, its readStatus accessor, the playlist getter and setter, and a
 * busy check that joins isLoadingOrExpanding with isSavingOrExpanding.
 */
package com.mivorio.dev137436.app228491;

public class Radio66590PlaylistManagerTest extends RadioPlaylistManagerTest<Radio66590_PlaylistManager> {
    public Radio66590PlaylistManagerTest() {
        super("Radio66590", Radio66590_PlaylistManager.class, Radio66590_PlaylistManager::onHandleIntent, Radio66590_PlaylistManager::readStatus,
                Radio66590_PlaylistManager::getCurrentPlaylist, Radio66590_PlaylistManager::setCurrentPlaylist, Radio66590_PlaylistManager::isExpanding,
                c -> Radio66590_PlaylistManager.isLoadingOrExpanding(c) || Radio66590_PlaylistManager.isSavingOrExpanding(c));
    }
}
