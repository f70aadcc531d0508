/*
 * Fills Radio66592's track-info fields from a TrackInfo result, then shows the track-info dialog.
 * Title and description always come from the AudioItem. Artist, album and year come from the
 * result, or become empty strings when the result is null.
 */
package com.mivorio.dev137436.app228491;

	final class Radio66592TrackInfoListener implements TrackInfoCallback
	{
		final Radio66592 radio;
		final AudioItem item;
		
		Radio66592TrackInfoListener(Radio66592 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo result)
		{
			radio.removeDialog(Radio66592.DIALOG_GET_TRACK_INFO);
			radio.hideRefreshAction();
			
			radio.trackInfoTitle = item.title;
			
			if (result != null)
			{					
				radio.trackInfoArtist = result.artist;
				radio.trackInfoAlbum = result.album;
				radio.trackInfoYear = result.year;
			}
			else
			{	
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			
			// Cleared on both paths, because this callback never supplies a shoutcast value.
			radio.trackInfoShoutcast = "";
			
			radio.trackInfoDescription = item.description;
			
			// The fields above must be set before showDialog, whose onPrepareDialog reads them.
			radio.refreshList();
			
			radio.showingTrackInfo = true;
			radio.showDialog(Radio66592.DIALOG_TRACK_INFO);
		}
	};
