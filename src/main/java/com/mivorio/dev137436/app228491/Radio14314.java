/*
 * Shows a radio playlist, drives playback through a bound AudioService and mirrors that service's
 * broadcasts in the play, pause and stop controls, the time text and the list rows. The playlist
 * comes straight from resource arrays, or, when those arrays name files to expand, from a playlist
 * manager service that loads, expands and saves a JSON file and reports back through
 * PlaylistManagerReceiver. Track context-menu choices lead to ringtone setting (through
 * write-settings and storage permission steps), sharing, cache downloads and deletes, playback
 * commands and a track-info dialog. Opening that dialog's progress view starts the metadata fetch,
 * and the fetched fields survive recreation through the instance bundle. onStart binds the service
 * and registers three receivers, and onStop reverses both and saves the playlist.
 */
package com.mivorio.dev137436.app228491;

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
 * Serves as the click listener for the control buttons and as the row-click listener and
 * context-menu builder that updateAdapter hands to each PlaylistAdapter it creates.
 */
public class Radio14314
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_TRACK_PROGRESS is shown first,
     * and preparing it starts the fetch. DIALOG_TRACK_INFO is shown by showTrackInfo once results
     * arrive.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. It differs from the codes 1 to 3 below,
     * so onActivityResult can tell this result apart from any other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve both as runtime permission request codes and as the selector for the
     * ringtone type in checkStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Context-menu group ids. Each menu entry's item id carries the playlist index, so
     * onContextItemSelected switches on the group and reads the track index from the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_URI = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REPLAY = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. STATE_LAST_BAD_HTML is
     * the key under which lastBadUri is stored.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static, so one helper is shared by every instance of this activity. It is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so nearly every
     * action checks this for null before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheServiceConnection. While audioCacheService is null, downloads and deletes
     * fall back to startService intents aimed at AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track-info layout, created in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the info dialog. showTrackInfo fills them, and they
     * are saved and restored so a recreated activity can rebuild the open dialog with the same
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog opens and cleared
     * when results are shown, the fetch fails or the user cancels. It is parcelled into the bundle
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    Cancellable trackInfoTask;
    /**
     * A live item whose uri equals this value skips the metadata fetch (see isNewUri). The field
     * is volatile, so a write from any thread is seen by the UI thread. It is kept across
     * recreation under STATE_LAST_BAD_HTML.
     */
    volatile String lastBadUri;
    /**
     * True when the resource arrays list files that the playlist manager must expand. It decides
     * the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready.
     * onServiceConnected and updateAdapter check it and clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 marks the theme as not yet resolved. onCreate then fills it from AppInfo, and it is later
     * passed to AppInfo.getName when the share text falls back to the app name.
     */
    int colorTheme = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Present only while the options menu keeps the refresh entry. It is null before the menu is
     * built and when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The pending ringtone request, made of a REQUEST_SET_* code and the playlist index. It is
     * kept across the rationale dialog, the permission prompt and the system settings screen. -1
     * in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Starting tint values. applyTheme replaces them, and they stay as they are when no toolbar
     * theme attribute resolves.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceStarted turns true as soon as bindService is called, which stops onStart from binding
     * a second time before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate both the context-menu entries and their handlers, so an entry can only act
     * while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether the share item stays in the options menu as an always-shown action or is
     * removed.
     */
    private boolean shareEnabled = false;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blink tick. The next tick shows the time view when this is true and hides it
     * otherwise, so the view alternates every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main looper. Fetch callbacks and error paths post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;
    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Until setTimeText has looked up the time view, this field is null and a tick does
            // nothing.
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

    private static boolean enabled = true;

    /**
     * Receives the AudioService binding started in onStart or playTrack, and reconciles the
     * service's playlist with the one this screen shows.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() can return null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio14314.this.serviceBound = true;
            // Runs before the playlist sync below. It only acts when the service is already
            // playing this playlist.
            updateProgressUi();
            if (audioService != null) {
                // A service paused on this playlist gets the blinking time straight away, so a
                // reopened screen shows the paused state.
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    switch (state) {
                        case Paused:
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                }
            }
            // There are three cases. A service with no playlist, or an empty one, is given ours
            // without autoplay. A service already holding an equivalent list has its instance
            // adopted here, so indexes and playback state match, and the adapter is pointed at it.
            // A service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The deferred autoplay runs only once the service has been seen, then the flag is
                // cleared so it happens a single time.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Radio14314.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the cache file this activity works with as soon as the cache service is
            // connected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio14314.this.cacheServiceBound = true;
            audioCacheService.selectCache("Radio14314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio14314.this.cacheServiceBound = false;
            // Losing the cache service also discards the cache session tied to it.
            cacheSession = null;
        }
    };

    /**
     * Refreshes the time text, and the seek bar when present, from the service. It re-posts itself
     * every 1000 ms only while the service reports playing, so it stops on its own when playback
     * ends. A position of -1 means none is known and is shown as "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // When there is a seek bar, the next tick is posted on it; otherwise it is
                    // posted on the time view. onStop removes callbacks through the time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". When the item shows its uri, it is appended after a space. Without a title, the uri
     * alone is used. The result is wrapped in the listening_to string; an item with neither gives
     * "", so the caller falls back to the app name.
     */
    private String titleFor(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The assembled text is wrapped in the listening_to format string, while an empty result
        // is returned as "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request first, so dialog and permission callbacks that arrive later can still
     * finish it. With the permission already granted the ringtone is set at once and the record is
     * cleared. Otherwise either a rationale dialog is shown or the permission is requested
     * directly, and the answer comes back in onRequestPermissionsResult.
     */
    private void checkStoragePermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter, because this
                                // listener runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Radio14314.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing clears the pending request, so a later
                                // onActivityResult cannot replay it.
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                };
                showConfirmDialog(message, listener, canceled);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: request code 2 with arg 5 sets the item at index 5 as the notification
            // sound.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.LOAD", null, this, Radio14314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio14314_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the fetch result. The pending item and task are cleared at once so a cancel
     * cannot touch a finished fetch, while the dialog work is posted to the main-looper handler.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is discarded rather than just hidden, so the next
                    // showDialog builds and prepares it again.
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    // The stats are compared by reference with the instance that
                    // ListenerStats.empty() returns. Only other stats produce the stream title and
                    // the listener block.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (stats.getStreamTitle().length() > 0) {
                            // Example: item title "City FM" with stream title "Band - Song" gives
                            // "City FM", a blank line, then "Band - Song".
                            trackInfoTitle = item.title + nl + nl + stats.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The lines that follow list current
                        // and unique listeners, the peak, the maximum and the bitrate, one per
                        // line.
                        String shoutcast = stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live and fetched items leave these sections blank, so their headings stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly shown result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Puts the track-info fields into the info dialog's views once the dialog exists: the title,
     * and each section shown only when its text is non-empty. A new track's info starts at the
     * top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each row lists a section's heading, divider and text view ids, and texts[i] belongs
            // to row i. Both arrays must therefore keep the same order.
            int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            for (int i = 0; i < sections.length; i++) {
                int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
                for (int id : sections[i]) {
                    trackInfoView.findViewById(id).setVisibility(visibility);
                }
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
            }
            // Scrolls the dialog's content back to the top.
            trackInfoView.scrollTo(0, 0);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio14314_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as parents come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper for the "material" variant.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If the grant was given, the pending ringtone
        // request moves on to the storage check; otherwise it is dropped. Other request codes go
        // straight to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                    checkStoragePermission(permissionRequestCode, permissionRequestArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands our playlist to the service and sends a play command for the current
            // index. Pause and stop only send their actions. Every branch needs the bound service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // A missing playlist falls back to index 0.
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to the
                // service. Otherwise only the local current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any order other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.PlaybackOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // From Android M on, writing system settings needs a grant from the user.
                        // Without it, the settings screen comes first, and onActivityResult
                        // continues with the storage check.
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE_URI:
                    if (shareAllowed) {
                        // Builds a plain-text share from the item through titleFor, falling back
                        // to the app name when titleFor gives "". A missing item or playlist shows
                        // a toast and starts nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(index);
                            if (audioItem != null) {
                                String text = titleFor(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Storing the item and then showing the progress dialog is what starts
                            // the fetch, because onPrepareDialog reads pendingTrackInfoItem.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        // Only downloadable items that are not live streams can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the fallback
                                // intent: true here to play after downloading, false in the
                                // download-only case.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Without a bound cache service, the request goes through an
                                // intent that starts the service with the item's uri.
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AUDIO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    // Play and resume both go through playTrack, which selects the index and
                    // starts the service on it.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_RESUME:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service holds an equivalent
                            // playlist and the chosen index is the one playing; any other row is
                            // ignored.
                            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                            if (sameAsService && playlist.isPlayingAt(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                            if (sameAsService && playlist.isPlayingAt(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_GROUP_REPLAY:
                    // Replay rewinds the service if this row is playing, and resets the cached
                    // resume position to 0 either way when the cache service is bound, so the next
                    // play starts from the beginning. Rows are redrawn only if something was
                    // reset.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean dataChanged = false;
                            boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                            if (sameAsService && playlist.isPlayingAt(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoplay(false);
                                audioService.resetPosition();
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.pathAt(index), 0);
                                }
                                dataChanged = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.pathAt(index), 0);
                                dataChanged = true;
                            }
                            if (dataChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // A bound cache service deletes the entry directly; otherwise a
                                // DELETE intent starts the service with the uri.
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio14314_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The layout must contain R.id.recycler; the calls that follow assume it was found.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = AppInfo.getColorTheme(this);
        }
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A fetch still under way also counts as a request for track info, and either one
            // forces a fresh playlist load below.
            trackInfoRequested = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved status line back into the track title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // fixed one is built directly from the resource arrays. While the manager is busy, its
        // coming broadcast supplies the playlist.
        if (!Radio14314_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio14314_track_types, R.array.Radio14314_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean fetchNow = showingTrackInfo || trackInfoRequested;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. A max age of 0 is
                // used when track info is wanted.
                long maxAge = 24 * 60 * 60 * 1000;  //24 hours
                if (fetchNow) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist gives its builder.
                builder.id = "Radio14314/radio_playlist_228491_137436_14314";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio14314_track_files,
                        R.array.Radio14314_track_titles, R.array.Radio14314_track_descriptions,
                        R.array.Radio14314_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // A recreated activity keeps the flags restored from the bundle; a fresh one
            // recomputes them. An expansion in progress shows refresh progress at once.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio14314_track_types, R.array.Radio14314_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio14314_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, layout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme resolve the color from the toolbar theme attribute.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog keeps its inflated view in trackInfoView. Both OK and cancel clear
        // showingTrackInfo, so a closed dialog is not reopened after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
                        });
                return builder.create();
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a task is running. It stops the task, forgets the
                // item and discards the dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValid(index)) {
                AudioItem item = playlist.itemAt(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE_URI, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String text = "";
        boolean consumed = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                // Example: service title "Night Mix" gives the listening_to text for "Night Mix",
                // while an empty title or the placeholder leaves text empty.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                text = titleFor(playlist.currentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            consumed = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            consumed = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the expansion replaces the playlist, so
            // updateAdapter can scroll back to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            // This item always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        }
        // Anything not consumed here falls through to super.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, player state and current index in the activity's preferences
        // each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleText.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the new text has been laid
                            // out and the restored offset can be reached.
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_PROGRESS) {
            // Opening the progress dialog is what starts the fetch. Live items read stream
            // metadata unless their uri matches lastBadUri; a match shows the dialog with empty
            // stats. Non-live items read local asset tags or remote file tags.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live items go through the resolve listener with the stream uri. Non-live items
                // use the info listener with either an asset descriptor or the remote uri.
                if (item.source.isLive()) {
                    if (isNewUri(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackResolveListener listener = new TrackResolveListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        // execute receives the uri wrapped in a one-element array.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The asset path is relative to the playlist folder. For example,
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null
                            // folder, or a playlist not loaded yet, leaves the uri as is.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted to show the item with what is known.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio14314_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;  //24 hours
                loadPlaylist(maxAge);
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
        // Marks that a non-configuration instance is being retained.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadUri);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only once per start: serviceStarted stays true until onStop, so an onStart before
        // the connection arrives does not bind again.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired one to one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date at once if the service was already bound.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Radio14314_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Stops any running cache reconciliation task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = null;
        // Both flags are reset so onStart binds again. serviceStarted covers a bind that has not
        // connected yet or whose service disconnected.
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            Radio14314.this.serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink and the time updates stop with the screen; onStart and onServiceConnected start
        // them again.
        stopBlinking();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(seekUpdater);
        }
        // Dropping the cached views makes the setters look them up again, and a null
        // trackTitleView also lets updateProgressUi set the title again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress and clears the deferred request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeRgb) {
        // A swatch of -1 leaves the controls' background as it is. The theme color is applied
        // either way, and -1 there resolves it from the theme attribute.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(themeRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops any blink and
                        // resets progress to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clears the title after a stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing restarts the periodic position updates through
                            // updateProgressUi.
                            updateProgressUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. Non-empty text that arrives
                    // while the service is stopped and a real title is shown clears the title
                    // instead. Otherwise the new text is shown.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it is.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, so the comparison uses the list the
                // service knew. A service with no playlist counts as a match.
                boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio14314_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Repeat and play order stay as they were shown, whatever the loaded file
                    // held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Writes the adopted list back, with the preserved modes, through the manager.
                    savePlaylist();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgressUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        switch (state) {
                            case Paused:
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                                break;
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio14314_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Same adoption as for LOADED but with no save here, since expandPlaylist
                    // asked the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the actual playback state off the main
     * thread. The activity field must be assigned before execute, because doInBackground
     * dereferences it directly. It returns whether anything changed, so onPostExecute can redraw
     * the rows.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio14314 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean requestUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = AppSettings.isKeepCacheEnabled();
                boolean autoDownload = AppSettings.isAutoDownloadEnabled();
                int count;
                int index;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays some other playlist, AudioItem.empty() stands in as
                    // the current item, so no row matches it.
                    currentItem = (sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.playlist.size();
                    for (index = 0; index < count; ++index) {
                        // Cancellation is checked before each item, and the loop stops at the
                        // first check that finds it set.
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.itemAt(index);
                            if (item != null) {
                                String uri = item.uri;
                                boolean matchesCurrent = item.isSameAs(currentItem);
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.finished) {
                                        // A finished entry stays complete only when keep-cache is
                                        // on and its file exists. Otherwise it is marked not
                                        // complete.
                                        boolean isCachedFile = keepCache && activity.isCachedFile(uri);
                                        if (!isCachedFile) {
                                            activity.audioCacheService.markComplete(uri, false);
                                            requestUpdate = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Auto-download starts queued entries that are downloadable
                                    // and not live. Entries showing playing or streaming that are
                                    // not the service's current item are set back to STOPPED.
                                    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLive()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!sameAsService || !matchesCurrent) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            requestUpdate = true;
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING or PLAYING while
                                // playing, and PAUSED while paused; in any other state it is left
                                // unchanged.
                                if (sameAsService && matchesCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            requestUpdate = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            requestUpdate = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        requestUpdate = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // Without a service only the finished-file check runs.
                    count = activity.playlist.size();
                    for (index = 0; index < count; ++index) {
                        if (!isCancelled()) {
                            currentItem = activity.playlist.itemAt(index);
                            if (currentItem != null) {
                                String uri = currentItem.uri;
                                if (activity.audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                    if (cacheItem.finished) {
                                        boolean isCachedFile = keepCache && activity.isCachedFile(uri);
                                        if (!isCachedFile) {
                                            activity.audioCacheService.markComplete(uri, false);
                                            requestUpdate = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can cast the result back to Boolean.
            return new Boolean(requestUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            // A cancelled task leaves the rows alone.
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private String getTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its label. Any other value throws
        // IllegalArgumentException, so callers pass only the three types handled here.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist with the fixed id and the current order through its
        // static slot, plus the resource arrays to fill it from, and asks it to save afterwards.
        // Refresh progress stays up until an EXPANDED or ERROR_EXPANDING broadcast arrives.
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio14314_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio14314/radio_playlist_228491_137436_14314";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio14314_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14314_track_files);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14314_track_titles);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14314_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14314_track_types);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio14314_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    void updateAdapter() {
        // The first call creates the adapter with this activity as its listener and menu creator;
        // later calls only swap the playlist. Then the saved scroll index is restored and any
        // deferred autoplay is handled.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio14314));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is written by savePlaybackState and defaults to row 0.
                int firstVisible = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisible);
                }
            }

            if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay starts track 0 when the service reports loaded, or when it is
                    // paused on another playlist. The flag is cleared only once the playlist and
                    // service both exist, so it survives until onServiceConnected.
                    if (audioService.isLoaded() || (audioService.isPaused() && playing == false)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The order comes from the shown playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as row 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void applyTheme(int themeColor) {
        // -1 resolves the color from the toolbar theme attribute, and an attribute that does not
        // resolve keeps the previous color. The accent starts equal to that color and is blended
        // when the attribute resolves. The play, pause and stop icons are tinted and the two texts
        // are colored with the theme color.
        int toolbarTheme;
        if (themeColor == -1) {
            toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        toolbarAccentColor = toolbarThemeColor;
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getBlendedColor(ThemeUtils.themedContext(this, toolbarTheme), toolbarThemeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarThemeColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(toolbarThemeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service and the playlist both exist and the service holds an
        // equivalent playlist.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFile(String uri) {
        // True when the uri is non-empty and the file at the cache service's path for it exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // Moves the service's current track position onto a freshly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Returns early, leaving the service untouched, when the service holds a different
        // playlist that is also not the same as the loaded one. Otherwise the service's current
        // track index is found again in the loaded list, its player state is copied over, and the
        // loaded list becomes the service's playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.currentIndex();
                    // The service index is stale when it is -1 or points at a different track. The
                    // service's current item is then searched in the loaded list by item, then by
                    // uri. Example: an item playing at index 4 whose uri sits at index 6 in the
                    // loaded list makes 6 the current index.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that was not found is not applied, so the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValid(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and forces the time text visible, so it is never left hidden halfway through
     * a blink. It does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the menu built, the refresh item's action view is expanded now; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static current-playlist slot, and only the
        // file name travels in the intent.
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio14314.PlaylistManager.action.SAVE", null,
                this, Radio14314_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio14314_playlist.json");
        Radio14314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateProgressUi() {
        // Acts only while the service plays this playlist. The title is set only if the view has
        // not been cached yet. The time is shown as "0:00" without a track, the 1000 ms updater is
        // scheduled while playing, and the buttons follow the playing state.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(seekUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Applies the order to the shown and the service playlists and stores it in shared preferences
     * as PLAYLIST_MODE. Menu callers pass null, so no toast is shown for them.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode, stored as REPEAT_MODE. The service is
     * told through setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceled) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // the dialog goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceled)
                .create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Play shows unless the service is both playing
        // and on this playlist; for example, isPlaying true while another playlist plays still
        // shows play.
        boolean shouldDisplayPlay = !isPlaying || !isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldDisplayPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldDisplayPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewUri(String uri) {
        // A null uri counts as not new, so no fetch is started for it.
        return uri != null && !uri.equals(lastBadUri);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, and each call replaces its text before showing it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then explains why the grant is needed. OK opens the system
     * write-settings screen for this app, and the result returns to onActivityResult with
     * REQUEST_WRITE_SETTINGS. Declining or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        permissionRequestCode = requestCode;
        permissionRequestArg = arg;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings page for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        };
        showConfirmDialog(message, listener, canceled);
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no separate grant, so the result is true
        // there.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void setTimeText(String text) {
        // The view is looked up once and then cached; onStop does not clear this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Kept in statusText, so the text survives recreation through the bundle even before the
        // view exists.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int index) {
        // Selects the index locally, then takes the item from the adapter. Without an item or a
        // bound service nothing is sent. After sending the play command it binds if the connection
        // is not up yet, reusing the same intent; otherwise it refreshes the controls at once.
        AudioItem playItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playItem = adapter.getItem(index);
        }
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoplay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Radio14314.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes the next updateProgressUi set the new
                // track's title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    // True unless the device reports that it has no phone radio
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Needs mounted external storage, a valid index, a non-live item and, for the ringtone
        // type, a phone radio; each failing check shows its own toast. SetRingtoneService receives
        // the item, the playlist folder and the type, and reports back through the RINGTONE_SET
        // and ERROR broadcasts.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValid(index)) {
                    audioItem = playlist.itemAt(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephony = hasTelephony();
                        if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
}
