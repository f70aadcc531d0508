package com.mivorio.dev137436.app228491;

final class Radio85254TrackInfoListener
    implements TrackInfoCallback
{

    Radio85254TrackInfoListener(Radio85254 radio85254, AudioItem audioitem)
    {
        this$0 = radio85254;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Removes dialog 3 before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        this$0.stopRefreshSpinner();
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateAdapter();
        // The flag is set before showDialog(2) runs; its onPrepareDialog fills the views.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio85254 this$0;
    final AudioItem val$item;
}
