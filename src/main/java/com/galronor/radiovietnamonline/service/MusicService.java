/*
 * Runs the app's background playback. Radio stations stream through ExoPlayer and saved recordings
 * play through MediaPlayer, one at a time, while a foreground notification, a media session (only
 * above API 29) and broadcasts to the UI follow the current state. Playback is started from
 * onCreate, from notification and media-button intents through onStartCommand and handleIntent,
 * and from public calls on the instance registered with the Common application object. The shared
 * fields radioPlaying, songPlaying, pausedBy, retryCount, the two indexes and app.recordPlayer
 * decide which player a command targets and what resumes after an audio-focus loss or a call.
 * Radio errors are retried through reconnectRunnable up to three times, and a tee audio processor
 * feeds decoded radio PCM to the Mp3Recorder while it records.
 */
package com.galronor.radiovietnamonline.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.activity.MainActivity;
import com.galronor.radiovietnamonline.equalizer.AudioEffects;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.model.Mp3Recorder;
import com.galronor.radiovietnamonline.tools.ToastHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Implements Player.Listener so each radio player built in playRadio reports its state changes and
 * errors to onPlaybackStateChanged and onPlayerError.
 */
public class MusicService extends Service implements Player.Listener {
	
	private MediaSessionCompat mediaSession;
	private ExoPlayer radioPlayer;
	private MediaPlayer songPlayer;
	private Common app;
	private Context context;
	/**
	 * Set from app.getRadios() at radioIndex on every playRadio. Its progress is 0 when idle, 1
	 * while connecting and 2 once ready, matching the status values sent by broadcastStatus.
	 */
	public MediaItem currentStation;

	/**
	 * Acquired in playRadio when not already held, and released only in onDestroy, so Wi-Fi stays
	 * up across station changes and pauses.
	 */
	private WifiManager.WifiLock wifiLock;
	private Handler handler;
	
	public Mp3Recorder recorder;
	/**
	 * stopRecording clears recording and sets recordingSaved once it stops a running recorder.
	 */
	public boolean recordingSaved;
	public long timestamp;
	public boolean recording;

	private AudioManager audioManager;
	private TelephonyManager telephonyManager;
	private FirebaseAnalytics analytics;
	private AudioEffects audioEffects;

	/**
	 * Holds getFileName() of the station last started. playRadio compares against it to tell a new
	 * station from a reconnect, and showForegroundNotification checks it before loading artwork.
	 */
	private String lastStreamUrl;

	/**
	 * Posted 30 minutes (1,800,000 ms) after a user pause so an idle paused service stops itself.
	 * playRadio and playSong remove it when playback resumes.
	 */
	Runnable stopRunnable = () -> stopSelf();

	private int radioIndex = 0;
	private int songIndex = 0;
	public boolean radioPlaying;
	public boolean songPlaying;
	// 1 = radio, 2 = song was paused by a focus loss or a call
	private int pausedBy = 0;
	/**
	 * Counts reconnect attempts after player errors on the current stream. It is reset by a new
	 * station, selectRadio, toggleRadio and both radio skips.
	 */
	private int retryCount=0;

	/**
	 * Posted by onPlayerError. playRadio, stopRadio and playSong (when it stops an active radio)
	 * remove it so a stale reconnect cannot restart the radio.
	 */
	private final Runnable reconnectRunnable = () -> reconnectRadio();

