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
        // Only codes -3 and -1 keep the failing uri, in lastBadUri. Every other code is ignored.
        switch (whatFailed) {
            case -3:
            case -1:
                this.radio.lastBadUri = uri;
            default:
        }
    }
}
