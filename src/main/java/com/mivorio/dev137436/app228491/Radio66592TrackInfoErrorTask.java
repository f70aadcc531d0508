/*
 * Runnable that closes the Radio66592 track-info progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev137436.app228491;

import android.widget.Toast;

	final class Radio66592TrackInfoErrorTask implements Runnable
	{
		final Radio66592 radio;
		
		Radio66592TrackInfoErrorTask(Radio66592 radio)
		{
			this.radio = radio;
		}
		
		@Override
		public final void run()
		{
			radio.removeDialog(Radio66592.DIALOG_GET_TRACK_INFO);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					
			return;
		}
	}
