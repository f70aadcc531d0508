/*
 * Fills the owner's track-info fields from the item alone when there is no lookup result: the
 * title and description are copied, and artist, album, year and shoutcast are blanked. It then
 * stops the refresh animation, refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev137436.app228491;

final class Radio66589TrackInfoFallback implements Runnable {
	final Radio66589 owner;
	final AudioItem item;

	Radio66589TrackInfoFallback(Radio66589 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
