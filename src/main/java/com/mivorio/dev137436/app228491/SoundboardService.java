/*
 * An AudioService for single sounds that turns intent actions into playback calls. onStartCommand
 * matches the action against fixed strings, and the get...Action methods return the same strings,
 * so intents built from them route back to play, pause, skip, stop or rewind. A play request that
 * arrives while audio is playing seeks to zero first, when the player supports seeking, so the
 * sound restarts. Play mode is single and repeat mode is all tracks. Most track and player
 * callbacks are left empty.
 */
package com.mivorio.dev137436.app228491;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
        // Each bind gets a binder that wraps this service.
        return new ServiceBinder<>(this);
	}
	
	@Override
	final void play(Intent intent) {
		// If audio is playing and we support seeking, rewind automatically
		if (playbackState == AudioService.PlaybackState.Playing && playerControls != null && playerControls.supports(PlayerControls.Command.SEEK_TO))
			playerControls.seekTo(0);
		// The base play runs after any rewind, so a repeated tap starts the sound from the
		// beginning.
		super.play(intent);
	}

	@Override
	protected final void onReset() {
	}

	@Override
	protected final void onBuffering() {
	}

	@Override
	protected final void onRelease() {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification update and before playback starts;
		// the notification text is the track title followed by the playing string in parentheses.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	protected final void onTrackChanged(String title, long duration) {
	}

	@Override
	protected final void onTrackError(String error) {
	}

	@Override
	protected final void onSeekComplete() {
	}

	@Override
	final int getPlayMode() {
		return PLAY_MODE_SINGLE;
	}

	@Override
	final int getRepeatMode() {
		// The repeat mode is the ordinal of ALL_TRACKS, not the enum value.
		return Playlist.RepeatMode.ALL_TRACKS.ordinal();
	}

	@Override
	final void resetState() {
		// Switch to the focused state once the focus helper grants focus
		if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
			focusState = FocusState.Focused;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing and only returns the flag below.
		if (intent != null) {
			String action = intent.getAction();
			// Calling equals on the constant means a null action matches nothing, and any unknown
			// action is ignored.
			if ("com.mivorio.dev137436.app228491.soundboard.action.PLAY".equals(action))
				play(intent);
			else if ("com.mivorio.dev137436.app228491.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if ("com.mivorio.dev137436.app228491.soundboard.action.SKIP".equals(action))
				skip();
			else if ("com.mivorio.dev137436.app228491.soundboard.action.STOP".equals(action))
				stop();
			else if ("com.mivorio.dev137436.app228491.soundboard.action.REWIND".equals(action))
				rewind();
			else if ("com.mivorio.dev137436.app228491.soundboard.action.URL".equals(action))
				playUrl(intent);
			else if ("com.mivorio.dev137436.app228491.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.mivorio.dev137436.app228491.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// START_NOT_STICKY lets the system leave the service stopped after it kills it, unless new
		// intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev137436.app228491.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev137436.app228491.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev137436.app228491.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev137436.app228491.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev137436.app228491.soundboard.action.REWIND";
	}
}
