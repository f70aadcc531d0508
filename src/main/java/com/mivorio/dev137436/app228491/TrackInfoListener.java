/*
 * Callback that shows fetched track info for one item in the track info dialog. The title and
 * description come from the item, and artist, album and year come from trackInfo. Those three
 * fields are blanked when trackInfo is null, and then the adapter, views and dialog are updated.
 */
package com.mivorio.dev137436.app228491;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final Radio14314 radio;
  final AudioItem item;

  TrackInfoListener(Radio14314 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(Radio14314.DIALOG_TRACK_PROGRESS);
    radio.hideRefreshAction();
    radio.trackInfoTitle = item.title;
    if(trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateAdapter();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoViews();
    radio.showDialog(Radio14314.DIALOG_TRACK_INFO);
  }
}
