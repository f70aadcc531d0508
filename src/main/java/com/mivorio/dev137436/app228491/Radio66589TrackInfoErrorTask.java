/*
 * Run on the owner activity: it closes dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev137436.app228491;

import android.widget.Toast;

final class Radio66589TrackInfoErrorTask implements Runnable {
	final Radio66589 owner;

	Radio66589TrackInfoErrorTask(Radio66589 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
