/*
 * Keeps an audio cache map in memory and exposes it through CacheLoader by passing each call on to
 * the current map, returning empty or default values when there is none. It drives three helper
 * services by starting them with intents and listening for their broadcasts: a downloader that
 * fetches a URI to a file, a saver that writes the map to a named file, and a loader that reads a
 * map back. Each helper result is matched against the URI or file the service is tracking, applied
 * to the map, and answered with an AudioCache broadcast. Switching caches saves the current one
 * first, then loads the pending one. Status changes from the map are rebroadcast and also passed
 * to an optional listener.
 */
package com.mivorio.dev137436.app228491;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev137436.app228491.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoader {
    /**
     * The three receivers are created and registered in onCreate, then unregistered and set back
     * to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set true by startSave; cleared when the saver reports on savingFile, and in onDestroy.
     */
    private boolean saving;
    /**
     * Name of the file being saved; saver broadcasts naming any other file are ignored, and
     * startSave will not start a second save under this name while it is set.
     */
    private String savingFile;

    private boolean loading;
    /**
     * Name of the file being loaded; loader broadcasts naming any other file are ignored.
     */
    private String loadingFile;
    /**
     * Cache file to load once the current save ends, whatever the outcome; an empty string means
     * nothing is waiting.
     */
    private String pendingFile;
    /**
     * File the current map was loaded from; it stays empty until a LOADED broadcast arrives, and
     * onDestroy saves the map back to it.
     */
    private String loadedFile;
    /**
     * Map that all CacheLoader calls go to; a loaded map replaces it, and it is null after
     * onDestroy.
     */
    private CacheLoader cache;
    @Override
    public final CacheItem getItem(String uri) { return (cache != null) ? cache.getItem(uri) : CacheItem.empty(); }
    @Override
    public final String getCacheDirPath() { return (cache != null) ? cache.getCacheDirPath() : ""; }
    /**
     * Optional outside listener, called after each status change has been broadcast.
     */
    private CacheListener listener;
    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }
    @Override
    public final void setPosition(String uri, int position) { if (cache != null) cache.setPosition(uri, position); }
    @Override
    public final void setItemStatusAt(String uri, int position, CacheState state) { if(cache != null) cache.setItemStatusAt(uri, position, state); }
    @Override
    public final void setStatus(String uri, CacheState status) { if(cache != null) cache.setStatus(uri, status); }
    @Override
    public final void setPath(String uri, String path) { if (cache != null) cache.setPath(uri, path); }
    @Override
    public final void markComplete(String uri, boolean complete) { if (cache != null) cache.markComplete(uri, complete); }

    /**
     * Handler() with no arguments binds to the looper of the thread that builds the service.
     */
    private final Handler handler;
    /**
     * Turns FileDownloader broadcasts into map updates and AudioCache broadcasts, but only for
     * URIs the map already holds; any other URI is dropped with no reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
                // A null, empty or unknown URI gets no status change and no reply.
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent replyIntent = new Intent();
                    replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.DOWNLOADING");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", fromUri);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.TO_PATH", toPath);
                    sendBroadcast(replyIntent);
                }
            }

            if ("com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.TO_PATH");
                    // The item is flagged complete before its status becomes DOWNLOADED.
                    cache.markComplete(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // AUTOPLAY defaults to false when the downloader left it out, and is passed on
                    // unchanged in the reply.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
                    Intent replyIntent = new Intent();
                    replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.DOWNLOADED");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", fromUri);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.TO_PATH", toPath);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(replyIntent);
                }
            }
            else if ("com.mivorio.dev137436.app228491.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled download only changes the item's status; unlike cancelled saves and
                // loads, no AudioCache CANCELLED broadcast is sent.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.mivorio.dev137436.app228491.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri))
                {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra of the ERROR broadcast;
                    // otherwise broadcastError sends the same action with an empty FILE.
                    if (error != null && error.length() > 0)
                    {
                        Intent replyIntent = new Intent();
                        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.ERROR");
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILE", error);
                        sendBroadcast(replyIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Used by the saver and loader receivers, so FILENAME holds a cache file name, not a download
     * URI.
     */
    final void broadcastCancelled(String file)
    {
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.CANCELLED");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", file);
        sendBroadcast(replyIntent);
    }

    /**
     * Carries neither URI nor message; FILE is the empty string.
     */
    final void broadcastError()
    {
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.ERROR");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILE", "");
        sendBroadcast(replyIntent);
    }

    final void broadcastStatus(String uri, CacheState state)
    {
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.STATUS_CHANGE");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum name, so a receiver can rebuild it with
        // CacheState.valueOf.
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.STATUS", state.name());
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILE", uri);
        sendBroadcast(replyIntent);
    }

    /**
     * Starts with a fresh map, so the CacheLoader methods work before any cache file has been
     * loaded.
     */
    public AudioCacheService()
    {
        // Empty strings instead of null let later equals and length checks on these fields run
        // without null guards.
        loadedFile = "";
        pendingFile = "";
        saving = false;
        loading = false;
        listener = null;
        cache = new AudioCacheMap();
        handler = new Handler();
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a binder built from this instance, so bound callers reach selectCache,
        // download and the other public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The cache map keeps its files under the app's cache folder, which only a Context knows.
        CachePreferences.setCacheRoot(getCacheDir());
        // A missing map, or the EMPTY placeholder, is replaced with a new one; a map set up by the
        // constructor is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        if (cache != null)
        {
            // The same rebroadcast-then-forward listener is attached again whenever a loaded map
            // replaces this one.
            cache.setListener(new CacheListener()
            {
                @Override
                public void onStatusChanged(String uri, CacheState status)
                {
                    broadcastStatus(uri, status);
                    if (listener != null)
                        listener.onStatusChanged(uri, status);
                }
            });
        }


        // The null checks mean each receiver is registered only once per service instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app228491.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app228491.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app228491.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                // Save and load state are reset only when the matching receiver is first
                // registered.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From TIRAMISU on, the export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();
        // START only starts the service or keeps it running.
        if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.START"))
        {
            // continue running
        }
        else if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.mivorio.dev137436.app228491_cache.dat";
            startSave(file);
        }
        else if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.mivorio.dev137436.app228491_cache.dat";
            startLoad(file);
        }
        else if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.SET_ITEM"))
        {
            ;
        }
        else if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the intent leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app228491.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay);
        }
        else if (action.equals("com.mivorio.dev137436.app228491.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Saves the map back to the file it came from; startSave returns at once when loadedFile
        // is empty. The saver receiver is already unregistered at this point, so the result of
        // this save is not handled here.
        startSave(loadedFile);
        if (cache != null)
            cache.setListener(null);
        // With no map, the forwarding methods return defaults and startSave, startLoad and
        // download return early.
        cache = null;
    }

    /**
     * Whether the save succeeds, is cancelled or fails, the save state is cleared and any pending
     * load starts, so a cache switch always goes on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                // Broadcasts about any file other than the one being saved, such as one from an
                // earlier save, are dropped.
                if (filename == null || !filename.equals(savingFile))
                    return;

                Intent replyIntent = new Intent();
                replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.SAVED");
                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
                sendBroadcast(replyIntent);

                saving = false;
                savingFile = "";

                // startLoad already clears pendingFile when it sends the request; the clear after
                // it covers the case where startLoad returned early, for example because that file
                // was already loading.
                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;

                broadcastCancelled(filename);
                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app228491.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile))
                    return;

                broadcastError();
                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0)
                {
                    startLoad(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only the LOADED outcome changes loadedFile and the map; after a cancel or an error the
     * previous map stays in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    loadedFile = filename;
                    // The map comes parcelled in the broadcast and replaces the current one
                    // wholesale, so the listener must be attached again below or status changes
                    // would stop being rebroadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app228491.extra.AUDIO_CACHE");
                    // Once this file is loaded, a pending request for the same file is done.
                    if (loadedFile.equals(pendingFile))
                        pendingFile = "";
                    cache.setListener(new CacheListener()
                    {
                        @Override
                        public void onStatusChanged(String uri, CacheState status)
                        {
                            broadcastStatus(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });

                    Intent replyIntent = new Intent();
                    replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.LOADED");
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
                    sendBroadcast(replyIntent);

                    // Load state is cleared only after the LOADED reply has been sent.
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app228491.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile))
                {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * The whole map goes to AudioCacheSaver parcelled in the intent, with the target name. It
     * returns quietly for an empty name, a missing map, or a name already being saved; the same
     * name can be saved again once savingFile has been cleared.
     */
    private void startSave(String filename) {
        if (filename == null || filename.length() == 0)
            return;
        if (cache == null)
            return;
        if (filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev137436.app228491.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Only the name goes out; the loader sends the map back in its LOADED broadcast. A map must
     * still be present here, even though it will be replaced. For example, with loadingFile
     * "a.dat", a second startLoad("a.dat") sends nothing.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0)
            return;
        if (cache == null)
            return;
        if (filename.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev137436.app228491.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Example: with loadedFile "a.dat", selecting "b.dat" sets pendingFile to "b.dat" and saves
     * "a.dat", and the saver receiver then loads "b.dat". Selecting "a.dat" just clears any
     * pending file. With nothing loaded yet, the file is loaded at once.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() <= 0)
            return;
        if (loadedFile != null && loadedFile.length() != 0)
        {
            if (!filename.equals(loadedFile))
            {
                // save the current cache first; the pending one is loaded once saving ends
                pendingFile = filename;
                startSave(loadedFile);
                return;
            }
            // Selecting the file that is already loaded cancels any switch waiting on a save.
            pendingFile = "";
            return;
        }
        startLoad(filename);
    }

    /**
     * Only an item in DOWNLOADING causes a CANCEL request to FileDownloader; the status change
     * comes back later through its CANCELLED broadcast. Items in any other state are left alone.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.NONE || status == CacheState.CANCELLED || status == CacheState.ERROR)
            return;

        if (status == CacheState.QUEUED)
        {
            // queued items are not cancelled here
        }
        else if (status == CacheState.DOWNLOADING)
        {
            Intent intent = new Intent("com.mivorio.dev137436.app228491.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", fromUri);
            startService(intent);
        }
    }

    /**
     * Returns false when there is no map, no URI, no cache storage, or the URI is not cached.
     * Otherwise it returns true, even when deletion runs in the background and later fails; that
     * outcome is reported by a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CachePreferences.isCacheAvailable())
            return false;

        if (!cache.isCached(fromUri))
            return false;

        final String path = cache.getFilePath(fromUri);
        // An item with no recorded path has nothing to delete, so true comes back with no status
        // change.
        if (path == null || path.length() <= 0)
            return true;

        if (new File(path).exists())
        {
            DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success)
                    {
                        // The callback runs after the task finishes; the item stays in the map but
                        // is reset to READY and no longer complete.
                        cache.markComplete(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    }
                    else
                    {
                        // The failure message includes the path and goes out through the
                        // two-argument broadcastError.
                        String error = getString(R.string.unable_to_delete_file, path);
                        broadcastError(fromUri, error);
                    }
                }
            });
            task.execute(path);
            return true;
        }
        // When the file is already gone, the item is reset at once and no DELETED broadcast is
        // sent.
        cache.markComplete(fromUri, false);
        cache.setStatus(fromUri, CacheState.READY);
        return true;
    }

    private void broadcastDeleted(String from, String to)
    {
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.DELETED");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", from);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.TO_PATH", to);
        sendBroadcast(replyIntent);
    }

    /**
     * Unlike the downloader error path, this puts the message in ERROR_MESSAGE and the URI in
     * FILE.
     */
    private void broadcastError(String from, String error)
    {
        Intent replyIntent = new Intent();
        replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.ERROR");
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE", error);
        replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FILE", from);
        sendBroadcast(replyIntent);
    }

    /**
     * Returns true as soon as a request is sent or the file is found already cached; download
     * progress arrives later through FileDownloaderReceiver. Returns false for a missing map or
     * URI, or when cache storage is unavailable.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // A cached item whose file still exists is answered with ALREADY_IN_CACHE and set to
        // READY. A cached item whose file has vanished falls through and is downloaded again.
        if (!overwrite && cache.isCached(fromUri))
        {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheState.READY);
                Intent replyIntent = new Intent();
                replyIntent.setAction("com.mivorio.dev137436.app228491.AudioCache.broadcast.ALREADY_IN_CACHE");
                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", fromUri);
                replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.TO_PATH", toPath);
                replyIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", autoPlay);
                sendBroadcast(replyIntent);
                return true;
            }
        }
        if (!CachePreferences.isCacheAvailable())
            return false;
        // The item is marked QUEUED before its path is set, and stays QUEUED until the downloader
        // reports DOWNLOADING.
        cache.setStatus(fromUri, CacheState.QUEUED);
        // mkdirs makes sure the cache folder exists; its result is ignored, since it also returns
        // false when the folder is already there.
        new File(cache.getCacheDirPath()).mkdirs();
        String toPath = cache.createFilePath(fromUri);
        cache.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", fromUri);
        // The path is read back from the map, so it is the value setPath just stored.
        intent.putExtra("com.mivorio.dev137436.app228491.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.mivorio.dev137436.app228491.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.mivorio.dev137436.app228491.extra.OVERWRITE", overwrite);

        // text/html is sent as the only entry in the downloader's list of unacceptable MIME types.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev137436.app228491.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

        startService(intent);
        return true;
    }

    // to implement the CacheLoader interface

    @Override
    public final boolean hasItem(String uri) {
        // The forwarding methods below return false, NONE or an empty string when no map is held.
        return (cache != null) && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) && cache.isCached(uri);
    }

    @Override
    public final CacheState getStatus(String uri) {
        // With no map, every URI reads as NONE, which cancelDownload treats as nothing to cancel.
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri)
    {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getUri(String path)
    {
        return (cache != null) ? cache.getUri(path) : "";
    }

    /**
     * Returns an empty path when there is no map.
     */
    @Override
    public final String createFilePath(String uri) { return (cache != null) ? cache.createFilePath(uri) : ""; }
}
