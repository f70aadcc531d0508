/*
 * Shows a list of radio tracks in a RecyclerView and plays them through a bound AudioService. It
 * sends the service play, pause, stop, previous and next intents and mirrors its state in the
 * title, time and play/pause views. The playlist comes from a Radio66588_PlaylistManager service,
 * which answers with broadcasts that PlaylistManagerReceiver handles, or it is built in memory
 * from resource arrays when no expandable resource files exist. The playlist field and the
 * audioService reference are the shared state, and onServiceConnected, the playlist broadcasts and
 * syncServicePlaylist keep them in line. onStart binds the service and registers the three
 * receivers, and onStop undoes both. Context-menu actions set a track as a ringtone after a
 * permission chain, share a text line, drive cache downloads or open a track-info dialog filled by
 * a background fetch.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the views wired to it in onCreate (the play, pause and stop buttons). As
 * the PlaylistAdapter's listener it also gets row taps in onTrackSelected, and it builds
 * long-press menus in onCreateTrackContextMenu, which onContextItemSelected then answers.
 */
public class Radio66588 extends com.mivorio.dev137436.app228491.MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{

  /**
   * Stays -1 until onCreate asks AppInfo.getColorTheme for it. It is then passed to
   * AppInfo.getName when a share text falls back to the app name.
   */
  int colorTheme = -1;
  /**
   * Ringtone types passed to SetRingtoneService and getRingtoneTypeName. Request codes 1, 2 and 3
   * map to these in that order, so request code 3 becomes type 4, ALARM_SOUND.
   */
  private static int RINGTONE = 1;
  private static int NOTIFICATION_SOUND = 2;
  private static int ALARM_SOUND = 4;
  private static boolean enabled = true;
  /**
   * One helper shared by every instance and used by isParentReachable.
   */
  private static MivorioActivity.ParentHelper sHelper = new MivorioActivity.ParentHelper();

  private int toolbarSwatch;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu finds the item, and set back to null when the menu drops it.
   * startProgressWhenActionReady remembers a showRefreshAction call made while this is null, and
   * needRefreshAction decides whether the menu keeps the item at all.
   */
  private MenuItem refreshItem;
  private boolean startProgressWhenActionReady;
  private boolean needRefreshAction;

  private View trackInfoView;
  /**
   * State of the track-info dialog (id 2). setTrackInfo writes these fields and onPrepareDialog
   * reads them. onSaveInstanceState and onCreate carry them across recreation, and
   * trackInfoScrollY is the description's scroll offset, restored after layout.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared by isNewUri before a stream's metadata is fetched. It is saved and restored under the
   * key "LastBad7Html".
   */
  volatile String lastBadUri;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and read by
   * onPrepareDialog, then cleared by onMetadataReady, a cancel or onDestroy. trackInfoTask is the
   * running fetch, cancelled by the progress dialog's cancel and by onDestroy.
   */
  AudioItem pendingTrack;
  Cancellable trackInfoTask;

  /**
   * When true, the first of onServiceConnected or refreshList to run with both a playlist and a
   * service starts track 0 and clears the flag. onCreate resets it to false.
   */
  private boolean autoPlayPending;

  /**
   * Set in onCreate from whether resource track files exist, or restored from saved state. It
   * decides whether the playlist goes through the manager's LOAD, SAVE and EXPAND steps.
   */
  private boolean playlistIsExpandable;
  /**
   * Request code and track position held across the permission dialogs and the write-settings
   * screen. -1 in either means nothing is pending, and each path that finishes or abandons a
   * request puts both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestPosition = -1;
  private Playlist playlist;

  /**
   * Read in onStart from PodcastPreferences.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  private CacheLoader cacheService;
  /**
   * Cancelled and dropped in onStop.
   */
  private Radio66588.CacheCheckTask cacheCheckTask;
  private AudioCacheService audioCacheService;

  private boolean cacheBound;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the last one instead of
   * creating another toast.
   */
  private Toast toast = null;

  private ImageButton pauseButton;
  private ImageButton playButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;

  /**
   * applyColorTheme tints the controls with toolbarColor. toolbarColorResolved is that colour
   * blended with the toolbar theme.
   */
  private int toolbarColor = 0xdfffffff;
  private int toolbarColorResolved = 0xdfffffff;

  /**
   * serviceBindRequested is set before bindService, so onStart does not bind twice while a
   * connection is pending, and onStop unbinds whenever it is set. serviceBound only becomes true
   * in onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private AudioService audioService;

  /**
   * Each flag gates both its entry in onCreateTrackContextMenu and its handling in
   * onContextItemSelected. shareVisible decides whether the share item stays in the options menu.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareVisible = false;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance = false;
  /**
   * Toggled by blinker on every tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so posted runnables run on the thread that built it. The metadata
   * callbacks reach the dialogs through it.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded in onCreate from the default display.
   */
  private int displayRotation = -1;

