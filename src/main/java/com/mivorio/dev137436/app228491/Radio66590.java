/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while AudioCacheService tracks downloaded copies and a playlist manager service loads, expands
 * and saves the playlist in the background. onCreate builds the controls and list, then either
 * builds the playlist at once from resource arrays or asks the manager for the cached JSON; the
 * manager's broadcasts reach PlaylistManagerReceiver, which installs the result and hands it to
 * the player. onStart binds the player and registers the broadcast receivers, and onStop undoes
 * each step, so the two must stay paired. The fields playlist and audioService are shared by every
 * handler, and pendingRequestCode with pendingPosition carry a ringtone request across the
 * permission dialogs, the settings screen and their callbacks.
 */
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

/**
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate, as the row
 * click listener (onTrackSelected) and as the context menu builder for playlist rows, because
 * updateAdapter passes this activity to PlaylistAdapter in both roles.
 */
public class Radio66590 extends MivorioActivity
                implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                            PlaylistAdapter.ContextMenuCreator {

    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents, so what an expansion or a
     * save writes is what the next LOAD reads back.
     */
    private static final String CACHED_PLAYLIST_NAME = "Radio66590_playlist.json";
    /**
     * Selected on AudioCacheService as soon as cacheConnection connects, before any hasItem,
     * getItem or download call made through that service.
     */
    private static final String CACHE_NAME = "Radio66590_cache.dat";
    private static boolean firstRun = true;
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getEventName, which gives
     * "radio_event".
     */
    private static final String CHOOSER_TITLE = "Radio";
    /**
     * Shared preferences file that holds the shuffle and repeat choices. Scroll position and
     * player state go instead to getPreferences, which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app228491.AudioActivity";
    /**
     * Dialog ids for showDialog. DIALOG_TRACK_INFO_PROGRESS is shown first, and its
     * onPrepareDialog starts the metadata fetch; showTrackInfo later removes it and shows
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys written by savePlaybackState: the player state name, the playlist's current index and
     * the first fully visible row. updateAdapter reads LIST_INDEX_KEY back to restore the scroll
     * position.
     */
    protected static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Codes 1 to 3 pick the sound type: ringtone, notification or alarm. The same value is kept in
     * pendingRequestCode and is checked again in requestStoragePermission and in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it before resuming the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Static, so every instance of the activity shares one helper; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentHelper parentReachability = new MivorioActivity.ParentHelper();
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Stays -1 until onCreate reads it from AppInfo. It is passed to AppInfo.getName when a share
     * text falls back to the app name.
     */
    int colorTheme = -1;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingPosition this holds a ringtone request while dialogs and system screens
     * are up. Each denial, cancel or completion path resets both to -1, and onActivityResult only
     * resumes when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    private CacheLoader playlistHolder;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on the first call to showToast and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton play;
    private ImageButton pause;
    private ImageButton stop;
    /**
     * Starting text and tint colors. applyToolbarTheme replaces both from the toolbar theme or
     * from the swatch color.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or cancel
     * clears it. It is saved in the bundle, and while true onCreate loads the cached playlist with
     * no age limit.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is set only in onServiceConnected. serviceBinding is set before every
     * bindService call, so onStart does not bind twice and onStop knows that unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Each flag gates one context menu entry and its handler. All start false, and while false the
     * entry is not added and a selection of that group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    /**
     * When true, the next updateAdapter or service connection that finds both a playlist and a
     * service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh progress should show while the menu item does not exist yet;
     * onCreateOptionsMenu replays it through showRefreshAction. It is also saved in the bundle
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays list files; it gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Item whose details are being fetched. It is parcelled into the bundle, and its presence
     * after a restore stops onCreate from using the one-day cache age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo and the failure paths drop it.
     */
    Cancellable trackInfoTask;
    /**
     * Last live stream address whose metadata fetch failed. isNewUri refuses to fetch it again, so
     * reopening its info shows empty statistics at once. It is saved under "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * Scroll offset of the info dialog. showTrackInfo resets it to 0, onSaveInstanceState captures
     * it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and
     * the bundle carries them across recreation; an empty or null value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Toggled on each blinkTask run, so the time text alternates between visible and invisible
     * while paused.
     */
    private boolean blinkOn = false;
    private View trackInfoView;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is not found. Receivers
     * compare it with the no_track string, and it is restored into the title after recreation.
     */
    private String statusText;
    /**
     * Made on the thread that constructs the activity, so posting to it moves dialog and toast
     * work from fetch callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Screen rotation read from the default display during onCreate.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. It decides which playlist the service and the activity share
     * once the binding completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the binder's serviceRef; the null checks below allow for
            // get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons before the playlist handoff, and starts the blink
            // when the service is paused on this playlist.
            updateNowPlaying();
            if (audioService != null &&
                isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Three outcomes: an empty service receives the activity's playlist, a service already
            // holding the same playlist replaces the activity's copy with its own updated one, and
            // a service holding another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a playlist, so activity will play
                    // and send the playlist to the service.
                    audioService.setPlaylist(playlist);
                    // playerType 3 goes with every setPlaylist in this class; autoplay is switched
                    // off so handing over a playlist does not start playback.
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use service playlist, which is updated
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    // Update UI
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the service connected plays the first track now, and
                // only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays true here, so onStop still unbinds and onStart does not bind a
            // second time; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Connecting stores the service and selects this activity's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache(CACHE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cached playlist holder belongs to the cache binding, so losing the cache service
            // drops it.
            playlistHolder = null;
        }
    };

    /**
     * Only the activity keeps this reference; onStop cancels the task and clears it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Background pass that makes the cache's per-track state agree with files on disk and with the
     * player. The activity field must be assigned before execute, because doInBackground reads it
     * unguarded. The result is a Boolean that says whether any cache entry changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio66590 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // With no playlist or no cache service, nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isKeepCacheEnabled is false, fileExists is always false below, so every
                // finished entry is marked incomplete even if its file is present.
                boolean cleanCache = AppSettings.isKeepCacheEnabled();
                boolean queueDownloads = AppSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // For another playlist, nowPlaying is AudioItem.empty(). isNowPlaying is only
                    // acted on together with isCurrentPlaylist, so tracks of another playlist
                    // never get a live state here.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.playlist.size();
                    // Each iteration checks isCancelled, so the cancel from onStop ends the loop
                    // between tracks.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlaying);

                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

                                // A finished entry keeps its cached mark only when keeping the
                                // cache is enabled and the file exists. For example, with the
                                // setting on and the file deleted, markComplete(path, false) runs
                                // and the row is redrawn.
                                if (cacheItem.finished) {
                                    // Clear the cached flag unless the file is confirmed to exist
                                    boolean fileExists = cleanCache && activity.cacheFileExists(trackPath);
                                    if (!fileExists) {
                                        activity.audioCacheService.markComplete(trackPath, false);
                                        playlistChanged = true;
                                    }
                                }

                                // If the track was on the queue for automatic download,
                                // start the download.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams. The
                                // call passes false for both flags, as the context menu's plain
                                // download does.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The track _might_ be playing as part of a different playlist.
                                    // Ensure we correctly display the state for this playlist.
                                    if (!isCurrentPlaylist || !isNowPlaying) {
                                        activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // This runs after the reset above, so the current track of the current
                            // playlist ends with STREAMING, PLAYING or PAUSED taken from the
                            // service. If the service is neither playing nor paused, the entry
                            // keeps whatever state it had.
                            if (isCurrentPlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackPath, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String trackPath = item.uri;
                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);

                                if (cacheItem.finished) {
                                    boolean fileExists = cleanCache && activity.cacheFileExists(trackPath);
                                    if (!fileExists) {
                                        activity.audioCacheService.markComplete(trackPath, false);
                                        playlistChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, as after onStop, leaves the list alone; otherwise any change
            // redraws every row.
            if (!isCancelled()) {
                Boolean playlistChanged = (Boolean) result;
                if (playlistChanged && activity.recyclerView != null) {
                    // Tell the list control to update everything
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each run flips the time text between visible and invisible. startBlink runs it when playback
     * pauses, and showTimeAndStopBlink stops it and leaves the text visible.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service position, then reposts itself after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop.
     * updateNowPlaying starts it, and onStop removes it from the time view.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1: position unknown
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when there is one and through the
                        // time view otherwise.
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. For title "Song",
     * artist "A" and year "1999" it gives "Song (A, 1999)", and an item with a shareable URL gets
     * " " plus its path appended. With no title it uses the path. An item with neither, or a null
     * item, yields "" unwrapped, so the caller falls back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            // A title, even with no artist, album or year, is used as it stands; only a missing
            // title falls back to the path.
            if (trackTitle != null && trackTitle.length() > 0) {
                // Only show artist, album and year if set
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistSet = artist != null && artist.length() > 0;
                boolean albumSet = album != null && album.length() > 0;
                boolean yearSet = year != null && year.length() > 0;

                // The parenthesis lists the set fields in order, artist, album and year, separated
                // by ", ". For album "B" and year "1999" with no artist it gives "Song (B, 1999)",
                // and for the year alone "Song (1999)".
                if (artistSet || albumSet || yearSet) {
                    String info = trackTitle + " (";

                    if (artistSet) {
                        info += artist;
                        if (albumSet) {
                            info += ", " + album;
                        }
                        if (yearSet) {
                            info += ", " + year;
                        }
                    }
                    else if (albumSet) {
                        info += album;
                        if (yearSet) {
                            info += ", " + year;
                        }
                    }
                    else if (yearSet) {
                        info +=  year;
                    }
                    info += ")";

                    trackTitle = info;
                }

                // Items that report showsUri get their path after a space, for example "Song (A) "
                // followed by the path.
                if (item.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // No track title, only show file name
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        String nowPlayingText = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlayingText;
    }

    /**
     * Returns "Radio", the same constant getEventName lowercases.
     */
    protected String getActivityTypeForAnalytics() {
        return CHOOSER_TITLE;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio66590_activity_title);
    }

    /**
     * The playlist position is passed on to setRingtoneOfType. Both
     * values are kept in the pending fields so the permission callbacks can resume, and -1 in
     * either field means nothing is pending.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Three paths: a denied permission with a rationale shows an explanation dialog first; a
        // denied one without a rationale asks the system at once and continues in
        // onRequestPermissionsResult; a granted one sets the sound now and clears the pending
        // fields.
        if (ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog explaining why permission is required
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode at the
                                        // moment of the tap, which still holds the requestCode
                                        // stored above.
                                        ActivityCompat.requestPermissions(Radio66590.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button, drops the pending request, so a
                                    // later permission result has no position to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Codes other than 1 to 3 set nothing but still clear the pending fields.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to read the cached JSON if it is younger than maxAge milliseconds.
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * makes PlaylistManagerReceiver rebuild the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.LOAD", null,
                                        Radio66590.this, Radio66590_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_NAME);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * Called by the fetch callbacks. The task and the pending item are cleared before the post,
     * and the dialog work runs through the handler whatever thread calls in. The order inside
     * matters: the progress dialog is removed, the fields are filled and the scroll is reset
     * before showDialog runs onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stats);
                    // Show the info dialog after metadata has been retrieved
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Sets the order on the activity's playlist and also on the service's playlist, which may be a
     * different object, then saves the enum name under PLAYLIST_MODE_KEY. commit writes
     * synchronously. Menu callers pass null and get no toast; the shuffle indicator passes a
     * message.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, order.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the activity's playlist through its
     * field; the name is saved under REPEAT_MODE_KEY in the same file as the shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns player broadcasts into changes to the title, time, seek bar and buttons. Every
     * broadcast is ignored while the service plays a playlist other than this activity's, so
     * another screen's playback never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a null or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button at once and resets the progress to 0:00
                    // before the track has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stopped player blanks the title, unless it already shows the no_track
                    // text, which stays as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTimeAndStopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        break;
                    // Pausing leaves the time where it stopped and starts the blink; Preparing,
                    // Stopped and Playing all end the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, so the per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0, which shows 0:00.
                if (seekBar != null) {
                    int offset = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setTimeText(TimeFormatter.format(offset));
                } else {
                    int offset = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(offset));
                }
            } else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text is blanked while the player is
                // stopped and the title is not no_track, which matches what the Stopped state
                // does.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists that the manager service loaded or expanded, and hides the refresh
     * progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the comparison is with the
                // old playlist. The new one goes to the service only if the service had no
                // playlist or was playing the old one.
                boolean loadingServicePlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist keeps the repeat mode shown until now and the playback order
                // from getShuffleMode().
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                // The manager hands results over through a static slot rather than the intent; a
                // null slot leaves the current playlist in place.
                Playlist newPlaylist = Radio66590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    // attachPlaylist runs while the field and newPlaylist are the same object. It
                    // copies the service's current track and state into the new list, or returns
                    // early when the service plays something else.
                    attachPlaylist(playlist);
                    updateAdapter();
                    // Writes the loaded playlist back to the cache file through the manager's SAVE
                    // action.
                    savePlaylist();
                    // attachPlaylist can return without handing over; this line hands the new
                    // playlist to the service whenever the service had no playlist or held the old
                    // one.
                    if (loadingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null &&
                        isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load cached playlist from previous run
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED, but with no save here, since the EXPAND intent
                // carried SAVE_AFTER_EXPANDING, and no title refresh. The refresh progress is
                // hidden even when the slot holds no playlist.
                boolean loadingServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder newPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Radio66590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackOrder = newPlaylistMode;
                    attachPlaylist(playlist);
                    updateAdapter();
                    if (loadingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, which is to hide the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside touches, and each caller clears the pending request
     * there.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                                                .setNegativeButton(android.R.string.cancel, clickListener)
                                                .setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Picks the foreground color, then derives tintColor by blending it with the toolbar theme.
     * The play, pause and stop icons are filtered with SRC_IN and both text views are recolored.
     * When the theme attribute resolves to 0, the previous textColor is kept.
     */
    private void applyToolbarTheme(int textColor) {
        // -1 means the text color is taken from the toolbar theme
        if (textColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.textColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(this, theme));
            }
        } else {
            this.textColor = textColor;
        }
        tintColor = this.textColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getBlendedColor(ThemeUtils.themedContext(this, theme), this.textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE returns false; the ringtone context entry is
     * then hidden and a ringtone request is refused with a toast.
     */
    private boolean isCellularCapable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service counts as capable
        boolean isCellularDevice =
                tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellularDevice;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and it reports back with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOfType(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValid(position) ? playlist.itemAt(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live feed cannot be set as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, which surfaces
     * inside the toast builders of setRingtoneOfType.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The view is looked up lazily and cached; onStop and playTrack drop it so the next call finds
     * it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False when there is no service, no playlist, or the service's playlist is not the same as
     * this one. Receivers, buttons and prev/next all branch on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The looked-up time view is cached here, and progressTask, the blink and onStop all depend on
     * that cached reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Does nothing until the service is bound and playing this playlist. The title is fetched only
     * when trackTitleView was dropped, as after playTrack or onStop. setTimeText finds the time
     * view before the progress loop is posted, so the loop starts whenever the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int initialPosition = audioService.getPosition();
                if (initialPosition != -1) {
                    setTimeText(TimeFormatter.format(initialPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTask, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A service playing another playlist counts as not playing here. Exactly one of play and pause
     * is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            if (isPlaying) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }
        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            if (isPlaying) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up once onStop has dropped it, then returns it and the time text to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * NO_POSITION, as when no row is completely visible, is stored as row 0. The player state name
     * and current index are written only when a playlist exists, and all values go in one commit.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    int currentTrack = playlist.currentIndex();
                    editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Order comes from the activity's playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playbackOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * The adapter is created once with this activity as click listener and context menu creator;
     * later calls only swap its playlist. The saved row is scrolled to each time. A pending
     * refresh plays track 0 when the service reports it is loaded, or when it is paused on another
     * playlist; without a playlist or a service the flag waits for onServiceConnected.
     */
    void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_radio66590));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isLoaded() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the service's place onto a new copy of the playlist. If the service plays a different
     * playlist, it returns without handing anything over. The current index is copied when it
     * still points at the service's current item; otherwise the item is searched for by identity
     * and then by URI. The playback state is copied before setPlaylist.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Select the track the service is on in the new playlist
                    int index = servicePlaylist.currentIndex();
                    // Example: the service is on index 3, but in the new list that track is now at
                    // 5. itemAt(3) differs from the current item, so indexOf finds 5; if only the
                    // address still matches, indexOfUri finds it.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that finds nothing (-1) leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that position and the
     * service exists, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. Without a service only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoplay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio66590.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", position);
                startService(intent);
                if (trackTitleView != null) {
                    // Dropping the cached view makes the following updateNowPlaying fetch the new
                    // track title.
                    trackTitleView = null;
                }
                // When not yet bound, the play intent itself is used to bind, and
                // onServiceConnected then refreshes the screen; when bound, the screen is
                // refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Gives "radio_event" from the lowercased chooser title.
     */
    private static String getEventName() {
        return CHOOSER_TITLE.toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this activity's id, the current shuffle order and repeat OFF,
     * and puts it in the manager's static slot before sending EXPAND with the four resource array
     * ids. The manager answers with PLAYLIST_EXPANDED or ERROR, and both hide the refresh progress
     * that this method shows.
     */
    private void loadPlaylistFromResources() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio66590_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder =  new Playlist.PlaylistBuilder(this);
        // Playlist parameters
        playlistBuilder.id =  "Radio66590/radio_playlist_228491_137436_66590";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClass = getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio66590_PlaylistManager.setCurrentPlaylist(playlist);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio66590_track_files);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio66590_track_titles);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio66590_track_descriptions);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio66590_track_types);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_NAME);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshAction();
    }

    /**
     * Without a menu item the request is remembered, and onCreateOptionsMenu replays it once the
     * item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred start, so a menu built later does not show the progress again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts this playlist in the manager's slot, then sends SAVE with the same file name that LOAD
     * reads.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.action.SAVE", null,
                this, Radio66590_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", CACHED_PLAYLIST_NAME);
        Radio66590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * The blink stops only once the time view has been found; before that, a started blink keeps
     * running.
     */
    private void showTimeAndStopBlink() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates audio_main; onCreate then replaces the music_controls stub inside it with
     * radio_controls.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored, so a row click without a valid position starts nothing.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is shown as an always-visible action only when shareMenuEnabled is set, and removed
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * progress requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled here, including the shuffle choices, are passed on to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.share:
                // Share text comes from the service's track title when it is not no_track, plus
                // the path for items that show it; otherwise from the playlist's current item
                // through buildNowPlayingText; otherwise from the app name. The service branch is
                // used even when the service plays another playlist.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem audioItem = playlist.currentItem();
                    title = buildNowPlayingText(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio66590.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll position is saved first so updateAdapter can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                loadPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle changes are applied but reported as unhandled, so the base class also
            // receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise the base
            // class gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Scroll position, player state and current index are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A background color of -1 is ignored; the text color is always forwarded, and -1 there means
     * the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // Every value saved here is read back in onCreate under the same key.
        super.onSaveInstanceState(icicle);

        if (pendingTrackItem != null) {
            // Save list item (AudioItem is Parcelable)
            icicle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        icicle.putString("LastBad7Html", lastBadUri);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up and its view exists;
        // onCreate's default of 0 covers the other cases.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    /**
     * Expandable playlists are checked again on return: a finished expansion is repeated from
     * resources, and a saved playlist is reloaded from the cache file. Any other status leaves the
     * playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio66590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // One day
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player with its START action and player type 3, unless a binding is already held
     * or pending. Each receiver is created and registered only when its field is null, and onStop
     * clears the fields, so the registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null,
                    Radio66590.this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playerIntentFilter = new IntentFilter("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED");
            playerIntentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.ERROR");
            playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, playerIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plIntentFilter = new IntentFilter("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plIntentFilter.addAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plIntentFilter.addAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plIntentFilter.addAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plIntentFilter.addAction("com.mivorio.dev137436.app228491.Radio66590.PlaylistManager.broadcast.ERROR");
            plIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, plIntentFilter);
            }
        }
        // Before the binding connects this does nothing; onServiceConnected repeats it.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio66590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling interrupts the task, and onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and its field nulled, so the next onStart registers it
        // again.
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
        showTimeAndStopBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressTask);
        }

        // Dropping the view references makes the next lookups find the views again after the
        // activity restarts.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The running fetch is cancelled and the service reference dropped, so callbacks that arrive
     * later find no pending item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Play sends the current index, or 0 without a playlist, with player type 3. Pause and stop
     * need only a service. Prev and next go through the service when it plays this playlist;
     * otherwise they move the local cursor and redraw. Shuffle toggles with a toast, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio66590.this, audioService.getClass());
                    int playerCurrentTrack = playlist != null ? playlist.currentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", playerCurrentTrack);
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio66590.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio66590.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio66590.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio66590.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() ==
                        Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id holds the playlist position, so onContextItemSelected can recover both. Invalid
     * positions get no menu at all, and ringtone also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValid(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellularCapable()) {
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

    /**
     * The position comes back from the item id, and -1 goes to the base class. Groups 1 to 3 first
     * make sure settings may be written, then continue through the storage permission to
     * setRingtoneOfType. Groups 11 to 19 act on the cache or the player for that row, and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled = true;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Without write-settings rights the settings dialog comes first;
                        // onActivityResult then resumes with requestStoragePermission using the
                        // stored code and position.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION,
                                    position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION,
                                    position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM,
                                    position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM,
                                    position);
                        }
                    }
                    break;
                // The row's share text is built like the share action's, and an item with no
                // usable text falls back to the app name.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(position);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only marks the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Group 11 downloads and plays, group 12 only downloads. Without a bound cache
                // service the same request goes as a DOWNLOAD intent carrying FROM_URI and
                // AUTOPLAY.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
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
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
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
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when this row is the one the service is
                // playing from this playlist; for other rows nothing happens.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Radio66590.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Radio66590.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restart: the playing row rewinds in the player and in the cache, while another
                // row only has its cached position set to 0 when the cache service is bound; the
                // list redraws whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                        boolean updateCache = false;
                        if (isNowPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.pathAt(position), 0);
                            }
                            updateCache = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.pathAt(position), 0);
                                updateCache = true;
                            }
                        }
                        if (updateCache) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of the possible parent activities, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the static helper shared by all instances.
     */
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Order matters: controls and list come before the bundle restore, because setTrackTitle and
     * updateAdapter need their views, and the playlist decision follows the restore because it
     * uses the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio66590_activity_title);

        // Set up buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // Inflate the view
            View inflated = stub.inflate();
            if (inflated == null) {
                // Cannot inflate, hide view holder
                stub.setVisibility(View.GONE);
            }
        }
        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        if (stop == null) {
            stop = (ImageButton)findViewById(R.id.stop);
        }
        if (stop != null) {
            stop.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so audio_main must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that
        // changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, while it still holds -1.
        if (colorTheme == -1) {
            colorTheme = AppInfo.getColorTheme(this);
        }

        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A refresh is never pending right after creation; only code paths that set it start track
        // 0.
        refreshPending = false;

        // Expansion age rules apply only when no track info dialog or fetch is being restored.
        boolean expandOnStart = !showingTrackInfo && !hasTrackInfo;

        // When the manager is idle, an expandable playlist is loaded from the cache file and
        // arrives by broadcast, while a fixed one is built here from the resource arrays and shown
        // at once. When the manager is busy, its broadcast delivers the playlist, and only the
        // flags and the progress are set here.
        if (!Radio66590_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio66590_track_types, R.array.Radio66590_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or no age limit while track info is pending
                long maxAge = expandOnStart ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Use current activity class name for PlaylistManager target class
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Playlist parameters
                builder.id =  "Radio66590/radio_playlist_228491_137436_66590";
                builder = builder.withResources(this, R.array.Radio66590_track_files,
                        R.array.Radio66590_track_titles,
                        R.array.Radio66590_track_descriptions,
                        R.array.Radio66590_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();
                playlist =  builder.build();
                updateAdapter();
            }
        } else {
            // After a restore the flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio66590_track_types, R.array.Radio66590_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio66590_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mediaAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, mediaAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme; onToolbarSwatchReady may recolor later.
        applyToolbarTheme(-1);
    }

    /**
     * The flag records that the activity is being recreated across a configuration change; onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll. OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog, while a fetch task exists, cancels the task and removes the
     * dialog so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so each showing of the progress dialog starts a new fetch, and
     * each showing of the info dialog refills its rows from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each row's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise. fillTrackInfo always empties artist,
                // album and year, so those rows appear only with values restored from the bundle.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide Artist field if no artist retrieved
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide Album field if no album retrieved
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide Year field if no year retrieved
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide Shoutcast field if no Shoutcast stats retrieved
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Hide Description field if no description available
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; before that the ScrollView cannot reach the saved offset.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Start retrieving track info while the progress dialog is shown
                final AudioItem item = pendingTrackItem;
                // Three routes: a live stream fetches listener statistics unless its address last
                // failed, an asset is read from the APK through AssetInfoTask, and anything else
                // goes to RemoteInfoTask. A missing pending item shows an error toast instead.
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewUri(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.MediaCallbackListener listener = new MetadataFetchTask.MediaCallbackListener() {
                                @Override
                                public void onTrackResolved(ListenerStats listenerStats) {
                                    if (listenerStats == null) {
                                        // Remember the failing address so it is not requested again
                                        lastBadUri = item.uri;
                                    }
                                    showTrackInfo(item, listenerStats);
                                }

                                // A failed fetch is reported here, before the empty statistics
                                // reach onTrackResolved.
                                @Override
                                public void onResolveError(String uri, int whatFailed) {
                                    lastBadUri = item.uri;
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The address failed before, so the info dialog opens at once with
                            // empty statistics and shows only the item's own title and
                            // description.
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback itemListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A null trackInfo means the lookup failed. The progress dialog
                                // is then removed and the item's path shown as a toast.
                                trackInfoTask = null;
                                if (trackInfo != null) {
                                    // Only success is used from trackInfo; fillTrackInfo builds
                                    // the dialog from the item's fields and empty statistics.
                                    showTrackInfo(item, ListenerStats.empty());
                                } else {
                                    pendingTrackItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(itemListener);
                            trackInfoTask = task;
                            try {
                                // Asset path includes the playlist folder
                                String path = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    // Example: folder "radio" and path "a.mp3" open "radio/a.mp3";
                                    // a null or empty folder keeps the path as given.
                                    path = playlistFolder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor; the catch then removes the progress
                                // dialog and shows the path in a toast.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(itemListener);
                            trackInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // Error, show toast
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
        }
    }

    /**
     * A null path is never new, so a live item without an address goes straight to empty
     * statistics.
     */
    private boolean isNewUri(String path) {
        return path != null && !path.equals(lastBadUri);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stats compared by reference with ListenerStats.empty() count as missing. With stats, title
     * "Station" and stream title "Song" give "Station", two line separators, then "Song". A
     * non-zero status reads online and zero reads offline, followed by one line each for current
     * and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            if (stats.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + stats.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String tempStatus = stats.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = tempStatus + nl +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners,
                            stats.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners,
                            stats.maxListeners) + nl +
                    getString(R.string.metadata_bitrate,
                            stats.bitrate);
        } else {
            // No stream statistics, use the item's own title
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are not shown
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Display description from playlist
        trackInfoDescription = item.description;
    }

    // Whether the app may modify system settings
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request first, because the system settings screen returns through
     * onActivityResult with code 50 and only the pending fields say what to do next. The intent
     * targets this package's own entry.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
                                Radio66590.this.startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The permission is checked again instead of trusting resultCode. A grant continues with
        // the stored request, and a refusal clears it. Every result is still passed to the base
        // class.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // After write settings permission granted,
                // request write external storage permission
                // if needed
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The pending position is read back from pendingPosition, which requestStoragePermission
     * set. The pending fields are cleared afterwards whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // An empty grantResults array counts as denied, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
