/*
 * Fills Radio85253's track info fields for item once TrackInfo arrives, then shows the dialog. It
 * closes the progress dialog, copies the title and description from item and the artist, album and
 * year from trackInfo, and refreshes and resets the views.
 */
package com.mivorio.dev137436.app228491;

final class InfoCallback implements TrackInfoCallback {

    final Radio85253 outer;
    final AudioItem item;

    InfoCallback(Radio85253 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Radio85253.DLG_TRACK_INFO_PROGRESS);
        outer.stopRefreshProgress();
        outer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared in both branches so an earlier track's value never carries over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoViews();
        // Shown last, after the fields and views are set.
        outer.showDialog(Radio85253.DLG_TRACK_INFO);
    }
}
