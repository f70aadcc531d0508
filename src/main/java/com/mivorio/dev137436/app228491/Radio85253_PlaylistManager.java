/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a saved
 * playlist file under an age limit, expanding the current playlist from four string-array
 * resources, and saving it to a file. Each step records a PlaylistStatus through setStatus, which
 * sets a field and also commits it to private preferences, so other components can poll it through
 * the static getStatus helpers. Results go to the process-wide currentPlaylist, which is always
 * set before the matching broadcast so receivers can read it with getCurrentPlaylist. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it sets a volatile flag and cancels
 * the loader or builder the worker is using.
 */
package com.mivorio.dev137436.app228491;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio85253_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER_PREF_FILENAME = "com.mivorio.dev137436.app228491.Radio85253.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev137436.app228491.PlaylistManager.";
    //
    // intent actions
    //
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preference key under which setStatus stores the status enum name and getStatus reads it
     * back.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can reach the loader or builder the worker thread is using; volatile makes the newest one
     * visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND reads it as input and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read its name for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
     * expanding; nothing in this class clears it, so it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Radio85253_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Radio85253_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio85253_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a running
     * service; a missing key or missing preferences object gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILENAME,
            MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns true if loading or expanding is in progress according to preferences.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);

        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns true if saving or expanding is in progress according to preferences.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);

        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns true if expanding is in progress according to preferences.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio85253_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Loads the given file, if it exists and is not too old, and returns the playlist. Otherwise
     * returns null, with the status set to {@link PlaylistStatus#NOT_FOUND}, {@link
     * PlaylistStatus#STALE} or {@link PlaylistStatus#ERROR_LOADING}.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // get the current time and try to load the file
                long currentTimeMillis = System.currentTimeMillis();
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                loader.open(this, filename);

                // If the loader was cancelled or failed, no status is set here and null is
                // returned, so the status stays at whatever the caller set, which is LOADING for
                // the LOAD action.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // age of the loaded playlist in milliseconds
                    long diff = currentTimeMillis - loader.lastModified;

                    // check to see if the file is too old -- the difference is negative
                    // if the system clock was changed -- or it is outside the acceptable range
                    if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
                    {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // ok, loaded it
                        playlist = loader.readPlaylist(this);

                        // Example: with the default max age of 86400000 ms, a file modified
                        // 3600000 ms ago gives diff 3600000 and loads as FRESH, while one modified
                        // 90000000 ms ago is STALE; a max age of 0 or less skips the age test
                        // entirely.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // file not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // Any other I/O failure during open or readPlaylist ends as ERROR_LOADING with a
                // null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename falls straight through to ERROR_SAVING and an
     * error broadcast, as does an IOException during save; only success returns early after the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // Setting SAVING before writing also keeps onDestroy from cancelling the loader
            // mid-save.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                // save
                loader.save(this, filename);

                // done saving
                setStatus(PlaylistStatus.SAVED);

                // send "playlist saved" intent
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The saved broadcast carries only the filename, not the playlist itself.
                sendBroadcast(intent);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Changes the status and stores it in the preferences.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is written first so that broadcastError, which reads it, reports the new
        // value.
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREFERENCE, newStatus.name());
                // commit() writes before returning, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the shared error broadcast; EXTRA_STATUS tells receivers which failure or cancellation
     * occurred, and the filename or playlist id is added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before the worker dequeues it, so a
        // CANCEL can reach a job that is already running.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // set the cancelled flag first
            cancelled = true;

            // stop loader and builder
            if (null != loader)
            {
                // The loader is stopped by setting its state directly; loadPlaylist and the LOAD
                // branch see it through isCancelled.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (null != builder)
            {
                builder.cancel();
            }

            // stop service
            stopSelf();
        }

        // CANCEL is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is left alone so a save in progress is not cut off when the
        // service is destroyed.
        if (status != PlaylistStatus.SAVING)
        {
            // try to cancel the loader
            if ((loader != null) && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // try to cancel the builder
        if ((builder != null) && (builder.isWaiting() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                // try to load the playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the caller gives no max age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if ((null != filename) && !"".equals(filename))
                {
                    // should only do this if filename isn't null
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // check for cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        // Any cancellation, by flag, loader or builder, overrides the load result,
                        // even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // On success the status stays FRESH as set in loadPlaylist; no separate
                        // loaded status is stored.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store playlist -- needs to be done before the broadcast goes out,
                                // so that the listener can get the playlist from the singleton
                                Radio85253_PlaylistManager.currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist set, NOT_FOUND, STALE or
                            // ERROR_LOADING, or still LOADING if the loader stopped without an
                            // exception.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion starts from the playlist stored by an earlier LOAD or
                // setCurrentPlaylist; with none, it fails at once with ERROR_EXPANDING and no id.
                final Playlist currentPlaylist = Radio85253_PlaylistManager.currentPlaylist;
                String playlistId = null;

                if (currentPlaylist != null)
                {
                    playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The flag is checked before any resources are read, so a CANCEL that arrived
                    // earlier skips the build.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new builder replaces the field so onStartCommand and onDestroy can
                            // cancel this build; it starts from the id and description of the
                            // current playlist.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.description);
                            if (builder != null)
                            {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistBuilder playlistBuilder = builder;
                                    // The expanded playlist keeps the author, image, base URL
                                    // and genre of the current one.
                                    playlistBuilder.author = currentPlaylist.author;
                                    playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                    playlistBuilder.contentRoot = currentPlaylist.baseUrl;
                                    playlistBuilder.genre = currentPlaylist.genre;
                                    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // check for cancellation
                    if ((builder != null && builder.isCancelled()))
                    {
                        // A cancel during the build reports CANCELLED_EXPANDING even if build
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // EXPANDED is stored before the broadcast, so a receiver polling
                            // getStatus sees it.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store playlist -- needs to be done before the broadcast goes out,
                                // so that the listener can get the playlist from the singleton
                                Radio85253_PlaylistManager.currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcastIntent);
                            }

                            // Saving runs only after the expanded broadcast, then moves the status
                            // on to SAVING and SAVED or ERROR_SAVING, each with its own broadcast.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This reads the static currentPlaylist; if no playlist is stored, savePlaylist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Indicates there is an error.
     */
    private static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Indicates current playlist was saved.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Indicates current playlist was expanded.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
}
