/*
 * Runnable that closes the owning Radio85254's getting-metadata progress dialog and then shows a
 * long toast saying the track info could not be read.
 */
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
        owner.removeDialog(Radio85254.DIALOG_GETTING_METADATA);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio85254 owner;
}
