package com.mivorio.dev137436.app228491;

final class Radio66590$17 implements Runnable {
    final Radio66590 radio;
    final AudioItem item;

    Radio66590$17(Radio66590 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.hideRefreshAction();
        this.radio.refreshMenuItemState();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackDisplay();
        // Set after the menu refresh, so the menu state is computed before this flag changes.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
