package com.mivorio.dev137436.app228491;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio66589
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sAutoPlayEnabled = true;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentHelper sParentNavigator = new MivorioActivity.ParentHelper();

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  AudioServiceReceiver - BroadcastReceiver
    /////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's playback broadcasts onto the controls. Every broadcast is dropped
         * while the service holds some other playlist, so another screen's playback does not drive
         * this screen's buttons, title or time.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is missing, so the
                // sender must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing counts as playing for the buttons, so pause appears before audio
                    // starts; the time view is forced visible because a blink left over from an
                    // earlier pause may have ended on its hidden phase.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A pause makes the elapsed time blink; Preparing, Playing and Stopped each
                    // stop the blink again and set the view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    // onStop sets seekBar to null, so it is looked up again here; when the layout
                    // has no seek bar the lookup gives null and the progress reset is skipped.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text, so that placeholder stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn on every state change so the adapter can reflect the new state;
                // recyclerView is set in onCreate, which always runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0; without a seek bar only the text
                    // is updated.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While the service is stopped and the title shows real text, an incoming text
                    // is replaced by an empty title, matching what the Stopped case does.
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  AudioCacheServiceReceiver - BroadcastReceiver
    /////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  SetRingtoneReceiver - BroadcastReceiver
    /////////////////////////////////////////////////////////////////////////////////////////////
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  PlaylistManagerReceiver - BroadcastReceiver
    /////////////////////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers. LOADED and EXPANDED swap in the manager's
         * current playlist while keeping this screen's repeat mode and playback order, NOT_LOADED
         * falls back to expanding from the resource arrays, and ERROR stops the refresh spinner
         * when an expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the new playlist
                boolean isSameAsService =
                    audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // isSameAsService is also true when the service has no playlist yet, so an idle
                // service adopts the first loaded list; the repeat mode falls back to OFF when no
                // list existed before.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the swap as well, because getPlaylistMode prefers the old list's
                // order over the service's.
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // isSameAsService was computed above while playlist still held the previous list.
                // Moving that check below the assignment would compare the service against the new
                // list instead.
                Playlist newPlaylist = Radio66589_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The manager's object is used directly, and the remembered repeat mode and
                    // order are written onto it so a reload does not reset the user's choices.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Merge the new playlist into the service playlist if it is playing
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    // savePlaylist publishes playlist as the manager's current list before sending
                    // SAVE; the EXPANDED branch below does not call it because expandPlaylist
                    // already asked the manager to save after expanding.
                    savePlaylist();

                    // audioService is non-null here, since isSameAsService can only be true when
                    // it is set.
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A service that is paused on this list keeps the time blinking after the
                    // reload, as onServiceConnected does.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays;
                // expandPlaylist starts the spinner that the EXPANDED or ERROR branch stops.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the new playlist
                boolean isSameAsService =
                    audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // Same capture-then-swap order as the LOADED branch, so isSameAsService still
                // compares the service with the previous list.
                Playlist newPlaylist = Radio66589_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Merge the new playlist into the service playlist if it is playing
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Outside the null check, so the spinner stops whether or not the manager returned
                // a playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown status name; ERROR_EXPANDING is the one status
                    // that stops the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  ServiceConnection - playerConnection
    /////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService in onStart or playTrackAt. It takes the service from the binder,
        // refreshes the controls, and reconciles playlists: an empty service receives this
        // screen's list, a service already holding the same list becomes the owner of the shared
        // object, and a service playing another list is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            // The reference can yield null; later steps check audioService before using it.
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service paused on this list resumes the blinking time after a reconnect, because
            // onStop stopped the blink.
            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // setAutoplay(false) on both paths keeps the service from starting on its own when
                // it merely receives or keeps the list.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    // Adopting the service's object means index and player state changes made by
                    // the service are visible to this screen and its adapter without copying.
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A pending autoplay starts the first track once the service exists and is then
                // cleared, so it happens at most once.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindPending stays true, so onStart does not bind a
            // second time and onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  ServiceConnection - cacheConnection
    /////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioServiceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("Radio66589_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistWorker = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////////////////////////
    //  Progress Task
    /////////////////////////////////////////////////////////////////////////////////////////////
    private Runnable progressTask = new Runnable() {
        // Self-rescheduling elapsed-time ticker. Each run reads the position, shows it, and posts
        // itself again one second later only while the service reports playing, so a pause or stop
        // ends the loop without an explicit cancel. A position of -1 is shown as 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The view only supplies the main-thread queue, so the task runs on the UI
                    // thread whichever view posts it.
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Toggles the elapsed-time view between visible and invisible on each run. It is started on
     * Paused, and every stop site sets the view visible again because the toggle may stop on its
     * hidden phase.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible holds the phase for the next run, so consecutive runs alternate:
                // false hides the view, true shows it, then false hides it again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /////////////////////////////////////////////////////////////////////////////////////////////
    // CacheCheckTask methods
    /////////////////////////////////////////////////////////////////////////////////////////////
   final class CacheCheckTask extends AsyncTask {
        /**
         * The screen whose playlist and services are inspected; doInBackground dereferences it at
         * once, so it must be set before execute.
         */
        Radio66589 activity;

        /**
         * Brings the cache entries of the playlist in line with the settings and with what the
         * player is doing, off the main thread. Finished entries are marked incomplete when
         * keep-cache is off or their file is gone, queued downloadable items are fetched when
         * auto-download is on, and the current track's entry is set to streaming, playing or
         * paused. Returns whether any entry changed so onPostExecute knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean flag;
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                changed = false;
                flag = AppSettings.isKeepCacheEnabled();
                boolean autoDownload = AppSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, the current-item test compares
                    // against AudioItem.empty() instead of the service's track.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item so onStop's cancel(true) ends the
                    // scan early.
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem item = activity.playlist.itemAt(j);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: keep-cache on with the file present leaves a finished
                                // entry alone; the same entry after its file was deleted, or with
                                // keep-cache off, is marked incomplete and changed becomes true.
                                if (cacheItem.finished && (!flag || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(uri))).exists()))
                                {
                                    activity.audioCacheService.markComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only QUEUED entries are auto-downloaded, and live sources and
                                // items that are not downloadable are skipped.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else
                                if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameAsService || !matchesCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player state; a stopped player
                            // leaves the entry as it is.
                            if (sameAsService && matchesCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else
                {
                    int count;
                    // Without a bound player only the finished-file check runs; playing and
                    // streaming marks are left untouched.
                    count = activity.playlist.size();
                    for (int l = 0; l < count && !isCancelled(); l++)
                    {
                        AudioItem item = activity.playlist.itemAt(l);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).finished &&
                                    (!flag || activity.audioCacheService == null || uri == null || uri.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(uri))).exists()))
                            {
                                activity.audioCacheService.markComplete(uri, false);
                                changed = true;
                            }
                        }
                    }

                }
            } else
            {
                // Without both a playlist and the cache service nothing is inspected and false is
                // returned.
                flag = activity.playlist != null;
                changed = false;
                if (flag)
                {
                    flag = activity.audioCacheService != null;
                    changed = false;
                }
            }
            // The task is a raw AsyncTask, so the flag travels as Object and onPostExecute casts
            // it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed;

            changed = (Boolean)result;
            
            if (!isCancelled())
            {
                // The list is redrawn only when an entry changed and the list view exists.
                if (changed.booleanValue() && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitleText, kept even when no title view is found; it is saved
     * with the instance state and compared with no_track to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Dark swatch colour from onToolbarSwatchReady, used as the background of the controls.
     */
    private int toolbarColor;
    /**
     * -1 marks the colour theme as not yet loaded; onCreate fills it once.
     */
    int colorTheme = -1;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first bind completes, and it stays set across onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound;

    /**
     * The context-menu download and delete actions send intents to AudioCacheService instead when
     * this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    private CacheLoader playlistWorker;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * The list shown by the adapter; after onServiceConnected it can be the very object held by
     * AudioService, so changes to its index or modes also reach the service.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays exist; it selects the manager-based load path in
     * onCreate, the save in onStop and the reload in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; the spinner helpers act on it only
     * when it is set.
     */
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and restored
     * from the instance state.
     */
    private boolean refreshActionPending;
    private boolean autoPlayPending;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStop nulls trackTitleView and seekBar, and playTrackAt nulls trackTitleView, so the
     * helpers look them up again; updateNowPlayingUi uses a null title view as its cue to refresh
     * the title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Ringtone kind 1, 2 or 3 and the row waiting on a permission; -1 means nothing is pending.
     * The two are always set and cleared together.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerMode audioSourceMode = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, which replaces its text before each show.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors derives them from the toolbar theme or the palette
     * colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Each flag both adds its context-menu entry and allows the matching action in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;

    /**
     * Set whenever bindService is called from onStart or playTrackAt and cleared in onStop after
     * unbindService; it keeps onStart from binding twice.
     */
    private boolean bindPending = false;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Stores the request, then sets the sound at once when storage write permission is already
     * granted, shows a rationale dialog when the system says one is due, or requests the
     * permission directly. The ringtone kind 1, 2 or 3 doubles as the permission request code,
     * which onRequestPermissionsResult maps back to TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private void startSetRingtoneFlow(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        int permResult = ContextCompat.checkSelfPermission(Radio66589.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permResult == PackageManager.PERMISSION_GRANTED) {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here only on the granted path; the dialog and request paths keep the values
            // until the user answers.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio66589.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is the request code, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and reads
                                        // pendingItemIndex for the row.
                                        ActivityCompat.requestPermissions(Radio66589.this,
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                        pendingRingtoneType);
                                        break;

                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // The user was never asked for permission to perform the operation
                // Ask the user to give the required permission
                ActivityCompat.requestPermissions(Radio66589.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        ringtoneType);
            }
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAge as its age limit in
     * milliseconds; onCreate passes one day normally and 0 while track info is being restored, and
     * onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.LOAD", null, Radio66589.this, Radio66589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66589_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * False for null and for the uri held in lastBadUri, so a live stream whose status could not
     * be read is not queried again; onPrepareDialog then shows the item with empty stats instead.
     */
    private boolean isNewUri(String uri) {
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * Item whose info is being fetched while dialog 3 shows; it is saved with the instance state
     * so the fetch starts again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
     * showTrackInfo.
     */
    Cancellable trackInfoTask;
    /**
     * volatile so a write made on another thread is seen by isNewUri; saved with the instance
     * state so the skip survives recreation.
     */
    volatile String lastBadUri;
    /**
     * True while dialog 2 is up; its OK button and cancel clear it, and onSaveInstanceState uses
     * it to decide whether to read the scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Description scroll offset saved with the instance state and applied when dialog 2 is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; an empty or null one hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Called when a fetch finishes. It clears the task and pending item, then on the main thread
     * swaps progress dialog 3 for info dialog 2. Stats with content add the stream title and a
     * listener summary; null or empty stats keep the plain item title and an empty summary, which
     * hides that section.
     */
    void showTrackInfo(AudioItem audioItem, ListenerStats s) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        final ListenerStats stats = s;
        final AudioItem item = audioItem;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String divider = System.getProperty("line.separator");

                    if (stats == null || stats == ListenerStats.empty() ) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: an item titled Jazz FM with stream title Song gives Jazz FM,
                        // two line separators, then Song; an empty stream title leaves only Jazz
                        // FM.
                        if (stats.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + divider + divider + stats.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 selects the offline text and any other value the online
                        // text, followed by current, peak, maximum listeners and bitrate, one per
                        // line.
                        trackInfoShoutcast = (
                            stats.status != 0 ? getString(com.mivorio.dev137436.app228491.R.string.metadata_status_online) : getString(com.mivorio.dev137436.app228491.R.string.metadata_status_offline)) +
                            divider +
                            getString(com.mivorio.dev137436.app228491.R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) +
                            divider +
                            getString(com.mivorio.dev137436.app228491.R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) +
                            divider +
                            getString(com.mivorio.dev137436.app228491.R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) +
                            divider +
                            getString(com.mivorio.dev137436.app228491.R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    }

                    // Artist, album and year are cleared on each call, so dialog 2 hides those
                    // sections for every item shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Utility methods
    /////////////////////////////////////////////////////////////////////////////////////////////

    private String buildTitleText(AudioItem item) {
        // Builds the share text for an item. Title "Song", artist "Band" and year "1999" give
        // "Song (Band, 1999)", and URL items get their uri appended. With no title the uri alone
        // is used, and the result is wrapped in the listening_to string; an item with neither gives
        // "", so the caller falls back to the app name.
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With only album and year the text is Song (Album, 1999); a year alone gives Song
                // (1999), and artist with year gives Song (Band, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " ";
                    title += "(";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is only set on a device with telephony; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An index of -1, as left by a cleared pending request, fails isValid and ends in
                // the could-not-get-item toast.
                if (playlist.isValid(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(Radio66589.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio66589.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(Radio66589.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(Radio66589.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio66589.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio66589.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored, which lets setPlaylistMode and setRepeatMode pass null
     * to stay silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio66589.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play and pause share one slot and exactly one of the found buttons is visible. Pause shows
     * only when the caller reports playing and the service holds this screen's list, so playback
     * of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException, so callers must pass one of the three TYPE_ constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Writes the order onto both this screen's list and the service's list, which may be the same
     * object, then stores its enum name under PLAYLIST_MODE in the shared AudioActivity
     * preferences with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playlistMode, String message) {

        if (playlist != null) {
            playlist.playbackOrder = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playlistMode;
        }

        // Save the state
        SharedPreferences savedState =
                getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service is told through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the state
        SharedPreferences savedState =
                getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitleText(String text) {
        // Stored even when no view is found, so onSaveInstanceState still keeps the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looks the time view up lazily; with no view the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so it must tell them apart by its which
     * argument; a back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio66589.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Used when the app may not write system settings. On OK it opens the system settings screen
     * for this package with request code RESULT_SET_RINGTONE_ACTIVITY, and onActivityResult
     * resumes startSetRingtoneFlow with the stored kind and row once the grant is there.
     */
    private void startWriteSettingsFlow(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        // Ask for permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
                            startActivityForResult(intent, RESULT_SET_RINGTONE_ACTIVITY);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode. With no
     * playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
     */
    private void setRepeatModeFromUi() {
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
        }
    }

    /**
     * The playlist's order, else the service's, else SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playlistMode = null;

        if (playlistMode == null) {
            // The service is consulted only when no list exists, so a list whose order field is
            // null makes this return null.
            if (playlist != null) {
                playlistMode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaybackOrder();
            }
            else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * A colour of -1 means no palette colour: the text colour then comes from the toolbar theme,
     * or keeps its previous value when the theme attribute is missing. The secondary colour is a
     * blend from the toolbar theme, else equal to the text colour. The play, pause and stop icons
     * are tinted with SRC_IN and both text views recoloured.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio66589.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(Radio66589.this, toolbarTheme));
            }
        }
        else {
            this.textColor = color;
        }

        secondaryColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(Radio66589.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getBlendedColor(
                    ThemeUtils.themedContext(Radio66589.this, toolbarTheme), this.textColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.textColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.textColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime grant is needed to write settings, so true is returned
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Selects index in the list, then, when the adapter has an item there and the service is set,
     * hands the list to the service and sends its play action with TRACK_INDEX. The title view is
     * dropped so the next update refreshes it; without a connection the same intent is used to
     * bind, otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        if( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already exist; onCreate sets it before any caller can run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if( adapter != null ) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this screen's; false when either side is
     * missing. The receivers and UI updates use it to ignore another screen's playback.
     */
    private boolean isServicePlayingPlaylist() {

        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePl = audioService.getPlaylist();
            if (servicePl != null) {
                Playlist.ensureLoaded();
                // When the service list is not equal to playlist but is the same list, the
                // service's track is located in the new list: by the service's index while it
                // still points at the current item, else by item, else by uri. Example: the
                // service is on index 4 but its track is now at 2, so indexOf returns 2 and that
                // index is selected.
                if (!servicePl.isEqualTo(playlist)) {
                    if (!servicePl.isSameAs(newPlaylist)) {
                        // A service playing an unrelated list is left untouched; setPlaylist is
                        // not reached.
                        return;
                    }
                    int index = servicePl.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePl.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied onto the new list so savePlaybackState stores the
                // right playerState.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list, so an idle service adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context-menu
     * creator, else swaps its playlist. The row saved by savePlaybackState under listIndex is
     * scrolled to, 0 when nothing was saved.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Radio66589.this, Radio66589.this,
                        Radio66589.this, playlist,
                        com.mivorio.dev137436.app228491.R.layout.audio_list_row_radio66589));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                int index = savedState.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending autoplay starts track 0 when the service reports something loaded, or is
            // paused on another list; the flag is cleared either way so it is tried once.
            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameAsService = playlist.isSameAs(serviceList);
                if (audioService.isLoaded() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds a playlist carrying this screen's id, order and owner class, publishes it as the
     * manager's current list, and asks the manager to fill it from the four track resource arrays
     * and save it to the JSON file afterwards. The refresh spinner starts now and is stopped by
     * the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio66589_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio66589/radio_playlist_228491_137436_66589";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        // Repeat starts OFF here; PlaylistManagerReceiver copies the previous repeat mode over it
        // when the result arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio66589_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", R.array.Radio66589_track_files);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio66589_track_titles);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio66589_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio66589_track_types);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66589_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Does nothing unless the service holds this screen's list. With a track it shows the
     * position, 0:00 for -1, and starts progressTask when playing; the title is taken from the
     * service only when the title view has not been looked up, as after onStop or playTrackAt.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || isServicePlayingPlaylist() == false) {
            return;
        }

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitleText(audioService.getTrackTitle());
            }

            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else {
                setCurrentTimeText("0:00");
            }

            // The time view was looked up by setCurrentTimeText just above, so it is set whenever
            // the layout has one.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressTask, 1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set just
     * before the SAVE intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.action.SAVE", null, Radio66589.this, Radio66589_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66589_playlist.json");
        Radio66589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears a remembered request so a later menu creation does not start the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and with a playlist its
     * player state name and current track, in this activity's private preferences;
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int playlistIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", playlistIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen opened by startWriteSettingsFlow.
     */
    private final int RESULT_SET_RINGTONE_ACTIVITY = 50;

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        // The result code is not read; canWriteSettings alone decides whether the pending ringtone
        // request resumes or is dropped.
        switch (request) {
            case RESULT_SET_RINGTONE_ACTIVITY:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        startSetRingtoneFlow(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the list and its current index to the service, 0 without a list. Prev and next go
     * through the service while it holds this list, otherwise they move the list's own index and
     * redraw. Shuffle toggles the order and repeat cycles its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev137436.app228491.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", (playlist != null ? playlist.currentIndex() : 0));
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev137436.app228491.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev137436.app228491.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(com.mivorio.dev137436.app228491.R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(com.mivorio.dev137436.app228491.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev137436.app228491.R.id.indicator_repeat) {
                setRepeatModeFromUi();
            }
        }
    }

    /**
     * Context menu items carry the row position as item id and the action as group id. The groups
     * must match those added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result;
        // An item id of -1 is not a row, so the superclass handles it.
        if (position == -1) {
            result = super.onContextItemSelected(item);
        } else {
            result = true;
            switch (item.getGroupId()) {
                // Kinds 1 to 3 first need permission to write settings; without it the settings
                // screen is opened and the request resumes in onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(1, position);
                        } else {
                            startWriteSettingsFlow(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        // Ask the user to give this app permission to set settings
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(2, position);
                        } else {
                            startWriteSettingsFlow(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        // Ask the user to give this app permission to set settings
                        if (canWriteSettings()) {
                            startSetRingtoneFlow(3, position);
                        } else {
                            startWriteSettingsFlow(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        String title = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                title = buildTitleText(audioItem);
                                if (title.length() == 0) {
                                    // Falls back to listening_to with the app name when the item
                                    // has neither title nor uri.
                                    title = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Radio66589.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio66589.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item is parked in pendingTrackInfoItem and dialog 3 is shown;
                // onPrepareDialog starts the fetch from it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // 11 downloads with autoplay and 12 downloads without, through the bound cache
                // service when available, else by a DOWNLOAD intent carrying the matching AUTOPLAY
                // flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the track the service is playing from
                // this list; for any other row nothing happens.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                        boolean playThis = sameAsService && playlist.isPlayingAt(position);
                        if (playThis) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        // Force each cached position to reset to zero
                        boolean playThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                        // For the playing row the service's own position is reset as well; any
                        // other row only has its cache entry zeroed, which needs the cache
                        // service.
                        boolean changed = false;
                        if (playThis) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.pathAt(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.pathAt(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy, by a DELETE intent when the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Inflates the controls into their stub, wires the buttons and list, restores track-info and
     * menu state, then obtains the playlist: through the manager when the resource arrays make it
     * expandable, else by building it straight from the arrays. When the manager is already
     * loading, only the flags are recomputed and the spinner resumed, and the receiver delivers
     * the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio66589_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set a layout ID to complete the inflation operation.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorTheme == -1){
            colorTheme = AppInfo.getColorTheme(this);
        }

        boolean fMustShowProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch or open info dialog makes the load below use a max age of 0 instead
            // of one day.
            fMustShowProgress = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay starts off for each new instance; onServiceConnected and refreshPlaylistView
        // are the places that act on it.
        autoPlayPending = false;

        if (!Radio66589_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio66589_track_types, R.array.Radio66589_track_files);
            if (playlistExpandable) {
                // Expandable playlist
                refreshActionPending = true;
                startPlaylistLoad(!showingTrackInfo && !fMustShowProgress ?
                        DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                // A list without the track resource arrays is built directly and shown at once,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio66589/radio_playlist_228491_137436_66589";
                builder = builder.withResources(Radio66589.this, R.array.Radio66589_track_files, R.array.Radio66589_track_titles,
                            R.array.Radio66589_track_descriptions, R.array.Radio66589_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.playbackOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // Without saved state the flags are recomputed from the arrays; with saved state the
            // values restored above are kept.
            if (savedInstanceState == null) {
                refreshActionPending = playlistExpandable =
                        Playlist.hasResourceFiles(this, R.array.Radio66589_track_types, R.array.Radio66589_track_files);
            }
            if (Radio66589_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Ensure that the right volume button control volume when this activity is showing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display a banner ad for the content
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects theme colours; onToolbarSwatchReady later passes the palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio66589_activity_title);
    }

    /**
     * Managed dialogs: 2 is the track-info view, whose inflated layout is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and 3 is an indeterminate progress dialog shown
     * while a fetch runs. Cancelling 3 cancels the fetch and removes the dialog so it is built
     * anew for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog alert;

        switch(dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev137436.app228491.R.layout.audio_track_info, null);

                alert = new android.support.v7.app.AlertDialog.Builder(Radio66589.this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                alert = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                alert = super.onCreateDialog(dialogId);
                break;
            }
        }

        return alert;
    }

    /**
     * Share is shown as an action with its icon only when shareMenuEnabled, and refresh is kept
     * only when refreshActionPending; a spinner requested earlier is started now that
     * refreshMenuItem exists. The superclass three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev137436.app228491.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev137436.app228491.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.mivorio.dev137436.app228491.R.id.share);
        }

        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running track-info fetch and drops the service reference so later code sees no
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Share builds listening_to text from the service's title and uri, or from the playlist's
     * current item when the service has no track, falling back to the app name. Refresh saves the
     * scroll row and expands the list again. The shuffle items leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.share) {
            String msg = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                // The no_track placeholder is not shared as a title; a uri can still be.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }

                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.showsUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += trackItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                msg = buildTitleText(playlist.currentItem());
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(Radio66589.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
        }

        // If we found a handler then we handled the item and don't need the default processing.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state on every pause so refreshPlaylistView can
        // restore them.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the title, using track_has_no_title when empty, and shows each of the
     * artist, album, year, listener and description sections only when its text is non-empty. For
     * dialog 3 it starts the fetch for pendingTrackInfoItem: live streams use MetadataFetchTask
     * unless the uri failed before, assets are read from the playlist folder, and other items use
     * RemoteInfoTask; each path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the restored offset
                        // can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if(audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A uri recorded as bad skips the network fetch and shows the item with empty
                    // stats.
                    if (isNewUri(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.MediaCallbackListener() {
                            @Override
                            public void onResolveError(String uri, int whatFailed) {
                                // The failure then arrives as onTrackResolved(ListenerStats.empty()).
                            }

                            @Override
                            public void onTrackResolved(ListenerStats stats) {
                                // Remember a stream whose status page could not be read
                                if (stats == ListenerStats.empty()) {
                                    lastBadUri = audioItem.uri;
                                }
                                showTrackInfo(audioItem, (stats != null) ? stats : ListenerStats.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, ListenerStats.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoCallback callbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        trackInfoTask = task;

                        try {
                            String fileName = audioItem.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            // Example: folder music and uri a.mp3 open the asset music/a.mp3; an
                            // empty or null folder opens a.mp3.
                            if (directory != null && !"".equals(directory)) {
                                fileName = directory + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset still produces the dialog, with empty stats, posted
                            // so it runs after this prepare call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else {
                // No pending item, such as after a restore without one, means there is nothing to
                // fetch, so the progress dialog is removed on the next loop and the failure shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio66589.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds passed by startSetRingtoneFlow; an empty grant
     * array, as for an interrupted request, counts as denied. The pending request is cleared
     * whatever the outcome, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list returning from the background, an EXPANDED manager status
        // triggers a fresh expansion and SAVED a load with a one-day max age; other statuses
        // change nothing.
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio66589_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fields onCreate reads back, so the key names must match there. The description
     * scroll offset is saved only while dialog 2 shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is under way, so onCreate reads null otherwise.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info view
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService once per start and registers the playback, ringtone and playlist-manager
     * receivers, each guarded by its null field so a repeated onStart does not register twice;
     * onStop unregisters them and nulls the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        audioSourceMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this, AudioService.class);
            // The same player type value this screen assigns to audioService.playerType.
            intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app228491.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app228491.Radio66589.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService stays set from an earlier connection until onDestroy, so the controls can
        // be refreshed before the new bind connects.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only for an expandable list and only when the manager is not already saving.
        if (playlistExpandable && !Radio66589_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (bindPending) {
            // serviceBound is cleared with it, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blink and the time updates stop with the screen; onStart and onServiceConnected
        // start them again.
        if (currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressTask);
        }

        // Dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDarkColor, int paletteColor) {
        // A dark swatch of -1 means none and keeps the controls' background; the palette colour
        // goes to applyThemeColors, where -1 selects theme colours.
        if (swatchDarkColor != -1) {
            toolbarColor = swatchDarkColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paletteColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if( index >= 0 ) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its action as group id and the row as item id, matching
     * onContextItemSelected. The ringtone entry also needs telephony, mirroring the check in
     * setRingtoneFromItem, and an invalid row adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValid(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
