/*
 * Passes a MetadataFetchTask result for one track to the Radio66590 screen. A resolved result goes
 * to showTrackInfo together with the AudioItem given at construction, so the stats are shown for
 * the track that asked for them.
 */
package com.mivorio.dev137436.app228491;

final class Radio66590MetadataListener implements MetadataFetchTask.MediaCallbackListener {
    final Radio66590 radio;
    final AudioItem item;

    Radio66590MetadataListener(Radio66590 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(ListenerStats result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onResolveError(String uri, int whatFailed) {
        // Only ERROR_BAD_PAGE and ERROR_NO_PAGE keep the failing uri; every other code is ignored.
        switch (whatFailed) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_NO_PAGE:
                this.radio.lastBadUri = uri;
            default:
        }
    }
}
