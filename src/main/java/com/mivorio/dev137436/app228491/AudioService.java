/*
 * Drives one MediaPlayer through the tracks of a Playlist. onStartCommand routes each action to a
 * control method. prepareTrack resets the player and prepares the chosen item asynchronously, and
 * the prepared listener moves the state from Preparing to Playing and starts the player.
 * playbackState decides what every control does; setPlaybackState mirrors it into the playlist and
 * broadcasts it. positionTicker runs on the main looper and reports the position each second, but
 * only while Playing. Track ends, player errors and focus losses come back through onTrackEnd,
 * failTrack and pause.
 */
package com.mivorio.dev137436.app228491;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;

/**
 * Plays a Playlist with MediaPlayer, bound by the screens and started with the action intents.
 * <p>
 * Actions: START (bind only), getPlayAction() (extras TRACK_INDEX, PLAYER_TYPE), getPauseAction(),
 * getStopAction(), getPreviousAction(), getNextAction() (= getSkipAction()), getRewindAction(), URL
 * (extras URL, TITLE), PAUSE_IF_PLAYING, PLAY_IF_PAUSED. Broadcasts (CATEGORY_DEFAULT):
 * STATE_CHANGED (STATE, PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION, every second
 * while playing), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED (CURRENT_ITEM,
 * TRACK_INDEX), ERROR (ERROR_MESSAGE). A notification shows while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Shared by every action, extra and broadcast name, so all of them live in the app's package
     * namespace.
     */
    static final String PREFIX = "com.mivorio.dev137436.app228491.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    /**
     * URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no overridable getter; onStartCommand compares
     * these constants directly.
     */
    public static final String ACTION_URL = PREFIX + "audio.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_URL = PREFIX + "extra.URL";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** getPlayMode(): a track's end moves on through the playlist. */
    static final int PLAY_MODE_PLAYLIST = 0;
    /** getPlayMode(): one track at a time; its end stops, unless the repeat mode is ONE_TRACK. */
    static final int PLAY_MODE_SINGLE = 1;

    /**
     * One id serves both the foreground notification and the paused one, so each update replaces
     * the last and removeNotification cancels whichever is showing.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created the first time updateNotification runs on Android O or later.
     */
    private static final String CHANNEL_ID = "playback";

    /**
     * Preparing covers the time from prepareAsync to the prepared callback. Stopped is also the
     * state after a failed track.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Tracked so that resetState asks for focus only when it is not already held.
     */
    enum FocusState { NoFocus, Focused }

    /**
     * What the prepared track allows.
     */
    static class PlayerControls {
        enum Command { SEEK_TO }

        private final MediaPlayer player;
        /**
         * True only when the track is not live and the player reported a positive duration.
         */
        private final boolean seekable;

        PlayerControls(MediaPlayer player, boolean seekable) {
            this.player = player;
            this.seekable = seekable;
        }

        boolean supports(Command command) {
            // SEEK_TO is the only command, so this is just the seekable flag.
            return command == Command.SEEK_TO && seekable;
        }

        void seekTo(int millis) {
            player.seekTo(millis);
        }
    }

    /**
     * Audio focus: a loss pauses playback.
     */
    class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Asks for lasting focus on the stream and reports only whether it was granted.
            return manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any change other than a full gain counts as a loss, including transient loss and
            // ducking: the focus is marked lost and playback pauses.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else {
                focusState = FocusState.NoFocus;
                if (playbackState == PlaybackState.Playing) {
                    // false keeps the listener registered, so a later AUDIOFOCUS_GAIN still
                    // arrives. That gain only updates focusState; playback does not resume by
                    // itself.
                    pause(false);
                }
            }
        }
    }

    public int playerType;
    /**
     * Changed only through setPlaybackState, so every change is mirrored into the playlist and
     * broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null whenever no track is prepared; it is cleared together with prepared on every reset,
     * release or failure.
     */
    PlayerControls playerControls;
    FocusState focusState = FocusState.NoFocus;
    AudioFocus audioFocus = new AudioFocus();
    private Playlist playlist;
    private boolean autoplay;
    /**
     * Created by the first prepareTrack and reused for every later track; only onDestroy releases
     * it.
     */
    private MediaPlayer player;
    /**
     * True from the player's prepared callback until the next reset. getPosition and resume rely
     * on it because MediaPlayer gives positions only once prepared.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Bound to the main looper, so the ticker always posts on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Checked on every run, so a tick left over after a pause or stop ends the chain
            // instead of rescheduling itself.
            if (playbackState == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The getters are compared instead of the constants, so a subclass that overrides an
            // action name has its own intents routed here. ACTION_START matches no branch and only
            // starts the service.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // The service is not restarted after it is killed; all playback state is held in memory
        // only.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker goes first, so no position broadcast can run against a released player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            // Released only here; stop and failTrack just reset the player so that it can take the
            // next track.
            player.release();
            player = null;
            prepared = false;
            playerControls = null;
            onRelease();
        }
        audioFocus.abandonFocus();
        removeNotification();
        super.onDestroy();
    }

    /**
     * Overridable, like the other action getters, for subclasses that use their own action names.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Next is skip. */
    public String getNextAction() {
        return getSkipAction();
    }

    //===================================
    // Hooks for subclasses
    /** The player was reset for a new track or a stop. */
    protected void onReset() {
    }

    /** A track started preparing (buffering). */
    protected void onBuffering() {
    }

    /** The player was released. */
    protected void onRelease() {
    }

    /** A seek finished. */
    protected void onSeekComplete() {
    }

    /** A new track is prepared; duration in ms (0 or less for a live stream). */
    protected void onTrackChanged(String title, long duration) {
    }

    /**
     * Called from failTrack after the player is reset and before the Stopped broadcast. It gets
     * the exception text or the MediaPlayer what/extra codes.
     */
    protected void onTrackError(String error) {
    }

    /** PLAY_MODE_PLAYLIST or PLAY_MODE_SINGLE. */
    int getPlayMode() {
        // onTrackEnd reads this at every track end; here it is always playlist mode.
        return PLAY_MODE_PLAYLIST;
    }

    /** The Playlist.RepeatMode ordinal that a track's end follows. */
    int getRepeatMode() {
        // onTrackEnd compares this ordinal with RepeatMode.ONE_TRACK; without a playlist it
        // reports OFF.
        return playlist != null ? playlist.repeatMode.ordinal() : Playlist.RepeatMode.OFF.ordinal();
    }

    /** Called before each new track: takes the audio focus. */
    void resetState() {
        // A refused request does not stop the track: it still prepares and plays.
        if (focusState != FocusState.Focused && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    /**
     * The player is prepared and the track may start: it plays, and the notification says so.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set first, so updateNotification sees Playing and goes to the foreground.
        // This runs from the player's prepared listener and from resume, so it starts a new track
        // and continues a paused one alike.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    //===================================
    // Playlist and state
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoplay on, a playlist handed over while nothing plays starts at its current track.
     */
    public void setPlaylist(Playlist playlist) {
        // Replaces the previous playlist without stopping or changing what is playing.
        this.playlist = playlist;
        if (autoplay && playlist != null && playbackState == PlaybackState.Stopped && playlist.size() > 0) {
            // If the new list's current index fails isValid, track 0 starts instead.
            prepareTrack(playlist.isValid(playlist.currentIndex()) ? playlist.currentIndex() : 0);
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored when there is no playlist, and not remembered for a later one.
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Ready for a track: nothing is playing, paused or preparing. */
    public boolean isLoaded() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        // The same test as AudioItem.showsUri, applied to the current item.
        return currentItem != null && (currentItem.source == AudioItem.Source.LIVE || currentItem.source == AudioItem.Source.REMOTE);
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text, or no_track when there is none. */
    public String getTrackTitle() {
        return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Keeps the playlist's playerState in step with the service on every change.
            playlist.playerState = state;
        }
        // Sent on every call, even when the state is unchanged. The current item goes with it and
        // is null before the first track.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    //===================================
    // Controls
    /**
     * Plays the playlist's track TRACK_INDEX (default: the current one, else the first). The
     * track already current resumes if paused, and otherwise goes on as it is.
     */
    void play(Intent intent) {
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without the extra, the current index is used. An index that isValid rejects falls back
        // to the current track, then to 0. For example, if 9 is rejected and current 2 is valid,
        // track 2 plays.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.currentIndex());
        if (!playlist.isValid(index)) {
            index = playlist.isValid(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        // Same index, source and uri while not Stopped: a paused track resumes, and a playing or
        // preparing one goes on instead of restarting from the beginning.
        if (playbackState != PlaybackState.Stopped && index == playlist.currentIndex() && AudioItem.isSameTrack(currentItem, playlist.itemAt(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        prepareTrack(index);
    }

    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Replaces the current playlist with a one-track REMOTE list; the title falls back to the
        // url.
        playlist = new Playlist(url, Collections.singletonList(new AudioItem(title != null ? title : url, "", url, AudioItem.Source.REMOTE)));
        prepareTrack(0);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Calls play, not resume, so TRACK_INDEX can still switch tracks; nothing happens
            // unless Paused.
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing or preparing track; abandonFocus gives the audio focus back (the user's
     * pause, not a focus loss).
     */
    void pause(boolean abandonFocus) {
        // A pause during Preparing only changes the state; the prepared listener then sees Paused
        // and does not start the track.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            if (playbackState == PlaybackState.Playing) {
                player.pause();
            }
            handler.removeCallbacks(positionTicker);
            setPlaybackState(PlaybackState.Paused);
            // false keeps the notification up; it becomes dismissible once the service leaves the
            // foreground.
            stopForeground(false);
            updateNotification(getTrackTitle());
        }
        // Focus is given back even when nothing was playing or preparing.
        if (abandonFocus) {
            audioFocus.abandonFocus();
            focusState = FocusState.NoFocus;
        }
    }

    void stop() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            // reset, not release, keeps the MediaPlayer and its listeners for the next track.
            player.reset();
            prepared = false;
            playerControls = null;
            onReset();
        }
        // Avoids a second Stopped broadcast when already stopped.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        removeNotification();
        // Ends the started service; it keeps running while screens are still bound to it.
        stopSelf();
    }

    /** The next track in the playlist's order; at the end with no repeat, nothing changes. */
    void skip() {
        if (playlist != null) {
            // -1 from advance means there is no next track, and the current one goes on untouched.
            int next = playlist.advance(Playlist.AdvanceTrigger.MANUAL);
            if (next != -1) {
                prepareTrack(next);
            }
        }
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            // The playlist chooses the index; prepareTrack returns early if itemAt gives null for
            // it.
            prepareTrack(playlist.previous());
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // Only seekable tracks move: a live stream, or a track whose duration is not positive,
        // ignores rewind.
        if (playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO)) {
            playerControls.seekTo(0);
        }
    }

    public void resetPosition() {
        rewind();
    }

    /**
     * A prepared, paused track resumes by running onPrepared again, which sets Playing, refreshes
     * the notification and starts the player. Focus is requested first because pause(true) gave it
     * up.
     */
    private void resume() {
        if (prepared) {
            resetState();
            onPrepared(player);
        } else {
            // The pause came before preparation finished; going back to Preparing lets the
            // prepared listener start the track when it arrives.
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /** Starts the prepared player and the position broadcasts. */
    void startPlayback() {
        player.start();
        // Any pending tick is removed before posting, so two ticker chains never run at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    /**
     * The notification, in the foreground while playing.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; the channel is created once, at low importance, so
        // updates make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // A tap opens the launcher activity, or the playlist's ownerClass when it is set; with
        // neither, the notification has no tap action.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (playlist != null && playlist.ownerClass != null) {
            open = new Intent().setClassName(this, playlist.ownerClass);
        }
        // FLAG_IMMUTABLE is added from Android M, since newer Android versions require
        // PendingIntents to declare their mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(playbackState == PlaybackState.Playing)
                .setContentIntent(open != null ? PendingIntent.getActivity(this, 0, open, flags) : null)
                .build();
        // Foreground only while Playing. In any other state the same id is just posted, so the
        // notification can be swiped away.
        if (playbackState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    //===================================
    /**
     * Makes index the current track and prepares it; the prepared listener then starts it.
     */
    private void prepareTrack(int index) {
        // Stops the old track's position ticks before the player is reset.
        handler.removeCallbacks(positionTicker);
        // The playlist's index moves even when itemAt then returns null and nothing plays.
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        if (currentItem == null) {
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The player holds a partial wake lock while playing, so playback continues with the
            // screen off; this needs the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // Streams that report a duration of 0 or -1, and live items, get controls that
                    // refuse seeking.
                    playerControls = new PlayerControls(mp, !currentItem.source.isLive() && mp.getDuration() > 0);
                    onTrackChanged(currentItem.title, mp.getDuration());
                    // A pause while preparing keeps the prepared track paused.
                    if (playbackState == PlaybackState.Preparing) {
                        // Calls the service's own onPrepared, which sets Playing and starts the
                        // player.
                        AudioService.this.onPrepared(mp);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Every natural end goes through onTrackEnd, which either prepares the next
                    // track or stops.
                    onTrackEnd();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    failTrack("MediaPlayer error " + what + "/" + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    AudioService.this.onSeekComplete();
                    // Sends a position right after a seek, so screens update even while paused,
                    // when the ticker is not running.
                    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                }
            });
        }
        // The player has to be back in its idle state before it takes a new data source; prepared
        // and the controls are cleared with it.
        player.reset();
        prepared = false;
        playerControls = null;
        onReset();
        // Focus is requested before every track, not only the first one.
        resetState();
        nowPlayingText = currentItem.title;
        // Both broadcasts go out before preparation, so screens show the new track while it
        // buffers.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_CURRENT_ITEM, currentItem).putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        try {
            if (currentItem.isAsset()) {
                // Assets open by their path within the playlist's folder, and the descriptor is
                // closed once the player has taken it as its source.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.pathAt(index))) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, because the prepared listener starts the track
            // only from Preparing.
            setPlaybackState(PlaybackState.Preparing);
            onBuffering();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad uri or an unreadable asset ends in failTrack, which broadcasts an error and
            // leaves the service Stopped.
            failTrack(e.toString());
        }
    }

    /**
     * A track ended: in playlist mode the playlist's order and repeat mode pick the next one; in
     * single mode only ONE_TRACK plays it again. Otherwise playback stops.
     */
    private void onTrackEnd() {
        int next = -1;
        if (getPlayMode() == PLAY_MODE_PLAYLIST) {
            // COMPLETION instead of MANUAL, so the playlist treats this as a natural end when
            // applying its repeat mode.
            next = playlist.advance(Playlist.AdvanceTrigger.COMPLETION);
        } else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK.ordinal()) {
            // Reuses the same index, so prepareTrack plays the track again from the start.
            next = playlist.currentIndex();
        }
        if (next != -1) {
            prepareTrack(next);
        } else {
            // With no next track the service stops, removes the notification and broadcasts
            // Stopped.
            stop();
        }
    }

    private void failTrack(String error) {
        handler.removeCallbacks(positionTicker);
        // Reset drops the failed source; the player itself stays for the next track.
        player.reset();
        prepared = false;
        playerControls = null;
        onTrackError(error);
        setPlaybackState(PlaybackState.Stopped);
        removeNotification();
        // The message names the track that failed, through the audio_error_playing string.
        broadcastError(getString(R.string.audio_error_playing, currentItem.title));
    }

    /** Also the notification left by a pause, which is no longer the service's foreground one. */
    private void removeNotification() {
        stopForeground(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT lets receivers whose filters list that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage delivers the broadcast only to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
