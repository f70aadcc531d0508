/*
 * Runs queued file downloads on the IntentService worker thread, one intent at a time, and reports
 * each stage as a broadcast carrying the source URI. onHandleIntent reads the extras. downloadFile
 * resolves the destination, holds a Wi-Fi lock and streams the body through HttpDownloader, while
 * DownloadProgressListener turns byte counts into PROGRESS broadcasts. An ACTION_CANCEL start is
 * handled on the main thread in onStartCommand, which sets the volatile cancel flags that the
 * worker reads. currentUri and progressListener are the state shared between the two threads, and
 * outcomes go out as DOWNLOADED, CANCELLED or ERROR broadcasts.
 */
package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	/**
	 * Start the service with this action and EXTRA_FROM_URI to cancel that download, or without
	 * the extra to cancel whatever is running.
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev137436.app228491.FileDownloader.action.CANCEL";
	
	public final static String EXTRA_FROM_URI = "com.mivorio.dev137436.app228491.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev137436.app228491.extra.TO_PATH";
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app228491.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app228491.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app228491.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app228491.extra.TOTAL_BYTES";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev137436.app228491.extra.OVERWRITE";
	public final static String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app228491.extra.AUTOPLAY";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT and EXTRA_FROM_URI, so receivers filter on the
	 * action and match the download by URI.
	 */
	public final static String BROADCAST_DOWNLOADING = 
		"com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADING";

	public final static String BROADCAST_PROGRESS = 
		"com.mivorio.dev137436.app228491.FileDownloader.broadcast.PROGRESS";

	public final static String BROADCAST_DOWNLOADED = 
		"com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADED";
	
	public final static String BROADCAST_ERROR = 
		"com.mivorio.dev137436.app228491.FileDownloader.broadcast.ERROR";

	public final static String BROADCAST_CANCELLED = 
		"com.mivorio.dev137436.app228491.FileDownloader.broadcast.CANCELLED";
	

	/**
	 * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
	 * to match a cancel to the running download.
	 */
	private volatile String currentUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
	 * CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every download in downloadFile and null until the first one starts; the cancel
	 * paths reach through it to set the flag that onProgress hands back to HttpDownloader.
	 */
	DownloadProgressListener progressListener;
	
	/**
	 * Sums the counts from onBytesRead and, on each onProgress call, broadcasts progress unless
	 * cancelled and returns its own cancel flag to the caller.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

		private long bytesDownloaded;
		private String fromUri;
		volatile boolean cancelled;
		
		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}
		
		@Override
		public final boolean onProgress(long totalBytesRead) {
			if (!cancelled) {
				broadcastProgress(fromUri, totalBytesRead, bytesDownloaded);
			}
			return cancelled;
		}

		@Override
		public final void onBytesRead(long count) {
			bytesDownloaded += count;
		}
	}

	
	private void broadcastProgress(String fromUri, long bytesRead, long totalBytes) {
		Intent progressIntent = new Intent();
		progressIntent.setAction(BROADCAST_PROGRESS);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytesRead);
		progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(progressIntent);
	}

	private void broadcastError(String fromUri, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		errorIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(errorIntent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction(BROADCAST_CANCELLED);
		cancelIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(cancelIntent);
	}

	/**
	 * Stopping the service counts as a cancel, so a download still running sees the flags and
	 * onHandleIntent reports CANCELLED once downloadFile returns.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null for missing arguments or after an IOException, which it reports as an ERROR
	 * broadcast; otherwise returns the destination file. It throws IllegalArgumentException when
	 * toPath is a directory and no name can be guessed. The deprecation warning is for
	 * WIFI_MODE_FULL.
	 */
	@SuppressWarnings("deprecation")
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null)
			return null;
		
		File saveDest = new File(toPath);
		// A directory target takes the file name guessed from the URI, e.g. toPath /sdcard/Music
		// with a URI ending in /song.mp3 gives /sdcard/Music/song.mp3.
		if (saveDest.isDirectory()) {
			String saveFilename = URLUtil.guessFileName(fromUri, null, null);
			if (saveFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			saveDest = new File(saveDest, saveFilename);
		}
		// With overwrite off, an existing file is returned untouched with no DOWNLOADING
		// broadcast, and onHandleIntent still reports it as DOWNLOADED.
		if (!overwrite && saveDest.exists()) {
			return saveDest;
		}

		WifiManager wifiService = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees the lock however
				// often it was acquired.
				wifiLock.setReferenceCounted(false);
				// An acquire failure is only logged; the download goes on without the lock.
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) { e.printStackTrace(); }
			}
			String destPath = saveDest.getAbsolutePath();
			// Sent before connecting, with the resolved absolute path, so receivers learn the
			// final file name even if the connection then fails.
			Intent updateIntent = new Intent();
			updateIntent.setAction(BROADCAST_DOWNLOADING);
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra(EXTRA_FROM_URI, fromUri);
			updateIntent.putExtra(EXTRA_TO_PATH, destPath);
			sendBroadcast(updateIntent);
			

			// A fresh listener starts with a zero byte count and a clear cancel flag.
			progressListener = new DownloadProgressListener(fromUri);
			HttpURLConnection conn = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (conn != null) {
				// A rejected content type is dropped before downloadToFile runs and goes through
				// the catch below as an ERROR with this message.
				if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(conn, unacceptableMimeTypes)) {
					conn.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.downloadToFile(conn, saveDest, progressListener);
			}
			return saveDest;
		} catch (IOException ex) {
			ex.printStackTrace();
			broadcastError(fromUri, ex.getMessage());
			return null;
		} finally {
			// isHeld guards the release because acquire may have thrown above, leaving the lock
			// unheld.
			if (wifiLock != null) {
				if (wifiLock.isHeld())
					wifiLock.release();
			}
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; its queued copy is no download.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A cancel ends only the download it was meant for; the queued ones go on.
		cancelled = false;
		String saveTo = intent.getStringExtra(EXTRA_TO_PATH);
		
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true, so a fresh copy is fetched unless the caller asks to keep an existing
		// file.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// A missing source or destination ends here with an ERROR broadcast whose URI extra may
		// itself be null.
		if (currentUri == null || saveTo == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File outFile = downloadFile(currentUri, saveTo, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancel is checked first, so a cancelled download reports CANCELLED even if a file came
		// back; a null file without a cancel means downloadFile already broadcast ERROR.
		if (cancelled) {
			broadcastCancelled(currentUri);
		} else {
			if (outFile != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				String toPath = outFile.getAbsolutePath();
				Intent outputIntent = new Intent();
				outputIntent.setAction(BROADCAST_DOWNLOADED);
				outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
				outputIntent.putExtra(EXTRA_FROM_URI, currentUri);
				outputIntent.putExtra(EXTRA_TO_PATH, toPath);
				outputIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(outputIntent);
			}
		}
	}

	/**
	 * Runs on the main thread for every start, before the intent is queued, which lets a cancel
	 * reach a download already in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running; otherwise it must equal currentUri, so a
				// cancel for a download still waiting in the queue matches nothing and that
				// download runs later.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri);
				}
			}
		}
		// The cancel intent is still passed on, so it also reaches the work queue, where
		// onHandleIntent skips it. The service stops once that queue is empty, not at the cancel,
		// so downloads queued behind the cancelled one still run.
		return super.onStartCommand(intent, flags, startId);
	}

}
