/*
 * Forwards resolution results for one item to Radio14314. A resolved track's ListenerStats are
 * passed to showTrackInfo together with the item that was given at construction.
 */
package com.mivorio.dev137436.app228491;

final class TrackResolveListener
  implements MetadataFetchTask.MediaCallbackListener
{
  final Radio14314 radio;
  final AudioItem item;

  TrackResolveListener(Radio14314 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackResolved(ListenerStats stats)
  { radio.showTrackInfo(item, stats); }
  
  /**
   * Only ERROR_BAD_PAGE and ERROR_NO_PAGE keep uri in radio.lastBadUri. Other failures are ignored.
   */
  @Override
  public final void onResolveError(String uri, int whatFailed) {
    switch(whatFailed) {
      case MetadataFetchTask.ERROR_BAD_PAGE: case MetadataFetchTask.ERROR_NO_PAGE:
        radio.lastBadUri = uri;
        break;
    }
  }
}
