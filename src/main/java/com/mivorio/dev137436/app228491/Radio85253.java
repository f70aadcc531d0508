/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with AudioCacheService handling downloads and cache state. The playlist is either built straight
 * from resource arrays or, when those arrays name files, loaded, expanded and saved by the
 * Radio85253_PlaylistManager service, which hands the result back through its static current
 * playlist and a broadcast to PlaylistManagerReceiver. Playback changes reach the screen as
 * broadcasts to AudioServiceReceiver, which updates the play/pause buttons, the time text, the
 * blinking pause indicator and the list rows. Context and options menu actions share tracks, fetch
 * track info through a progress dialog followed by an info dialog, manage downloads, or set a
 * track as a system sound after a two-step permission flow that keeps its state in
 * pendingPermissionType and pendingTrackIndex. onStart binds the service and registers the
 * receivers, and onStop releases them.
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
 * The activity acts as its own click listener for the control buttons and as the adapter's
 * item-click and context-menu callback; refreshTrackList passes this for all three adapter roles.
 */
public class Radio85253 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	static private boolean defaultEnabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable queries it with the key
	 * "material".
	 */
	static private MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getColorTheme, and the share
	 * actions pass it to AppInfo.getName for the fallback text.
	 */
	int colorTheme = -1;
	
	private Playlist playlist;
	private String statusText;
	
	/**
	 * Holds 1 (ringtone), 2 (notification) or 3 (alarm) while a permission flow is running, and -1
	 * otherwise. The same value is used as the runtime permission request code, so
	 * onRequestPermissionsResult can map it back to a sound type.
	 */
	private int pendingPermissionType = -1;
	/**
	 * The track the pending sound request applies to. Every path that ends the flow (grant,
	 * denial, dialog cancel, settings refusal) sets it back to -1 together with
	 * pendingPermissionType.
	 */
	private int pendingTrackIndex = -1;
	
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Created lazily by showToast and then reused, so shuffle and repeat messages go through one
	 * Toast object instead of a new one per tap.
	 */
	private Toast toast = null;
	
	/**
	 * Both colors start at the same translucent white until applyThemeColor replaces them with
	 * theme or swatch colors.
	 */
	private int themeColor = 0xdfffffff;
	private int themeAccentColor = 0xdfffffff;
	
	private SeekBar seekBar;
	private TextView timeCurrentView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Created on the thread that constructs the activity; showTrackInfo and the info-failure paths
	 * post their UI work here so it runs on that thread even when triggered from a background task
	 * callback.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	
	
	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)". Title "Song" with only album "B" gives "Song (B)". Only present parts appear,
	 * separated by ", ". An item with neither title nor URI gives "", so the caller falls back to
	 * the app name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		// A null item leaves the text empty, so the caller falls back to the app name.
		if (item != null) {
			String text = item.title;
			
			if (text != null && text.length() > 0) {
				nowPlaying = text;
				
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean artistValid = false;
				boolean albumValid = false;
				boolean yearValid = false;
				
				if (artist != null && artist.length() > 0) {
					artistValid = true;
				}
				
				if (album != null && album.length() > 0) {
					albumValid = true;
				}
				
				if (year != null && year.length() > 0) {
					yearValid = true;
				}
				
				if (artistValid || albumValid || yearValid) {
					
					nowPlaying += " (";
				
					if (artistValid) {
						nowPlaying += artist;
						if (albumValid) {
							nowPlaying += ", " + album;
						}
						if (yearValid) {
							nowPlaying += ", " + year;
						}
					}
					else {
						if (albumValid) {
							nowPlaying += album;
							if (yearValid) {
								nowPlaying += ", " + year;
							}
						}
						else {
							if (yearValid) {
								nowPlaying += year;
							}
						}
					}
				
					nowPlaying += ")";
				}
				
				// The URI is added only in the titled branch and only when the item asks for it,
				// after one space; an item without a title reaches the else branch below instead.
				if (item.showsUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				// Without a title the URI alone is used and showsUri is not consulted; an empty or
				// null URI leaves the text empty.
				text = item.uri;
				
				if (text != null && text.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		
		// Any non-empty text is wrapped by the listening_to format string; an empty result stays
		// empty so callers can detect it.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	Cancellable infoTask;
	volatile String lastBadUri;
	
	/**
	 * First step after write-settings access is confirmed. The pending fields are written before
	 * any request because the permission result arrives later in onRequestPermissionsResult, which
	 * reads pendingTrackIndex; soundType doubles as the request code there.
	 */
	private void setSoundWithStoragePermission(int soundType, int trackIndex)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		
		// Without storage access, the user either sees a rationale dialog first or gets the system
		// request straight away.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingPermissionType, which equals soundType at this
								// point, as the request code.
								ActivityCompat.requestPermissions(Radio85253.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
						
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel and any other button clear the pending state so a later
							// permission result cannot act on a stale track index.
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else {
			// Permission is already held: pendingPermissionType (just set to soundType) picks the
			// RingtoneManager type, 1 to ringtone, 2 to notification, 3 to alarm. Any other value
			// does nothing but the reset below.
			switch (pendingPermissionType) {
			
				case 1:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Decides whether the refresh menu item is shown; it is true for expandable playlists and is
	 * kept across recreation in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Asks the playlist manager service to load Radio85253_playlist.json with the given maximum
	 * age. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver; callers pass 86400000 ms, which is 24 hours, or 0 while track info
	 * is being shown or fetched.
	 */
	private void startPlaylistLoad(long maxPlaylistAgeInMsecs)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.action.LOAD", null, this, Radio85253_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio85253_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMsecs);
		startService(serviceIntent);
	}

	/**
	 * Opens the info dialog for a live stream, with or without listener stats. Clearing infoTask
	 * and pendingInfoItem first means the progress dialog's cancel handler and onSaveInstanceState
	 * no longer treat a fetch as running.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		infoTask = null;
		pendingInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// Removing the managed progress dialog also drops it from the dialogs the
					// activity restores on recreation.
					removeDialog(DLG_TRACK_INFO_PROGRESS);
					
					String nl = System.getProperty("line.separator");
					
					// Null stats, or the very object ListenerStats.empty() returns (compared by
					// reference), give a plain title and an empty Shoutcast text, which hides that
					// section in the dialog.
					if (stats != null && stats != ListenerStats.empty()) {
						// A non-empty stream title is appended after a blank line, e.g. "Station"
						// then an empty line then "Now on air".
						if (stats.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + stats.getStreamTitle(); 
						}
						else {
							trackInfoTitle = item.title;
						}
						// Status is online for any non-zero status value; the lines for listeners,
						// peak, maximum and bitrate are joined with the platform line separator.
						trackInfoShoutcast = 
								(stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
							+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
							+ getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
							+ getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Live streams have no artist, album or year here, so these are cleared and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					// Set before showDialog because onPrepareDialog only fills the views while
					// this flag is true.
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					
					differsFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Puts the track-info fields into the info dialog's views once the dialog exists: the title,
	 * and each section shown only when its text is non-empty.
	 */
	void refreshTrackInfoViews()
	{
		if (trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			// Each row lists a section's heading, divider and text view ids, in the same order as
			// the texts array below, so texts[i] controls sections[i].
			int[][] sections = { { R.id.artist_heading, R.id.artist_line, R.id.artist_text }, { R.id.album_heading, R.id.album_line, R.id.album_text },
					{ R.id.year_heading, R.id.year_line, R.id.year_text }, { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
					{ R.id.description_heading, R.id.description_line, R.id.description_text } };
			String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
			for (int i = 0; i < sections.length; i++) {
				// A null or empty text hides all three views of its section.
				int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
				for (int viewId : sections[i]) {
					trackInfoView.findViewById(viewId).setVisibility(visibility);
				}
				((TextView)trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
			}
		}
	}

	/**
	 * A new track's info starts at the top, as the live-stream path of showTrackInfo does.
	 */
	void resetTrackInfoViews()
	{
		trackInfoScrollY = 0;
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its enum name under
	 * REPEAT_MODE in the AudioActivity preferences file that setPlaylistMode also writes. The
	 * options menu passes no message and stays silent; the repeat indicator passes one and shows
	 * it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog starts the
	 * fetch, and its result opens the info dialog.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_TRACK_INFO_PROGRESS = 3;
	
	/**
	 * True when the resource arrays name playlist files; it chooses the load/expand path over the
	 * direct build and makes onStop save and onRestart reload the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once both the service and the list are ready;
	 * onServiceConnected and refreshTrackList each clear it after checking.
	 */
	private boolean pendingAutoPlay;
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Shows pause instead of play only when showPause is true and the service holds this playlist;
	 * in every other case play is shown. Buttons are looked up once and cached, and a missing view
	 * is skipped.
	 */
	private void updatePlayButtons(boolean showPause)
	{
		boolean makePlayMode = false;
		
		if (showPause && isPlayingThisPlaylist()) {
			makePlayMode = true;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (makePlayMode) {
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
			if (makePlayMode) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * serviceBound turns true on connection; serviceStartRequested stops onStart from binding a
	 * second time before onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private AudioService audioService;
	
	/**
	 * Receives the AudioService once bound and reconciles its playlist with this activity's one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			// The binder carries a reference to the service; get() can return null, so everything
			// below checks audioService.
			audioService = (AudioService)sb.serviceRef.get();
			serviceBound = true;
			updateProgress();
			
			if (audioService != null) {
				// A service paused on this playlist restarts the blinking time display after the
				// screen comes back.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this activity's playlist
				// without autoplay.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoplay(false);
				}
				else {
					// When the service already holds the same playlist, the activity switches to
					// the service's object so both share one current index and state, and the
					// adapter is pointed at it too. A different playlist in the service is left
					// untouched.
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoplay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				// Deferred autoplay starts from track 0 only now that the service exists to
				// receive the play intent.
				if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private boolean cacheBound = false;
	private AudioCacheService cacheService;
	private CacheLoader pendingCacheTask;
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sb = (ServiceBinder)binder;
			cacheService = (AudioCacheService)sb.serviceRef.get();
			cacheBound = true;
			// The cache file for this playlist is selected as soon as the cache service connects,
			// before any download calls use it.
			cacheService.selectCache("Radio85253_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// A lost connection also drops the pending cache task so it is not run against a
			// missing service.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio85253_activity_title); }
	
	/**
	 * Receives playback broadcasts from the audio service. Every broadcast is ignored unless the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
					
					// The enum lookup throws IllegalArgumentException for an unknown state name
					// and NullPointerException when the extra is missing.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
						default:
							break;
							
						// A track is starting: title from the service, pause shown, blinking
						// stopped with the time left visible, and progress reset to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayButtons(true);
							if (timeCurrentView != null) {
								if (blinker != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
							
						// The title is cleared only when it is not already the no_track text, so a
						// "no track" message stays on screen.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayButtons(false);
							if (timeCurrentView != null) {
								if (blinker != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
							
						// updateProgress also schedules the once-per-second position updater while
						// the service reports playing.
						case Playing:
							updateProgress();
							updatePlayButtons(true);
							if (timeCurrentView != null) {
								if (blinker != null) {
									blinker.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
							
						// Paused playback shows play and makes the time text blink.
						case Paused:
							updatePlayButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
					}
					// The list is redrawn after every state change so the rows reflect the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
					int position;
					
					if (seekBar != null) {
						// The position comes from the SEEK_POSITION extra, 0 when absent, and is
						// shown through TimeFormatter; the seek bar is moved only if it has been
						// found.
						position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						position = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text is blanked while the service is
					// stopped and the title already shows something else, so a stopped player does
					// not show a stale track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						if (	audioService != null
							&&	audioService.getState() == AudioService.PlaybackState.Stopped
							&&	statusText != null
							&&	!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
					// Error messages take the place of the track title; a missing message leaves
					// the title as it was.
					String message = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	};
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Looks up the time view once and caches it; without that view the text is silently dropped.
	 */
	private void setTimeText(String timeString)
	{
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Receives the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion, and expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it tells whether the service was
				// idle or on the old playlist; only then is the service switched to the new one.
				boolean uiAttachedToService = false;
				
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						uiAttachedToService = true;
					}
					else {
						if (servicePlaylist.isSameAs(playlist)) {
							uiAttachedToService = true;
						}
					}
				}

				// Repeat mode and playback order are carried over from the old playlist (OFF and
				// getPlaylistMode's fallback when there was none), since the loaded playlist
				// arrives without them.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();
				
				// The manager hands its result over through a static current playlist rather than
				// through the intent.
				Playlist updatedPlaylist = Radio85253_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = mode;

					// The service is synced before the list is rebuilt, then the merged playlist
					// is written back to the JSON file.
					syncServicePlaylist(playlist);
					
					refreshTrackList();
					savePlaylist();
					
					// uiAttachedToService can only be true when audioService was non-null above.
					if (uiAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateProgress();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist: the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement as PLAYLIST_LOADED, but without savePlaylist because the expand
				// request already asks the manager to save afterwards; the refresh spinner stops
				// here whether or not a playlist arrived.
				boolean uiAttachedToService = false;
				
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						uiAttachedToService = true;
					}
					else {
						if (servicePlaylist.isSameAs(playlist)) {
							uiAttachedToService = true;
						}
					}
				}

				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder mode = getPlaylistMode();
				
				Playlist updatedPlaylist = Radio85253_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = mode;

					syncServicePlaylist(playlist);
					
					refreshTrackList();
					
					if (uiAttachedToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has an effect, ending the spinner that expandPlaylist
					// started; other statuses are ignored.
					PlaylistStatus newStatus = PlaylistStatus.valueOf(statusName);
					switch (newStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
					}
				}
			}
		}
	};
	
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Hands an updated playlist to the service while keeping the track the service is on. Both
	 * callers assign the field first, so playlist and updatedPlaylist are the same object here.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist)
	{
		if (audioService != null && updatedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					// The service holds another copy of this playlist; carry its current track over to the updated one.
					if (!audioServicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}
					// The service's own current index is kept only while it still points at the
					// item the service is playing. Otherwise the item is looked up in the updated
					// playlist, first as an item and then by URI; e.g. the service at index 4
					// playing X, with X now at index 6, gives 6. No current item gives -1.
					int oldIndex = audioServicePlaylist.currentIndex();
					if (oldIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.itemAt(oldIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							oldIndex = updatedPlaylist.indexOf(serviceItem);
							if (oldIndex == -1) {
								oldIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}
					// An index that is not valid in the updated playlist is not applied, so it
					// keeps its own current index.
					if (updatedPlaylist.isValid(oldIndex)) {
						updatedPlaylist.setCurrentIndex(oldIndex);
					}
				}
				
				// The player state is copied so the new playlist reports the same playback state
				// to the list rows.
				updatedPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, which then adopts the updated one.
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Saves the list scroll position and playback snapshot each time the screen goes to the
	 * background.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		saveListPosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// A fetch still running is saved as its item so onCreate can ask for the same track info
		// again.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUri);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the dialog's scroll view only while the info dialog is
		// open; otherwise onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These flags let a recreated activity rebuild the refresh item, its spinner and the
		// playlist path without recomputing them.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds at most once per start; the bind intent carries the START action and player type
		// 3, and BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only if onStop has not left one registered.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app228491.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the time text and buttons up to date if the service is already bound from an
		// earlier start.
		updateProgress();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is saving or expanding it.
		if (playlistExpandable) {
			if (!Radio85253_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// Cancelling with true lets the background loop see isCancelled and stop early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind that has not connected yet, or whose service disconnected, is released too.
		if (serviceStartRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blink and the time updates stop with the screen; onStart and onServiceConnected
		// start them again.
		if (timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// The cached title and seek bar are dropped so the next updateProgress and setTrackTitle
		// look them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the refresh spinner and clears any deferred spinner request.
		stopRefreshProgress();
	}

	/**
	 * Remembers a spinner request made before the options menu exists; onCreateOptionsMenu replays
	 * it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Collapsing the refresh item's action view ends the spinner display.
	 */
	void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Expands the refresh item's action view now if the menu exists, or defers the request until
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the title
	 * view is not cached, which is the case after onStop or playTrack. A position of -1 shows
	 * "0:00". While playing, the position updater is scheduled one second later on the time view.
	 */
	private void updateProgress()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
	 * the service reads it from there rather than from the intent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.action.SAVE", null, this, Radio85253_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio85253_playlist.json");
		Radio85253_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Starts a rebuild of the playlist from the resource arrays. A blank playlist with this
	 * activity's id is set as the manager's current one first so the manager fills it; repeat mode
	 * starts OFF, and the PLAYLIST_EXPANDED handler puts back the previous mode.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev137436.app228491.Radio85253.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85253_PlaylistManager.class);
		
		// Always start with a blank playlist on expand()
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio85253/radio_playlist_228491_137436_85253";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClass = this.getClass().getName();
		Radio85253_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85253_track_files);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85253_track_titles);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85253_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85253_track_types);
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio85253_playlist.json");
		// The manager saves the playlist after expanding, which is why the EXPANDED handler does
		// not call savePlaylist.
		serviceIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		
		// The spinner ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		startRefreshProgress();
	}

	/**
	 * While these flags are false, the context menu offers only track info and
	 * onContextItemSelected ignores the sound and share actions; shareActionVisible false removes
	 * the share item from the options menu.
	 */
	private boolean shareMenuEnabled = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareActionVisible = false;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the time view between visible and invisible; the run interval belongs to
	 * RepeatingTask. Every stop call is followed by making the view visible again so it never
	 * stays hidden.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {

		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});

	/**
	 * Gives the label for the toast messages; any value other than the three RingtoneManager types
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName;
		
		switch (soundType) {
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
				
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone); 
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound); 
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound); 
				break;
		}
		
		return typeName;
	}
	
	/**
	 * Final step of the sound flow. It needs mounted external storage, a playlist, a valid index
	 * and a non-live track; ringtones also need telephony. It then passes the item, the playlist
	 * folder and the type to SetRingtoneService. Each failed check shows a long toast instead, an
	 * invalid index giving the could-not-get-item message.
	 */
	private void setSoundFromTrack(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValid(trackIndex)) {
					audioItem = playlist.itemAt(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						// Devices without telephony can't use a ringtone.
						boolean allowSetting = true;

						if (!hasPhoneFeature() && soundType == RingtoneManager.TYPE_RINGTONE) {
							
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
							
							allowSetting = false;
						}
						
						if (allowSetting) {
							Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
							
							setSoundIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", audioItem);
							setSoundIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setSoundIntent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", soundType);
							
							startService(setSoundIntent);
						}
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * -1 takes the color from the toolbar_theme attribute and keeps the previous themeColor if
	 * that attribute does not resolve. The accent is blended from the theme when it resolves and
	 * equals themeColor otherwise. Play, pause and stop are tinted with SRC_IN, and the title and
	 * time text take the same color.
	 */
	private void applyThemeColor(int toolbarColor)
	{
		if (toolbarColor == -1) {
			int defaultToolbarTheme;
			
			defaultToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (defaultToolbarTheme != 0) {
				themeColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(this, defaultToolbarTheme));
			}
		}
		else {
			themeColor = toolbarColor;
		}

		themeAccentColor = themeColor;
		int defaultToolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (defaultToolbarTheme != 0) {
			themeAccentColor = ThemeUtils.getBlendedColor(ThemeUtils.themedContext(this, defaultToolbarTheme), themeColor);
		}

		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(themeColor);
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(themeColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * On API 23 and later, writing system settings needs a special grant checked at runtime;
	 * earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
			Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneFeature()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Kept apart from the permission request codes 1 to 3 so onActivityResult can recognise the
	 * settings screen's return.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * First step when settings cannot be written. OK opens the system screen for this package's
	 * write-settings access, and the outcome is handled in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
	{
		pendingPermissionType = soundType;
		pendingTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
						
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
				
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: if access is now granted and a request is pending, the
		// storage permission step continues with the same type and track; otherwise the pending
		// request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
				
					setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
					
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Context items carry the track index as item id and the action as group id. Sound actions (1
	 * to 3) check write-settings access first and storage access after it, track info (6) opens
	 * the progress dialog that starts the fetch, and downloads go straight to the cache service
	 * when bound or as an intent otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int trackIndex = item.getItemId();
		
		// An id of -1 carries no track, so the item goes to the superclass.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				default:
					handled = super.onContextItemSelected(item);
					break;
					
				case 1: // Use Ringtone
					if (ringtoneMenuEnabled) {
						
						if (canWriteSettings()) {
							setSoundWithStoragePermission(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
					
				case 2: // Use Notification Sound
					if (notificationMenuEnabled) {
						
						if (canWriteSettings()) {
							setSoundWithStoragePermission(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3: // Use Alarm Sound
					if (alarmMenuEnabled) {
						
						if (canWriteSettings()) {
							setSoundWithStoragePermission(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4: // Share
					Intent shareIntent = null;
					
					if (shareMenuEnabled) {
						AudioItem audioItem;
						
						if (playlist != null) {
							audioItem = playlist.itemAt(trackIndex);
							if (audioItem != null) {
								// An item that yields no text is shared as "listening to" the app
								// name.
								String sentText = buildNowPlayingText(audioItem);
								if (sentText.length() == 0) {
									sentText = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
								}
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sentText);
							}
							else {
								Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							toast.show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLive();
							// Stored for onPrepareDialog, which reads it to start the right fetch
							// when the progress dialog appears.
							pendingInfoItem = audioItem;
							showDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}
					break;

				case 11: // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLive()) {
									if (cacheService != null) {
										// The last argument asks for playback after the download,
										// matching the AUTOPLAY extra of the intent path below.
										cacheService.download(audioItem.uri, false, true);
									}
									else {
										Intent addIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										addIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
										addIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
										startService(addIntent);
									}
									
									Radio85253.buildEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;

				case 12: // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackIndex);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.source.isLive()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, false);
									}
									else {
										Intent addIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										addIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
										addIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
										startService(addIntent);
									}
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if (playlist != null) {
						// Cancelling needs the bound cache service; there is no intent fallback
						// for this action.
						if (cacheService != null) {
							AudioItem audioItem = playlist.itemAt(trackIndex);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;

				case 14: // Play
					playTrack(trackIndex);
					
					Radio85253.buildEventName();
					getActivityTitleForAnalytics();
					
					break;
					
				case 15: // Listen to track
					playTrack(trackIndex);
					
					Radio85253.buildEventName();
					getActivityTitleForAnalytics();
					
					break;
					
				case 16: // Pause track
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the service holds this playlist and is
							// on exactly this track.
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isPlayingAt(trackIndex)) {
									audioService.playerType = 3;
									audioService.setAutoplay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
					
				case 17: // Stop track
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isPlayingAt(trackIndex)) {
									audioService.playerType = 3;
									audioService.setAutoplay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
					
				case 18: // Stop and reset progress
					if (audioService != null) {
						if (playlist != null) {
							boolean refreshView = false;
							// For the track being played, the service position and the cached
							// position both go back to 0; for any other track only the cached
							// position does, which needs the bound cache service. The list is
							// redrawn only when something was reset.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoplay(false);
								audioService.resetPosition();
								
								if (cacheService != null) {
									cacheService.setPosition(playlist.pathAt(trackIndex), 0);
								}
								refreshView = true;
							}
							else {
								if (cacheService != null) {
									cacheService.setPosition(playlist.pathAt(trackIndex), 0);
									refreshView = true;
								}
							}
							if (refreshView) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;

				case 19: // Remove download/cache
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								Intent addIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								addIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
								startService(addIntent);
							}
						}
					}
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and refreshTrackInfoViews
	 * can fill it. OK and cancel clear showingTrackInfo so a recreated activity does not reopen
	 * it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id) {
			default:
				dlg = super.onCreateDialog(id);
				break;
			
			case DLG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})

						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dlg = builder.create();
				break;
			}
			
			case DLG_TRACK_INFO_PROGRESS:
				ProgressDialog pdlg = new ProgressDialog(this);
				dlg = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling does something only while a fetch task exists; the task is
						// cancelled with interruption and the dialog removed.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							
							removeDialog(DLG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
		}
		
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item is pinned to the action bar when visible and removed from the menu
		// otherwise.
		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefresh is true; its reference lets the spinner
		// run, and a spinner requested before the menu existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Stops a running info fetch so its callback does not come back after the activity is
		// gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		
		handled = true;
		
		switch (item.getItemId()) {

            default:
                handled = false;
                break;

            // With a track in the service, the share text is its title (unless that is the
            // no_track text) plus its URI when the item shows it. Otherwise the playlist's current
            // item goes through buildNowPlayingText. If both give nothing, the app name is shared.
            case R.id.share:
            	String sentText = "";
				if (audioService != null && audioService.hasTrack()) {
	            	String title = audioService.getTrackTitle();
	            	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	            		sentText = getString(R.string.listening_to, title);
	            	}
	            	AudioItem audioItem = audioService.getCurrentItem();
	            	if (audioItem != null && audioItem.showsUri()) {
	            		if (sentText.length() > 0) {
	            			sentText += " ";
	            		}
	            		sentText += audioItem.uri;
	            	}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					sentText = buildNowPlayingText(playlist.currentItem());
				}
				
				if (sentText.length() == 0) {
					sentText = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sentText);
				startActivity(shareIntent);
            	break;
				
            case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

            case R.id.refresh:
            	saveListPosition();
				expandPlaylist();
				
				Radio85253.buildEventName();
				getActivityTitleForAnalytics();
				
            	break;

			// handled stays false for the shuffle items, so the superclass also receives them
			// after the mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items without a playlist are left to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
				
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
		}
		
		// Items this switch did not fully handle fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the first fully visible row, 0 when none is, under listIndex in the activity's
	 * private preferences, which refreshTrackList scrolls back to. With a playlist it also stores
	 * the player state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs this one, whether or not it is actually
	 * playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameAs(servicePlaylist)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reschedules itself every 1000 ms while the service reports playing, on the seek bar when
	 * present and on the time view otherwise; the chain ends at the first run that finds playback
	 * stopped or paused.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						// A position of -1 is passed to the seek bar as it is, while the text
						// shows "0:00".
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int swatchColor;
	
	/**
	 * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
	 * expansion, SAVED a load that accepts a saved file up to 24 hours old, and any other status
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio85253_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * statusText keeps the shown title for the saved state and for the no_track comparisons in the
	 * broadcast handlers.
	 */
	private void setTrackTitle(String value)
	{
		statusText = value;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}
	
	private TextView trackTitleView;
	
	/**
	 * Moves the local current index, then plays only when the adapter has an item at that index
	 * and the service exists. The play intent carries the track index. The title view reference is
	 * dropped so the next updateProgress sets the title again, and the same intent is used to bind
	 * if the service is not yet bound.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem currentItem = null;

		if (adapter != null) {
			currentItem = adapter.getItem(trackIndex);
		}
		
		if (currentItem != null) {
			if (audioService != null) {
				
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				audioService.setAutoplay(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				
				trackTitleView = null;
				
				if (!serviceBound) {
					serviceStartRequested = true;
					
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updateProgress();
				}
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadUri; a null URI gives false.
	 */
	private boolean differsFromLastBadUri(String newUri)
	{
		return newUri != null && !newUri.equals(lastBadUri);
	}

	/**
	 * Background pass over the playlist that brings the cache service's records in line with files
	 * on disk and the service's playback state. The activity field must be set before execute.
	 * onPostExecute redraws the list only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio85253 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			boolean needNotify = (Boolean)result;
			
			if (!isCancelled()) {
				if (needNotify) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needNotify = false;
			if (activity.playlist != null && activity.cacheService != null) {
				
				boolean autoDeleteMissingFiles = AppSettings.isKeepCacheEnabled();
				boolean autoDownload = AppSettings.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean onThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					// Each iteration checks isCancelled so onStop's cancel ends the pass early.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(serviceItem);
							
							boolean inCache = activity.cacheService.hasItem(trackUri);
							if (inCache) {
								CacheItem inCacheItem = activity.cacheService.getItem(trackUri);
								if (inCacheItem.finished) {
									boolean fileExists = false;
									// When the keep-cache setting is on, a finished entry is
									// checked against its file on disk; fileExists false marks the
									// entry incomplete and requests a list refresh.
									if (autoDeleteMissingFiles) {
										if (activity.cacheService != null && trackUri != null && trackUri.length() > 0) {
											String filePath = activity.cacheService.getFilePath(trackUri);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}
									
									if (!fileExists) {
										activity.cacheService.markComplete(trackUri, false);
										needNotify = true;
									}
								}
								CacheItem.CacheState cacheState = inCacheItem.state;
								
								// With auto-download on, queued entries that can be downloaded and
								// are not live are started without autoplay.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.source.isLive()) {
											activity.cacheService.download(audioItem.uri, false, false);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!onThisPlaylist || !isCurrentTrack) {
										// Either not playing or not this track.  Set it to stopped.
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
										needNotify = true;
									}
								}
							}
							
							// The track the service is on gets STREAMING or PLAYING while playing
							// and PAUSED while paused, so its row shows the live state.
							if (onThisPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
										needNotify = true;
									}
									else {
										activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
										needNotify = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
									needNotify = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file check runs; playback states are left
					// as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.itemAt(i);
						if (audioItem != null) {
							String trackUri = audioItem.uri;
							
							boolean inCache = activity.cacheService.hasItem(trackUri);
							if (inCache) {
								CacheItem inCacheItem = activity.cacheService.getItem(trackUri);
								if (inCacheItem.finished) {
									boolean fileExists = false;
									if (autoDeleteMissingFiles) {
										if (activity.cacheService != null && trackUri != null && trackUri.length() > 0) {
											String filePath = activity.cacheService.getFilePath(trackUri);
											File file = new File(filePath);
											fileExists = file.exists();
										}
									}
									
									if (!fileExists) {
										activity.cacheService.markComplete(trackUri, false);
										needNotify = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
			}
			
			return needNotify;
		}
		
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A swatch of -1 keeps the controls' default background; the text color always goes to
	 * applyThemeColor, where -1 means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColor(textColor);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Radio85253_activity_title);
		
		// The stub with the music_controls id is replaced by the radio controls layout; if
		// inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			View detailContent = stub.inflate();
			if (detailContent == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// The list uses a vertical LinearLayoutManager whose scroll position saveListPosition and
		// refreshTrackList store and restore.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (colorTheme == -1) {
			colorTheme = AppInfo.getColorTheme(this);
		}
		
		boolean shouldGetTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch left pending or an open info dialog both count as needing track info, which
			// later decides the maximum playlist age.
			shouldGetTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			
			// A restored title is shown at once, before the service reports anything.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		
		// No load or expansion running: an expandable playlist is loaded from its saved file, and
		// PLAYLIST_NOT_LOADED triggers an expansion. A fixed playlist is built straight from the
		// resource arrays.
		if (!Radio85253_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio85253_track_types, R.array.Radio85253_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A fresh saved file up to 24 hours old is accepted normally; while track info is
				// involved the maximum age is 0.
				startPlaylistLoad(!showingTrackInfo && !shouldGetTrackInfo ? 86400000L : 0L);
			}
			else {
				// A fixed playlist is built from the four resource arrays with automatic
				// expansion, the current playback order and repeat OFF, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio85253/radio_playlist_228491_137436_85253";
				Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Radio85253_track_files,
								R.array.Radio85253_track_titles,
								R.array.Radio85253_track_descriptions,
								R.array.Radio85253_track_types);
				tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksBuilder.playbackOrder = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClass = this.getClass().getName();
				playlist = tracksBuilder.build();
				
				refreshTrackList();
			}
		}
		else {
			// The manager is already busy, so no new request is sent; a fresh start recomputes the
			// flags, a recreated one keeps the saved values, and a running expansion gets its
			// spinner back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio85253_track_types, R.array.Radio85253_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio85253_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
		if (display != null) {
	    	lastRotation = display.getRotation();
		}

		// Theme colors are applied now; onToolbarSwatchReady may replace them later.
		applyThemeColor(-1);
	}

	private ImageButton stopButton;

	/**
	 * The group id of each entry is the action code onContextItemSelected switches on, and the
	 * item id is the track index. Ringtone also needs telephony, so it is not offered on devices
	 * without it.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null) {
			if (playlist.isValid(index)) {
				AudioItem item = playlist.itemAt(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled && hasPhoneFeature()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);
			
			Radio85253.buildEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			
			// Play hands the playlist to the service and starts its current track, or track 0
			// without a playlist, with player type 3.
			if (id == R.id.play) {
		        if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
		
					Intent svcStartIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.currentIndex() : 0;
					svcStartIntent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", trackIndex);
					svcStartIntent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
					this.startService(svcStartIntent);
					
					Radio85253.buildEventName();
					getActivityTitleForAnalytics();
		        }
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go through it;
				// otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
					else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and shows the matching message.
				if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, OFF being the
				// start when there is no playlist.
				Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				switch (newMode) {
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
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			
			case DLG_TRACK_INFO:
				// Filled only while the dialog is meant to show; each of the five sections is
				// shown only when its text is non-empty.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							}
							else {
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}
						
						View header;
						View divider;
						TextView textView;
						
						header = trackInfoView.findViewById(R.id.artist_heading);
						divider = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (header != null) header.setVisibility(View.VISIBLE);
							if (divider != null) divider.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (header != null) header.setVisibility(View.GONE);
							if (divider != null) divider.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						
						header = trackInfoView.findViewById(R.id.album_heading);
						divider = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (header != null) header.setVisibility(View.VISIBLE);
							if (divider != null) divider.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (header != null) header.setVisibility(View.GONE);
							if (divider != null) divider.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						
						header = trackInfoView.findViewById(R.id.year_heading);
						divider = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (header != null) header.setVisibility(View.VISIBLE);
							if (divider != null) divider.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (header != null) header.setVisibility(View.GONE);
							if (divider != null) divider.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						
						header = trackInfoView.findViewById(R.id.shoutcast_heading);
						divider = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (header != null) header.setVisibility(View.VISIBLE);
							if (divider != null) divider.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (header != null) header.setVisibility(View.GONE);
							if (divider != null) divider.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
						
						header = trackInfoView.findViewById(R.id.description_heading);
						divider = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (header != null) header.setVisibility(View.VISIBLE);
							if (divider != null) divider.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the new text is laid
									// out; scrolling before that would have no content height to
									// scroll into.
									scrollView.post(new Runnable() {
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (header != null) header.setVisibility(View.GONE);
							if (divider != null) divider.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			// Live streams fetch station metadata unless their URI equals lastBadUri; in that
			// case the info dialog opens at once with empty stats. Other tracks are read through
			// an asset file descriptor when they are assets, and remotely otherwise.
			case DLG_TRACK_INFO_PROGRESS:
				AudioItem infoItem = pendingInfoItem;
				if (infoItem != null) {
					if (infoItem.source.isLive()) {
						if (differsFromLastBadUri(infoItem.uri)) {
							pendingInfoItem = infoItem;
							
							MetadataCallback callback = new MetadataCallback(this, infoItem);
							MetadataFetchTask task = new MetadataFetchTask(callback);
							infoTask = task;
							
							task.execute(new String[] { infoItem.uri });
						}
						else {
							showTrackInfo(infoItem, ListenerStats.empty());
							
						}
					}
					else {
						pendingInfoItem = infoItem;
						InfoCallback callback = new InfoCallback(this, infoItem);
						
						if (infoItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String assetName = infoItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								
								// A non-empty playlist folder is prefixed, e.g. folder "radio" and
								// URI "a.mp3" give the asset "radio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new InfoLoadFailure(this, infoItem));
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(new String[] { infoItem.uri });
						}
					}
				}
				else {
					// Opening the progress dialog with no pending item posts NoTrackSelected
					// instead of starting a fetch.
					if (handler != null) {
						handler.post(new NoTrackSelected(this));
					}
				}
				break;
				
		}
	}
	
	/**
	 * Sets the order on the local playlist and on the service's one, then stores its enum name
	 * under PLAYLIST_MODE in the AudioActivity preferences file; the toast appears only for a
	 * non-empty message.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String text)
	{
		if (playlist != null) {
			playlist.playbackOrder = order;
		}
		
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Empty or null text shows nothing; otherwise the one shared Toast gets the new text.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types set as pendingPermissionType; a grant continues
		// with pendingTrackIndex. The pending state is cleared after every result, including
		// denials and unknown codes.
		switch (requestCode) {
			
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// RINGTONE
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// NOTIFICATION
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// ALARM
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Prefers the local playlist's order, then the service's, and falls back to SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getPlaylistMode()
	{
		Playlist.PlaybackOrder mode = null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			}
			else {
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
	 * to the saved listIndex, 0 when none is saved.
	 */
	private void refreshTrackList()
	{
		if (recyclerView != null) {
			boolean setSelection = false;
			
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85253);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending autoplay starts track 0 when the service reports a loaded track, or when
			// it is paused on another playlist; the flag is cleared in every case.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean onThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoaded()) {
					setSelection = true;
				}
				else if (audioService.isPaused()) {
					if (!onThisPlaylist) {
						setSelection = true;
					}
				}
				if (setSelection) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
	
}
