/*
 * Shows a radio playlist as a scrolling list with play, pause and stop controls. Playback is
 * driven through a bound AudioService. Each row offers sharing, a metadata dialog, cache actions
 * and setting the track as a ringtone, notification or alarm sound. onCreate either builds the
 * playlist from resource arrays straight away or asks the Radio66592_PlaylistManager service to
 * load or expand it; the results come back as broadcasts that PlaylistManagerReceiver adopts and
 * pushes on to the audio service. onStart binds the service and registers the receivers, and
 * onStop undoes each of these, so the two must stay paired. Setting a sound runs a chain through
 * the system write-settings grant, the storage permission and finally SetRingtoneService, with the
 * choice carried between callbacks in pendingSoundType and pendingTrackIndex.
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
 * Acts as its own listener three ways: click listener for the control buttons, and item-click and
 * context-menu callback for the adapter, which is why refreshList builds PlaylistAdapter with this
 * passed three times.
 */
public class Radio66592 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Stays -1 until onCreate loads the app's color theme.
     */
    int colorTheme = -1;

    /**
     * Created in onCreate before anything touches it; several handlers call getAdapter on it
     * without a null check, so it must exist before the first broadcast or tap arrives.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListIndex can read the first fully visible row and refreshList can scroll back
     * to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen. It is replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and onServiceConnected may swap in the very object the service holds,
     * after which both share one instance.
     */
    private Playlist playlist;
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares the one helper that isParentReachable
     * asks.
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();

    private Toast toast = null;
    /**
     * Both are overwritten in applyToolbarColor. onCreate calls it with -1 to take the theme
     * color, and onToolbarSwatchReady calls it with the swatch text color.
     */
    private int toolbarColor = 0xdfffffff, toolbarTextColor = 0xdfffffff;
    private int controlsBackgroundColor;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private TextView trackTitleText, currentTimeText;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
     * recreation, and it is compared with no_track to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared on disconnect or in onStop; playTrack uses it to
     * decide between binding again and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and left set after the connection arrives. onStart
     * skips a second bind while it is set, and onStop keys the unbind on it.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Null until onServiceConnected runs. Almost every control path checks it before use;
     * onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, downloads and deletes fall back to
     * starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Gate the context-menu entries: a group is added in onCreateTrackContextMenu, and acted on in
     * onContextItemSelected, only while its flag is true.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    /**
     * True when the resource arrays name files the playlist manager can expand. It decides whether
     * the playlist goes through the load, expand and save cycle or is built in place, and it is
     * kept in the instance state.
     */
    private boolean playlistExpandable;
    private CacheLoader cacheMetadata;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private final Handler handler = new Handler();
    /**
     * When set, the next refreshList with a bound service, or the next service connection, starts
     * track 0; onCreate clears it.
     */
    private boolean refreshPending;

    /**
     * While a permission request is open, pendingSoundType holds the sound type (1 to 3) and
     * pendingTrackIndex the track index; -1 means none.
     */
    private int pendingSoundType = -1, pendingTrackIndex = -1;
    private int lastRotation = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Whether the options menu keeps its refresh item; saved across recreation so a rotated screen
     * keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Held so the refresh item's action view can be expanded as a progress indicator and collapsed
     * later. It is null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The adapter may report a negative position for a row that has no adapter position; such taps
     * are ignored and any other position is played as a context-menu play would be.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getRadioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. The row index becomes every item's id and the action
     * goes in the group id, which is how onContextItemSelected recovers both. An invalid index
     * yields an empty menu, and a null item still gets the sound and share entries under a generic
     * title.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValid(index))
            return;

        AudioItem item = playlist.itemAt(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isPhoneIdle(), so devices that report no phone type get no
        // ringtone entry.
        if (ringtoneAllowed && isPhoneIdle())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * The item id is the row index stored by onCreateTrackContextMenu and the group id selects the
     * action. An id of -1 means the item did not come from that menu and goes to the superclass.
     * Every handled group returns true even when its guard fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path, with the group number passed on as the sound type.
            // Without the write-settings grant the request detours through the system settings
            // screen and resumes in onActivityResult. With it, the storage permission is asked
            // next and setAsSound runs last.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Shares the row's now-playing text as plain text. When getNowPlayingText returns ""
            // the text falls back to listening_to with the app name. A missing playlist or item
            // shows a toast and leaves intent null, so no chooser starts.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Stores the item for onPrepareDialog, which chooses between a live-stream status
            // fetch and a tag read, then opens the progress dialog that triggers it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            // Download with autoplay, allowed only for downloadable items that are not live
            // streams. With the cache service bound the call is direct; otherwise a DOWNLOAD
            // intent carrying the URI and the AUTOPLAY extra starts the service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getRadioEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same as group 11 except that autoplay is false, both in the direct call and in the
            // intent extra.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app228491.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service. There is no intent fallback, so while it
            // is unbound this selection does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;

            // Groups 14 and 15 both just play the row, exactly as a tap does.
            case 14:
                playTrack(position);
                getRadioEventName();
                getActivityTitleForAnalytics();
                return true;

            case 15:
                playTrack(position);
                getRadioEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause here, and stop in group 17, act only when this activity's playlist is the one
            // in the service and the row is its playing track. Autoplay is switched off first,
            // then the action reaches the service as an intent.
            case 16:
                if (audioService != null) {
                    boolean isMatch = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                    if (isMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if (audioService != null) {
                    boolean isMatch = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                    if (isMatch) {
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Rewinds a row to its start. If it is the service's current track, the service
            // position is reset as well as the cached position; otherwise only the cached position
            // is reset, which needs the cache service. The list is redrawn only when something
            // changed, and nothing happens without a bound audio service.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isMatch = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingAt(position);
                        boolean needRefresh = false;
                        if (isMatch) {
                            audioService.playerType = 3;
                            audioService.setAutoplay(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.pathAt(position), 0);
                            }
                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.pathAt(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;

            // Deletes the cached copy, directly through the bound cache service or by a DELETE
            // intent carrying the URI when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app228491.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app228491.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the first fully visible row in this activity's private preferences, using 0 when none
     * is fully visible, as with an empty list. It also stores the player state and current track
     * when a playlist exists. refreshList reads listIndex back to scroll. commit writes
     * synchronously before returning.
     */
    private void saveListIndex() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
            if (appPreferences != null) {
                SharedPreferences.Editor editor = appPreferences.edit();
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

    /**
     * The playlist reaches the manager through its static slot, not the intent, so
     * setCurrentPlaylist must come before startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.SAVE", null, this, Radio66592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66592_playlist.json");
        Radio66592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAge in milliseconds. The receiver
     * adopts the result on PLAYLIST_LOADED and expands from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.LOAD", null, this, Radio66592_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66592_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Lower-cases a fixed word, so the result is "radio_event" on every call.
     */
    private static String getRadioEventName() {
        String radioNameToLower = "Radio".toLowerCase();
        return radioNameToLower + "_event";
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and drops the brackets when
     * all three are empty. It appends the URL when the item shows it and wraps the result in
     * listening_to. Without a title the URL alone is used, and an item with neither, or a null
     * item, gives "", so the caller falls back to the app name. Example: title "Song", no artist,
     * album "Live", year "1999" gives "Song (Live, 1999)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist)
                        nowPlaying += artist;
                    if (haveAlbum) {
                        if (haveArtist)
                            nowPlaying += ", " + album;
                        else
                            nowPlaying += album;
                    }
                    if (haveYear) {
                        if (haveArtist || haveAlbum)
                            nowPlaying += ", " + year;
                        else
                            nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.showsUri()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio66592_activity_title);
    }

    /**
     * Dispatches the control buttons by view id. Play gives the service this playlist and the
     * current index (0 with no playlist), with player type 3. Pause and stop just forward the
     * service's own actions, and only while the service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // setPlaylist comes before the play intent so the service plays this list even
                    // if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // they just move the playlist's own cursor and redraw the list, so nothing starts
                // playing.
                if (isPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two orders. getShuffleMode reads the local playlist first,
                // so the toggle follows what the list shows rather than the service.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no playlist
                // the cycle starts from OFF, so the first tap asks for ONE_TRACK.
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
        }
    }

    /**
     * Resolves the order from the local playlist first, then the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            }
            else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the order to both the local playlist and the service's playlist, which may be
     * separate objects. It then stores the order under PLAYLIST_MODE in the shared AudioActivity
     * preferences. A null or empty message shows no toast, which is how the options-menu paths
     * call it.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null)
            playlist.playbackOrder = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.playbackOrder = mode;
        SharedPreferences appPreferences = this.getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the repeat mode through its own setter rather than through its playlist
     * field. The mode is also stored, under REPEAT_MODE, in the same preferences file as the
     * shuffle order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences appPreferences = this.getSharedPreferences("com.mivorio.dev137436.app228491.AudioActivity", Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saves the track-info dialog state and texts so onCreate can restore them. The item being
     * looked up is saved only when non-null, and the scroll offset is read from the live dialog
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadUri);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // trackInfoScrollY is updated too, so a later onPrepareDialog in this same
                // instance scrolls back to the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is needed before a track can become a sound. The sound type (1
     * ringtone, 2 notification, 3 alarm) doubles as the permission request code. The track index
     * waits in pendingTrackIndex until the result comes back.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Rationale case: OK in the dialog sends the request. Cancel, any other button or the
            // back key clears the pending pair, so a stale choice cannot run later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType still holds the type here, so the
                                        // request code matches the cases in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio66592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            // Permission already held: the sound is set at once and the pending pair cleared, with
            // no callback to wait for.
            switch (ringtoneType) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestRingtonePermission; any other code
     * goes to the superclass. An empty result array, as when the request is interrupted, or a
     * denial sets nothing. The pending pair is cleared for every code, including those passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * a live stream, and for ringtones isPhoneIdle(). Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type as
     * extras.
     */
    private void setAsSound(int index, int ringtoneType) {

        boolean musicCardInstalled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (musicCardInstalled) {
            Playlist activityPlaylist = playlist;
            if (activityPlaylist != null) {
                AudioItem ringtoneItem = activityPlaylist.isValid(index) ? activityPlaylist.itemAt(index) : null;
                if (ringtoneItem != null) {
                    if (!ringtoneItem.source.isLive()) {
                        // Notification and alarm sounds skip the phone check; only a ringtone
                        // needs it.
                        if ((isPhoneIdle() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.AUDIO_FOLDER", activityPlaylist.folder);
                            intent.putExtra("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. setAsSound passes only the
     * three types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so it counts as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than NONE; the current call state is not read.
     */
    private boolean isPhoneIdle() {

        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service holds a playlist that isSameAs this one. Whether audio is actually
     * playing is not checked. AudioServiceReceiver ignores every broadcast while this is false,
     * and onClick uses it to route previous and next.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Refreshes title, time and controls from the service, but only while it holds this playlist.
     * The title is filled only when trackTitleText is null, which playTrack and onStop force. A
     * position of -1 shows 0:00. While playing, progressUpdater is scheduled one second out and
     * keeps rescheduling itself.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int serverPosition = audioService.getPosition();
                if (serverPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(serverPosition));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeText != null)
                        currentTimeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Moves the local cursor first. Then, when the adapter has an item at that index and the
     * service exists, it hands over the playlist and sends a play intent for the index. Clearing
     * trackTitleText makes the next UI refresh take the new title. If serviceBound is false, the
     * same intent is used to bind and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app228491.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated mode changes replace the message instead of queuing
     * several toasts.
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
     * Static and taking the activity because CacheRefreshTask calls it from a worker thread. True
     * only when the cache service is bound and the file exists.
     */
    private static boolean isCachedFile(Radio66592 activity, String url) {
        boolean cached = false;
        if (activity.audioCacheService != null && url != null && url.length() > 0) {
            String filename = activity.audioCacheService.getFilePath(url);
            File f = new File(filename);
            cached = f.exists();
        }
        return cached;
    }

    /**
     * Looks the view up lazily and keeps it; when the layout has no such view the text is dropped
     * without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private boolean blinkOn = false;
    // Blinks the current time while playback is paused
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Alternates visibility on each run. Callers that stop the task set the view
                // VISIBLE so it is never left hidden.
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and stops rescheduling as soon as the service no longer
     * reports playing. It posts through the seek bar when one is known, otherwise through the time
     * view. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int serverPosition = audioService.getPosition();
                    if (serverPosition != -1) {
                        seekBar.setProgress(serverPosition);
                        setCurrentTimeText(TimeFormatter.format(serverPosition));
                    }
                    else {
                        seekBar.setProgress(serverPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int serverPosition = audioService.getPosition();
                    if (serverPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(serverPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 means take the color from the toolbar_theme attribute's themed context; any other value
     * is used as given. That color tints the play, pause and stop icons with SRC_IN and colors the
     * title and time text. toolbarTextColor is then blended from it against the same theme.
     */
    private void applyToolbarColor(int themeColor) {
        if (themeColor == -1) {
            int themeToolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeToolbarStyle != 0) {
                Context themeToolbar = ThemeUtils.themedContext(this, themeToolbarStyle);
                toolbarColor = ThemeUtils.getThemedColor(themeToolbar);
            }
        }
        else {
            toolbarColor = themeColor;
        }
        toolbarTextColor = toolbarColor;
        int themeToolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeToolbarStyle != 0) {
            Context themeToolbar = ThemeUtils.themedContext(this, themeToolbarStyle);
            toolbarTextColor = ThemeUtils.getBlendedColor(themeToolbar, toolbarColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records statusText even when the view is missing, so the text is still saved by
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Shows pause instead of play only when the caller says playing and the service also holds
     * this playlist; in every other case play is shown. The stop button is left as it is.
     */
    private void updateControls(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Has the manager service build the playlist from the four resource arrays. A builder carrying
     * the id, the current shuffle order and repeat OFF is put in the manager's static slot before
     * startService. SAVE_AFTER_EXPANDING asks for the JSON file to be written afterwards. The
     * refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio66592_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio66592/radio_playlist_228491_137436_66592";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Radio66592_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILES_RES_ID", R.array.Radio66592_track_files);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio66592_track_titles);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio66592_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio66592_track_types);
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.FILENAME", "Radio66592_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. With refreshPending set and the service bound, it may start track 0, and it
     * clears the flag whether or not a track starts.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio66592));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
            if (appPreferences != null) {
                int index = appPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (this.refreshPending && playlist != null && audioService != null) {
                boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a loaded service alone is enough, while a paused
                // service must hold a different playlist.
                if (audioService.isLoaded() || audioService.isPaused() && !isMatch) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist differs from the incoming one, it is replaced only
                // by a playlist that isSameAs it. Any other playlist returns early and the service
                // keeps its own. At this point the receiver has already set playlist to
                // newPlaylist.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service
                    // reports as current. Otherwise the item is looked up in the new list with
                    // indexOf, then indexOfUri, and a result of -1 leaves the new list's index
                    // alone. Example: the service is on a stream at index 3 and the new list has
                    // it at 5, so the new list's index becomes 5.
                    int index = currentPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied over whenever the service had a playlist, so the rows
                // show the same state as before the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Turns the service's broadcasts into UI updates. Every action is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev137436.app228491.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and match a PlaybackState name; Enum.valueOf
                    // throws otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Resets the seek bar and time to zero, shows play, and stops the blink
                        // with the time left visible. The title is blanked unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControls(false);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Shows the new track title and the pause button before audio starts, and
                        // resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updateControls(true);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updatePlaybackUi restarts the once-a-second progress polling; the blink
                        // stops with the time visible.
                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            if (blinkTask != null && currentTimeText != null) {
                                blinkTask.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The only case that starts the blink; the time keeps showing the paused
                        // position.
                        case Paused:
                            updateControls(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows redraw after every state change so each row's state marker follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev137436.app228491.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        int serverPosition = intent.getIntExtra("com.mivorio.dev137436.app228491.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(serverPosition));
                    }
                }
                else if ("com.mivorio.dev137436.app228491.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes no_track. Text that arrives while the service
                    // is stopped and the title is not no_track becomes "", so the title stays
                    // blank after a stop.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev137436.app228491.broadcast.ERROR".equals(action)) {
                    // Shown in the title area; a null message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app228491.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    };

    /**
     * On connect, takes the service from the binder, refreshes the UI and restarts the blink if
     * the service is paused on this playlist. A missing or empty service playlist is given this
     * one. A service already on the same playlist gives its object to this activity, so both share
     * one instance. A pending refresh then plays track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks below allow for a binder whose reference yields no service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null)
                        blinkTask.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoplay(false);
                }
                else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only serviceBound. audioService keeps its reference and serviceBinding stays
            // set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Handles the manager's results: adopts a loaded or expanded playlist, falls back to expanding
     * when nothing was loaded, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one that isSameAs the old list, and in that case the new list
                // is pushed to the service once more after updateServicePlaylist.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist keeps the repeat mode shown until now and the order from
                // getShuffleMode(), whatever the file held.
                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder savedPlaybackOrder = getShuffleMode();
                // The new playlist comes from the manager's static slot, not from the broadcast
                // itself.
                Playlist newPlaylist = Radio66592_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // The adopted list is saved straight back, carrying the repeat mode and order
                    // applied above.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Only the loaded path refreshes the playback UI and blink; the expanded path
                    // just hides the spinner.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No savePlaylist here, because expandPlaylist already asked the manager to save
                // after expanding.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder savedPlaybackOrder = getShuffleMode();
                Playlist newPlaylist = Radio66592_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, and of its statuses only
                // ERROR_EXPANDING has any effect. valueOf throws if STATUS names no
                // PlaylistStatus.
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app228491.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app228491.SetRingtoneService.ERROR".equals(action);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Selects this activity's cache file as soon as the service connects, so later download,
     * position and delete calls refer to that file. A disconnect drops cacheMetadata but keeps the
     * service reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("Radio66592_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheMetadata = null;
        }
    };

    /**
     * Reconciles the cache service's records with the playlist and playback on a worker thread. If
     * anything changed, it redraws the list on the UI thread. The activity field has to be set
     * before execute, and cancellation is checked between items.
     */
    final class CacheRefreshTask extends AsyncTask {

        Radio66592 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change mid-run applies from the next
                // run.
                boolean keepCached = AppSettings.isKeepCacheEnabled();
                boolean autoDownload = AppSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the playing
                    // track, so no row matches it.
                    AudioItem playingTrack = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (activity.audioCacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A finished entry gets markComplete(url, false) unless keep-cache
                                // is on and its file still exists. With keep-cache off, every
                                // finished entry is reset on each run.
                                if (cacheItem.finished && !(keepCached && isCachedFile(activity, itemUrl))) {
                                    activity.audioCacheService.markComplete(itemUrl, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not live. Otherwise an entry still
                                // marked PLAYING or STREAMING that is no longer the service's
                                // current track is set STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingTrack)) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is then stamped STREAMING, PLAYING or
                            // PAUSED on every run. As a result, changed is true whenever the
                            // service is playing or paused on this list.
                            if (playingThis && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the finished-entry check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl)
                                    && activity.audioCacheService.getItem(itemUrl).finished
                                    && !(keepCached && isCachedFile(activity, itemUrl))) {
                                activity.audioCacheService.markComplete(itemUrl, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skipped after cancellation, which onStop requests before it drops the task.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Stores the pending pair, then asks whether to open the system write-settings screen for this
     * package. OK launches it with request code 50, which onActivityResult picks up. Cancel,
     * another button or the back key clears the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingSoundType = ringtoneType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app228491"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog dialogs: the result view
     * and the indeterminate progress dialog shown while a lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Texts for the info dialog, filled by showTrackInfo or the tag callback and restored from the
     * instance state. A null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running lookup, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    Cancellable trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * The last live URL whose status page was missing or unusable; it is saved under
     * KEY_LAST_BAD7_HTML so the skip survives recreation.
     */
    volatile String lastBadUri;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; the string values must stay
     * the same for a restore to find them.
     */
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * True for a non-null URL other than lastBadUri. A live stream whose URL equals lastBadUri
     * is shown without fetching metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * Posts through the handler, which was created with the activity on the main thread, so the
     * dialog work runs there. With real stats the title gets the stream title two line breaks
     * below it, plus a status block with online state, listeners, peak, maximum and bitrate. With
     * no stats only title and description show, and artist, album and year are cleared in both
     * cases.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // != compares references, so only the exact ListenerStats.empty() object
                    // counts as no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String nowPlaying = stats.getStreamTitle();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + nowPlaying;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = (stats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Set each time DIALOG_TRACK_INFO is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The same listener serves OK and Cancel, so callers switch on which. The back key or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds with a START intent of player type 3 unless a bind is already in progress or done.
     * Each receiver is registered only when its field is null, and onStop nulls them again.
     * updatePlaybackUi runs last; before the service connects it does nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding prevents a second bind in the gap between bindService and
        // onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app228491.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app228491.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app228491.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app228491.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app228491.Radio66592.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved on leaving unless the manager is already saving or
        // expanding, so two writes never overlap.
        if (playlistExpandable) {
            if (!Radio66592_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
            currentTimeText.removeCallbacks(progressUpdater);
        }
        // Cleared so the next updatePlaybackUi takes the title again, and the seek bar is looked
        // up afresh on the next Stopped broadcast.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saves the scroll row each time the screen loses focus, so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Code 50 is the return from the system write-settings screen. If the grant now holds and a
     * choice is pending, the flow continues with the storage permission; otherwise the choice is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running info lookup and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * When returning from the background with an expandable playlist, it re-expands if the
     * manager's last status is EXPANDED. If the status is SAVED, it reloads the saved file up to
     * one day old: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio66592_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A background of -1 leaves the controls bar as it is. The text color goes to
     * applyToolbarColor, where -1 means use the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the layout, the controls, the list and any restored dialog state, then obtains the
     * playlist by one of three routes described below. The order matters: the buttons exist only
     * after the stub is inflated, and the list must exist before refreshList runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio66592_activity_title);

        // The controls come from a ViewStub. An inflated id of View.NO_ID leaves the inflated
        // root with its own layout id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub inflates, because the buttons live in radio_controls.
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the list that its own size does not depend on the adapter's
        // contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1)
            colorTheme = AppInfo.getColorTheme(this);
        // True when a lookup in progress or an open info dialog is being restored; it shortens the
        // accepted age of a saved playlist to 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUri = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoPending = false;
        }
        refreshPending = false;

        // While the manager is already loading or expanding, as after a rotation, no new request
        // is made; the receiver registered in onStart handles the result.
        if (!Radio66592_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable resources go through the manager. Otherwise the playlist is built
            // synchronously from the same four arrays and shown at once.
            playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio66592_track_types, R.array.Radio66592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist may be up to a day old unless track info is being restored
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio66592/radio_playlist_228491_137436_66592";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio66592_track_files, R.array.Radio66592_track_titles, R.array.Radio66592_track_descriptions, R.array.Radio66592_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.playbackOrder = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClass = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // A fresh start recomputes the flags; a recreation keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceFiles(this, R.array.Radio66592_track_types, R.array.Radio66592_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner again if an expansion is still running across the recreation.
            if (Radio66592_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout theLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, theLayout);

        // Rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator. Before the menu
     * exists, the request is remembered in startProgressWhenReady instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and cancels any request still waiting for the menu.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keeps the share item only when shareMenuEnabled, and the refresh item only when
     * needRefreshAction, in which case it captures the item and replays a pending spinner. Returns
     * through the superclass's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Prefers the service's current title, unless it reads no_track, and appends the URL
            // when the item shows it. Without a service track it uses the playlist's current item,
            // and an empty result falls back to the app name. Example: title "News" and a shown
            // URI "u" give listening_to("News") + " u".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        text = getNowPlayingText(playlist.currentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, colorTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Both shuffle items report unhandled, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items count as handled only when a playlist exists. Without one,
            // setRepeatMode is not called and the superclass gets the item.
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Shows the no_current_track toast on every selection, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id until removeDialog. The info view is inflated anew
     * at each creation and kept in trackInfoView, and its OK or cancel clears showingTrackInfo so
     * it is not restored. Cancelling the progress dialog cancels the lookup and removes the
     * dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retval = new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                retval = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default: {
                retval = super.onCreateDialog(id);
            }
            break;
        }
        return retval;
    }

    /**
     * Runs before every show of a managed dialog, which is why the lookup starts here: each
     * showDialog(DIALOG_GET_TRACK_INFO) starts one lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Artist, album, year, stream status and description each have a heading, a
                // divider and a text. The three are shown together when the text is non-empty and
                // hidden together otherwise. A missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has been laid out and
                                // has content to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Live streams fetch server status from the stream URL, unless the URL is lastBadUri,
            // in which case the info shows at once with empty stats. Files have their tags read
            // instead: assets through an AssetFileDescriptor under the playlist folder, and other
            // items by URI.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask.MediaCallbackListener callback = new MetadataFetchTask.MediaCallbackListener() {
                                @Override
                                public void onTrackResolved(ListenerStats stats) {
                                    // showTrackInfo does the dialog work by posting to the
                                    // handler, so the thread this callback arrives on does not
                                    // matter.
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onResolveError(String uri, int whatFailed) {
                                    // As in Radio66592MetadataListener: a server with no usable status page
                                    // (ERROR_NO_PAGE, ERROR_BAD_PAGE) is not asked again; the info still shows.
                                    if (whatFailed == MetadataFetchTask.ERROR_NO_PAGE || whatFailed == MetadataFetchTask.ERROR_BAD_PAGE) {
                                        lastBadUri = uri;
                                    }
                                }
                            };
                            MetadataFetchTask thisTask = new MetadataFetchTask(callback);
                            trackInfoTask = thisTask;
                            thisTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                // The task and item are cleared first, so a later cancel of the
                                // progress dialog finds no task and does nothing.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // If the reader returns null (it could not read the
                                            // file), the original item's fields are shown. The
                                            // title and description always come from the playlist
                                            // item.
                                            TrackInfo info = result != null ? result : new TrackInfo(item.artist, item.album, item.year);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask thisTask = new AssetInfoTask(callback);
                            trackInfoTask = thisTask;
                            try {
                                String itemUrl = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as it is.
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + itemUrl : itemUrl;
                                thisTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // openFd throws when the asset is missing or stored compressed;
                                // the progress dialog is then closed without a message.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Remote files have their tags read from the URI by RemoteInfoTask,
                            // reporting through the same callback as assets.
                            RemoteInfoTask thisTask = new RemoteInfoTask(callback);
                            trackInfoTask = thisTask;
                            thisTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to look up, the progress dialog is closed straight away and the
                    // failure is told, as Radio66592TrackInfoErrorTask does.
                    if (handler != null) {
                        // Posted so removeDialog runs after the current show has finished rather
                        // than inside onPrepareDialog.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio66592.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }
}
