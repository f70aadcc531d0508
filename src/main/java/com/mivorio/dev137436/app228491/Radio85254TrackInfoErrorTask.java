package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class Radio85254TrackInfoErrorTask
    implements Runnable
{

    Radio85254TrackInfoErrorTask(Radio85254 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio85254 owner;
}
