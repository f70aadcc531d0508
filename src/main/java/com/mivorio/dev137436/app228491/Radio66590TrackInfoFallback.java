/*
 * Runnable that fills the screen's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast. It then refreshes the adapter and opens the track-info dialog.
 */
package com.mivorio.dev137436.app228491;

final class Radio66590TrackInfoFallback implements Runnable {
    final Radio66590 radio;
    final AudioItem item;

    Radio66590TrackInfoFallback(Radio66590 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed first, so it does not stay open behind the track-info
        // dialog.
        this.radio.removeDialog(Radio66590.DIALOG_TRACK_INFO_PROGRESS);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateAdapter();
        // The views are filled by onPrepareDialog when the dialog is shown.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio66590.DIALOG_TRACK_INFO);
    }
}
