package com.mivorio.dev137436.app228491;

/**
 * Runs the shared playlist manager tests on Radio14314_PlaylistManager with its static hooks. Its
 * busy check ORs isLoadingOrExpanding and isSavingOrExpanding.
 */
public class Radio14314PlaylistManagerTest extends RadioPlaylistManagerTest<Radio14314_PlaylistManager> {
    public Radio14314PlaylistManagerTest() {
        super("Radio14314", Radio14314_PlaylistManager.class, Radio14314_PlaylistManager::onHandleIntent, Radio14314_PlaylistManager::getStatus,
                Radio14314_PlaylistManager::getCurrentPlaylist, Radio14314_PlaylistManager::setCurrentPlaylist, Radio14314_PlaylistManager::isExpanding,
                c -> Radio14314_PlaylistManager.isLoadingOrExpanding(c) || Radio14314_PlaylistManager.isSavingOrExpanding(c));
    }
}
