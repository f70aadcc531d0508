package com.mivorio.dev137436.app228491;

final class Radio85253$16 implements TrackInfoCallback {

    final Radio85253 outer;
    final AudioItem item;

    Radio85253$16(Radio85253 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio85253.stopRefreshProgress(outer);
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared in both branches so an earlier track's value never carries over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio85253.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio85253.resetTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
