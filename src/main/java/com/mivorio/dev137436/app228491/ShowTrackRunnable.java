/*
 * Runnable that replaces the track progress dialog with the track info dialog for one item. It
 * uses only the item's title and description and clears the artist, album, year and shoutcast
 * fields before updating the adapter.
 */
package com.mivorio.dev137436.app228491;

final class ShowTrackRunnable
  implements Runnable
{
  final Radio14314 radio;
  final AudioItem item;
  ShowTrackRunnable(Radio14314 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(Radio14314.DIALOG_TRACK_PROGRESS);
    radio.hideRefreshAction();
    radio.refreshTrackInfoViews();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateAdapter();
    radio.showingTrackInfo = true;
    radio.showDialog(Radio14314.DIALOG_TRACK_INFO);
  }
}
