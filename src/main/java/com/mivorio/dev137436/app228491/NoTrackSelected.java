/*
 * Closes the track info progress dialog and shows a long toast saying track info couldn't be
 * fetched.
 */
package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class NoTrackSelected implements Runnable {
    final Radio85253 outer;

    NoTrackSelected(Radio85253 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(Radio85253.DLG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
