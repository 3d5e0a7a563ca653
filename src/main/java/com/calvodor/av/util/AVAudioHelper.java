/*
 * Plays the outgoing ringback, the incoming ring and the hang-up sound through one MediaPlayer
 * held by a lazily created singleton. startRingTone first broadcasts a stop command to the system
 * music service, then picks a player routine by type. Each routine sets normal audio mode, resets
 * the player, selects the ring stream and loads a sound before prepare and start. The two ring
 * routines try a ring asset named by RKCloudAVManager, then a bundled asset, then the system
 * default ringtone, and they loop; the hang-up sound plays once. The ring routines log exceptions
 * instead of rethrowing them.
 */
package com.calvodor.av.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.calvodor.av.RKCloudAVManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.io.IOException;

/**
 * Audio音频管理
 */
public class AVAudioHelper {
	
	private final static String TAG = AVAudioHelper.class.getSimpleName();

	/**
	 * Values accepted by startRingTone; any other value plays nothing.
	 */
	public static final int RING_TYPE_RINGBACK = 0x01;
	public static final int RING_TYPE_NEWCALL = 0x02;
	/**
	 * Package-private, so only classes in this package can ask for the hang-up sound by this type.
	 */
	final static int RING_TYPE_HANGUP = 0x03;

	// 播放音频所用的流类型
	private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	// 播放音频的长度
	private static final int DIAL_TONE_LENGTH_MS = 200;
	// 音量的三种级别
	private static final int DIAL_TONE_RELATIVE_VOLUME_60 = 60;
	private static final int DIAL_TONE_RELATIVE_VOLUME_80 = 80;
	private static final int DIAL_TONE_RELATIVE_VOLUME_100 = 100;

	/**
	 * Ringback and incoming ring fall back to the same bundled asset name.
	 */
	private static final String PLAY_RINGBACK_PATH = "rkcloud_av_ring.mp3";
	private static final String PLAY_RINGING_PATH = "rkcloud_av_ring.mp3";
	private static final String PLAY_HANGUP_PATH = "rkcloud_av_hangup.mp3";

	/**
	 * One player is shared by all sounds, so starting a sound replaces whatever the previous one
	 * had set up.
	 */
	private MediaPlayer mMediaPlayer = null;

	private static AVAudioHelper mInstance = null;

	private AVAudioHelper() {
		mMediaPlayer = new MediaPlayer();
	}

	/**
	 * Created on the first call; each later call returns the same instance and therefore the same
	 * player.
	 */
	public static AVAudioHelper getInstance() {
		if (mInstance == null) {
			mInstance = new AVAudioHelper();
		} else {
			return mInstance;
		}
		return mInstance;
	}

	/**
	 * 恢复默认Audio Mode to normal
	 */
	private void setModeToNormal() {
		AudioManager am = (AudioManager) RKCloud.getContext().getSystemService(
				Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
	}

	/**
	 * stop play   audio
	 */
	public void stopAudioPlayer() {
		RKCloudLog.d(TAG, "----------stopAudioPlayer--begin----------");
		// Only a player that is playing is stopped; the play routines later reuse it after
		// reset().
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			try {
				RKCloudLog.d(TAG, "----------stopAudioPlayer--realy 1----------");
				mMediaPlayer.stop();
				RKCloudLog.d(TAG, "----------stopAudioPlayer--realy 2----------");
			} catch (Exception e) {
				RKCloudLog.d(TAG, "stopAudioPlayer--exception info:" + e.getMessage());
			}
		}
		RKCloudLog.d(TAG, "----------stopAudioPlayer--end----------");
	}

