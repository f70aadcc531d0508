package com.mivorio.dev137436.app228491;

	final class Radio66592MetadataListener implements MetadataFetchTask.MediaCallbackListener
	{
		final Radio66592 radio;
		final AudioItem item;
		
		Radio66592MetadataListener(Radio66592 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}
	
		@Override
		public final void onResolveError(String response, int errorCode)
		{
			// Only codes -3 and -1 keep the response in lastBadUri. All other codes are ignored.
			switch (errorCode)
			{
				case -3:
				case -1:
				{
					radio.lastBadUri = response;
					break;
				}
				default:
					break;
			}
		}
		
		@Override
		public final void onTrackResolved(ListenerStats _stats)
		{
			// The item is passed along so the stats are shown against the track that requested
			// them.
			radio.showTrackInfo(item, _stats);
		}
	};
