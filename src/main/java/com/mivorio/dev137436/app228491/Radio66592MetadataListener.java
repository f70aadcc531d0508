/*
 * Receives the result of a MetadataFetchTask for one AudioItem on behalf of Radio66592. A resolved
 * track goes, together with its item, to showTrackInfo.
 */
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
			// Only ERROR_BAD_PAGE and ERROR_NO_PAGE keep the uri in lastBadUri. All other codes are ignored.
			switch (whatFailed)
			{
				case MetadataFetchTask.ERROR_BAD_PAGE:
				case MetadataFetchTask.ERROR_NO_PAGE:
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
			// The item is captured at construction, so the info shown belongs to the track that
			// started the fetch.
			radio.showTrackInfo(item, stats);
		}
	};
