/*
 * Receives a lookup result for one AudioItem and closes dialog 3. It fills the owner's track-info
 * fields from the result and the item, refreshes the list, marks the info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev137436.app228491;

final class Radio66588TrackInfoListener implements TrackInfoCallback {
	final Radio66588 owner;
	final AudioItem item;

	Radio66588TrackInfoListener(Radio66588 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
