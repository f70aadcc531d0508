package com.mivorio.dev137436.app228491;

/**
 * Forwards listener stats to the outer activity.
 */
final class MetadataCallback implements MetadataFetchTask.MediaCallbackListener {
    final Radio85253 outer;
    final AudioItem item;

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
        // Only codes -1 and -3 keep the text in lastBadUri. Code -2 and any other code are
        // ignored.
        switch (whatFailed) {
            case -2:
            default:
                break;

            case -1:
            case -3:
                outer.lastBadUri = uri;
                break;
        }
    }
}
