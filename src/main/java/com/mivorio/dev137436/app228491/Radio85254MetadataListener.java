package com.mivorio.dev137436.app228491;

final class Radio85254MetadataListener implements MetadataFetchTask.MediaCallbackListener
{
    final Radio85254 owner;
    final AudioItem   item;

    Radio85254MetadataListener(Radio85254 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackResolved(ListenerStats listenerstats)
    {
        // Passes the result on together with the item captured when this listener was created.
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onResolveError(String s, int i)
    {
        // Only error codes -1 and -3 keep the failing address in lastBadHtml. Any other code is ignored.
        if (i != -1 && i != -3) { 
            return;
        } else
        {
            owner.lastBadHtml = s;
            return;
        }
    }
}
