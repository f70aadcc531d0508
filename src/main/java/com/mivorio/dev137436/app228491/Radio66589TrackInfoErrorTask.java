package com.mivorio.dev137436.app228491;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Radio66589TrackInfoErrorTask implements Runnable {
	final Radio66589 owner;

	Radio66589TrackInfoErrorTask(Radio66589 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is the long toast length.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
