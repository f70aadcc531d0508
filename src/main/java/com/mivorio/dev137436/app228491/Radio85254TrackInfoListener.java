package com.mivorio.dev137436.app228491;

final class Radio85254TrackInfoListener
    implements TrackInfoCallback
{

    Radio85254TrackInfoListener(Radio85254 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3 before dialog 2 is shown at the end.
        owner.removeDialog(3);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateAdapter();
        // The flag is set before showDialog(2) runs; its onPrepareDialog fills the views.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio85254 owner;
    final AudioItem item;
}
