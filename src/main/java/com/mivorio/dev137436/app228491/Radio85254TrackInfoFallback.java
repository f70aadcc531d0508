/*
 * Shows the track info dialog for one audio item using only its own title and description,
 * blanking artist, album, year and shoutcast fields, after removing the metadata progress dialog
 * and spinner.
 */
package com.mivorio.dev137436.app228491;

final class Radio85254TrackInfoFallback
    implements Runnable
{

    Radio85254TrackInfoFallback(Radio85254 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Radio85254.DIALOG_GETTING_METADATA);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateAdapter();
        // Set before showDialog is called.
        owner.showingTrackInfo = true;
        owner.showDialog(Radio85254.DIALOG_TRACK_INFO);
    }

    final Radio85254 owner;
    final AudioItem item;
}
