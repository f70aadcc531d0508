/*
 * Runs when track info can't be loaded. It closes the progress dialog and shows DLG_TRACK_INFO
 * with only item's title and description, the other fields blank.
 */
package com.mivorio.dev137436.app228491;

final class InfoLoadFailure implements Runnable {
    final Radio85253 outer;
    final AudioItem item;

    InfoLoadFailure(Radio85253 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Radio85253.DLG_TRACK_INFO_PROGRESS);
        outer.stopRefreshProgress();
        // Reset comes before the fields are set here, whereas InfoCallback resets after
        // refreshing.
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Radio85253.DLG_TRACK_INFO);
    }
}
