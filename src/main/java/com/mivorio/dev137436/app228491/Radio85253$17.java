package com.mivorio.dev137436.app228491;

final class Radio85253$17 implements Runnable {
    final Radio85253 outer;
    final AudioItem item;

    Radio85253$17(Radio85253 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio85253.stopRefreshProgress(outer);
        Radio85253.resetTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio85253.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
