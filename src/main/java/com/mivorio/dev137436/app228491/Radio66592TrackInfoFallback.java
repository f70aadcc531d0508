/*
 * Runnable that shows the track-info dialog using only the AudioItem's own title and description.
 * It first closes the progress dialog and hides the refresh action. Artist, album, year and
 * shoutcast are cleared.
 */
package com.mivorio.dev137436.app228491;

	final class Radio66592TrackInfoFallback implements Runnable
	{
		final Radio66592 radio;
		final AudioItem item;
		
		Radio66592TrackInfoFallback(Radio66592 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			radio.removeDialog(Radio66592.DIALOG_GET_TRACK_INFO);
			radio.hideRefreshAction();
			
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";						
			radio.trackInfoDescription = item.description;
			
			// The list is redrawn after the fields are set (this screen has no cover view).
			radio.refreshList();
			
			// Set before showDialog, so the screen treats the dialog as open from the moment it
			// appears.
			radio.showingTrackInfo = true;
			radio.showDialog(Radio66592.DIALOG_TRACK_INFO);
		}
	};