  /**
   * Shared-preferences file for the repeat and shuffle settings. It is separate from
   * getPreferences, which holds the list position.
   */
  private static final String PREFS_NAME = "com.mivorio.dev137436.app228491.AudioActivity";
  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * Each receiver is non-null only while registered. onStart creates and registers it when it is
   * null, and onStop unregisters it and sets it back to null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * On connect, the service's playlist and this one are reconciled. On disconnect, only
   * serviceBound is cleared and audioService keeps its last reference.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service, read through serviceRef.get(). A null
      // result leaves audioService null, and the checks below skip their work.
      audioService = ((AudioService)((ServiceBinder)binder).serviceRef.get());
      serviceBound = true;
      hasTimeDisplay();
      updatePlayerUi();
      // Restores the blinking time display when the service is already paused on this playlist.
      if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
        startBlinking();
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // There are three cases. If the service holds a non-empty playlist that isSameAs this one,
        // the activity adopts the service's object so both share index and state. If the service
        // has none or an empty one, it is given this playlist. If it holds a different non-empty
        // playlist, that playlist is left as it is.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // From here on, playlist and the adapter both refer to the service's instance.
            // setAutoplay gets false, since isCacheEnabled returns false.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoplay(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoplay(isCacheEnabled());
        }
        isCacheEnabled();
        // A pending autoplay starts track 0 once the service is bound.
        if (autoPlayPending)
        {
          Radio66588.this.playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    // Selects the cache file "Radio66588_cache.dat" on the bound AudioCacheService.
    // isCachedFileAvailable, CacheCheckTask and the cache context-menu actions later read
    // audioCacheService.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
      cacheBound = true;
      audioCacheService.selectCache("Radio66588_cache.dat");
      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag and the cacheService field are cleared here; audioCacheService keeps its
      // reference.
      cacheBound = false;
      Radio66588.this.cacheService = null;
      isCacheEnabled();
    }
  };
  // Toggles the elapsed time visibility while playback is paused.
  private RepeatingTask blinker = new RepeatingTask(new Runnable()
  {
    // Flips visibility on each tick. With blinkOn false the view is hidden and blinkOn becomes
    // true, so the next tick shows it again. The view is only touched once setTimeText or
    // updatePlayerUi has looked it up.
    public final void run()
    {
      if (Radio66588.this.timeCurrentView != null)
      {
        if (blinkOn)
          Radio66588.this.timeCurrentView.setVisibility(View.VISIBLE);
        else
          Radio66588.this.timeCurrentView.setVisibility(View.INVISIBLE);
        blinkOn = (!blinkOn);
      }
    }
  });

  private Runnable progressRunnable = new Runnable()
  {
    // Polls the service's position and redraws it. It schedules itself again one second later only
    // while the service reports playing, so a pause or stop ends the loop without a separate
    // cancel. A position of -1 is shown as "0:00".
    public final void run()
    {
      int position;
      if (Radio66588.this.audioService != null)
        if (Radio66588.this.seekBar != null)
        {
          position = Radio66588.this.audioService.getPosition();
          if (position != -1)
          {
            Radio66588.this.seekBar.setProgress(position);
            Radio66588.this.setTimeText(formatTime(position));
          }
          else
          {
            Radio66588.this.seekBar.setProgress(position);
            Radio66588.this.setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000L);
        }
        else
        {
          // Without a seek bar, the runnable is posted on timeCurrentView instead of the seek bar.
          hasTimeDisplay();
          int currentPosition = Radio66588.this.audioService.getPosition();
          if (currentPosition != -1)
            Radio66588.this.setTimeText(formatTime(currentPosition));
          else
            Radio66588.this.setTimeText("0:00");
          if (audioService.isPlaying())
            timeCurrentView.postDelayed(progressRunnable, 1000L);
        }
    }
  };
  /**
   * Last text given to setTitleText, kept even when no title view exists. It is saved as
   * "StatusText" and compared with R.string.no_track when playback stops.
   */
  private String statusText;

  /**
   * Fixed switches for the controls this activity has: no seek bar, a time display, now-playing
   * text and no cache. Because of the last one, every setAutoplay(isCacheEnabled()) passes false.
   */
  private static boolean hasSeekBar()
  {
    return false;
  }

  private static boolean hasTimeDisplay()
  {
    return true;
  }

  private static boolean hasNowPlayingText()
  {
    return true;
  }

  private static boolean isCacheEnabled()
  {
    return false;
  }

  /**
   * OFF when there is no playlist yet.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }

  /**
   * Gives "radio_event": "Radio" lowercased plus "_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from resource arrays. A PlaylistBuilder
   * carrying the id, the current shuffle order, repeat OFF and the owner class is stored as the
   * manager's current playlist before the EXPAND intent is sent. The intent names the four
   * resource arrays and the JSON file. PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
   * PlaylistManagerReceiver hides the refresh progress again.
   */
  private void loadPlaylistFromResources()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio66588_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio66588/radio_playlist_228491_137436_66588";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.playbackOrder = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClass = getClass().getName();
    Radio66588_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", R.array.Radio66588_track_files);
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio66588_track_titles);
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio66588_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio66588_track_types);
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66588_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Sends LOAD with the JSON file name and maxAgeMillis as the MAX_AGE_MILLISECS extra. onCreate
   * passes 0 while track info is shown or pending and one day (86,400,000 ms) otherwise; onRestart
   * passes one day. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * falls back to loadPlaylistFromResources.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
	    Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.LOAD", null, this, Radio66588_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66588_playlist.json");
	    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
  }

  /**
   * Hides the ringtone menu entry and makes setAsRingtone refuse the RINGTONE type on devices that
   * report no phone type.
   */
  private boolean hasTelephony()
  {
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony.
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Creates the adapter with the row layout on the first call, and afterwards only swaps its
   * playlist. It then scrolls to the row index that savePlaylistState saved under "listIndex", or
   * 0 when none was saved. Nothing happens before onCreate has found the RecyclerView.
   */
  void refreshList()
  {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio66588));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        int firstVisible = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(firstVisible);
      }
      // A pending autoplay starts track 0 when the service is stopped, or paused on a different
      // playlist. A service paused on this playlist is left to resume.
      if ((autoPlayPending) && (playlist != null) && (audioService != null))
      {
        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isLoaded()) || ((audioService.isPaused()) && (!sameAsService)))
          Radio66588.this.playTrack(0);
        autoPlayPending = false;
      }
    }
  }

  /**
   * Takes the activity's playlist order first, then the service's, then SEQUENTIAL when neither
   * exists, as before the service binds and before any playlist is built.
   */
  private Playlist.PlaybackOrder getPlaylistMode()
  {
    Playlist.PlaybackOrder order = null;
    if (order == null)
    {
      if (playlist != null)
        order = playlist.playbackOrder;
      else if (audioService != null)
        order = audioService.getPlaybackOrder();
      else
        order = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Expands the refresh item's action view when the menu exists. Otherwise the flag makes
   * onCreateOptionsMenu repeat the call once the item is found.
   */
  private void showRefreshAction() {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenActionReady = false;
    }
    else
    {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Clears the flag even without a menu, so a menu created later does not show progress that has
   * already ended.
   */
  void hideRefreshAction()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. Back or a tap
   * outside goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only when the service is bound and its playlist isSameAs the activity's. Control updates
   * and service broadcasts check this before acting.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Does nothing unless the service holds this playlist. The title is written only while
   * trackTitleView is null, as after playTrack or onStop clears it. While playing, the time loop
   * starts one second later.
   */
  private void updatePlayerUi()
  {
    if ((audioService != null) && (isPlayingThisPlaylist()))
    {
      if (audioService.hasTrack())
      {
        if (this.trackTitleView == null)
          setTitleText(audioService.getTrackTitle());
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if ((audioService.isPlaying()) && (this.timeCurrentView != null)) {
          this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Sets the playlist index first, then fetches the row's item from the adapter. Only with both an
   * item and a service is the playlist handed over and a play intent carrying TRACK_INDEX sent.
   * Clearing trackTitleView lets updatePlayerUi write the new title. If the connection was lost
   * while audioService still holds a reference, it binds again with the same intent.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null)
      audioItem = adapter.getItem(position);
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoplay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", position);
      this.startService(intent);
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updatePlayerUi();
      }
    }
  }

  /**
   * Registers the playlist as the manager's current playlist, then sends SAVE naming the JSON
   * file. onStop and the PLAYLIST_LOADED broadcast call this.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.action.SAVE", null, this, Radio66588_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66588_playlist.json");
    Radio66588_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Stores the request first, so the dialog, onRequestPermissionsResult and the write-settings
   * round trip can reach it. If the permission is already granted, the ringtone is set at once and
   * the pending state cleared. Otherwise a rationale dialog or the system request follows, and the
   * result arrives in onRequestPermissionsResult.
   */
  private void requestStoragePermission(final int requestCode, final int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestPosition = position;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      DialogInterface.OnClickListener listener;
      DialogInterface.OnCancelListener canceled;
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        listener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
        	  switch (which)
	        {
	        case DialogInterface.BUTTON_POSITIVE:
	          // Uses the stored code, since the dialog outlives this call.
	          ActivityCompat.requestPermissions(Radio66588.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
	          return;
	        case DialogInterface.BUTTON_NEGATIVE:
	        default:
	          pendingRequestCode = -1;
	          pendingRequestPosition = -1;
	        }
          }
        };
        canceled = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, canceled);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // Codes other than 1, 2 and 3 do nothing here but still clear the pending state.
      switch (requestCode)
      {
      case 1:
        setAsRingtone(position, RINGTONE);
        break;
      case 2:
        setAsRingtone(position, NOTIFICATION_SOUND);
        break;
      case 3:
        setAsRingtone(position, ALARM_SOUND);
        break;
      }
      this.pendingRequestCode = -1;
      this.pendingRequestPosition = -1;
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 come from requestStoragePermission, and pendingRequestPosition holds
    // the track position. An empty result array counts as not granted.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingRequestPosition, RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingRequestPosition, NOTIFICATION_SOUND);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsRingtone(this.pendingRequestPosition, ALARM_SOUND);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Runs for every request code, including those passed to super, so no request stays pending
    // after a result.
    this.pendingRequestCode = -1;
    this.pendingRequestPosition = -1;
  }

  /**
   * statusText is recorded even when no title view is found, so saved state and the stop logic
   * still see the latest text.
   */
  private void setTitleText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Saves the first fully visible row, the playlist's player-state name and its current index into
   * the activity's private preferences. commit writes them synchronously before returning. Without
   * a layout manager, nothing is saved.
   */
  private void savePlaylistState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
      // empty list. 0 is stored instead, so refreshList scrolls to the top.
      if (firstVisible == -1)
        firstVisible = 0;
      // getPreferences is private to this activity, while repeat and shuffle settings go to the
      // PREFS_NAME file.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            String playerState = playlist.playerState.name();
            editor.putString("playerState", playerState);
            int currentIndex = playlist.currentIndex();
            editor.putInt("currentTrack", currentIndex);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Sets the order on both the activity's and the service's playlist, which can be different
   * objects, then stores its name under PLAYLIST_MODE. The toast shows only for a non-empty
   * message, so the options menu, which passes null, changes the mode silently.
   */
  private void setPlaylistMode(Playlist.PlaybackOrder order, String toastMessage)
  {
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
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MODE, order.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Goes through setRepeatMode on the service but writes the activity playlist's field directly,
   * then stores the name under REPEAT_MODE. As with the playlist mode, a null message shows no
   * toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * -1 means the colour is taken from the toolbar_theme attribute. When that attribute resolves to
   * 0, toolbarColor keeps its previous value, at first the field's initial one. SRC_IN paints the
   * play, pause and stop icons in that colour while keeping their shapes, and the title and time
   * texts get the same colour.
   */
  private void applyColorTheme(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        this.toolbarColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.toolbarColor = color;
    }
    this.toolbarColorResolved = this.toolbarColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.toolbarColorResolved = ThemeUtils.getBlendedColor(ThemeUtils.themedContext(this, toolbarTheme), this.toolbarColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.toolbarColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in order: mounted external storage, a playlist, a valid position, a non-live
   * source, and for RINGTONE also a phone. The first failure shows a long toast and stops. When
   * all pass, SetRingtoneService gets the item, the playlist folder and the type. The type must be
   * 1, 2 or 4 for getRingtoneTypeName.
   */
  private void setAsRingtone(int position, int type)
  {
    // Without mounted storage nothing is set.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValid(position))
          item = playlist.itemAt(position);
        if (item != null)
        {
          if (item.source.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Below Android M there is no runtime write-settings grant to check, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * OK opens the system write-settings screen for this package with request code 50, and
   * onActivityResult resumes the request. Cancel or back drops it.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestPosition = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
    	  switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
            Radio66588.this.startActivityForResult(intent, 50);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestPosition = -1;
          }
      }
    };
    DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestPosition = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, canceled);
  }

  /**
   * Looks the time view up on first use and keeps the reference. It does nothing if the layout has
   * none.
   */
  private void setTimeText(String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (timeCurrentView != null)
      timeCurrentView.setText(text);
  }

  /**
   * Zeroes the seek bar when the layout has one, then resets the time text.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Only acts once the time view is known. The view is made visible again, so a blink stopped on
   * the hidden phase does not leave the time blank.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (timeCurrentView != null))
    {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False without a cache service, or for a null or empty URI. Otherwise it checks that the path
   * the cache service gives for the URI exists on disk.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist.
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureLoaded();
        // When the service's playlist isEqualTo the activity's, the index search is skipped and
        // only the state below is copied. A service playlist that is not the same playlist as
        // newPlaylist ends the method and leaves the service alone.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // If the service's index 2 still holds the playing item, newPlaylist also gets index 2.
          // If the index is -1 or holds another item, the playing item is looked up in
          // newPlaylist, first as an item and then by URI. Found at 5, it gives index 5; -1 leaves
          // newPlaylist's index as it was.
          int index = servicePlaylist.currentIndex();
          if ((index == -1) || (!AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValid(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state whenever the service had a playlist. A service
        // without one simply receives newPlaylist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Only request code 50, the write-settings screen, is handled. If the grant was given and a
   * request is pending, it continues with the storage permission step; otherwise the pending
   * request is dropped. super always runs.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestPosition != -1))
          requestStoragePermission(this.pendingRequestCode, this.pendingRequestPosition);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * For example, title "Song", album "Best", no artist and year "1999" give "Song (Best, 1999)". A
   * remote item then gets a space and its URI, and an item without a title uses the URI alone. The
   * result passes through R.string.listening_to; an item with neither gives "", so the caller falls
   * back to the app name.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null) {
        String title = audioItem.title;
        if ((title != null) && (title.length() > 0)) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            text = title;
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                text = text + " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text = text + ", " + artist;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (audioItem.showsUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.uri;
            }

        } else {
            if (audioItem.uri != null) {
                if (audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }

        }
    }
    return text.length() > 0 ? getString(R.string.listening_to, new Object[] {text}) : "";
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing with the service
   * holding this playlist, so playback of another playlist leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean showPause = false;
    if ((isPlaying) && (isPlayingThisPlaylist())) {
      showPause = true;
    }
	if (this.playButton == null) {
	  this.playButton = ((ImageButton)findViewById(R.id.play));
	}
	if (this.playButton != null) {
	  if (showPause)
	    this.playButton.setVisibility(View.GONE);
	  else
	    this.playButton.setVisibility(View.VISIBLE);
	}
	if (this.pauseButton == null) {
	  this.pauseButton = ((ImageButton)findViewById(R.id.pause));
	}
	if (this.pauseButton != null) {
	  if (showPause)
	    this.pauseButton.setVisibility(View.VISIBLE);
	  else
	    this.pauseButton.setVisibility(View.GONE);
	}
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onTrackSelected(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry carries its action in its group id and the row position in its item id, and
   * onContextItemSelected reads both back. Track info is offered only when the item exists, and
   * the ringtone entry also needs a phone.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValid(position)))
    {
      AudioItem item = playlist.itemAt(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Dispatches on the clicked view's id; a null view is ignored.
   */
  public void onClick(View v)
  {
    if (v != null) {
      int viewId = v.getId();

      if (viewId == R.id.play) {
        // Play starts from the playlist's current index, or 0 without a playlist, and also puts
        // the player type in the intent.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null)
            trackIndex = playlist.currentIndex();
          intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
          this.startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service is on this playlist, previous is sent to it. Otherwise only the local
        // index moves and the list redraws, and nothing starts playing.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        // Same split for next; the local advance is marked MANUAL.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }

        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Any order other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
        // the two.
        if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
        {
          this.setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          this.setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
    	  // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode reads
    	  // as OFF and becomes ONE_TRACK, which then reaches only the service and the preferences.
    	  Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    	  switch (repeatMode) {
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
				          getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
			  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
			          getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
			  this.setRepeatMode(Playlist.RepeatMode.OFF,
			          getString(R.string.repeat_is_off));
				break;
			default:
				break;
		}
      }
    }

  }

  /**
   * A position of -1 goes straight to super.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    boolean handled;
    if (position != -1)
    {
      // Group ids match those added in onCreateTrackContextMenu: 1 ringtone, 2 notification, 3
      // alarm, 4 share, 6 track info. The item id carries the track position.
      switch (item.getGroupId())
      {
      // The write-settings grant comes first. When it is missing, requestWriteSettingsPermission
      // runs, and onActivityResult later calls requestStoragePermission with the same code and
      // position. Groups 2 and 3 follow the same path.
      case 1:
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(1, position);
            break;
          }
          requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (this.notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(2, position);
            break;
          }
          requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (this.alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestStoragePermission(3, position);
            break;
          }
          requestWriteSettingsPermission(3, position);
        }
        break;
      // When describeTrack gives "", the share text names the app instead.
      case 4:
        if (this.shareEnabled)
        {
          Intent intent;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.itemAt(position);
            if (audioItem != null)
            {
              String text = describeTrack(audioItem);
              String shareText = text.length() == 0
                ? getString(R.string.listening_to, new Object[] { AppInfo.getName(this, this.colorTheme) }) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              intent = null;
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            intent = null;
          }
          if (intent != null)
            startActivity(intent);
        }
        break;
      // Only stores the item and shows the progress dialog. onPrepareDialog(3) starts the fetch,
      // and onMetadataReady swaps in dialog 2.
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = this.playlist.itemAt(position);
          if (audioItem != null)
          {
            audioItem.source.isLive();
            this.pendingTrack = audioItem;
            showDialog(3);
          }
        }
        break;
      // Downloads the track into the cache and asks for autoplay, through the bound cache service
      // or else by a DOWNLOAD intent to AudioCacheService with AUTOPLAY true. Live streams and
      // items that are not downloadable are skipped.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.itemAt(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
              startService(intent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Same download, without autoplay.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.itemAt(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()))
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(audioItem.uri, false, false);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
        break;
      // Cancelling needs a bound cache service; without one nothing happens.
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem audioItem = playlist.itemAt(position);
          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.uri);
        }
        break;
      // Groups 14 and 15 both play the row.
      case 14:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      // Pauses only when this row is the one the service is playing from this playlist. Group 17
      // stops under the same condition.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayingAt(position)))
        {
          audioService.playerType = 3;
          audioService.setAutoplay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayingAt(position)))
        {
          audioService.playerType = 3;
          audioService.setAutoplay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Rewinds the row to 0. When the row is playing here, the service position is reset too, and
      // the cache service stores position 0 for its path. The list redraws only when something
      // changed, and without a cache service only the playing case counts.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean listChanged;
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isPlayingAt(position)))
          {
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            audioService.resetPosition();
            if (audioCacheService != null)
              audioCacheService.setPosition(playlist.pathAt(position), 0);
            listChanged = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPosition(playlist.pathAt(position), 0);
            listChanged = true;
          }
          else
          {
            listChanged = false;
          }
          if (listChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached copy through the bound cache service, or else with a DELETE intent.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.itemAt(position);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(audioItem.uri);
              break;
            }
            Intent intent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }
      // Every group handled above reports true, even when a check kept it from doing anything.
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * The controls are inflated into the ViewStub, the buttons wired and saved state restored. The
   * playlist is then requested from the manager, built in memory from resource arrays, or left to
   * a load already running. Finally the volume keys are tied to the music stream, the ad banner
   * attached, the rotation recorded and the theme colours applied.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio66588_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(View.NO_ID);
      View controls = viewStub.inflate();

      if (controls == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // The layout must contain R.id.recycler, since recyclerView is dereferenced here and in
    // playTrack.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Set only the first time; a value already present is kept.
    if (colorTheme == -1) {
      colorTheme = AppInfo.getColorTheme(this);
    }
    boolean isPendingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      pendingTrack = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingTrack != null)
      {
        isPendingTrackInfo = true;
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
        setTitleText(statusText);
      }

      startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.autoPlayPending = false;
    // With no manager load running, existing resource track files mean the saved playlist is
    // loaded, with max age 0 when track info is shown or pending and one day otherwise. Without
    // them, the playlist is built here from the resource arrays and shown at once.
    if (!Radio66588_PlaylistManager.isLoading(this)) {
      this.playlistIsExpandable = Playlist.hasResourceFiles(this, R.array.Radio66588_track_types, R.array.Radio66588_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        long maxAgeMillis = (showingTrackInfo || isPendingTrackInfo) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio66588/radio_playlist_228491_137436_66588";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio66588_track_files, R.array.Radio66588_track_titles, R.array.Radio66588_track_descriptions, R.array.Radio66588_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.playbackOrder = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClass = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshList();
      }
    } else {
      // A load is already running. On a fresh start the expandable flags are recomputed, since no
      // saved state set them, and an expansion in progress gets the refresh progress.
      if (savedInstanceState == null)
      {
        this.needRefreshAction = this.playlistIsExpandable = Playlist.hasResourceFiles(this, R.array.Radio66588_track_types, R.array.Radio66588_track_files);
      }
      if (Radio66588_PlaylistManager.isExpanding(this))
      {
        this.showRefreshAction();
      }
    }
    // The volume keys then adjust music volume while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, contentLayout);
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyColorTheme(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the progress shown during the fetch; other ids go to
   * super.
   */
  protected Dialog onCreateDialog(int id)
  {
	  Dialog dialog;
      ProgressDialog progressDialog;
      switch (id)
      {
      case 2:
    	LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll view.
        this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        return builder.setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
              Radio66588.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          
			public final void onCancel(DialogInterface dialog) {
              Radio66588.this.showingTrackInfo = false;
            }
          }).create();
      case 3:
    	progressDialog = new ProgressDialog(this);
    	dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling aborts the running fetch and removes the dialog, so the next showDialog(3)
        // creates a new one and onPrepareDialog starts a new fetch. With no task running, a cancel
        // leaves pendingTrack and the dialog as they are.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              Radio66588.this.removeDialog(3);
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
   * The share item stays, shown as an action, only when shareVisible, and the refresh item stays
   * only when needRefreshAction. A showRefreshAction call made before this point is replayed now
   * that the item exists.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (this.shareVisible) {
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

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);

      if (this.startProgressWhenActionReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels a running fetch and drops the item and service references. The unbind itself is done
   * in onStop.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  /**
   * handled is 1 for items fully dealt with here; 0 lets super.onOptionsItemSelected see the item
   * too.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
      int handled;
      switch (item.getItemId()) {
          case R.id.share:
          {
              String text = "";
              // The share text is the service's title, unless empty or equal to R.string.no_track,
              // plus the current item's URI when showsUri. Without a service track it is
              // describeTrack of the playlist's current item, and an empty result falls back to
              // the app name.
              if ((audioService != null) && (audioService.hasTrack())) {
                  String nowPlayingText = audioService.getTrackTitle();
                  if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                      text = getString(R.string.listening_to, new Object[]{nowPlayingText});
                  }
                  AudioItem currentItem = audioService.getCurrentItem();
                  if ((currentItem != null) && (currentItem.showsUri())) {
                      if (text.length() > 0) {
                          text = text + " ";
                      }
                      text = text + currentItem.uri;
                  }
              } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                  text = describeTrack(playlist.currentItem());
              }
              String trackInfo = text.length() == 0
                  ? getString(R.string.listening_to, AppInfo.getName(this, colorTheme)) : text;
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
              startActivity(intent);
              handled = 1;
              break;
          }
          case R.id.stop:
              if (audioService != null) {
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              }
              handled = 1;
              break;
          case R.id.refresh:
              savePlaylistState();
              loadPlaylistFromResources();
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              handled = 1;
              break;
          // The shuffle items leave handled at 0, so super also receives them.
          case R.id.shuffle_mode_on:
              setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
              handled = 0;
              break;
          case R.id.shuffle_mode_off:
              setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
              handled = 0;
              break;
          // The repeat items count as handled only when a playlist exists.
          case R.id.repeat_mode_off:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  handled = 1;
                  break;
              }
              handled = 0;
              break;
          case R.id.repeat_mode_single:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  handled = 1;
                  break;
              }
              handled = 0;
              break;
          case R.id.repeat_mode_all:
              if (playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  handled = 1;
                  break;
              }
              handled = 0;
              break;
          case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = 1;
              break;
          default:
              handled = 0;
              break;
      }
      return (handled != 0) || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position and player state each time the activity leaves the foreground.
   */
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainingInstance = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch for pendingTrack.
   */
  protected void onPrepareDialog(int id, final Dialog dialog) {
	  super.onPrepareDialog(id, dialog);
	    if (id == 2)
	    {
	      // Each section's heading, divider line and text are shown when its field has text and
	      // hidden otherwise. The title falls back to R.string.track_has_no_title.
	      if ((this.showingTrackInfo) && (this.trackInfoView != null))
	      {
	        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
	        if (textView != null)
	          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
	            textView.setText(this.trackInfoTitle);
	          else
	            textView.setText(getString(R.string.track_has_no_title));
	        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
	        View line = this.trackInfoView.findViewById(R.id.artist_line);
	        textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
	        {
	          if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	          if (line != null)
	            line.setVisibility(View.VISIBLE);
	          if (textView != null)
	          {
	            textView.setText(this.trackInfoArtist);
	            textView.setVisibility(View.VISIBLE);
	          }
	        }
	        else
	        {
	          if (heading != null)
	            heading.setVisibility(View.GONE);
	          if (line != null)
	            line.setVisibility(View.GONE);
	          if (textView != null)
	            textView.setVisibility(View.GONE);
	        }
	        heading = this.trackInfoView.findViewById(R.id.album_heading);
	        line = this.trackInfoView.findViewById(R.id.album_line);
	        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
	        {
	          if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	          if (line != null)
	            line.setVisibility(View.VISIBLE);
	          if (textView != null)
	          {
	            textView.setText(this.trackInfoAlbum);
	            textView.setVisibility(View.VISIBLE);
	          }
	        }
	        else
	        {
	          if (heading != null)
	            heading.setVisibility(View.GONE);
	          if (line != null)
	            line.setVisibility(View.GONE);
	          if (textView != null)
	            textView.setVisibility(View.GONE);
	        }
	        heading = this.trackInfoView.findViewById(R.id.year_heading);
	        line = this.trackInfoView.findViewById(R.id.year_line);
	        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
	        {
	          if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	          if (line != null)
	            line.setVisibility(View.VISIBLE);
	          if (textView != null)
	          {
	            textView.setText(this.trackInfoYear);
	            textView.setVisibility(View.VISIBLE);
	          }
	        }
	        else
	        {
	          if (heading != null)
	            heading.setVisibility(View.GONE);
	          if (line != null)
	            line.setVisibility(View.GONE);
	          if (textView != null)
	            textView.setVisibility(View.GONE);
	        }
	        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
	        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
	        {
	          if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	          if (line != null)
	            line.setVisibility(View.VISIBLE);
	          if (textView != null)
	          {
	            textView.setText(this.trackInfoShoutcast);
	            textView.setVisibility(View.VISIBLE);
	          }
	        }
	        else
	        {
	          if (heading != null)
	            heading.setVisibility(View.GONE);
	          if (line != null)
	            line.setVisibility(View.GONE);
	          if (textView != null)
	            textView.setVisibility(View.GONE);
	        }
	        heading = this.trackInfoView.findViewById(R.id.description_heading);
	        line = this.trackInfoView.findViewById(R.id.description_line);
	        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
	        {
	          if (heading != null)
	            heading.setVisibility(View.VISIBLE);
	          if (line != null)
	            line.setVisibility(View.VISIBLE);
	          if (textView != null)
	          {
	            textView.setText(this.trackInfoDescription);
	            textView.setVisibility(View.VISIBLE);
	            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
	            // The scroll is posted so it runs after the new description text has been laid
	            // out.
	            if (scrollView != null)
	              scrollView.post(new Runnable()
	              {
	                  public final void run()
	                  {
	                    scrollView.scrollTo(0, trackInfoScrollY);
	                  }
	              });
	          }
	        }
	        else
	        {
	          if (heading != null)
	            heading.setVisibility(View.GONE);
	          if (line != null)
	            line.setVisibility(View.GONE);
	          if (textView != null)
	            textView.setVisibility(View.GONE);
	        }
	      }
	    }
	    else if (id == 3)
	    {
	      final AudioItem audioItem = this.pendingTrack;
	      // With no item to fetch, the dialog is removed and a toast shown through the handler,
	      // after the show call that led here.
	      if (audioItem != null)
	      {
	        if (audioItem.source.isLive())
	        {
	          // A stream whose URI equals lastBadUri is not fetched again. The dialog opens with
	          // an empty result instead.
	          if (isNewUri(audioItem.uri))
	          {
	            this.pendingTrack = audioItem;
	            MetadataFetchTask.MediaCallbackListener metadataListener = new MetadataFetchTask.MediaCallbackListener()
	            {
	              public void onTrackResolved(ListenerStats result)
	              {
	                onMetadataReady(audioItem, result);
	              }
	              // A failed fetch is followed by onTrackResolved with empty stats, so nothing is left to do.
	              public void onResolveError(String uri, int whatFailed)
	              {
	              }
	            };
	            MetadataFetchTask task = new MetadataFetchTask(metadataListener);
	            trackInfoTask = task;
	            task.execute(new String[] { audioItem.uri });
	          }
	          else
	          {
	            onMetadataReady(audioItem, ListenerStats.empty());
	          }
	        }
	        else
	        {
	          // Files take one of two fetchers: an AssetInfoTask on an asset descriptor, or a
	          // RemoteInfoTask on the URI. In both cases onMetadataReady follows with empty stats.
	          this.pendingTrack = audioItem;
	          TrackInfoCallback remoteInfoListener = new TrackInfoCallback()
	          {
	            public void onTrackInfo(TrackInfo result)
	            {
	              // A file has no listener stats: its dialog shows the title and description.
	              onMetadataReady(audioItem, ListenerStats.empty());
	            }
	          };
	          if (audioItem.isAsset())
	          {
	            AssetInfoTask task = new AssetInfoTask(remoteInfoListener);
	            this.trackInfoTask = task;
	            try
	            {
	              AssetManager assets = getAssets();
	              // A non-empty playlist folder is prefixed to the asset path, so folder "music"
	              // and URI "a.mp3" give "music/a.mp3".
	              String assetPath = audioItem.uri;
	              if ((this.playlist != null) && (this.playlist.folder != null) && (!"".equals(this.playlist.folder)))
	                assetPath = this.playlist.folder + "/" + assetPath;
	              AssetFileDescriptor afd = assets.openFd(assetPath);
	              task.execute(new AssetFileDescriptor[] { afd });
	            }
	            catch (IOException e)
	            {
	              // If the asset cannot be opened, the fetch is dropped and the info dialog still
	              // opens with the item's own title and description. This is posted so it runs
	              // after this prepare call.
	              e.printStackTrace();
	              this.trackInfoTask = null;
	              this.pendingTrack = null;
	              if (handler != null)
	                this.handler.post(new Runnable()
	                {
	                  public final void run()
	                  {
	                    onMetadataReady(audioItem, ListenerStats.empty());
	                  }
	                });
	            }
	          }
	          else
	          {
	            RemoteInfoTask task = new RemoteInfoTask(remoteInfoListener);
	            this.trackInfoTask = task;
	            task.execute(new String[] { audioItem.uri });
	          }
	        }
	      }
	      else if (this.handler != null)
	        this.handler.post(new Runnable()
	        {
	          public final void run()
	          {
	            Radio66588.this.removeDialog(3);
	            Toast.makeText(Radio66588.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	          }
	        });
	    }
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Only applies to an expandable playlist. A stored EXPANDED status rebuilds from resources,
   * SAVED reloads the JSON with a one-day max age, and any other status leaves the playlist as it
   * is.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable)
    {
      AdManager.resume();
      PlaylistStatus status = Radio66588_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        loadPlaylistFromResources();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause resets it.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys match those read in onCreate. The dialog's scroll offset is read from its scroll view
   * and written only while track info is showing; otherwise onCreate restores 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService once per visible period, guarded by both bind flags, and registers the
   * three receivers. updatePlayerUi does nothing until the service is bound, and
   * onServiceConnected repeats the update.
   */
  protected void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      // The START action and the PLAYER_TYPE extra travel with the bind intent.
      Intent serviceIntent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app228491.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new Radio66588.AudioServiceReceiver();
      if (audioServiceReceiver != null)
        this.registerReceiver(audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new Radio66588.SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        this.registerReceiver(ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new Radio66588.PlaylistManagerReceiver();
      if (playlistReceiver != null)
        this.registerReceiver(playlistReceiver, filter);
    }
    updatePlayerUi();
  }

  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving. Then the
   * cache check is cancelled, the service unbound and the receivers unregistered. The title and
   * seek-bar references are dropped so they are looked up again.
   */
  protected void onStop()
  {
    super.onStop();
    if ((playlistIsExpandable) && (!Radio66588_PlaylistManager.isSaving(this)))
      savePlaylist();
    if (cacheCheckTask != null)
    {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }
    // A bind that has not connected yet, or whose service disconnected, is released too.
    if (serviceBindRequested)
    {
      unbindService(serviceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      this.playlistReceiver = null;
    }
    // The blink and the time updates stop with the screen; onStart and onServiceConnected start
    // them again.
    stopBlinking();
    if (timeCurrentView != null)
      timeCurrentView.removeCallbacks(progressRunnable);
    this.trackTitleView = null;
    this.seekBar = null;

    hideRefreshAction();
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  protected void onToolbarSwatchReady(int swatchRgb, int themeRgb)
  {
    // -1 means no swatch, and the controls keep their background. The theme colour goes to
    // applyColorTheme, where -1 again means use the theme.
    if (swatchRgb != -1) {
      toolbarSwatch = swatchRgb;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyColorTheme(themeRgb);
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Activity title used as the analytics label.
   */
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio66588_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Names of possible parent activities, from the activity_000_classes string array.
   */
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Asks the shared ParentHelper, with "material", whether a parent activity can be reached.
   */
  protected boolean isParentReachable()
  {
    return sHelper.isReachable(this, "material");
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  private boolean isNewUri(String uri)
  {
    // False for a null URI and for the URI held in lastBadUri. Every other URI counts as new.
    return (uri != null) && (!uri.equals(lastBadUri));
  }

  /**
   * Maps 1, 2 and 4 to display names; anything else, 3 included, throws IllegalArgumentException.
   * Request codes are translated to these values before setAsRingtone is called.
   */
  private String getRingtoneTypeName(int type)
  {
    String name = null;
    switch (type)
    {
    case 1:
      name = getString(R.string.ringtone);
      break;
    case 2:
      name = getString(R.string.notification_sound);
      break;
    case 4:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }

  /**
   * Called by the fetch callbacks. pendingTrack and the task are cleared at once, so a late cancel
   * finds nothing to abort. The UI work is posted to the handler, and showingTrackInfo is set
   * before showDialog(2) because onPrepareDialog only fills the view when that flag is true.
   */
  void onMetadataReady(final AudioItem item, final ListenerStats stats)
  {
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Radio66588.this.showDialog(2);
          Radio66588.this.isNewUri(item.uri);
        }
      });
  }

  /**
   * Stats count as present only when not null and not the ListenerStats.empty() object, compared
   * by identity. Artist, album and year are always cleared, so their sections stay hidden in
   * dialog 2.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats)
  {
    if ((stats != null) && (stats != ListenerStats.empty()))
    {
      String separator = System.getProperty("line.separator");
      // A stream title is added after a blank line. Title "Morning" with stream title "Song A"
      // becomes "Morning", two separators, "Song A".
      if (stats.getStreamTitle().length() > 0)
        this.trackInfoTitle = (item.title + separator + separator + stats.getStreamTitle());
      else
        this.trackInfoTitle = item.title;
      // Five lines, each from a format string: online when status is non-zero and offline
      // otherwise, current and unique listeners, peak, maximum and bitrate.
      this.trackInfoShoutcast = new StringBuilder()
        .append(stats.status != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
        .append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(stats.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(stats.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate,
          Integer.valueOf(stats.bitrate))).toString();
    }
    else
    {
      // Without stats, the listener section is empty and therefore hidden.
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's current
   * playlist but keep the repeat mode and order chosen so far. NOT_LOADED falls back to expanding
   * from resources, and an ERROR with status ERROR_EXPANDING hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean syncService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // syncService stays true only for a service with no playlist, or one that isSameAs the
        // current playlist. Such a service gets the new playlist again below, after
        // syncServicePlaylist.
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          syncService = false;
        // Read before playlist is replaced, since both getters read the current playlist field.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
        Playlist loadedPlaylist = Radio66588_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          // The loaded playlist is written back to the JSON file straight away.
          savePlaylist();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          hasSeekBar();
          hasTimeDisplay();
          updatePlayerUi();
          if ((audioService != null) && (isPlayingThisPlaylist())
            && (audioService.getState() == AudioService.PlaybackState.Paused))
            startBlinking();
          isCacheEnabled();
        }
      }
      else if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        loadPlaylistFromResources();
      }
      else if ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null)
          || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist))))
          syncService = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
        Playlist expandedPlaylist = Radio66588_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          if (syncService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }
        // Hidden even when the manager had no playlist to give.
        hideRefreshAction();
      }
      else if ((!"com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.mivorio.dev137436.app228491.Radio66588.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
        if (stringExtra != null)
        {
          // valueOf throws on a name outside PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
          switch (status)
          {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
    }
  }

  /**
   * Drops every broadcast unless the service holds this playlist, so playback from another
   * playlist does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingThisPlaylist())
      {
        if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action))
        {
          String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
          intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
          // valueOf throws on a missing or unknown state name.
          switch (AudioService.PlaybackState.valueOf(stringExtra))
          {
          case Preparing:
            if (audioService != null)
              setTitleText(audioService.getTrackTitle());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stop blanks the title unless it already shows R.string.no_track.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTitleText("");
            break;
          case Playing:
            hasSeekBar();
            hasTimeDisplay();
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
          }
          // Redraws the rows after every state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing SEEK_POSITION reads as 0.
            int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          }
          else
          {
            hasTimeDisplay();
            int position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
            setTimeText(formatTime(position));
          }
        }
        else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          hasNowPlayingText();
          String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
          // An empty or missing text shows R.string.no_track. A text that arrives while the
          // service is stopped is blanked, unless the title shows R.string.no_track.
          if ((stringExtra != null) && (stringExtra.length() != 0))
          {
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && (!statusText.equals(getString(R.string.no_track))))
              stringExtra = "";
          }
          else
          {
            stringExtra = getString(R.string.no_track);
          }
          setTitleText(stringExtra);
        }
        else if ((!"com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)))
        {
          // Errors show their message in the title view. TRACK_CHANGED is matched here but changes
          // nothing.
          String stringExtra = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
          if (stringExtra != null)
            setTitleText(stringExtra);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player state.
  final class CacheCheckTask extends AsyncTask
  {
    /**
     * Must be set before execute. doInBackground reads the activity's playlist and services
     * directly on the background thread.
     */
    Radio66588 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      // Without a playlist or a bound cache service nothing is checked, and the result is false.
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        boolean keepCache = AppSettings.isKeepCacheEnabled();
        boolean autoDownload = AppSettings.isAutoDownloadEnabled();
        // With a service, each item is also matched against the service's current item to set its
        // playing state. Without one, only the finished flags are checked.
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, currentItem is AudioItem.empty(), and
          // isCurrentItem is only used together with isCurrentPlaylist.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.itemAt(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // The downloaded flag is cleared when keep-cache is off or the cached file is
                // gone from disk.
                if ((cacheItem.finished) && (!(keepCache && activity.isCachedFileAvailable(uri))))
                {
                  activity.audioCacheService.markComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading when auto-download is on, unless they are
                // streams or not downloadable. PLAYING or STREAMING on anything but the service's
                // current item of this playlist is reset to STOPPED.
                if ((autoDownload) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isDownloadable()) && (!item.source.isLive()))
                    activity.audioCacheService.download(item.uri, false, false);
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING or PLAYING while the service plays,
              // depending on isStreaming, or PAUSED while paused. changed is set each time, so a
              // playing item always triggers a redraw.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.itemAt(i);
            if (item != null)
            {
              String uri = item.uri;
              if ((activity.audioCacheService.hasItem(uri)) && (activity.audioCacheService.getItem(uri).finished)
                && (!(keepCache && activity.isCachedFileAvailable(uri))))
              {
                activity.audioCacheService.markComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.audioCacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged list leaves the adapter alone.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
