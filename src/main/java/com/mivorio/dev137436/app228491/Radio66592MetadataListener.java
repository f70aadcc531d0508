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
		public final void onResolveError(String uri, int whatFailed)
		{
			// Only codes -3 and -1 keep the uri in lastBadUri. All other codes are ignored.
			switch (whatFailed)
			{
				case -3:
				case -1:
				{
					radio.lastBadUri = uri;
					break;
				}
				default:
					break;
			}
		}
		
		@Override
		public final void onTrackResolved(ListenerStats stats)
		{
			// The item is passed along so the stats are shown against the track that requested
			// them.
			radio.showTrackInfo(item, stats);
		}
	};
