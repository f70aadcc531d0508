/*
 * Background IntentService that loads, expands and saves the shared playlist. It reports progress
 * through a persisted status and results through broadcasts. Intents run one at a time on a worker
 * thread in onHandleIntent. LOAD reads a file and rejects it when it is older than a maximum age.
 * EXPAND rebuilds the current playlist with tracks from string-array resources and can save it
 * afterwards. SAVE writes the current playlist to a file. Every status change is stored in private
 * shared preferences, so static queries such as getStatus work without a service instance. A
 * CANCEL intent is handled in onStartCommand as soon as it arrives, which flags the running loader
 * or expander.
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

public class Radio14314_PlaylistManager
    extends IntentService
{
    /**
     * Holds the last status passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand when a CANCEL intent arrives, and checked by the LOAD and EXPAND
     * handling.
     */
    private volatile boolean cancelRequested;
    /**
     * These two fields hold the current loader and expander, which are replaced for each load,
     * save or expand. Keeping them in fields lets CANCEL and onDestroy mark them as cancelled from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so the playlist outlives this service and other code can reach it through the
     * accessors. Successful LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    //===================================
    public Radio14314_PlaylistManager() {
        super("Radio14314_PlaylistManager");
    }

    //===================================
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    //===================================
    // NOT suitable to run on UI thread. Blocks until done or interrupted/cancelled.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(null != playlistLoader) {
            try {
                // The current time is taken before open, so the age is measured from when the
                // request started. The value becomes an age only after lastModified is subtracted.
                long modMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the loader was cancelled or failed without an exception, the status stays as
                // the caller set it (LOADING) and null is returned.
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    modMillis = modMillis - playlistLoader.lastModified;
                    // maxAgeMillis is compared with milliseconds, and 0 or less skips the age check. A
                    // negative age (a future timestamp) also counts as stale. Example: a file two
                    // days old gives 172800000 > 86400000, which is STALE, and null is returned.
                    if((maxAgeMillis > 0) && ((modMillis < 0) || (modMillis > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // An IOException from reading is caught below as well, giving
                        // ERROR_LOADING and a null result.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    //===================================
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when the key was never written. It reads the same preferences file that
        // setStatus writes, so any component with a context can call it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load current status
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    //===================================
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //===================================
    // NOT suitable to run on UI thread. Blocks until done or interrupted/cancelled.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING plus an ERROR broadcast. Only a successful save returns early with
        // PLAYLIST_SAVED.
        if((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistLoader makes this saver the object that CANCEL flags. onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send broadcast notifying that the playlist has been successfully saved
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);

                    // done
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    //===================================
    private void setStatus(PlaylistStatus newStatus) {
        // Updates the in-memory copy used by broadcastError and onDestroy. commit then writes
        // synchronously, so a later getStatus from another component sees the new value.
        status = newStatus;

        // Save current status
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    //===================================
    private void broadcastError(String filename, String playlistId) {
        // Send broadcast notifying error
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the status set just before this call, for example CANCELLED_LOADING. The
        // filename and playlist id extras are added only when non-null, so receivers must treat
        // both as optional.
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", status.name());
        if(null != filename)
            intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
        if(null != playlistId)
            intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    //===================================
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they reflect the last change even when
        // called from outside the service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    //===================================
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    //===================================
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    //===================================
    @Override public void onCreate() {
        super.onCreate();
    }

    //===================================
    @Override public void onDestroy() {
        // Clean up
        if((status != PlaylistStatus.SAVING) && (null != playlistLoader)) {
            // A loader that is still loading or saving is flagged CANCELLED directly. This is
            // skipped while the status is SAVING, so a save in progress is not cut short.
            if(playlistLoader.isLoading() || playlistLoader.isSaving())
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // A running or waiting expander is cancelled. One that has already finished is left as it
        // is.
        if(null != playlistExpander) {
            if(playlistExpander.isRunning() || playlistExpander.isWaiting())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    //===================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. Each action first sets an
        // in-progress status so that getStatus callers can see it.
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. An extra of 0 or less
                // turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename goes straight to ERROR_LOADING with an ERROR
                // broadcast.
                if((null != filename) && !"".equals(filename)) {
                    // NOT suitable to run on UI ;thread. Blocks until done or interrupted/cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If cancel was flagged, send cancelled broadcast
                    if(!cancelRequested) {
                        // Cancellation is detected in any of three ways: the flag set by
                        // onStartCommand, a cancelled loader, or a cancelled expander. Each one
                        // gives CANCELLED_LOADING and an ERROR broadcast instead of a result.
                        if(((null == playlistLoader) || !playlistLoader.isCancelled())
                                && ((null == playlistExpander) || !playlistExpander.isCancelled())) {
                            // A null result covers stale, missing, unreadable and failed files.
                            // PLAYLIST_NOT_LOADED carries the status that loadPlaylist left, such
                            // as STALE or NOT_FOUND, or LOADING when the loader failed without an
                            // exception.
                            if(null != playlist) {
                                if(null != playlist) {
                                    // Send broadcast notifying that the playlist has been successfully loaded
                                    Intent playlistIntent = new Intent();
                                    playlistIntent.setAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // The loaded playlist becomes the shared current playlist that
                                    // EXPAND and SAVE read later.
                                    currentPlaylist = playlist;
                                    playlistIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(playlistIntent);
                                }
                            }
                            else {
                                // Send broadcast notifying failure to load playlist
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                playlistIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", status.name());
                                playlistIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistIntent);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Works from a snapshot of currentPlaylist. When no playlist is loaded, the result
                // is ERROR_EXPANDING with no id in the broadcast.
                Playlist tempPlaylist = currentPlaylist;
                String playlistId = null;

                if(null != tempPlaylist) {
                    playlistId = tempPlaylist.id;
                    // Each resource id defaults to 0 when the extra is missing. getStringArray
                    // then throws Resources.NotFoundException, which is caught below.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mediaTypesResourceId = intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, because it is not equal to "". In
                    // that case saveAfterExpanding is still read, and savePlaylist later reports
                    // ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrives before the build starts returns at once with
                    // CANCELLED_EXPANDING and the source playlist's id.
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    }
                    else if(null != tempPlaylist) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The builder is stored in playlistExpander before building, so
                            // onStartCommand can cancel it while the build is running.
                            playlistExpander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.description);
                            if(null != playlistExpander) {
                                try {
                                    String[] rawFiles = resources.getStringArray(filesResourceId);
                                    String[] rawTitles = resources.getStringArray(titlesResourceId);
                                    String[] rawDescriptions = resources.getStringArray(descriptionsResourceId);
                                    String[] mediaTypes = resources.getStringArray(mediaTypesResourceId);

                                    Playlist.PlaylistBuilder builder = playlistExpander;
                                    builder.contentRoot = tempPlaylist.baseUrl;
                                    builder.author = tempPlaylist.author;
                                    builder.imageUrl = tempPlaylist.imageUrl;
                                    builder.genre = tempPlaylist.genre;
                                    playlist = builder
                                            .addTracks(rawFiles, rawTitles, rawDescriptions, mediaTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // An expander that was cancelled during the build takes priority over any
                    // result, so a cancelled expand never replaces currentPlaylist.
                    if((null != playlistExpander) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if(null != playlist) {
                            // Send broadcast notifying that playlist has been successfully expanded
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared current playlist before
                            // the broadcast is sent.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(playlistIntent);
                        }

                        // Saving runs on this same worker thread after the EXPANDED broadcast. It
                        // moves the status through SAVING to either SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at that moment. When it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing... cancelRequested flag is already set and will be detected during LOADING or EXPANDING.
            }
        }
    }

    //===================================
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before the intent is queued. This lets
        // CANCEL take effect while an earlier intent is still being handled. super still queues
        // the CANCEL intent, and onHandleIntent then does nothing with it.
        if(null != intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if(null != playlistLoader)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if(null != playlistExpander)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }

}