	/**
	 * stop the system music player
	 */
	private void stopSystemMusicPlayer() {
		// Asks the stock music service to stop so that its music does not play over the ring.
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "stop");
		RKCloud.getContext().sendBroadcast(i);
	}

	public void startRingTone(int type) {
		// stop others music first.
		stopSystemMusicPlayer();

		switch (type) {
		case RING_TYPE_RINGBACK:
			playRingBack();
			break;

		case RING_TYPE_NEWCALL:
			playRinging();
			break;

		case RING_TYPE_HANGUP:
			playHandup();
			break;

		default:
			break;
		}
	}

	/**
	 * Play the ringback tone.
	 */
	private void playRingBack() {
		RKCloudLog.d(TAG, "----------playRingBack--begin----------");
		setModeToNormal();

		// reset() returns the player to idle, which setDataSource needs whether it was playing,
		// stopped or never used.
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		mMediaPlayer.setLooping(true);

		// Set only when an asset opens with a descriptor and a positive length; it decides below
		// between asset playback and the system default ringtone.
		boolean openCustomRingFlag = false;
		AssetFileDescriptor afd = null;
		try {
			String ringName = RKCloudAVManager.getInstance().getOutCallRing();
			if (!TextUtils.isEmpty(ringName)) {

				afd = RKCloud.getContext().getResources().getAssets().openFd(ringName);
				if (afd != null && afd.getFileDescriptor() != null && afd.getLength() > 0) {
					openCustomRingFlag = true;
				}
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG,
					"playRingBack--1--exception, info=" + e.getMessage());
		}

		// If no custom ring is named or it fails to open, the bundled asset is tried next.
		if (!openCustomRingFlag) {
			try {
				afd = RKCloud.getContext().getResources().getAssets()
						.openFd(PLAY_RINGBACK_PATH);

				if (afd != null && afd.getFileDescriptor() != null && afd.getLength() > 0) {
					openCustomRingFlag = true;
				}
			} catch (Exception e) {
				RKCloudLog.w(TAG,
						"playRingBack--2--exception, info=" + e.getMessage());
			}
		}

		try {
			if (openCustomRingFlag) {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// The player keeps its own copy of the descriptor.
				afd.close();

			} else {
				// Last resort when neither asset opened: the device's default ringtone URI.
				mMediaPlayer.setDataSource(RKCloud.getContext(),
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			}

			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception ex) {
			RKCloudLog.w(TAG,
					"playRingBack--3--exception, info=" + ex.getMessage());
		}
		RKCloudLog.d(TAG, "----------playRingBack--end----------");
	}

	/**
	 * Play the ringing for new call.
	 */
	private void playRinging() {
		RKCloudLog.d(TAG, "----------playRinging--begin----------");
		setModeToNormal();
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		mMediaPlayer.setLooping(true);
		boolean openCustomRingFlag = false;
		AssetFileDescriptor afd = null;
		try {
			// Same three-step choice as playRingBack, but starting from the incoming-call ring
			// name.
			String ringName = RKCloudAVManager.getInstance().getInCallRing();
			if (!TextUtils.isEmpty(ringName)) {

				afd = RKCloud.getContext().getResources().getAssets().openFd(ringName);
				if (afd != null && afd.getFileDescriptor() != null && afd.getLength() > 0) {
					openCustomRingFlag = true;
				}
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG,
					"playRinging--1--exception, info=" + e.getMessage());
		}
		if (!openCustomRingFlag) {
			try {
				afd = RKCloud.getContext().getResources().getAssets()
						.openFd(PLAY_RINGING_PATH);

				if (afd != null && afd.getFileDescriptor() != null && afd.getLength() > 0) {
					openCustomRingFlag = true;
				}
			} catch (Exception e) {
				RKCloudLog.w(TAG,
						"playRinging--2--exception, info=" + e.getMessage());
			}
		}

		try {
			if (openCustomRingFlag) {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				// The player keeps its own copy of the descriptor.
				afd.close();

			} else {
				mMediaPlayer.setDataSource(RKCloud.getContext(), RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			}
			mMediaPlayer.prepare();
			mMediaPlayer.start();

		} catch (Exception ex) {
			RKCloudLog.w(TAG,
					"playRinging--3--exception, info=" + ex.getMessage());
		}
		RKCloudLog.d(TAG, "----------playRinging--end----------");
	}

	private void playHandup() {
		RKCloudLog.d(TAG, "----------playHandup--begin----------");
		setModeToNormal();
		mMediaPlayer.reset();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		// The hang-up sound plays once, unlike the looping rings.
		mMediaPlayer.setLooping(false);

		AssetFileDescriptor afd = null;
		try {
			afd = RKCloud.getContext().getResources().getAssets()
					.openFd(PLAY_HANGUP_PATH);
			// If the asset is missing or empty, nothing plays; only IOException is caught here.
			if (afd != null && afd.getFileDescriptor() != null && afd.getLength() > 0) {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(),	afd.getStartOffset(), afd.getLength());
				afd.close();
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IOException ex) {
			RKCloudLog.w(TAG,
					"playHandup--exception, info=" + ex.getMessage());
		}

		RKCloudLog.d(TAG, "----------playHandup--end----------");
	}

}
