package com.mivorio.dev137436.app228491;

/**
 * Runs the shared playlist manager tests on Radio66588_PlaylistManager, reading status through
 * getStoredStatus. Its busy check ORs isLoading, isSaving and isExpanding.
 */
public class Radio66588PlaylistManagerTest extends RadioPlaylistManagerTest<Radio66588_PlaylistManager> {
    public Radio66588PlaylistManagerTest() {
        super("Radio66588", Radio66588_PlaylistManager.class, Radio66588_PlaylistManager::onHandleIntent, Radio66588_PlaylistManager::getStoredStatus,
                Radio66588_PlaylistManager::getCurrentPlaylist, Radio66588_PlaylistManager::setCurrentPlaylist, Radio66588_PlaylistManager::isExpanding,
                c -> Radio66588_PlaylistManager.isLoading(c) || Radio66588_PlaylistManager.isSaving(c) || Radio66588_PlaylistManager.isExpanding(c));
    }
}
