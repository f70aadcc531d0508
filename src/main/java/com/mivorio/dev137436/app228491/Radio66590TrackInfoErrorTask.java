/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be fetched. It sets no track-info fields.
 */
package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class Radio66590TrackInfoErrorTask implements Runnable {
    final Radio66590 radio;

    Radio66590TrackInfoErrorTask(Radio66590 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio66590.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
