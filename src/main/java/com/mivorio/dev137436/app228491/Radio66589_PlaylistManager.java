/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports each
 * outcome as a broadcast with the default category. The status is kept in a field and in private
 * shared preferences, so the static helpers can answer status queries from any ContextWrapper
 * without an instance of the service. The last playlist that was loaded or expanded is held in a
 * static field: EXPAND needs one to be there already, and SAVE writes whatever it holds. A CANCEL
 * intent is caught in onStartCommand on the main thread, which flags the running loader or
 * builder; the worker thread checks those flags after its work is done.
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

public class Radio66589_PlaylistManager extends IntentService {

    /**
     * The status is stored under this preferences file and key so that getStatus can read it
     * without holding a reference to the service.
     */
    private static final String PREF_FILE = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_CANCEL = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.SAVE";
    static final String BROADCAST_ERROR = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The field is static, so the playlist outlives each service instance; IntentService stops
     * itself once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main
     * thread, while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Radio66589_PlaylistManager() {
        super("Radio66589_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A missing key gives UNKNOWN; a stored name that matches no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.UNKNOWN;
        } else {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns true for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING) {
            loading = true;
        }
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return loading;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for SAVING and also for EXPANDING, because an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING) {
            saving = true;
        }
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return saving;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is flagged cancelled only if the status is not SAVING and the loader is still
        // loading or saving, so destroying the service does not mark a save in progress as
        // cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isWaiting()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the load as ERROR_LOADING; the error broadcast
                // then carries no filename extra when the filename is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                // leaves it at LOADING if the loader reports that it failed or was cancelled.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // This check runs after the load, so a playlist that was read is still thrown away
                // if a CANCEL arrived while it was loading.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers that call
                    // getCurrentPlaylist see it; the status stays FRESH.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                // With the default max age, a file modified two days ago ends here with status
                // STALE in EXTRA_STATUS.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured up front so that every later error broadcast can name the
                // playlist that failed to expand.
                String originalPlaylistId = oldPlaylist.id;
                // A missing extra gives 0, which is never a valid resource id, so getStringArray
                // throws NotFoundException and the expand ends as ERROR_EXPANDING.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save here; a null filename passes, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the old id, description and metadata. Only its
                        // tracks come from the resource arrays.
                        this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.description);
                        if (this.expander != null) {
                            try {
                                String[] fileNames = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                this.expander.contentRoot = oldPlaylist.baseUrl;
                                this.expander.imageUrl = oldPlaylist.imageUrl;
                                this.expander.author = oldPlaylist.author;
                                this.expander.genre = oldPlaylist.genre;
                                expandedPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A builder cancelled during the build gives CANCELLED_EXPANDING; otherwise the
                // outcome depends on whether build produced a playlist.
                if (this.expander == null || !this.expander.isCancelled()) {
                    Intent expandIntent;
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandIntent);
                        }
                        // The save moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a CANCEL takes effect while an
        // earlier intent is still being handled on the worker thread.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is stored in the field for each load, so that onStartCommand and onDestroy
        // can flag it as cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.lastModified;
                    // A maxAgeMillis of 0 or less turns off the age check, and a negative age from
                    // a future timestamp counts as STALE. With the default 86400000, a file
                    // modified 90000000 ms ago is STALE and is not read.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This loader replaces any loader left from a load and wraps the playlist being saved, so
        // onDestroy sees a save in progress.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus already returns the new value by the time a
     * broadcast that follows this call is delivered.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so call this after setStatus. The filename and playlist
     * id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
