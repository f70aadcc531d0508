/*
 * Forwards the result of a metadata fetch for one audio item back to its radio. A resolved track's
 * stats go to showTrackInfo for that item, and a page failure records the failing uri in the
 * radio's lastBadUri.
 */
package com.mivorio.dev137436.app228491;

final class MetadataCallback implements MetadataFetchTask.MediaCallbackListener {
    final Radio85253 outer;
    final AudioItem item;

    /**
     * Binds the callback to one radio and one item, which are held for its whole life.
     */
    MetadataCallback(Radio85253 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ListenerStats stats) {
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveError(String uri, int whatFailed) {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the uri in lastBadUri. ERROR_UNREACHABLE and
        // any other code are ignored.
        switch (whatFailed) {
            case MetadataFetchTask.ERROR_UNREACHABLE:
            default:
                break;

            case MetadataFetchTask.ERROR_NO_PAGE:
            case MetadataFetchTask.ERROR_BAD_PAGE:
                outer.lastBadUri = uri;
                break;
        }
    }
}
