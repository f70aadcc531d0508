package com.mivorio.dev137436.app228491;

final class Radio85254TrackInfoFallback
    implements Runnable
{

    Radio85254TrackInfoFallback(Radio85254 radio85254, AudioItem audioitem)
    {
        this$0 = radio85254;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the same dialog as a loaded track, but only the item's title and description are
        // filled in.
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateAdapter();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio85254 this$0;
    final AudioItem val$item;
}
