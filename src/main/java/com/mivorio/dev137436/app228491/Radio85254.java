/*
 * Shows a radio playlist in a scrolling list, binds to an audio playback service and keeps the
 * toolbar controls (play, pause, stop, title, elapsed time) in step with it through broadcasts.
 * Loading, expanding and saving the playlist go to Radio85254_PlaylistManager as started-service
 * intents, and PlaylistManagerReceiver swaps the returned playlist into the `playlist` field,
 * hands it to the player and refreshes the adapter. onStart binds the player and registers three
 * receivers, and onStop undoes both, so player and manager callbacks are handled only between
 * those two calls. Context menu groups drive track info dialogs, ringtone setting behind
 * permission checks, sharing and cache actions. The pending* fields carry state across the
 * asynchronous dialog, permission and settings callbacks.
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
 * Acts as the click listener for the toolbar buttons and as PlaylistAdapter's callback for row
 * taps (onTrackSelected) and row context menus (onCreateTrackContextMenu).
 */
public class Radio85254 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	private static boolean streamPlayer = true;

	/**
	 * Used to implement methods common to multiple activity classes.
	 */
	private static MivorioActivity.ParentHelper sActivityHelper = new MivorioActivity.ParentHelper();

	/**
	 * Last stream address whose status page could not be read.
	 */
	volatile String lastBadUri;

	/**
	 * Dialog ids for the track info and the metadata progress dialogs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * showDialog with either id goes through onCreateDialog and then onPrepareDialog; preparing
	 * DIALOG_GETTING_METADATA is what starts the metadata fetch, and its result later opens
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_GETTING_METADATA = 3;

	/**
	 * The app's color theme.
	 */
	int colorTheme = -1;

	/**
	 * Colors for the toolbar controls.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Both colors start as white with alpha 0xdf and are replaced by applyToolbarTheme, which runs
	 * at the end of onCreate and again from onToolbarSwatchReady.
	 */
	private int toolbarTintColor = 0xdfffffff;

	/**
	 * The audio service.
	 */
	private AudioService audioService;

	/**
	 * The caching service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * The Intent receiver for handling messages from the audio player.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * The Intent receiver to handle messages after setting music/ringtones.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The Intent receiver for getting playlist change notifications.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Task for syncing cache state with playlist track states.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Track info dialog info.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo* values survive re-creation through onSaveInstanceState and onCreate, and
	 * onPrepareDialog reads them to fill the dialog each time it is shown.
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
	 * Item whose metadata is being fetched; set from the context menu, cleared when a result
	 * arrives or the fetch is cancelled, and saved as "GettingTrackInfo" so a re-created activity
	 * knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	Cancellable trackInfoTask;

	/**
	 * Whether the current playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * Set if the first track should be played once the activity is bound
	 * to the service.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Pending request code and playlist position for the ringtone actions.
	 */
	private int pendingRequestCode = -1;
	/**
	 * -1 in either field means no ringtone request is pending; every path that finishes or
	 * abandons a request resets both to -1.
	 */
	private int pendingPosition = -1;

	/**
	 * Set while the activity instance is being retained.
	 */
	private boolean retainingInstance;

	/**
	 * The current playback mode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * The recycler view-related components for the audio playlist.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/**
	 * The toolbar items.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Used for showing simple duration messages.
	 */
	private Toast statusToast = null;

	/**
	 * The progress indicator for refreshing the playlist.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
	 * refreshSpinnerPending remembers a spinner start asked for before that menu item existed.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before any connection arrives. onStop unbinds on this
	 * flag rather than on serviceBound, so a bind that is still connecting is released too.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Context menu options.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuVisible = false;

	/**
	 * Handler for posting work to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation when the activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * The bound cache service.
	 */
	private boolean cacheBound;
	/**
	 * Cache service connection: on connect it stores the service and selects
	 * "Radio85254_cache.dat" as its cache file; on disconnect it clears the bound flag and the
	 * pending loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is taken from its serviceRef;
			// this assumes the binder came from AudioCacheService.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("Radio85254_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * The bound audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder handling as the cache connection, here yielding the AudioService used by
			// every playback call in this class.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons from the service before the playlists are
			// reconciled below.
			syncPlayerUi();
			
			/* If we paused and someone else took focus, our UI will be out of sync. */
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			/*
			 * If the service already has a playlist that matches ours, make
			 * sure it gets to retain its current state rather than building
			 * a new one.
			 */
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that isSameAs ours is adopted as our own object, so
				// its current index and play state carry over and the adapter is switched to it. A
				// null or empty service playlist is replaced with ours. A non-empty service
				// playlist for another list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// The value 3 is written here and at every other place this activity hands
						// a playlist to the service, and the same 3 goes out as the PLAYER_TYPE
						// extra from onStart and onClick.
						audioService.playerType = 3;
						audioService.setAutoplay(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoplay(false);
				}

				/*
				 * If we were waiting to play the first track, do it now.
				 */
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private CacheLoader pendingTask;

	/**
	 * The current playlist.
	 */
	private Playlist playlist;

	/**
	 * Runnable to blink the time string when paused.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean blinkOn = false;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
	 * while paused. It is started on Paused and stopped on Preparing, Stopped, Playing and in
	 * onStop, each time with the view forced back to visible so it cannot stay hidden mid-blink.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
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

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the current status text at the top of the view.
	 */
	private String statusText;

	/**
	 * Stores the color of the toolbar 
	 */
	private int toolbarColor;

	/**
	 * The {@link Runnable} to update the seekbar during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Reads the position from the service on each run, writes the time text (and the seek bar
		// when one exists), and reposts itself after 1000 ms only while the service reports
		// isPlaying, so the loop ends by itself once playback pauses or stops.
		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {

					final int seekPosition = audioService.getPosition();

					// -1 means the service has no position; the time then shows "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						/* Wait a second, then update again */
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else { // Stream player

					final int playbackPosition = audioService.getPosition();

					if (playbackPosition != -1) {
						setTimeText(TimeFormatter.format(playbackPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						/* Wait a second, then update again */
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}

			}
		}
	};

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
	/**
	 * Builds the share text for an item. With title "Song", artist "A", no album and year "1999",
	 * the result is "Song (A, 1999)". If the item has a shareable uri, " " plus the uri is
	 * appended. With no title the uri alone is used, or "" if there is none. A non-empty result is
	 * passed through listening_to; "" is returned as is, so the caller falls back to the app name.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";

		if (item != null) {
			trackLabel = item.title;

			// With no title the uri alone is used and the artist, album, year and showsUri steps
			// are skipped, so the uri is not added twice.
			if (trackLabel == null || trackLabel.length() <= 0) {
				String trackUrl = item.uri;

				if ((trackUrl != null) && trackUrl.length() > 0) {
					trackLabel = item.uri;
				} else {
					trackLabel = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";

					// Present parts are joined with ", " in the order artist, album, year; for
					// example title "Song", album "B" and year "2001" with no artist gives "Song
					// (B, 2001)".
					if (hasArtist) {
						trackLabel += artist;

						if (hasAlbum) {
							trackLabel += ", " + album;
						}

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasAlbum) {
						trackLabel += album;

						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasYear) {
						trackLabel += year;
					}

					trackLabel += ")";
				}

				// The uri follows the closing parenthesis after a space, for example "Song (A)"
				// plus a space plus the uri.
				if (item.showsUri()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}

					trackLabel += item.uri;
				}
			}
		}

		trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
		return trackLabel;
	}

	/**
	 * Checks whether we need to request WRITE_EXTERNAL_STORAGE permission and
	 * acts accordingly.
	 * 
	 * @param requestCode 1 for a ringtone, 2 for a notification sound or
	 *        3 for an alarm sound.
	 * @param position position of the playlist item.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		// The request is stashed in fields because the permission and settings results arrive
		// later in separate callbacks.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Without the storage permission it either shows a rationale dialog first or asks
		// directly. The answer reaches onRequestPermissionsResult with requestCode 1, 2 or 3,
		// matching that method's switch.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener callback =
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case Dialog.BUTTON_POSITIVE:
								// Reads pendingRequestCode rather than the parameter because this
								// listener runs after the method has returned.
								ActivityCompat.requestPermissions(Radio85254.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
							break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								// Declining or any other button clears the pending pair so a later
								// settings or permission result does not act on it.
								pendingRequestCode = -1;
								pendingPosition = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelCallback =
						new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						callback, cancelCallback);
			} else {
				/*
				 * No explanation needed; request the permission.
				 * The result is delivered to onRequestPermissionsResult().
				 */
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			/* Permission previously granted. */
			switch (requestCode) {
				// With the permission already held the action runs at once, and the pair is
				// cleared afterwards.
				case 1:
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case 3:
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio85254_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		// Asks the playlist manager to load "Radio85254_playlist.json" subject to the given
		// maximum age. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED,
		// which makes the receiver expand the playlist from resources.
		final Intent managerIntent = new Intent("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.LOAD",
				null, this, Radio85254_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME",
				"Radio85254_playlist.json");
		managerIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(managerIntent);
	}

	/**
	 * Called from the metadata callbacks. It clears the task and pending item first, so a state
	 * save after this point does not restart the fetch, and posts the dialog work through the
	 * handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_METADATA);

					// Stats identical to the ListenerStats.empty() instance count as no stats,
					// giving just the item title and no listener section.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						final String newLine = System.getProperty("line.separator");

						if (listenerStats.getStreamTitle().length() > 0) {
							// A non-empty stream title is appended below the item title after one
							// blank line.
							trackInfoTitle = item.title + newLine + newLine + listenerStats.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A status of 0 reads as offline and any other value as online.
						final boolean up = listenerStats.status != 0;

						/* Build the listener stats text. */
						final StringBuilder shoutcastBuilder = new StringBuilder();

						shoutcastBuilder.append(up ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));

						shoutcastBuilder.append(newLine).append(getString(R.string.metadata_current_listeners,
								listenerStats.currentListeners, listenerStats.uniqueListeners));

						shoutcastBuilder.append(newLine).append(getString(R.string.metadata_peak_listeners,
								listenerStats.peakListeners));

						shoutcastBuilder.append(newLine).append(getString(R.string.metadata_max_listeners,
								listenerStats.maxListeners));

						shoutcastBuilder.append(newLine).append(getString(R.string.metadata_bitrate,
								listenerStats.bitrate));

						trackInfoShoutcast = shoutcastBuilder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked because this path fills only the stream's
					// title, listener section and description.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the order on both the activity's playlist and the service's playlist, which may be
	 * distinct objects, then stores the enum name under "PLAYLIST_MODE". A null or empty message
	 * shows no toast.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder order, String message) {
		if (playlist != null) {
			playlist.playbackOrder = order;
		}

		final Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = order;
		}

		/* Store for later sessions. */
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the value is on disk before the toast.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setPlaylistMode, but the service is updated through its setRepeatMode, and the mode is
	 * stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		/* Store for later sessions. */
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity",
				Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Asks the user to confirm something.
	 *
	 * @param message The question we're asking.
	 * @param listener Receives click callbacks.
	 * @param cancelListener Receives cancel callbacks.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the button argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing with back goes to cancelListener.
		android.support.v7.app.AlertDialog.Builder oneTimeDialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);

		oneTimeDialog.create().show();
	}

	/**
	 * Updates the play and pause button visibility.
	 *
	 * @param isPlaying true if the player is playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button appears only when the service is playing this playlist; playback of
		// another playlist leaves the play button showing. Both buttons are looked up lazily.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		/* Play button. */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		/* Pause button */
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns whether the given address differs from the last bad one.
	 *
	 * @param uri Address of the stream.
	 *
	 * @return true if the address is not null and not the last bad one.
	 */
	private boolean isDifferentFromLastBadUri(String uri) {
		// A null uri returns false, so an item without an address is handled like a bad one and
		// shown without a fetch.
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Stashes the request, then on OK opens the system write-settings screen for this package with
	 * request code 50. onActivityResult checks canWriteSettings for code 50 and, if allowed,
	 * resumes through setRingtoneWithPermission with the stashed pair.
	 */
	private void showWriteSettingsRationale(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener callback =
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
						startActivityForResult(intent, 50);
					break;

					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelCallback =
				new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				callback, cancelCallback);
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Sets the toolbar and control text colors.
	 *
	 * @param toolbarTextColor Color of the toolbar text or -1 to use
	 * the color of the toolbar theme.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		// -1 takes the text color from the toolbar theme attribute; if that attribute resolves to
		// 0 the previous color is kept.
		if (toolbarTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.toolbarTextColor = ThemeUtils.getThemedColor(ThemeUtils.themedContext(this, themeId));
			}
		} else {
			this.toolbarTextColor = toolbarTextColor;
		}

		// The tint starts equal to the text color and, when the toolbar theme resolves, becomes
		// ThemeUtils' blend of that theme with the text color.
		this.toolbarTintColor = this.toolbarTextColor;

		final int themeId = ThemeUtils.resolveThemeAttr(this,  R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTintColor = ThemeUtils.getBlendedColor(ThemeUtils.themedContext(this, themeId),
					this.toolbarTextColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with the text color.
		ImageView iView = (ImageView)findViewById(R.id.play);
		if (iView != null) {
			iView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		iView = (ImageView)findViewById(R.id.pause);
		if (iView != null) {
			iView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tView = (TextView)findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(this.toolbarTextColor);
		}

		tView = (TextView)findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(this.toolbarTextColor);
		}

		iView = (ImageView)findViewById(R.id.stop);
		if (iView != null) {
			iView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts the service that sets the item at the given position as
	 * a ringtone.
	 *
	 * @param position position of the playlist item.
	 * @param type either {@link android.media.RingtoneManager#TYPE_RINGTONE},
	 *        {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
	 *        {@link android.media.RingtoneManager#TYPE_ALARM}.
	 */
	private void setAudioAsRingtone(int position, int type) {
		// Checks in order: external storage mounted, a playlist present, a valid item, not a live
		// stream, and telephony when the type is a ringtone. Each failed check shows a long toast;
		// the first three messages name the sound type. On success the item, the playlist folder
		// and the type go to SetRingtoneService.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			final AudioItem item = playlist.isValid(position) ?
					playlist.itemAt(position) : null;

			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles seek position changes.
	 *
	 * @param text The new time text.
	 */
	private void setTimeText(String text) {
		// The view is looked up once and cached; onStop does not clear this cache.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Starts playing the file at the specified position.
	 *
	 * @param position The index of the media item to play
	 */
	private void playTrackAt(int position) {
		// Sets the playlist's current index first, so the playlist handed to the service already
		// points at the chosen track. The item comes from the adapter; with no adapter or item
		// nothing is sent, though the index has already changed.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoplay(false);

				// Sent with startService, carrying TRACK_INDEX, so playback is started by command
				// and not only through the binding.
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", position);
				startService(intent);

				/* We probably won't know the title of this one yet. */
				trackTitleView = null;

				// If unbound, it binds with the same intent and onServiceConnected then runs
				// syncPlayerUi; if bound, it syncs now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlayerUi();
				}
			}
		}
	}
	
	/**
	 * Updates the state of UI elements when we're playing the current playlist.
	 */
	private void syncPlayerUi() {
		// Does nothing unless the service is playing this playlist.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			/*
			 * Sync title, etc. with the audio player if we're
			 * playing this playlist, then update the seek bar.
			 */
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the cached view is null, that is
				// after onStop or playTrackAt; otherwise broadcasts keep it current.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				// Starts the progress loop, which keeps reposting itself while the service is
				// playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				/* Nothing initialized. */
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Sets the current track title above the seekbar.
	 *
	 * @param title The title of the current track.
	 */
	private void setTrackTitle(String title) {
		// statusText is saved in onSaveInstanceState and compared against the no_track string by
		// the Stopped and now-playing handlers.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Returns a user-readable string representing the given ringtone type.
	 *
	 * @param type either {@link android.media.RingtoneManager#TYPE_RINGTONE},
	 *        {@link android.media.RingtoneManager#TYPE_NOTIFICATION} or
	 *        {@link android.media.RingtoneManager#TYPE_ALARM}.
	 *
	 * @return The name.
	 */
	private String getRingtoneTypeName(int type) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
		String typeText;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeText = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeText = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeText = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeText;
	}

	private static String getEventName() {
		// Lower-casing "Radio" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Launches playlist expanding in the playlist service.
	 */
	private void refreshPlaylist() {
		// Builds an empty playlist with the fixed id, AUTOMATIC expansion, the current order and
		// repeat OFF, publishes it through the manager's static slot, then sends EXPAND with the
		// resource array ids and SAVE_AFTER_EXPANDING. The receiver reads the result back through
		// getCurrentPlaylist when PLAYLIST_EXPANDED arrives, and copies the old repeat mode over
		// this OFF.
		final Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio85254_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		playlistBuilder.id = "Radio85254/radio_playlist_228491_137436_85254";
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		playlistBuilder.playbackOrder = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClass = getClass().getName();

		// Published before the intent is sent.
		Radio85254_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio85254_track_files);
		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio85254_track_titles);
		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio85254_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio85254_track_types);
		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio85254_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshSpinner();
	}

	/**
	 * Called by the {@link com.mivorio.dev137436.app228491.Radio85254.PlaylistManagerReceiver}
	 * when the playlist is loaded or expanded.
	 */
	void updateAdapter() {

		// The first call creates an adapter with this activity as item and context-menu listener;
		// later calls only swap in the new playlist. The scroll position saved as "listIndex" is
		// then restored, 0 if none was saved.
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this,
						this, this, playlist,
						R.layout.audio_list_row_radio85254);
				playlistView.setAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences localSettings = getPreferences(MODE_PRIVATE);
			if (localSettings != null) {
				final int listIndex = localSettings.getInt("listIndex", 0);
	
				if (playlistLayoutManager != null) {
					playlistLayoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoPlay &&
					playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Autoplay runs only when the service isLoaded, or is paused on a different
				// playlist; the flag is cleared either way, so autoplay is tried once.
				if (audioService.isLoaded() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Gets the {@link Playlist.PlaybackOrder} to use.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		// Order comes from the playlist, else the service, else SEQUENTIAL.
		Playlist.PlaybackOrder shuffleMode;

		shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			} else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves information on the scroll position, current playlist and player states.
	 */
	private void savePlaybackState() {
		// Writes to this activity's own preferences, and only once the layout manager exists.
		// NO_POSITION, for example when no row is fully visible, is stored as 0. Player state and
		// current track are written only when a playlist exists.
		if (playlistLayoutManager != null) {
			int position = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			/* Always save the last view scroll position. */
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Gate for every broadcast handler and UI sync: true only when the service's playlist
		// isSameAs ours.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) system settings need no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Before the options menu exists the request is remembered, and onCreateOptionsMenu starts the
	 * spinner once the refresh item is found.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	/**
	 * Clears the deferred request too, so a later menu creation does not start a spinner.
	 */
	void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinnerPending = false;
	}

	/**
	 * Hands the new playlist to the service, keeping the service's current
	 * track and state if it was playing the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers set `playlist` to the new list before calling, so the isEqualTo check compares
		// the service's list with the new one. If they differ and the service holds a different
		// list, the method returns and leaves it. If they differ but are the same list, the
		// service's current track is located in the new list.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item still matches the playing item.
					// Otherwise the playing item is searched for by item and then by uri; for
					// example, index -1 and a playing uri at position 2 of the new list give index
					// 2.
					int index = servicePlaylist.currentIndex();

					if (index == -1 ||
							!AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that is not valid for the new list, such as -1, leaves its current
					// index untouched.
					if (newPlaylist.isValid(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied whenever the service had a playlist, whether or not
				// an index was mapped.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Returns whether the cache has a file for the given address.
	 */
	private static boolean isCachedFile(Radio85254 activity, String uri) {
		// True only with a connected cache service, a non-empty uri and an existing file at the
		// cache's path for it; CacheSyncTask calls it from its background thread.
		return activity.audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean allowPlayStateSync = false;
			// Repeat mode and order are read from the old playlist before it is replaced, so the
			// user's settings carry over to the loaded or expanded list.
			final Playlist.RepeatMode defaultRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			final Playlist.PlaybackOrder playbackOrder = getShuffleMode();

			if ("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before the swap: the service may take the new
				// list only if it holds nothing or held our old list.
				allowPlayStateSync = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				final Playlist loadedPlaylist = Radio85254_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.playbackOrder = playbackOrder;

					syncServicePlaylist(playlist);

					updateAdapter();
					// After a load the playlist is saved at once; the expand path below relies on
					// SAVE_AFTER_EXPANDING instead.
					savePlaylist();

					/*
					 * Only hand the playlist to the service if it was
					 * playing ours or nothing.
					 */
					if (allowPlayStateSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlayerUi();
					
					/*
					 * If we're paused and someone else took focus while the playlist
					 * was loading, our UI will be out of sync.
					 */
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No load took place, so the list is built again from resources.
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				allowPlayStateSync = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				final Playlist loadedPlaylist = Radio85254_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.playbackOrder = playbackOrder;

					syncServicePlaylist(playlist);

					updateAdapter();

					/*
					 * Only hand the playlist to the service if it was
					 * playing ours or nothing.
					 */
					if (allowPlayStateSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
			} else if ("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String errorString =
						intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");

				if (errorString != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING is acted on, by stopping the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(errorString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about any other playlist are dropped, so another screen's playback does
			// not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateText =
						intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
				// The STATE extra carries the name of an AudioService.PlaybackState constant.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

				switch (playbackState) {
				// Preparing already shows the pause button and resets the time to 0:00, before
				// audio starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");
					break;
				// The seek bar is looked up again because onStop clears it.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					/* Clear the title unless it already says there's no track. */
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// syncPlayerUi restarts the progress loop, and the blink stops with the time
				// forced visible.
				case Playing:
					syncPlayerUi();
					updatePlayPauseButtons(true);

					if (blinkTimer != null && timeCurrentView != null) {
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
				// No repost of the progress loop is needed; it stops itself because isPlaying is
				// false.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinkTimer != null) {
						blinkTimer.start();
					}

					break;
				default:
					break;
				}

				/* Force the playlist to update its playing states. */
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in the SEEK_POSITION extra, defaulting to 0; without a seek
				// bar only the time text changes.
				if (seekBar != null) {
					final int seekPosition = 
							intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					/* Stream activity */
					final int seekPosition =
							intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newStatusText =
						intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. While the service is stopped and the
				// title does not already say no_track, the text is blanked instead, matching the
				// Stopped branch; for example, stopped with "Song X" showing, an update to "Song
				// Y" sets "".
				if (newStatusText == null || newStatusText.length() == 0) {
					newStatusText = getString(R.string.no_track);
				} else {
					// Service may update title even when stopped.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Stopped -- don't update title.
							newStatusText = "";
						}
					}
				}

				setTrackTitle(newStatusText);
			} else if ("com.mivorio.dev137436.app228491.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
				// A null message leaves the title as it is.
				final String errorMessage =
						intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-item records with the player's
	 * state; `activity` must be set before execute. It returns whether anything changed, and
	 * onPostExecute then redraws the list. onStop cancels it, and the loops check isCancelled on
	 * each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio85254 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per run.
				boolean shouldCache = AppSettings.isKeepCacheEnabled();
				boolean shouldDownload = AppSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service is on another playlist, the current-item checks compare
					// against AudioItem.empty().
					final AudioItem currentItem =
							onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(fromUri)) {

								/* Try to update persistent state. */
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A finished entry is marked incomplete when keep-cache is off or
								// its file is gone.
								if (cacheItem.finished) {
									if (!shouldCache || !isCachedFile(activity, fromUri)) {
										activity.audioCacheService.markComplete(fromUri, false);
										playlistChanged = true;
									}
								}

								CacheItem.CacheState actualState = cacheItem.state;

								// A QUEUED item is downloaded only when auto-download is on, the
								// item is downloadable and it is not live.
								if (shouldDownload && actualState == CacheItem.CacheState.QUEUED) {
									/* Downloads are allowed now; queue the item. */
									if (item.isDownloadable()) {
										if (!item.source.isLive()) {
											activity.audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (actualState == CacheItem.CacheState.PLAYING ||
										actualState == CacheItem.CacheState.STREAMING) {
									if (!onCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(fromUri,
												CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							/* Restore transient state if it got wiped. */
							if (onCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}

									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					/*
					 * Without the audio service, only clear cached flags
					 * that are no longer valid.
					 */
					final int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.itemAt(i);

						if (item != null) {
							final String fromUri = item.uri;

							if (activity.audioCacheService.hasItem(fromUri) &&
									activity.audioCacheService.getItem(fromUri).finished &&
									(!shouldCache ||
									!isCachedFile(activity, fromUri))) {
								activity.audioCacheService.markComplete(fromUri, false);
								playlistChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean playlistChanged = ((Boolean)result).booleanValue();

			// Runs on the UI thread; results of a cancelled run are ignored.
			if (!isCancelled() && playlistChanged && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().
				getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);

            final String eventName = getEventName();
            final String eventDesc = getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry carries its action as the group id and the row position as the item id;
		// onContextItemSelected reads both back. Groups 1 to 3 double as the request codes used
		// through the permission flow.
		if (playlist != null && playlist.isValid(position)) {
			AudioItem item = playlist.itemAt(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/* Only offer ringtones on devices with telephony. */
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code from showWriteSettingsRationale. If the grant was given and a
		// request is still pending, the flow resumes with the storage permission check; otherwise
		// the pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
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
			final int id = v.getId();

			// Play hands our playlist to the service and sends the current index, 0 only when
			// there is no playlist; currentIndex() is sent unchanged, even if it is -1.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		
					final int position = playlist != null ? playlist.currentIndex() : 0;
					intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
					startService(intent);

                    final String eventName = getEventName();
                    final String eventDesc = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service is on this playlist, previous goes to the service. Otherwise only
				// the playlist's own index moves and the rows are redrawn, so the next play starts
				// there.
				if (isPlayingCurrentPlaylist()) {
					// Send an explicit previous-track action to the service.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Send an explicit next-track action to the service.
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any order other than SEQUENTIAL switches to SEQUENTIAL.
				Playlist.PlaybackOrder newMode = getShuffleMode();

				if (newMode == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (currentMode) {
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

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Groups 6 and 1 to 4 match the entries added in onCreateTrackContextMenu, and groups 11
		// to 19 cover playback and cache actions. Unmatched groups, and a position of -1, fall
		// through to the superclass.
		boolean isHandled = false;

		// The item id is the playlist position given in onCreateTrackContextMenu.
		final int position =  item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
				// starts the fetch.
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}

					isHandled = true;
					break;
				case 1:
					if (ringtoneAllowed) {
						// On API 23 and later without the write-settings grant, the route is:
						// rationale, system settings, onActivityResult with code 50, then
						// setRingtoneWithPermission.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							/*
							 * We'll need to request this permission first.
							 * Show the rationale, and then start the next request.
							 */
							showWriteSettingsRationale(1, position);
						}
					}

					isHandled = true;
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							/*
							 * We'll need to request this permission first.
							 * Show the rationale, and then start the next request.
							 */
							showWriteSettingsRationale(2, position);
						}
					}

					isHandled = true;
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							/*
							 * We'll need to request this permission first.
							 * Show the rationale, and then start the next request.
							 */
							showWriteSettingsRationale(3, position);
						}
					}

					isHandled = true;
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							final AudioItem selectedItem = playlist.itemAt(position);

							if (selectedItem != null) {
								String trackLabel = formatTrackLabel(selectedItem);

								// When the item gives no label, the share text names the app
								// instead.
								if (trackLabel.length() == 0) {
									trackLabel = getString(R.string.listening_to,
											AppInfo.getName(this, colorTheme));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					isHandled = true;
					break;
				// Groups 14 and 15 both play the row and return true directly.
				case 14:
				case 15:
				{
					/* Launch play intent for the service. */
					playTrackAt(position);

                    final String eventName = getEventName();
                    final String eventDesc = getActivityTitleForAnalytics();
				}
					return true;
				// Group 11 passes true as download's third argument where group 12 passes false,
				// and the fallback intents' AUTOPLAY extras follow the same pattern.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// Without a bound cache service the request is sent as a DOWNLOAD
								// intent to AudioCacheService.
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}

							final String eventName = getEventName();
							final String eventDesc = getActivityTitleForAnalytics();
						}
					}

					return true;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {

							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}

					isHandled = true;
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					return true;
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}

					isHandled = true;
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause (16) and stop (17) act only when the row is the one playing on
						// this playlist.
						boolean pauseCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isPlayingAt(position);

						if (pauseCurrent) {
							audioService.playerType = 3;
							audioService.setAutoplay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					isHandled = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean stopCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isPlayingAt(position);

						if (stopCurrent) {
							audioService.playerType = 3;
							audioService.setAutoplay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					
					isHandled = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						// Rewinds the track to 0. For the playing row the service resets too and
						// the cache position is zeroed when the cache is bound; for another row
						// only the cache position can be reset, so nothing is redrawn without the
						// cache.
						boolean refreshCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isPlayingAt(position);
						boolean didRefresh = false;

						if (refreshCurrent) {
							audioService.playerType = 3;
							audioService.setAutoplay(false);
							audioService.resetPosition();

							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.pathAt(position), 0);
							}

							didRefresh = true;
						}

						if (!refreshCurrent) {
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.pathAt(position), 0);
								didRefresh = true;
							}
						}

						if (didRefresh) {
							/* Force the playlist to update its playing states. */
							final RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					isHandled = true;
					break;
		}
	}

		// Groups that set isHandled return true; all others go to the superclass.
		return isHandled ||
				super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio85254_activity_title);

		/* Load the controls template into the app bar. */
		final ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);

			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		/* Set up the playback controls. */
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

		/* Set up the selection list. */
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		this.playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(this.playlistLayoutManager);

		/* Set up the theme color. */
		if (colorTheme == -1) {
			this.colorTheme = AppInfo.getColorTheme(this);
		}

		// Becomes true when a metadata fetch was pending at the last save, which forces the
		// playlist to load regardless of age below.
		boolean restoringTrackInfo = false;
		pendingAutoPlay = false;

		/*
		 * Do we have an instance state to restore?
		 */
		if (savedInstanceState != null) {
			/*
			 * Restore song info dialog.
			 */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key shared with onSaveInstanceState.
			lastBadUri = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem =
					(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			/*
			 * Restore title.
			 */
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/*
		 * Initialize the playlist.
		 */
		if (!Radio85254_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.hasResourceFiles(this, R.array.Radio85254_track_types,
							R.array.Radio85254_track_files);
			if (playlistExpandable) {
				/* Need to refresh next time. */
				needRefreshAction = true;

				if (!showingTrackInfo && !restoringTrackInfo) {
					/*
					 * Load the playlist if it's over a day since it
					 * was last saved.
					 */
					loadPlaylistIfStale(86400000L);

				} else {
					/* Load the playlist, no matter how old it is. */
					loadPlaylistIfStale(0L);
				}
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio85254/radio_playlist_228491_137436_85254";
				final Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Radio85254_track_files, R.array.Radio85254_track_titles,
						R.array.Radio85254_track_descriptions, R.array.Radio85254_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClass = getClass().getName();

				playlist = trackBuilder.build();

				updateAdapter();
			}
		} else {
			// When the manager is already busy, a fresh start recomputes the expandable flags,
			// while a restored start keeps the ones from the bundle; an expansion in progress gets
			// the spinner.
			if (savedInstanceState == null) {
				/* Need to refresh next time. */
				playlistExpandable =
						Playlist.hasResourceFiles(this, R.array.Radio85254_track_types,
								R.array.Radio85254_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio85254_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		/*
		 * Make sure hardware volume keys control *music* volume.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.attachBanner(this, adHolder);

		/* Keep track of the current rotation. */
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may replace
		// them later.
		applyToolbarTheme(-1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// The track info view is inflated once per dialog creation, and onPrepareDialog fills it
		// on every show. Its OK and cancel both clear showingTrackInfo, so a re-created activity
		// does not reopen it.
		Dialog dialog;
		final LayoutInflater factory;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				/* Display the track info in an informative dialog. */
				factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				final android.support.v7.app.AlertDialog.Builder alertBuilder =
						new android.support.v7.app.AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						});

				dialog = alertBuilder.create();
				break;
			}
			case DIALOG_GETTING_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the task and removes the dialog, so the next showDialog builds
				// a fresh one and onPrepareDialog starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						/*
						 * Cancel the appropriate task.
						 */
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_METADATA);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action only when shareMenuVisible is set, and is removed
		// otherwise.
		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		// The refresh item is kept only for expandable playlists; a spinner requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinnerPending) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels a running fetch and drops the service reference along with the pending item.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean isHandled = false;

		int menuItemId = menuItem.getItemId();

		switch (menuItemId) {
			case R.id.refresh:
				// The scroll position and player state are saved before the playlist is rebuilt.
				savePlaybackState();

				/*
				 * Start expanding the playlist and
				 * start the refresh action spinner.
				 */
				refreshPlaylist();

                final String eventName = getEventName();
                final String eventDesc = getActivityTitleForAnalytics();

				isHandled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				isHandled = true;
				break;
			// Both shuffle choices return false, so the superclass sees these items too.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				isHandled = false;
				break;
			
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				isHandled = false;
				break;
			
			// Repeat changes need a playlist; without one they are left to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
					break;
				}

				isHandled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
					break;
				}

				isHandled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
					break;
				}

				isHandled = false;
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			
			case R.id.share:
				// Label precedence: the service's now-playing title (unless it is no_track)
				// followed by the item uri when showsUri; otherwise the playlist's current item
				// through formatTrackLabel; otherwise the app name.
				String trackLabel = "";
			
				if (audioService != null && audioService.hasTrack()) {
					trackLabel = audioService.getTrackTitle();

					if (trackLabel != null && trackLabel.length() > 0 &&
							!trackLabel.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, trackLabel);
					} else {
						trackLabel = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.showsUri()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}

						trackLabel += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					trackLabel = formatTrackLabel(playlist.currentItem());
				}

				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to,
							AppInfo.getName(this, colorTheme));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);

				isHandled = true;
			break;
		}

		return isHandled ||
				super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves scroll and player state on every pause; retainingInstance is cleared here after
		// onRetainCustomNonConfigurationInstance set it.
		savePlaybackState();

		retainingInstance = false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, listener stats, description) shows its heading,
			// rule and text only when its value is non-empty, and hides all three otherwise; an
			// empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {

				/*
				 * ----- Title -----
				 */
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				/*
				 * ----- Artist -----
				 */
				View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View infoLine = trackInfoView.findViewById(R.id.artist_line);
				TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				/*
				 * ----- Album -----
				 */
				infoHeading = trackInfoView.findViewById(R.id.album_heading);
				infoLine = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				/*
				 * ----- Year -----
				 */
				infoHeading = trackInfoView.findViewById(R.id.year_heading);
				infoLine = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				/*
				 * ----- Shoutcast -----
				 */
				infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				/*
				 * ----- Desc -----
				 */
				infoHeading = trackInfoView.findViewById(R.id.description_heading);
				infoLine = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.VISIBLE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							/* Restore the scroll position once the view is laid out. */
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (infoHeading != null) {
						infoHeading.setVisibility(View.GONE);
					}

					if (infoLine != null) {
						infoLine.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_METADATA) {
			// Live streams fetch listener stats unless the uri is the last bad one. Other items
			// read tags: assets through AssetInfoTask on an asset file descriptor, remote items
			// through RemoteInfoTask on the uri.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isDifferentFromLastBadUri(item.uri)) {
						/* Fetch the stream's listener stats. */
						pendingTrackInfoItem = item;

						final MetadataFetchTask.MediaCallbackListener callback = new MetadataFetchTask.MediaCallbackListener() {
							@Override
							public void onTrackResolved(ListenerStats listenerStats) {
								showTrackInfo(item, listenerStats);
							}

							// As in Radio85254MetadataListener: only ERROR_NO_PAGE and ERROR_BAD_PAGE keep the address in
							// lastBadUri, so that server is not asked again.
							@Override
							public void onResolveError(String uri, int whatFailed) {
								if (whatFailed == MetadataFetchTask.ERROR_NO_PAGE || whatFailed == MetadataFetchTask.ERROR_BAD_PAGE) {
									lastBadUri = uri;
								}
							}
						};

						final MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						/* This address failed before; show what we have. */
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// Runs on the main thread. As in Radio85254TrackInfoListener, the file's tags fill
							// artist, album and year, left blank when it could not be read.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
							trackInfoTitle = item.title;
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							final String trackUrl = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							String assetPath = trackUrl;

							// A non-empty playlist folder prefixes the asset path; for example
							// folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + trackUrl;
							}

							task.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// If the asset cannot be opened, the dialog still appears, with no
							// stats; the work is posted rather than run inside onPrepareDialog.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after a cancel: the progress dialog is removed and
				// a failure toast shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_METADATA);
							// As in Radio85254TrackInfoErrorTask: with no track pending, the failure is told.
							Toast.makeText(Radio85254.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 come from setRingtoneWithPermission. A denial or an empty result does
		// nothing, and the pending pair is cleared for every code, the default included.
		switch (requestCode) {
			case 1:
				/* Try to perform the action if permission granted. */
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		/*
		 * Refresh an expanded playlist, or reload a saved one
		 * if it is older than a day.
		 */
		if (playlistExpandable) {
			AdManager.resume();

			final PlaylistStatus status = Radio85254_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long maxAgeMillisecs = 
						86400000L;
				loadPlaylistIfStale(maxAgeMillisecs);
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
		/* Flag that the instance is being retained. */
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		/*
		 * Retain the pending track info task's item, which saves having to
		 * execute the same task after re-creation.
		 */
		if (pendingTrackInfoItem != null) {
			// Storing the item tells onCreate that a fetch was under way, so the playlist loads
			// regardless of age and the dialog can be prepared again.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		/*
		 * Retain the last bad stream address.
		 */
		outState.putString("LastBad7Html", lastBadUri);

		/*
		 * Retain whether a song info dialog is showing AND the state title,
		 * etc. in case we are creating it.
		 */
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; when no dialog is showing,
		// TrackInfoScrollY is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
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

		/*
		 * Save whether the action spinner is showing
		 * and whether we need to show it next time.
		 */
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		// The keys here must match the ones read in onCreate.
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		/*
		 * Whether we can expand the current playlist in the future.
		 */
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		/*
		 * Title that we'll want to redraw after returning.
		 */
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Play mode is read from PodcastPreferences each time the activity starts.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds only once per start/stop cycle; the START intent carries PLAYER_TYPE 3.
		if (!serviceBound && !serviceBindRequested) {
			/* Bind to a new instance of the audio player. */
			serviceBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, keeping the pairs balanced.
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

		/*
		 * Register a PlaylistManagerReceiver to listen to load and expand events.
		 */
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Refreshes the controls right away when the service reference is already set.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		/* Save an expandable playlist unless it's already being saved. */
		if (playlistExpandable && !Radio85254_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/* Always detach the service, also from a bind that has not connected yet or whose service
		 * disconnected. */
		if (serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		if (timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Nulling the cached views makes them be looked up again, and makes syncPlayerUi refresh
		// the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	private void savePlaylist() {
		// Publishes the playlist through the manager's static slot, then sends SAVE for
		// "Radio85254_playlist.json"; the PLAYLIST_SAVED reply is received but not acted on.
		Intent saveIntent = new Intent("com.mivorio.dev137436.app228491.Radio85254.PlaylistManager.action.SAVE",
				null, this, Radio85254_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME",
				"Radio85254_playlist.json");
		Radio85254_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
		/*
		 * Apply the toolbar color to the controls and update
		 * the control text colors.
		 */

		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout lView = (LinearLayout)findViewById(R.id.music_controls);

			if (lView != null) {
				lView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(primaryTextColor);
	}
}
