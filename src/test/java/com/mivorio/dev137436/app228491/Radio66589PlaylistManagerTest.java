package com.mivorio.dev137436.app228491;

/**
 * Runs the shared playlist manager tests on Radio66589_PlaylistManager, reading status through
 * getStatus. Its busy check ORs isLoading, isSaving and isExpanding.
 */
public class Radio66589PlaylistManagerTest extends RadioPlaylistManagerTest<Radio66589_PlaylistManager> {
    public Radio66589PlaylistManagerTest() {
        super("Radio66589", Radio66589_PlaylistManager.class, Radio66589_PlaylistManager::onHandleIntent, Radio66589_PlaylistManager::getStatus,
                Radio66589_PlaylistManager::getCurrentPlaylist, Radio66589_PlaylistManager::setCurrentPlaylist, Radio66589_PlaylistManager::isExpanding,
                c -> Radio66589_PlaylistManager.isLoading(c) || Radio66589_PlaylistManager.isSaving(c) || Radio66589_PlaylistManager.isExpanding(c));
    }
}
