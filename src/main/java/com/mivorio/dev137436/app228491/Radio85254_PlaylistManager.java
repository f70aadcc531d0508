/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources and saves it, handling one queued intent at a time on its worker thread.
 * onHandleIntent dispatches on the action, loadPlaylist and savePlaylist do the file work through
 * a Playlist.PlaylistLoader, and expansion goes through a Playlist.PlaylistBuilder. Each outcome
 * is recorded by setStatus in shared preferences, so the static getStatus, isLoading, isExpanding
 * and isSaving can read it from any ContextWrapper, and is announced by a broadcast carrying the
 * filename, playlist id or status name. The playlist is held in a static field, so ACTION_EXPAND
 * and ACTION_SAVE act on whatever the last successful load, expand or setCurrentPlaylist left
 * there. ACTION_CANCEL takes effect in onStartCommand on the main thread, so it can reach work
 * already running on the worker thread.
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

public class Radio85254_PlaylistManager extends IntentService {

    /**
     * Preference file in which setStatus stores the status and from which getStatus reads it back.
     */
    private static final String PREF_PLAYLIST_MANAGER = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager";
    /**
     * Key holding the PlaylistStatus constant's name as a string.
     */
    private static final String PREF_STATUS = "STATUS";

    //Extra data to go in an intent which triggers the running of this service
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four ids name string arrays read during ACTION_EXPAND. A missing extra defaults to 0,
     * which is not a valid resource id, so getStringArray throws NotFoundException and the expand
     * ends in ERROR_EXPANDING.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used by ACTION_LOAD as the file to read, and by ACTION_SAVE and a saving ACTION_EXPAND as
     * the file to write.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //Extra data to go with an intent broadcast when playlist loading and expanding completes
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus name current when the broadcast was sent.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS";

    //Actions to trigger this service
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand; onHandleIntent does nothing for it.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.CANCEL";

    //Actions which this service broadcasts when playlist loading or expanding completes (or fails)
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without cancellation but produced no playlist; the EXTRA_STATUS
     * value says why, for example STALE or NOT_FOUND.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent with EXTRA_STATUS for cancelled loads and expands, bad input, and failed saves.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.ERROR";

    //Current playlist which has been loaded or expanded
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. status mirrors the last value written by setStatus
     * and feeds onDestroy and every status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load and each save, so cancellation from onStartCommand or onDestroy
     * reaches whichever operation ran last.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by ACTION_CANCEL and never reset in this class, so once it is set every later load
     * or expand on this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio85254_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio85254_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand can end in a save on the same worker
     * thread.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so every service instance and every outside caller shares the same playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller provide the playlist that ACTION_EXPAND and ACTION_SAVE will use, without a
     * prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If the status is not SAVING, a loader that is still loading or saving is marked
        // CANCELLED. While the status is SAVING, the loader is left alone.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander that is still running or waiting is cancelled.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set first, so isLoading already reports true while the file is
                // being opened.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 24*60*60*1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result is used only if neither the service flag, the loader nor the
                    // expander reports cancellation. An expander cancelled during an earlier
                    // ACTION_EXPAND also blocks the result here.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success. A non-null playlist
                                // means loadPlaylist has already set the status to FRESH.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // No playlist: EXTRA_STATUS holds whatever loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                            // reported failure without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Cancellation wins even when a playlist was read; currentPlaylist stays
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local once, so the rest of this expand works on
                // one playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expand began ends it here, without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder is made for each expand and kept in the field, so
                            // onStartCommand and onDestroy can cancel it.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.description);
                            if (playlistExpander != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The source playlist's metadata is carried over; its baseUrl
                                    // becomes the builder's contentRoot.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.contentRoot = playlist.baseUrl;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.genre = playlist.genre;
                                    // The four arrays are passed to addTracks together; build
                                    // produces the candidate result.
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built while a cancel
                    // arrived is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel can reach a loader or
        // expander that is busy on the worker thread. The cancel intent is still handed to super
        // afterwards, which queues it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then runs its own checks and cancels whatever is
            // still active.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the file
     * is young enough. For example, with maxAge 86,400,000 a file modified 90,000,000 ms ago is
     * STALE and gives null. A maxAge of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from a time taken before opening. A lastModified in the future
                // gives a negative age, which counts as stale.
                final long now = System.currentTimeMillis();
                playlistLoader.open(Radio85254_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.readPlaylist(Radio85254_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or NOT_FOUND would never be set.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename; otherwise it ends in ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a cancel or onDestroy
            // acts on this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio85254_PlaylistManager.this, filename);
                    // SAVED and its broadcast are only reached when save returns without an
                    // exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preference. commit writes synchronously, so once it returns,
     * getStatus in other components sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is always included; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

}
