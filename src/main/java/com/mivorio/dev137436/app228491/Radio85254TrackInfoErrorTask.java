package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class Radio85254TrackInfoErrorTask
    implements Runnable
{

    Radio85254TrackInfoErrorTask(Radio85254 radio85254)
    {
        this$0 = radio85254;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio85254 this$0;
}
