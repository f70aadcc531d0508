/*
 * Forwards the outcome of a metadata fetch for one audio item to its Radio85254 owner: resolved
 * listener stats go to showTrackInfo, and a page error records the failing address.
 */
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
        // Pairs the stats with the item captured at construction.
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onResolveError(String uri, int whatFailed)
    {
        // Only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the failing address; other codes are ignored.
        if (whatFailed != MetadataFetchTask.ERROR_NO_PAGE && whatFailed != MetadataFetchTask.ERROR_BAD_PAGE) { 
            return;
        } else
        {
            owner.lastBadUri = uri;
            return;
        }
    }
}
