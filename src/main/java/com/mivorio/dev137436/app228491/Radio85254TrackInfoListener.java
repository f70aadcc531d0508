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
        // Removes the progress dialog before the track info dialog is shown at the end.
        owner.removeDialog(Radio85254.DIALOG_GETTING_METADATA);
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
        // The flag is set before showDialog(DIALOG_TRACK_INFO) runs; its onPrepareDialog fills the views.
        owner.showingTrackInfo = true;
        owner.showDialog(Radio85254.DIALOG_TRACK_INFO);
    }

    final Radio85254 owner;
    final AudioItem item;
}
