package com.mivorio.dev137436.app228491;

final class Radio85254MetadataListener implements MetadataFetchTask.MediaCallbackListener
{
    final Radio85254 owner;
    final AudioItem   item;

    Radio85254MetadataListener(Radio85254 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ListenerStats stats)
    {
        // Passes the result on together with the item captured when this listener was created.
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveError(String uri, int whatFailed)
    {
        // Only error codes -1 and -3 keep the failing address in lastBadUri. Any other code is ignored.
        if (whatFailed != -1 && whatFailed != -3) { 
            return;
        } else
        {
            owner.lastBadUri = uri;
            return;
        }
    }
}
