package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class NoTrackSelected implements Runnable {
    final Radio85253 outer;

    NoTrackSelected(Radio85253 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
