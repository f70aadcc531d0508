/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread. The result is kept in a static current playlist that outlives each service instance.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so other components can poll it through the static helpers, and outcomes go out as broadcast
 * intents. CANCEL is acted on in onStartCommand on the main thread, so it can flag the running
 * loader or expander; the worker checks those flags once loading or expanding ends. EXPAND reads
 * currentPlaylist, so it needs an earlier LOAD or setCurrentPlaylist.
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

public class Radio66592_PlaylistManager extends IntentService {

  /**
   * Written by LOAD, EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Mirrors the last persisted status. broadcastError and PLAYLIST_NOT_LOADED copy it into the
   * STATUS extra, and onDestroy checks it for SAVING.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
   * thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set only by CANCEL and never cleared. Once set, every later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;

  public Radio66592_PlaylistManager() {
    super("Radio66592_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed, and the status
   * set here tells these cases apart. A cancel or failure during open sets no status here, so the
   * caller's LOADING stays.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        // now is taken before open, so the time spent opening does not count toward the age.
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: now 10,000,000 and lastModified 9,000,000 give an age of 1,000,000 ms, which
          // is within the default 86,400,000, so the file is read and the status becomes FRESH.
          long loaderAge = now - loader.lastModified;
          // A non-positive maximum age accepts data of any age; a negative age counts as stale.
          if ((maxAgeMillisecs <= 0) || ((loaderAge >= 0) && (loaderAge <= maxAgeMillisecs))) {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status was ever stored. valueOf throws if the stored name matches no
   * PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        context.getSharedPreferences("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return res;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes through a new loader, then broadcasts PLAYLIST_SAVED with the filename. A null
   * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an ERROR
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously before any broadcast is sent, so a receiver that calls getStatus
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell which operation failed or was cancelled from the STATUS extra. The filename and
   * id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlist_id != null) {
      broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    }
    sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While SAVING, the loader is left alone so the write can finish. Otherwise a busy loader is
    // marked CANCELLED directly through its state field.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isLoading() || loader.isSaving()) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isWaiting() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // The default maximum age of 86,400,000 ms is one day.
      if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
                intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
        final long max_age_ms =
            intent.getLongExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, max_age_ms);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even when a playlist was read. expander may remain from an earlier
          // EXPAND in this instance.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          } else {
            // The STATUS extra here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when open
            // failed or was cancelled.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist_to_expand = currentPlaylist;
        if (playlist_to_expand != null) {
          String playlist_id = playlist_to_expand.id;
          // An absent id extra defaults to 0, which getStringArray rejects with NotFoundException,
          // so the request ends in ERROR_EXPANDING.
          int files_res_id =
              intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", 0);
          int titles_res_id =
              intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptions_res_id =
              intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int track_types_res_id =
              intent.getIntExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String save_filename =
              intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string check, so this can be true with no name;
          // savePlaylist then reports ERROR_SAVING.
          boolean save_after_expanding = !"".equals(save_filename) &&
              intent.getBooleanExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          // Checked before any work, so a cancel that came earlier stops the expansion at once.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_to_expand.id);
            return;
          } else if (playlist_to_expand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before building so onStartCommand can cancel it mid-build.
              expander = new Playlist.PlaylistBuilder(playlist_to_expand.id, playlist_to_expand.description);
              if (expander != null) {
                try {
                  String[] files = resources.getStringArray(files_res_id);
                  String[] titles = resources.getStringArray(titles_res_id);
                  String[] descriptions = resources.getStringArray(descriptions_res_id);
                  String[] track_types = resources.getStringArray(track_types_res_id);
                  expander.description = playlist_to_expand.description;
                  expander.author = playlist_to_expand.author;
                  expander.imageUrl = playlist_to_expand.imageUrl;
                  expander.contentRoot = playlist_to_expand.baseUrl;
                  playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                } catch (Resources.NotFoundException e) {
                  // A missing or unknown array id leaves no playlist: ERROR_EXPANDING below.
                  e.printStackTrace();
                }
              }
            }
          }
          // As in LOAD, a cancel wins over a playlist that was built.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist_id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(broadcast);
            }
            // The save runs in this same intent after the EXPANDED broadcast, so the status moves
            // on to SAVING and then SAVED or ERROR_SAVING.
            if (save_after_expanding) {
              savePlaylist(playlist, save_filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlist_id);
          }
        } else {
          // With no current playlist there is nothing to expand, so the error carries no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename =
                intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.CANCEL".equals(action)) {
        // Do nothing
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, while onHandleIntent waits in the queue, so
   * CANCEL takes effect during a running job. It flags the loader and expander and stops the
   * service. The intent still goes to super and is queued, and onHandleIntent then does nothing
   * with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