	/**
	 * On focus gain, this resumes whichever player pausedBy names, and does nothing when pausedBy
	 * is 0. On a permanent or transient loss, it pauses only when the RADIO_PRIORITY setting is
	 * "0" (also its default), so any other value keeps playing through the loss.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (pausedBy == 1) {
					playRadio(false);
				} else if (pausedBy == 2) {
					playSong();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if("0".equals(RadioUtils.getStringSetting(context,"RADIO_PRIORITY","0"))){
					try{
						if (radioPlaying && radioPlayer!=null) {
							stopRadio(false);
							// Set after the call, because stopRadio resets pausedBy to 0.
							pausedBy = 1;
						}
						if (songPlaying && songPlayer!=null) {
							pauseSong(false);
							// Set after pauseSong for the same reason, since pauseSong also resets
							// pausedBy.
							pausedBy = 2;
						}
					}catch (Exception e){e.printStackTrace();}

				}
				break;
		}
	};

	/**
	 * Registers a headset-plug receiver and a Bluetooth ACL receiver in the fields that onDestroy
	 * unregisters. Only the receivers held in those fields are undone, so a second call would
	 * leave the earlier pair registered.
	 */
	public void registerHeadsetReceivers() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		headsetPlugReceiver = new HeadsetPlugReceiver();
		registerReceiver(headsetPlugReceiver, filter);
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter2.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		bluetoothReceiver = new BluetoothReceiver();
		registerReceiver(bluetoothReceiver, filter2);
	}

	/**
	 * Binding is not offered. Callers reach the running instance through app.getMusicService(),
	 * which onCreate sets.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * The order matters here. The app, the handler and the Wi-Fi lock are set first because
	 * playRadio and playSong use them. audioManager must exist before requestAudioFocus. The media
	 * session is created before any playback because showForegroundNotification and
	 * buildNotification read it above API 29. Autostart plays recordings when app.recordPlayer is
	 * set and recordings exist, otherwise radio when stations exist, and plays nothing if focus is
	 * denied.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		context = this;
		app = (Common) getApplicationContext();
		// onDestroy sets this back to false.
		app.setAutoPlay(true);
		radioIndex = app.getStationIndex();
		songIndex = app.getRecordingIndex();
		// The no-argument Handler binds to the calling thread's looper, which is the main thread
		// for a service's onCreate. Every delayed runnable in this class runs there.
		handler = new Handler();
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WIFI_SERVICE");
		registerHeadsetReceivers();
		
		app.setMusicService(this);
		headsetReceiver = new HeadsetNotificationBroadcast();
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));

		// audioManager
		audioManager =(AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.registerMediaButtonEventReceiver(new ComponentName(this, HeadsetNotificationBroadcast.class));

		// phone
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			try{
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			}catch (Exception e){
				e.printStackTrace();
			}

		}
		analytics = FirebaseAnalytics.getInstance(this);
		retryCount=0;
		// The session exists only above API 29. updatePlaybackState and the MediaStyle token in
		// buildNotification use the same API bound.
		if(android.os.Build.VERSION.SDK_INT > 29){
			setupMediaSession();
			mediaSession.setActive(true);
		}

		if (requestAudioFocus()) {
			if (app.recordPlayer && app.getRecordings()!=null && app.getRecordings().size()>0) {
				playSong();
			} else if (app.getRadios()!=null && app.getRadios().size()>0) {
				playRadio(false);
			}
		}
		
	}
	
	/**
	 * Stops any recording before releasing the radio player so the encoder finishes while the tee
	 * can still deliver. It then unmutes, because a muted recording mutes the whole music stream.
	 * Finally it clears the app's service reference, so a reconnect or artwork load that fires
	 * later sees another instance and does nothing.
	 */
	@Override
	public void onDestroy() {
		app.setAutoPlay(false);
		try{
			stopRecording();
			releaseRadioPlayer();
			pauseSong(false);
			if (songPlayer != null) songPlayer.release();
		}catch (Exception e){
			e.printStackTrace();
		}
		// Runs outside the try, so the stream is unmuted even when releasing a player throws.
		unmuteMusic();
		unregisterReceiver(headsetPlugReceiver);
		unregisterReceiver(headsetReceiver);
		unregisterReceiver(bluetoothReceiver);
		if(android.os.Build.VERSION.SDK_INT > 29){
			if(mediaSession!=null) {
				mediaSession.setActive(false);
				mediaSession.release();
			}
		}
		if (wifiLock!=null && wifiLock.isHeld()) wifiLock.release();

		if(telephonyManager!=null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, HeadsetNotificationBroadcast.class));
		audioManager.abandonAudioFocus(audioFocusListener);
		app.setMusicService(null);
		super.onDestroy();
	}
	
	/**
	 * Each transport callback routes to the song side or the radio side by app.recordPlayer.
	 * onPause and onPlay both toggle the current side, so either one flips between playing and
	 * paused.
	 */
	private void setupMediaSession() {
		
		mediaSession = new MediaSessionCompat(this, "RadioVietNam");
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			
			@Override
			public void onPause() {
				if(app.recordPlayer){
					toggleSong();
				}else {
					toggleRadio();
				}
			}
			
			@Override
			public void onSkipToNext() {
				if(app.recordPlayer){
					skipToNextSong();
				}else {
					skipToNextRadio();
				}
			}
			
			@Override
			public void onSkipToPrevious() {
				if(app.recordPlayer){
					skipToPreviousSong();
				}else {
					skipToPreviousRadio();
				}
			}
			
			@Override
			public void onPlay() {
				if(app.recordPlayer){
					app.getMusicService().toggleSong();
				}else {
					app.getMusicService().toggleRadio();
				}
			}

			// Stops the current side, removes the notification and ends the service, the same
			// steps as the STOP intent in handleIntent.
			@Override
			public void onStop() {
				if(app.recordPlayer){
					pauseSong(false);
				}else {
					stopRadio(false);
				}
				stopForeground(true);
				stopSelf();
			}
		});
		// handles transport controls
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
	}
	
	public int getRadioIndex() {
		return radioIndex;
	}
	public int getSongIndex() {
		return songIndex;
	}
	public void setRadioIndex(int index) {
		radioIndex = index;
	}
	
	/**
	 * Returns the recorder's level while recording, and 0 otherwise.
	 */
	public int getRecordedSize() {
		return recording ? recorder.level : 0;
	}
	
	public MediaPlayer getMediaPlayer() {
		return songPlayer;
	}

	/**
	 * mainThread is true only from reconnectRadio. In that case the running recording is kept, and
	 * the recorder keeps receiving audio from the new player's tee. The station at radioIndex must
	 * be in range, which selectRadio and the skip methods keep by wrapping. Every call builds a
	 * new ExoPlayer, attaches equalizer effects to its audio session and prepares the station URI.
	 * Any exception is printed and swallowed.
	 */
	private void playRadio(final boolean mainThread) {
		try{
			handler.removeCallbacks(stopRunnable);
			handler.removeCallbacks(reconnectRunnable);
			if (app.getRadios()==null || app.getRadios().size() == 0)
				return;

			// Clears the previous station's progress so its list entry no longer shows it as
			// connecting or playing.
			if (currentStation!=null) currentStation.setProgress(0);

			currentStation = app.getRadios().get(radioIndex);
			app.setStationIndex(radioIndex);
			if (app.recordPlayer) {
				app.recordPlayer = false;
				pauseSong(false);
			}
			radioPlaying = true;
			pausedBy = 0;
			// The old player is stopped only while it is ready or buffering, then released. The
			// equalizer is released with it because its effects are tied to that player's audio
			// session.
			if (radioPlayer != null) {
				if(isRadioActive())
					radioPlayer.stop();
				radioPlayer.release();
				radioPlayer.removeListener(this);
				radioPlayer=null;
				releaseEqualizer();
			}
			// Retry count, quality and rank reset only when the file name differs from the last
			// stream. A reconnect to the same station keeps retryCount, so the limit in onPlayerError() can be
			// reached.
			if(!currentStation.getFileName().equals(lastStreamUrl)){
				retryCount=0;
				lastStreamUrl=currentStation.getFileName();
				currentStation.setQuality(0);
				currentStation.setRank(0);
			}
			// Analytics are logged only on a first attempt, so a reconnect with retryCount 2 is
			// not counted as a new play.
			if(retryCount==0){
				Bundle bundle = new Bundle();
				bundle.putString("radio_name", currentStation.getCategory());
				bundle.putString("radio_fav", currentStation.getCategory()+" => "+currentStation.isFavorite());
				analytics.logEvent("play_radio", bundle);
			}
			if (wifiLock != null && !wifiLock.isHeld())
				wifiLock.acquire();
			
			// Network settings are an 18 s connect timeout, a 38 s read timeout, and redirects
			// allowed across http and https.
			DefaultHttpDataSource.Factory sourceBuilder = new DefaultHttpDataSource.Factory();
			sourceBuilder.setUserAgent(RadioUtils.getUserAgent(context));
			sourceBuilder.setConnectTimeoutMs(18000);
			sourceBuilder.setReadTimeoutMs(38000);
			sourceBuilder.setAllowCrossProtocolRedirects(true);
			DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, sourceBuilder);
			// The tee passes each processed PCM buffer to the sink before output, so the recorder
			// sees the same audio the listener hears.
			TeeAudioProcessor teeProcessor = new TeeAudioProcessor(new TeeAudioProcessor.AudioBufferSink() {
				@Override
				public void handleBuffer(ByteBuffer byteBuffer) {
					if (recorder != null && recorder.recording) {
						// Copies the remaining bytes into a new array. Reading advances the
						// buffer's position, so each chunk is handed to the recorder once.
						byte[] buffer = new byte[byteBuffer.remaining()];
						int len = buffer.length;
						byteBuffer.get(buffer);
						recorder.encodeChunk(buffer, len);
					}
				}

				@Override
				public void flush(int sampleRateHz, int channelCount, int encoding) {
					// Called when the format is set. For example, a stereo 44100 Hz stream stores
					// rank 2 and quality 44100.
					currentStation.setRank(channelCount);
					currentStation.setQuality(sampleRateHz);
				}
			});

			// teeProcessor is handed to the object built here, so the radio's audio passes through
			// the recording callback above.
			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context) {
				@Override
				protected AudioSink buildAudioSink(
						Context context,
						boolean enableDecoderFallback,
						boolean enableFloatOutput,
						boolean enableAudioTrackPlaybackParams) {
					return new DefaultAudioSink.Builder().setAudioCapabilities(
							AudioCapabilities.getCapabilities(context)).setAudioProcessors(new AudioProcessor[]{teeProcessor}).build();
				}
			};
			// Extension decoders, when any are present, are chosen ahead of the platform decoders.
			renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
			// Extractor flags apply to TS, MP3 and fragmented MP4 streams, so a station may use
			// any of these containers.
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
					.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
					.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING)
					.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
			radioPlayer  = new ExoPlayer
					.Builder(context,renderersFactory)
					.setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory,extractorsFactory))
					.setWakeMode(C.WAKE_MODE_NETWORK)
					.build();

			radioPlayer.addListener(this);
			// A fresh start stops any recording, while a reconnect (mainThread true) keeps it
			// running.
			if (!mainThread) stopRecording();
			// Marks the station as connecting. onPlaybackStateChanged moves it to 2 once the
			// player is ready.
			currentStation.setProgress(1);
			broadcastStatus(1, radioIndex, false);
			broadcastAction("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI",
					"com.galronor.radiovietnamonline.tools.PLAY_PAUSE");
			// A muted recording mutes the whole STREAM_MUSIC, not just this
			// player. stopRecording clears the flag; the next playRadio or playSong, or onDestroy, unmutes.
			if (app.recordMuted) {
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				} else {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}
			} else {
				unmuteMusic();
			}

			// Stored on the app so applyEqualizer, and anything else reading app.audioSessionId,
			// attaches to this player's session.
			app.audioSessionId = radioPlayer.getAudioSessionId();

			applyEqualizer();
			radioPlayer.setWakeMode(C.WAKE_MODE_NETWORK);
			// Set before prepare, so audio begins as soon as enough data is buffered with no
			// further call.
			radioPlayer.setPlayWhenReady(true);
			// The station's getTitle() value is parsed as the stream URI. onPlayerError may
			// replace it through setTitle before a reconnect.
			radioPlayer.setMediaItem(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(currentStation.getTitle())));
			radioPlayer.prepare();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Stops an active radio first, so only one player sounds. The method returns when there are no
	 * recordings or songIndex is past the list size, and pulls an index equal to the size back to
	 * the last entry. For example, with 5 recordings an index of 5 becomes 4, while 6 returns
	 * without playing. The recording URI comes from getImageUrl(). onSongPrepared starts playback
	 * once prepareAsync completes.
	 */
	private void playSong() {
		try{
			if (radioPlaying && radioPlayer!=null && isRadioActive()) {
				stopRadio(false);
				handler.removeCallbacks(reconnectRunnable);
			}
			handler.removeCallbacks(stopRunnable);
			if (app.getRecordings()==null||app.getRecordings().size() == 0||app.getRecordings().size() < songIndex) return;
			if(app.getRecordings().size()==songIndex){
				songIndex=app.getRecordings().size()-1;
			}
			songPlaying = true;
			pausedBy = 0;
			app.recordPlayer = true;
			app.setRecordingIndex(songIndex);
			// Unmutes because a muted radio recording may have left the music stream muted.
			unmuteMusic();
			releaseEqualizer();
			if (songPlayer == null) {
				songPlayer = new MediaPlayer();
				songPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
				songPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				songPlayer.setOnPreparedListener(player -> onSongPrepared(player));
				songPlayer.setOnCompletionListener(player -> onSongCompleted(player));
			} else if (songPlayer != null) {
				if (songPlayer.isPlaying())
					songPlayer.stop();
				// reset returns the reused MediaPlayer to its idle state, which setDataSource
				// requires.
				songPlayer.reset();
			}
			songPlaying = true;
			// The notification is posted before preparation, so the service is in the foreground
			// while the file loads.
			showForegroundNotification(false);
			app.audioSessionId = songPlayer.getAudioSessionId();
			applyEqualizer();
			songPlayer.setDataSource(context,Uri.parse(app.getRecordings().get(songIndex).getImageUrl()));
			songPlayer.prepareAsync();
		}catch (IOException | NullPointerException | IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Out-of-range indexes wrap around. With 3 recordings, 3 becomes 0 and -1 becomes 2.
	 */
	public void selectSong(int index) {
		songIndex = index;
		if (songIndex > app.getRecordings().size()-1) songIndex=0;
		if (songIndex < 0) songIndex=app.getRecordings().size()-1;
		playSong();
	}
	
	/**
	 * Wraps the index the same way as selectSong and clears retries, since the chosen station is a
	 * fresh start.
	 */
	public void selectRadio(int index) {
		radioIndex = index;
		if (radioIndex > app.getRadios().size()-1) radioIndex=0;
		if (radioIndex < 0) radioIndex=app.getRadios().size()-1;
		retryCount=0;
		playRadio(false);
	}
	
	/**
	 * Stopping schedules the service to end after 30 minutes unless playback resumes first.
	 * Starting clears retries so a station that failed before gets three new attempts.
	 */
	public void toggleRadio() {
		if(!radioPlaying){
			retryCount=0;
			playRadio(false);
		}else{
			handler.postDelayed(stopRunnable, 30 * 60 * 1000);
			stopRadio(false);
		}
		broadcastAction("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI",
				"com.galronor.radiovietnamonline.tools.PLAY_PAUSE");
	}
	
	public void toggleSong() {
		if (songPlayer != null && songPlayer.isPlaying()) {
			handler.postDelayed(stopRunnable, 30 * 60 * 1000);
			pauseSong(false);
		} else {
			playSong();
		}
	}
	
	/**
	 * Each skip posts to a handler on the main looper, so the player work runs on the main thread
	 * whatever thread the call comes from.
	 */
	public void skipToNextSong() {
		new Handler(context.getMainLooper()).post(() -> advanceToNextSong());
	}
	
	public void skipToPreviousSong() {
		new Handler(context.getMainLooper()).post(() -> retreatToPreviousSong());
	}
	
	/**
	 * Does nothing when there is exactly one station.
	 */
	public void skipToNextRadio() {
		if (app.getRadios().size() != 1) {
			new Handler(context.getMainLooper()).post(() -> advanceToNextRadio());
		}
	}
	
	/**
	 * Steps back with wrap-around. With 4 stations, index 0 becomes 3.
	 */
	public void skipToPreviousRadio() {
		if (app.getRadios().size() > 1) {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					retryCount=0;
					if (radioIndex > 0) radioIndex=radioIndex-1;
					else radioIndex = app.getRadios().size()-1;
					playRadio(false);
				}
			});
		}
	}
	
	/**
	 * pausedBy is reset here, so callers that must remember the pause set it after this call. When
	 * mainThread is false, the notification is refreshed and the service leaves foreground state
	 * while the notification stays shown.
	 */
	public void pauseSong(boolean mainThread) {
		if (songPlayer != null && songPlayer.isPlaying()) {
			songPlayer.pause();
		}
		songPlaying = false;
		pausedBy = 0;
		broadcastAction("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI",
				"com.galronor.radiovietnamonline.tools.PLAY_PAUSE");
		if (!mainThread) {
			showForegroundNotification(false);
			stopForeground(false);
        }
	}
	
	/**
	 * Pauses whichever player is active, checking the radio first.
	 */
	public void pausePlayback() {
		if (radioPlayer!=null && isRadioActive()) {
			stopRadio(false);
		} else if (songPlayer!=null && songPlayer.isPlaying()) {
			pauseSong(false);
        }
	}
	
	/**
	 * Clearing app.recordMuted here lets the next playRadio unmute the stream.
	 */
	public void stopRecording() {
		// The flag is cleared before the encoder is stopped, so the tee's handleBuffer stops
		// feeding chunks first.
		if(recorder!=null && recorder.recording){
			app.recordMuted = false;
			recorder.recording = false;
			recorder.stopRecording();
			recording = false;
			broadcastAction("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI", "UPDATE_MEDIA_RECORDED");
			recordingSaved = true;
        }
	}
	
	/**
	 * A ready or buffering player is only stopped. Any other existing player is stopped, released,
	 * dropped and its equalizer released. Status 0 is broadcast only when a station was chosen.
	 * With mainThread true, both the notification refresh and the foreground change are skipped.
	 */
	public void stopRadio(boolean mainThread) {
		ExoPlayer player = radioPlayer;
		if (radioPlayer != null && isRadioActive()){
			radioPlayer.stop();
		} else if(player!=null){
			player.stop();
			radioPlayer.release();
			radioPlayer.removeListener(this);
			radioPlayer=null;
			releaseEqualizer();
		}
		// A running recording ends with the radio.
		if (recording) stopRecording();
		handler.removeCallbacks(reconnectRunnable);
		radioPlaying = false;
		pausedBy = 0;
		recording = false;
		if (currentStation!=null) {
			currentStation.setProgress(0);
			broadcastStatus(0, radioIndex, mainThread);
			broadcastAction("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI",
					"com.galronor.radiovietnamonline.tools.PLAY_PAUSE");
		}
        if (!mainThread) stopForeground(false);
	}

	/**
	 * Returns true only in STATE_READY or STATE_BUFFERING, and false for idle, ended or a null
	 * player.
	 */
	public boolean isRadioActive(){
		// 3 = ready, 2 = buffering
		return radioPlayer!=null && (radioPlayer.getPlaybackState() == Player.STATE_READY || radioPlayer.getPlaybackState() == Player.STATE_BUFFERING);
	}
	/**
	 * Called from onDestroy. It stops and releases the player, clears the playback flags and
	 * broadcasts status 0, which also refreshes the notification.
	 */
	private void releaseRadioPlayer() {
		if (radioPlayer != null) {
			radioPlayer.stop();
			radioPlayer.release();
			radioPlayer.removeListener(this);
			radioPlaying = false;
			pausedBy = 0;
			recording = false;
			if (currentStation!=null) currentStation.setProgress(0);
			broadcastStatus(0, radioIndex, false);
		}
	}
	
	/**
	 * Releases each effect that exists, then drops the object so applyEqualizer builds new ones
	 * for the next audio session.
	 */
	private void releaseEqualizer() {
		if (audioEffects != null) {
			if (audioEffects.getEqualizer() != null) audioEffects.getEqualizer().release();
			if (audioEffects.getBassBoost() != null) audioEffects.getBassBoost().release();
			if (audioEffects.getLoudnessEnhancer() != null) audioEffects.getLoudnessEnhancer().release();
			if (audioEffects.getVirtualizer() != null) audioEffects.getVirtualizer().release();
			audioEffects=null;
		}
	}

	/**
	 * On API 23 and up the stream is unmuted with ADJUST_UNMUTE, and older versions use
	 * setStreamMute.
	 */
	private void unmuteMusic() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
		} else {
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
	}

	/**
	 * Posts a text-only notification with id 111111 at once, then refreshes the session state
	 * above API 29. While radio plays, or the current station is still the last stream, Glide
	 * loads the station image from getPath() and reposts the same id with the bitmap. That repost
	 * is skipped once the app holds another service instance.
	 */
	public void showForegroundNotification(boolean isAlarm) {
		startForeground(111111, buildNotification(isAlarm, null));
		if (android.os.Build.VERSION.SDK_INT > 29 && mediaSession!=null) {
			updatePlaybackState();
		}
		if (radioPlaying || (currentStation!=null && currentStation.getFileName().equals(lastStreamUrl))) {
			com.bumptech.glide.request.target.CustomTarget<Bitmap> target = new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
				
				@Override
				public void onLoadCleared(Drawable errorDrawable) { }

				@Override
				public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> glideAnimation) {
					// A service already destroyed posts no notification.
					if (app.getMusicService() != MusicService.this) return;
					try {
						Notification notification = buildNotification(isAlarm, resource);
						androidx.core.app.NotificationManagerCompat.from(context).notify(111111, notification);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			};

			com.bumptech.glide.Glide.with(context)
					.asBitmap()
					.load(currentStation.getPath())
					.into(target);
		}
	}
	
	/**
	 * The content intent opens MainActivity with LAUNCHED_FROM_NOTIFICATION set, and the middle
	 * action shows Play or Pause from the two playing flags. A recording shows its type and name,
	 * and ". " joins them. A station shows its category and subtitle, replaced by a connecting
	 * text while progress is 1 or by a recording text while recording. An alarm overrides the
	 * description.
	 */
	private Notification buildNotification(boolean isAlarm, Bitmap bitmap) {
		final Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
		notificationIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
		// Immutable on API 23 and up, and update-current on older versions.
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,  android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
		
		int color = androidx.core.content.ContextCompat.getColor(context, R.color.foregroundColorRed);
		androidx.core.app.NotificationCompat.Action pauseAction;
		if (!radioPlaying && !songPlaying) {
			pauseAction = buildAction(R.drawable.exo_controls_play, "Play", "com.galronor.radiovietnamonline.tools.PAUSE");
		} else {
			pauseAction = buildAction(R.drawable.exo_controls_pause, "Pause", "com.galronor.radiovietnamonline.tools.PAUSE");
		}
		androidx.core.app.NotificationCompat.Builder builder = android.os.Build.VERSION.SDK_INT >= 26 ? new androidx.core.app.NotificationCompat
				.Builder(this, createNotificationChannel()) : new androidx.core.app.NotificationCompat.Builder(this);
		String title = "";
		String desc = "";
		if (app.recordPlayer) {
			if (app.getCurrentRecording()!=null) {
				title = app.getCurrentRecording().getType() + ". " + app.getCurrentRecording().getName();
				desc = app.getCurrentRecording().getDescription();
			}
			// Recording mode always uses the launcher icon, so any loaded station artwork is
			// ignored.
			bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		} else {
			if (currentStation!=null) {
				title = currentStation.getCategory();
				desc = currentStation.getSubtitle();
				if (currentStation.getProgress()==1) {
					desc = getString(R.string.noti_connecting);
				} else if (recording) {
					desc = getString(app.recordMuted ? R.string.noti_recording_mute : R.string.noti_recording);
				}
			}
			if (bitmap!=null) {
				// Colours the notification with the artwork's dominant colour, falling back to the
				// red resource.
				color = androidx.palette.graphics.Palette.from(bitmap).generate().getDominantColor(androidx.core.content.ContextCompat.getColor(context, R.color.foregroundColorRed));
			}
		}
		if (isAlarm) {
			desc = getString(R.string.noti_stop_alarm);
		}
		builder.addAction(buildAction(R.drawable.exo_controls_previous, "Previous", "com.galronor.radiovietnamonline.tools.PREVIOUS"))
				.addAction(pauseAction)
				.addAction(buildAction(R.drawable.exo_controls_next, "Next", "com.galronor.radiovietnamonline.tools.NEXT"))
				.setSmallIcon(R.drawable.r_radio_48_w)
				.setContentTitle(title)
				.setContentIntent(pendingIntent)
				.setContentText(desc)
				.setLargeIcon(bitmap);
		builder.setColor(color).setColorized(true);
		// shown in full on the lock screen
		builder.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC);
		// Huawei devices below API 23 get the notification without MediaStyle.
		if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei") && android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.M) {
			return builder.build();
		}
		// The session token is attached only above Q, the same bound under which setupMediaSession
		// creates mediaSession. At or below Q, mediaSession may be null. All three actions appear
		// in the compact view.
		androidx.media.app.NotificationCompat.MediaStyle style = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q ? new androidx.media.app.NotificationCompat.MediaStyle() : new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken());
		builder.setStyle(style.setShowActionsInCompactView(0, 1, 2));
		return builder.build();
	}
	
	/**
	 * The channel id "111111" matches the notification id. IMPORTANCE_LOW posts without sound. The
	 * platform allows re-creating an existing channel, so this runs on every build.
	 */
	private String createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = String.valueOf(111111);
			String channelName = getResources().getString(R.string.app_channel_name);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(channel);
			return channelId;
		} else {
			return String.valueOf(111111);
		}
	}
	
	/**
	 * Each action's PendingIntent starts this service with the given action for onStartCommand.
	 * All actions share request code 1, but their intent actions differ, so each stays a distinct
	 * PendingIntent.
	 */
	private androidx.core.app.NotificationCompat.Action buildAction(int icon, String title, String action) {
		Intent intent = new Intent(getApplicationContext(), MusicService.class);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, android.os.Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE :  PendingIntent.FLAG_UPDATE_CURRENT);
		return new androidx.core.app.NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
	}
	
	/**
	 * Intents without an action are ignored. Audio focus is requested before each command, and the
	 * command is dropped when focus is denied. START_NOT_STICKY means the system does not recreate
	 * the service after killing it.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if(intent!=null && intent.getAction()!=null){
			if (requestAudioFocus()) handleIntent(intent);
		}
		return START_NOT_STICKY;
	}

	private boolean requestAudioFocus() {
		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
	
	/**
	 * Actions are matched without regard to case. Each action is routed to the song side or the
	 * radio side by app.recordPlayer.
	 */
	private void handleIntent(Intent intent) {
		if (intent.getAction().equalsIgnoreCase("com.galronor.radiovietnamonline.tools.PAUSE")) {
			if(app.recordPlayer){
				toggleSong();
			}else {
				toggleRadio();
			}
			
		} else if (intent.getAction().equalsIgnoreCase("com.galronor.radiovietnamonline.tools.NEXT")) {
			if(app.recordPlayer){
				skipToNextSong();
			}else {
				skipToNextRadio();
			}
		} else if (intent.getAction().equalsIgnoreCase("com.galronor.radiovietnamonline.tools.PREVIOUS")) {
			if(app.recordPlayer){
				skipToPreviousSong();
			}else {
				skipToPreviousRadio();
			}
		} else if (intent.getAction().equalsIgnoreCase("com.galronor.radiovietnamonline.tools.STOP")) {
			if(app.recordPlayer){
				pauseSong(false);
			}else {
				stopRadio(false);
			}
			stopForeground(true);
			stopSelf();
		}
	}

	/**
	 * The format is copied only while quality is still 0, since the tee's flush may already have
	 * filled it. The station is then marked ready (2), and the status broadcast also refreshes the
	 * notification.
	 */
	@Override
	public void onPlaybackStateChanged(int playbackState) {
		// 3 = ready
		if(playbackState==Player.STATE_READY){
			if(radioPlayer!=null)
			{
				Format playerFormat=	radioPlayer.getAudioFormat();
				if (playerFormat!=null && currentStation.getQuality()==0)
				{
					currentStation.setRank(playerFormat.channelCount);
					currentStation.setQuality(playerFormat.sampleRate);
				}
			}

			currentStation.setProgress(2);
			broadcastStatus(2, radioIndex, false);
		}
	}

	/**
	 * With retryCount at 0, 1 and 2, a reconnect is scheduled, so three attempts run and the
	 * fourth error stops the radio. lastStreamUrl is set to the current file name, so the
	 * reconnect's playRadio sees the same station and keeps the count.
	 */
	@Override
	public void onPlayerError(PlaybackException error) {
		if(retryCount<3){
			Log.e("setOnErrorListener","retryError " +retryCount+", what " + error.getMessage());
			lastStreamUrl=currentStation.getFileName();
			// For an available station, a background thread looks up a new stream title and
			// reconnects after 2 s, with the old address when the lookup returns nothing. Other
			// stations reconnect after 1 s with the same address.
			if(currentStation!=null && currentStation.isAvailable()){
				new Thread() {
					@Override
					public void run() {
						// The title lookup runs on a new thread, but the reconnect is still posted
						// to handler, so playRadio runs on the handler's thread.
						String shortTitle=currentStation.getShortTitle();
						String title= RadioUtils.fetchAndMatch(shortTitle,currentStation.getImageName());
						if(title!=null&&!title.isEmpty()&&currentStation.isAvailable()){
							currentStation.setTitle(title);
						}
						handler.postDelayed(reconnectRunnable, 2000);
					}
				}.start();
			}else{
				handler.postDelayed(reconnectRunnable, 1000);
			}
			retryCount++;
		}else{
			stopRadio(false);
			// The toast is posted to handler rather than shown from the player's callback
			// directly.
			handler.post(()-> showConnectError());

		}
	}

	/**
	 * Passes true so an active recording survives the new player.
	 */
	private void reconnectRadio() {
		// A service already destroyed does not reconnect.
		if (app.getMusicService() != this) return;
		playRadio(true);
	}
	
	/**
	 * Returns the current index for zero or one recording, and otherwise draws until the result
	 * differs. For example, with 4 recordings and current index 2, a draw of 0.6 gives floor(2.4)
	 * = 2 and repeats, then 0.1 gives 0.
	 */
	private int pickRandomSongIndex() {
		if (app.getRecordings().size() <= 1) {
			return songIndex;
		}
		int randomIndex;
		do {
			randomIndex = (int) Math.floor(Math.random() * app.getRecordings().size());
		} while (randomIndex == songIndex);
		return randomIndex;
	}
	
	/**
	 * Moves forward with wrap-around and clears retries. With 3 stations, index 2 becomes 0.
	 */
	private void advanceToNextRadio() {
			retryCount = 0;
			if (radioIndex < app.getRadios().size() - 1) {
				radioIndex += 1;
			} else {
				radioIndex = 0;
			}
			playRadio(false);
	}
	
	/**
	 * Shuffle picks a random index. Otherwise nothing happens with one recording or fewer, and
	 * index 0 wraps to the last. With 5 recordings, songIndex 0 is first set to 5, so index
	 * becomes 4.
	 */
	private void retreatToPreviousSong() {
		int index;
		if(RadioUtils.isShuffle(context)){
			index = pickRandomSongIndex();
		}else{
			if (app.getRecordings().size() <= 1) {
				return;
			}
			if (songIndex <= 0) {
				songIndex = app.getRecordings().size();
			}
			index = songIndex - 1;
		}
		songIndex = index;
		playSong();
	}
	
	/**
	 * Shuffle picks a random index. A single recording is paused instead of replayed, and the last
	 * index wraps to 0.
	 */
	private void advanceToNextSong() {
		int index = songIndex;
		if(RadioUtils.isShuffle(context)){
			index = pickRandomSongIndex();
		}else{
			if (app.getRecordings().size() == 1){
				pauseSong(false);
				return;
			}
			if (songIndex >= app.getRecordings().size() - 1) {
				index = 0;
			} else {
				index = songIndex + 1;
			}
		}
		songIndex = index;
		playSong();
	}

	private void showConnectError() {
		ToastHelper.makeToast(getApplicationContext(),
				getString(R.string.connect_error),
				getResources().getColor(R.color.message_red),
				getResources().getColor(R.color.text_color_white),
				0).show();
	}

	private void onSongPrepared(MediaPlayer player) {
		player.start();
		broadcastAction("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI",
				"com.galronor.radiovietnamonline.tools.PLAY_PAUSE");
	}

	/**
	 * Pauses only when no loop mode or shuffle is on and the finished recording was the last one.
	 * Single-track looping replays the same index, and other cases skip forward. With 3 recordings
	 * and no modes, index 1 moves to 2, and index 2 pauses.
	 */
	private void onSongCompleted(MediaPlayer player) {
		boolean isLooping = RadioUtils.isLooping(context);
		boolean shouldPause = !(isLooping || RadioUtils.isLoopingPlaylist(context) || RadioUtils.isShuffle(context) ||
				(songIndex != app.getRecordings().size() - 1));

		if (shouldPause) {
			pauseSong(false);
		} else if (!isLooping) {
			skipToNextSong();
		} else {
			playSong();
		}
	}

	/**
	 * Sends the status (0 idle, 1 connecting, 2 ready) with the station index. A true third
	 * argument skips the notification refresh.
	 */
	private void broadcastStatus(int status, int index, boolean isLoadingAndEqualizer) {
		Intent broadcastIntent = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
		broadcastIntent.putExtra("UPDATE_LOADING_AND_EQUALIZER_POS", index);
		broadcastIntent.putExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS", status);
		sendBroadcast(broadcastIntent);

		if (!isLoadingAndEqualizer) {
			showForegroundNotification(false);
		}
	}

	/**
	 * The message names a boolean extra set to true, which receivers read to decide what to
	 * update.
	 */
	private void broadcastAction(String action, String message) {
		Intent intent = new Intent(action);
		intent.putExtra(message, true);
		sendBroadcast(intent);
	}

	/**
	 * Builds AudioEffects for app.audioSessionId, so it must run after that id is set for the
	 * current player. With the loudness option enabled, the five stored band levels are applied,
	 * otherwise the stored preset. Bass and virtualizer strengths are scaled by 52.63158, so a
	 * stored 10 gives (int) 526.3158 = 526. Any error is logged and playback continues without
	 * effects.
	 */
	private void applyEqualizer() {
		try {
			audioEffects = new AudioEffects(app.audioSessionId, context);

			if (audioEffects.isEqualizerEnabled()) {
				Equalizer eq = audioEffects.getEqualizer();
				if (eq != null) {
					if (audioEffects.isLoudnessEnabled()) {
						for (int i = 0; i < 5; i++) {
							eq.setBandLevel((short)i, (short)this.audioEffects.getBandLevel(i));
							Log.i("equalizer ", i + "=" + audioEffects.getBandLevel(i));
						}
					} else {
						eq.usePreset((short)audioEffects.getCurrentPreset());
						Log.i("equalizer usePreset", "=" + audioEffects.getCurrentPreset());
					}
					eq.setEnabled(true);
				}

				if (this.audioEffects.getBassBoost() != null) {
					int st = (int)(audioEffects.getBassStrength() * 52.63158F);
					this.audioEffects.getBassBoost().setStrength((short)(int)st);
					this.audioEffects.getBassBoost().setEnabled(true);
					Log.i("equalizer bassBoost ", audioEffects.getBassBoost().getRoundedStrength() + "");
				}
				if (this.audioEffects.getVirtualizer() != null) {
					int sv = (int)(audioEffects.getVirtualizerStrength() * 52.63158F);
					this.audioEffects.getVirtualizer().setStrength((short)sv);
					this.audioEffects.getVirtualizer().setEnabled(true);
					Log.i("equalizer virtualizer ", audioEffects.getVirtualizer().getRoundedStrength() + "");
				}
			}

			// For radio with a station duration above 0, the target gain is duration × 1000,
			// capped at 10000. For example, 4 gives 4000 and 15 gives 10000.
			if (radioPlaying && currentStation.getDuration() > 0 && this.audioEffects.getLoudnessEnhancer() != null) {
				this.audioEffects.getLoudnessEnhancer().setTargetGain(Math.min(10000, currentStation.getDuration() * 1000));
				this.audioEffects.getLoudnessEnhancer().setEnabled(true);
				Log.i("equalizer loudness ", this.audioEffects.getLoudnessEnhancer().getTargetGain() + "");
			}
		} catch (Exception e) {
			Log.e("Equalizer Error", " = " + e.getMessage());
		}
	}

	/**
	 * Publishes metadata with duration -1 and a state of PLAYING when either player plays,
	 * otherwise PAUSED, at position 0 and speed 1.
	 */
	private void updatePlaybackState() {
		MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
		long duration = -1;
		metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		mediaSession.setMetadata(metadataBuilder.build());

		// 3 = playing, 2 = paused
		int state = (radioPlaying || songPlaying) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

		// stop, pause, play, skip to previous/next, seek, play/pause
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
						| PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_PAUSE)
				.setState(state, 0, 1);
		mediaSession.setPlaybackState(stateBuilder.build());
	}

	/**
	 * Ringing or off-hook pauses the active player and records which one in pausedBy. On idle, it
	 * resumes that player only if a call was seen first, so an idle report with no call before it
	 * does nothing.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
				callActive = true;
				if (radioPlaying && radioPlayer!=null) {
					stopRadio(false);
					pausedBy = 1;
				}
				if (songPlaying && songPlayer!=null) {
					pauseSong(false);
					pausedBy = 2;
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (!callActive) return;
				callActive = false;
				if (pausedBy == 1) {
					playRadio(false);
				} else if (pausedBy == 2) {
					playSong();
				}
			}
		}
	};
	
	private HeadsetNotificationBroadcast headsetReceiver;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private BluetoothReceiver bluetoothReceiver;
	/**
	 * Set on ringing or off-hook and cleared on the following idle report.
	 */
	private boolean callActive = false;
}
