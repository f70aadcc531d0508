/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time. Progress is reported two ways: a PlaylistStatus name is written to private shared
 * preferences, and a broadcast is sent. LOAD reads a file through Playlist.PlaylistLoader if the
 * file is recent enough. EXPAND rebuilds the current playlist from four string-array resources
 * with Playlist.PlaylistBuilder and can save the result. SAVE writes the current playlist. The
 * loaded or expanded playlist goes into a static field, and other components poll progress through
 * readStatus and its helpers. CANCEL is handled in onStartCommand on the main thread, so it can
 * flag the work already running.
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

public class Radio66590_PlaylistManager extends IntentService
{

	/**
	 * Static, so the playlist outlives each service instance; IntentService destroys itself once
	 * its queue drains.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread; cancellation crosses threads through them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio66590_PlaylistManager()
	{
		super("Radio66590_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and passes the age
	 * check. If open is cancelled or fails, no status is set here, so the caller still sees
	 * LOADING.
	 */
	private Playlist loadPlaylist(String _filename, long _maxAgeMillis) 
	{
		Playlist result = null;
		
		// Stored in the field before open so a CANCEL arriving mid-open can mark this loader
		// cancelled.
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				final long currMillis = System.currentTimeMillis();
				
				playlistFile.open(this, _filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					final long fileAgeMillis = currMillis - playlistFile.lastModified;
					
					// A max age of zero or less disables the limit. A negative age (timestamp
					// ahead of the clock) counts as stale. With the default one-day limit
					// (86,400,000 ms), a file modified 25 hours earlier is 90,000,000 ms old, so
					// it is STALE and the method returns null.
					if ((_maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= _maxAgeMillis)))
					{
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the value last persisted by setStatus in any instance; returns UNKNOWN when the key
	 * was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper _contextWrapper)
	{
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = _contextWrapper.getSharedPreferences("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null)
		{
			if (pref.contains("STATUS"))
			{
				final String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusResult = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return statusResult;
	}
	
	static void setCurrentPlaylist(Playlist _playlist)
	{
		currentPlaylist = _playlist;
	}
	
	/**
	 * Success sets SAVED, broadcasts PLAYLIST_SAVED with the filename and returns early. Every
	 * other path ends in ERROR_SAVING and an ERROR broadcast: a null playlist, a null or empty
	 * filename, or an IOException.
	 */
	private void savePlaylist(Playlist _playlist, String _filename) 
	{
		if ((_playlist != null) && (_filename != null) && (!"".equals(_filename)))
		{
			// SAVING is set before the write so isSavingOrExpanding reports it, and so onDestroy
			// leaves the loader alone during a save.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(_playlist);
		
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, _filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", _filename);
					sendBroadcast(intent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_filename, null);
	}
	
	/**
	 * Sets the in-memory field first, because broadcastError reads this.status. commit() writes
	 * synchronously, so readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus _status)
	{
		this.status = _status;
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager"
				, Context.MODE_PRIVATE);
		
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("STATUS"
						, _status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS carries the current status, so callers set it before calling. Filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String _filename, String _playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", this.status.name());
		
		if (_filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", _filename);
		}
		
		if (_playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", _playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper _contextWrapper)
	{
		return (readStatus(_contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper _contextWrapper)
	{
		final PlaylistStatus status = readStatus(_contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper _contextWrapper)
	{
		final PlaylistStatus status = readStatus(_contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled. Only a loader that is loading or saving is marked
		// CANCELLED, and only a builder that is running or waiting is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving())))
		{
			this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isWaiting())))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist result = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
				// The default max age is 1 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", (1 * 1000 * 60 * 60 * 24));
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					result = loadPlaylist(filename, maxAgeMillis);
					
					// Three cancel sources are checked: the flag set by onStartCommand, the
					// loader's own state, and a builder left from an earlier EXPAND in this
					// instance.
					if (cancelled || 
							((this.playlistFile != null) && (this.playlistFile.isCancelled())) 
							|| ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null)
					{
						// The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart from LOADING, which remains when open was cancelled or failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", this.status.name());						
						broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else if (result != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = result;
						broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the whole expansion uses one object even if setCurrentPlaylist
				// runs meanwhile.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String expandedPlaylistId = srcPlaylist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); // if filename is empty, don't actually want save to be true
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}
					else if (srcPlaylist != null)
					{
						Resources res = getResources();
						if (res == null)
						{
						}
						else
						{
							// Stored in the field before building so CANCEL or onDestroy can reach
							// it. The new tracks come only from the four resource arrays, not from
							// the source playlist's tracks.
							this.playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.description);
							
							if (this.playlistExpander != null)
							{
								try
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
								
									this.playlistExpander.description = srcPlaylist.description;
									this.playlistExpander.genre = srcPlaylist.genre;
									this.playlistExpander.author = srcPlaylist.author;
									this.playlistExpander.imageUrl = srcPlaylist.imageUrl;
								
									result = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
									e.printStackTrace();
								}
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled builder reports
					// CANCELLED_EXPANDING even when result is non-null.
					if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Runs after EXPANDED and its broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding == true)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
			}
			else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// May be null; savePlaylist then skips the write and reports ERROR_SAVING.
				Playlist srcPlaylist = currentPlaylist;
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
				
				savePlaylist(srcPlaylist, filename); // handles null playlist
			}
			else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread while the worker may be busy. It sets the flag and cancels the live
	 * loader and builder, which the worker checks after its current step. stopSelf leads to
	 * onDestroy. The CANCEL intent is still passed to super and reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) 
	{
		if ((_intent != null) && "com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.CANCEL".equals(_intent.getAction()))
		{			
			this.cancelled = true;
			
			if (this.playlistFile != null)
			{
				this.playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if (this.playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(_intent, _flags, _startId);
	}

}
