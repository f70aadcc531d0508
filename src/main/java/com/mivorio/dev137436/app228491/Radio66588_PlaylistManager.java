/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. A playlist that loads or expands
 * successfully is kept in a static field, which other code reads and replaces through the static
 * accessors. Each status change goes through setStatus, which commits it to private
 * SharedPreferences under "STATUS", so isLoading, isExpanding and isSaving can answer from any
 * ContextWrapper without a running instance. A CANCEL intent is handled in onStartCommand on the
 * main thread, where it flags the loader or builder that the worker thread is using. Expanding
 * builds tracks from string-array resources named in the intent and can then save the result.
 */
package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio66588_PlaylistManager extends IntentService {
	/**
	 * Loader for the current load or save. It is replaced on each call, and onStartCommand and
	 * onDestroy set it to CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Last status set through setStatus. Broadcasts copy its name into the STATUS extra, so it
	 * must be set before broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Builder for the current expand, kept in a field so that a cancel or onDestroy can stop it
	 * mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent. The worker checks it after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Source for EXPAND and SAVE. It is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio66588_PlaylistManager() {
		super("Radio66588_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the saved playlist only when the loader is neither cancelled nor failed and the file
	 * is recent enough. Otherwise it returns null, with the status left as STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING when the loader gave up without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.open(this, fileName);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// Example with the one-day default of 86400000: a file written 2 hours ago has
					// age 7200000 and is read as FRESH, while one written 30 hours ago is STALE. A
					// negative age, where the file time is after now, is also STALE.
					long age = now - this.loader.lastModified;
					// a non-positive maximum age accepts a saved playlist of any age
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last persisted status, which outlives the service instance. It returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS"))) {
			storedStatus = PlaylistStatus.valueOf(preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name. On success it broadcasts PLAYLIST_SAVED
	 * with the name; an invalid argument or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(
						"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a static status query made right after this call already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status. The file name and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Reflects the persisted status, so it can answer from outside the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		if (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers see the service as busy for the whole
		// expand.
		if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end with a save.
		if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the main thread as each intent arrives, unlike onHandleIntent. This lets a CANCEL
	 * reach the load or expand already in progress instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.CANCEL".equals(
				intent.getAction()))) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running. Otherwise a loader that is still
		// loading or saving is marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isWaiting()) || (this.expander.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the intent action: LOAD, EXPAND or SAVE.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.LOAD".equals(action)) {
				// Set before any work, so isLoading returns true for the rest of the load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
				// The default maximum age of 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist;
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is thrown away and never stored.
					if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || (
							(this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
								"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS",
								this.status.name());
						notLoadedIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notLoadedIntent);
					} else if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(
								"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers can fetch it with
						// getCurrentPlaylist. The status stays FRESH.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(loadedIntent);
					}
				}
			} else if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					// A missing resource id extra defaults to 0, which makes getStringArray throw
					// NotFoundException; the catch below handles it and the expand ends as
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra(
							"com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, so it still counts as having a name here;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean hasFileName = !"".equals(fileName);
					boolean saveAfterExpanding = false;
					if (hasFileName) {
						boolean saveRequested = intent.getBooleanExtra(
								"com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
						saveAfterExpanding = false;
						if (saveRequested) {
							saveAfterExpanding = true;
						}
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before the build starts ends the expand with no
					// builder created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.description);
							if (this.expander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies the source playlist's metadata onto the builder, then
									// adds the tracks from the four arrays in the order files,
									// titles, descriptions, track types.
									this.expander.description = sourcePlaylist.description;
									this.expander.genre = sourcePlaylist.genre;
									this.expander.author = sourcePlaylist.author;
									this.expander.imageUrl = sourcePlaylist.imageUrl;
									expandedPlaylist = this.expander.addTracks(files, titles, descriptions,
											trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
									e.printStackTrace();
								}
							}
						}
					}
					// Builder cancellation wins over a finished build, so a cancelled expand never
					// replaces currentPlaylist.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
								"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED read
						// the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the shared playlist; a null playlist or file name ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
