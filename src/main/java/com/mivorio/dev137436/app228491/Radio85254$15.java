package com.mivorio.dev137436.app228491;

final class Radio85254$15 implements MetadataFetchTask.MediaCallbackListener
{
    final Radio85254 this$0;
    final AudioItem   val$item;

    Radio85254$15(Radio85254 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ListenerStats listenerstats)
    {
        // Passes the result on together with the item captured when this listener was created.
        Radio85254.access$2900(this$0, val$item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 keep the message in lastBadHtml. Any other code is ignored.
        if (i != -1 && i != -3) { 
            return;
        } else
        {
            this$0.lastBadHtml = s;
            return;
        }
    }
}
