package com.mivorio.dev137436.app228491;

/**
 * Routes metadata callbacks for one AudioItem back to its Radio66588 owner.
 */
final class Radio66588MetadataListener implements MetadataFetchTask.MediaCallbackListener {
	final Radio66588 owner;
	final AudioItem item;

	Radio66588MetadataListener(Radio66588 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ListenerStats stats) {
		owner.onMetadataReady(item, stats);
	}

	@Override
	public final void onResolveError(String uri, int errorCode) {
		// A missing or unreadable status page keeps the uri on the owner. Every other error code is
		// ignored.
		switch (errorCode) {
		case MetadataFetchTask.ERROR_BAD_PAGE:
		case MetadataFetchTask.ERROR_NO_PAGE:
			owner.lastBadUri = uri;
		default:
			return;
		}
	}
}
