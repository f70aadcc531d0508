/*
 * Receives track info, copies the title, artist, album, year and description into fields of the
 * Radio66590 activity, and replaces the progress dialog with the track info dialog.
 */
package com.mivorio.dev137436.app228491;

final class Radio66590TrackInfoListener implements TrackInfoCallback {
    final Radio66590 radio;
    final AudioItem item;

    Radio66590TrackInfoListener(Radio66590 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(Radio66590.DIALOG_TRACK_INFO_PROGRESS);
        this.radio.hideRefreshAction();
        this.radio.trackInfoTitle = this.item.title;
        // A null result gives blank strings, so the dialog does not show values left over from the
        // previous track.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The title and description always come from the audio item, and the Shoutcast field is
        // always cleared.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateAdapter();
        // The views are filled by onPrepareDialog when the dialog is shown.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(Radio66590.DIALOG_TRACK_INFO);
    }
}
