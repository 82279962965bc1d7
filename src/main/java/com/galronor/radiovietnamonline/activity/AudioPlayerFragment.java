/*
 * Shows the now-playing screen for the current radio station: artwork, a blurred background,
 * play/skip/favourite buttons, a record button and a popup menu, all backed by the shared
 * application object and its music service. State comes from that service and is redrawn by
 * refreshControls and refreshVisualizer, which run on resume and whenever an UPDATE_NOW_PLAYING_UI
 * broadcast arrives between onStart and onStop. Recording is started here but owned by the
 * service, which holds the recording flag, recorder and start timestamp. While it records, two
 * Handler loops redraw an elapsed-time display every 500 ms and a VU meter every 100 ms, and each
 * tick checks free space. Both loops stop re-posting once the fragment is marked inactive or the
 * service stops recording.
 */
package com.galronor.radiovietnamonline.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.equalizer.MusicVisualizer;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.model.Mp3Recorder;
import com.galronor.radiovietnamonline.tools.BlurTransformation;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.StorageTimeEstimator;
import com.galronor.radiovietnamonline.tools.ToastHelper;
import com.galronor.radiovietnamonline.database.RadioDatabase;

import java.util.Locale;

public class AudioPlayerFragment extends Fragment {
    private Common app;
    private Handler handler;
    private Animation rotateAnimation;
    /**
     * Estimates remaining recording time from free space in the app's MP3 folder; it is reset and
     * given a 128 bitrate each time a recording starts or resumes.
     */
    private StorageTimeEstimator recorder;

    private LinearLayout timeLayout;
    private LinearLayout vumeterLayout;
    private ImageView albumArtView;
    private AppCompatButton previousButton;
    private AppCompatButton nextButton;
    private AppCompatButton playButton;
    private AppCompatButton recordButton;
    private TextView nowPlayingText;
    private LinearLayout playerLayout;
    private ImageView backgroundView;
    private ProgressBar loadingProgress;
    private Bitmap cachedBitmap;
    private MusicVisualizer equalizerView;
    private AppCompatImageView favButton;
    private AppCompatImageView menuButton;
    private ImageView noteImage;
    /**
     * Size cap read from the host activity's intent; -1 means no cap, and then no target file is
     * set on the estimator.
     */
    private long maxBytes = -1;
    /**
     * File name of the station whose blurred background was last loaded, so the blur is redone
     * only when the station changes rather than on every refresh.
     */
    private String lastStreamUrl = "";
    /**
     * Set on each path that refuses or ends a recording for lack of storage.
     */
    private boolean stopped;
    /**
     * Time of the last accepted record-button tap, used for the three-second tap guard.
     */
    private long lastClickTime;
    /**
     * Index of the held VU peak segment, 0 to 10; it decays by one per meter tick when the level
     * drops below it.
     */
    private int vuPeak;
    /**
     * Gates both tick runnables: once false they neither redraw nor re-post, so the loops end.
     */
    private boolean active; // Whether the fragment is active.

    /**
     * Listens for UPDATE_NOW_PLAYING_UI broadcasts, which this fragment also sends itself after a
     * favourite toggle.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loading/equalizer update refreshes the visualizer and then also falls through to
            // the full refreshControls below.
            if (intent.hasExtra("UPDATE_LOADING_AND_EQUALIZER_POS")) {
                refreshVisualizer();
            } else if (intent.hasExtra("UPDATE_PLAY_LIST_FAV")) {
                // A favourite update only swaps the heart icon and returns early, skipping the
                // full refresh.
                if(RadioUtils.isFavorite(app.getCurrentStation())) {
                    favButton.setBackgroundResource(R.drawable.ic_fav_selected);
                } else {
                    favButton.setBackgroundResource(R.drawable.ic_player_fav);
                }
                return;
            }
            refreshControls();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_player, container, false);
        // The application context is cast to Common, which holds the current station, playback
        // settings and the music service used throughout.
        app = (Common) getActivity().getApplicationContext();
        // A Handler created here is bound to the main thread's looper, so the tick runnables
        // posted to it touch views on the UI thread.
        handler = new Handler();
        recorder = new StorageTimeEstimator(getActivity().getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());
        // The cap comes from the activity's launch intent under the MediaStore max-bytes key,
        // defaulting to -1 when the extra is absent.
        maxBytes = getActivity().getIntent().getLongExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, -1);
        setupViews(v);
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        ((AdView) v.findViewById(R.id.audioPlayerAdView)).loadAd(adRequest);
        // The same rotate animation instance is started on the record button whenever a recording
        // is shown as active.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.android_rotate_animation);
        return v;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag stops any tick loop still posted to the handler from redrawing or
        // re-posting.
        markInactive();
        recycleBitmap(cachedBitmap);
        // Resetting this forces refreshControls to reload the blurred background for a newly
        // created view.
        lastStreamUrl = "";
        super.onDestroy();
    }

    public void markInactive() {
        active = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag must be set before resumeRecordingIfActive, which checks it before restarting
        // the loops.
        markActive();
        refreshControls();
        refreshVisualizer();
        // Restarts the timer and VU loops for a recording the service kept running while the
        // fragment was away.
        resumeRecordingIfActive();
    }

    public void markActive() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop. The two calls must stay paired, or
        // unregisterReceiver throws for a receiver that was never registered.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Starts a recording through a new Mp3Recorder and hands it to the music service; on failure
     * it shows a red toast and leaves the service's recording flag unset, which the record-button
     * handler checks afterwards.
     */
    private void startRecording(ContentResolver r) {
        recorder.reset();
        int messageRes;
        // Without mounted external storage no recorder is created and the "insert SD card" message
        // is shown.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            stopped = true;
            messageRes = R.string.insert_sd_card;
        } else {
            if (recorder.hasAvailableSpace()) {
                Mp3Recorder recorder1 = new Mp3Recorder();
                recorder1.contentResolver = r;
                // Characters that are unsafe in file names are replaced with underscores; for
                // example, a category " Rock/Pop: Hits " becomes "Rock_Pop_ Hits" after trimming.
                String category = app.getCurrentStation().getCategory().trim().replaceAll("[\\\\/:*?\"<>|#@%!]", "_");
                recorder1.startRecording(app.getCurrentTitle(), category, app.getCurrentStation().getRank(),
                        app.getCurrentStation().getQuality(), getActivity());
                recorder1.recording = true;
                // The estimator is reset again after the recorder starts, so its estimate begins
                // from the new recording.
                recorder.reset();
                recorder.setBitrate(128);
                if (maxBytes != -1) {
                    // With a cap, the estimator tracks the new output file against maxBytes, so
                    // estimateSeconds can reach zero when the file nears that size.
                    recorder.setTargetFile(recorder1.outputFile, maxBytes);
                }

                // The service, not this fragment, owns the recording state, so it survives the
                // fragment being destroyed and recreated.
                app.getMusicService().recording = true;
                app.getMusicService().recorder = recorder1;
                // elapsedSeconds measures from this timestamp.
                app.getMusicService().timestamp = System.currentTimeMillis();
                // Starts the time and meter loops only while the fragment is active. Otherwise
                // they start in onResume through resumeRecordingIfActive().
                if (isActive()) {
                    updateTimeDisplay();
                    updateVuMeter();
                }
                recordButton.startAnimation(rotateAnimation);
                app.getMusicService().showForegroundNotification(false);
                // Returning here skips the failure toast at the end.
                return;
            }
            // Reached only when storage is mounted but hasAvailableSpace is false.
            stopped = true;
            messageRes = R.string.storage_is_full;
        }

        ToastHelper.makeToast(getActivity(),
                getString(messageRes),
                getResources().getColor(R.color.message_red),
                getResources().getColor(R.color.text_color_white),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Whole seconds since the service's recording timestamp; integer division truncates, so 1999
     * ms gives 1.
     */
    private int elapsedSeconds() {
        return (int) ((System.currentTimeMillis() - app.getMusicService().timestamp) / 1000);
    }

    /**
     * Progress 1 shows the loading spinner, progress 2 shows the equalizer, and any other value or
     * a non-playing state hides both; only progress 2 returns before the equalizer is hidden.
     */
    private void refreshVisualizer() {
        if (app.getAutoPlay() && app.getMusicService().radioPlaying && app.getCurrentStation() != null) {
            if (app.getCurrentStation().getProgress() == 1) {
                loadingProgress.setVisibility(View.VISIBLE);
            } else if (app.getCurrentStation().getProgress() == 2) {
                loadingProgress.setVisibility(View.GONE);
                equalizerView.setVisibility(View.VISIBLE);
                return;
            } else {
                loadingProgress.setVisibility(View.GONE);
            }
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
        equalizerView.setVisibility(View.GONE);
    }

    /**
     * Redraws every control from the application and service state; any exception is caught and
     * printed, so one failing step skips the rest of the refresh without crashing.
     */
    private void refreshControls() {
        try {
            // The record button is shown only while the app reports being online.
            if(app.isOnline()) {
                recordButton.setVisibility(View.VISIBLE);
            } else {
                recordButton.setVisibility(View.GONE);
            }
            if (app != null && app.getCurrentStation() != null) {
                RequestBuilder<Drawable> drawableRequestBuilder = com.bumptech.glide.Glide.with(getActivity())
                        .load(app.getCurrentStation().getPath())
                        .fitCenter()
                        .placeholder(R.drawable.radio_no_img)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

                // Glide loads the station image asynchronously, showing the placeholder until it
                // arrives and caching both source and result on disk.
                drawableRequestBuilder.into(albumArtView);
                nowPlayingText.setText(app.getCurrentStation().getCategory());
                // A TextView only scrolls marquee text while selected, so long station names need
                // this.
                nowPlayingText.setSelected(true);
            }
            int playRes;
            int recRes;
            boolean isRecording;

            // Any running rotation is cleared first and restarted below only in the branches where
            // a recording is active.
            recordButton.clearAnimation();

            if (app.getAutoPlay()) {
                isRecording = app.getMusicService().recording;
                // While playing, the button shows pause and recording is allowed; while stopped,
                // it shows play and the record button is disabled even if a recording is still
                // running.
                if (app.getMusicService().radioPlaying) {
                    playRes = R.drawable.ic_playbar_pause;
                    recordButton.setEnabled(true);

                    if (isRecording) {
                        recRes = R.drawable.ic_player_record;
                        recordButton.setBackgroundResource(recRes);
                        recordButton.startAnimation(rotateAnimation);
                        timeLayout.setVisibility(View.VISIBLE);
                        vumeterLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Check if stream allows recording
                        boolean canRecord = app != null && app.getCurrentStation() != null &&
                                app.getCurrentStation().getQuality() > 0;
                        recRes = canRecord ? R.drawable.ic_action_red : R.drawable.ic_action_rec_dis;
                        recordButton.setBackgroundResource(recRes);
                        timeLayout.setVisibility(View.INVISIBLE);
                        vumeterLayout.setVisibility(View.INVISIBLE);
                    }
                } else {
                    playRes = R.drawable.ic_playbar_play;

                    if (isRecording) {
                        recRes = R.drawable.ic_player_record;
                        recordButton.setBackgroundResource(recRes);
                        timeLayout.setVisibility(View.VISIBLE);
                        vumeterLayout.setVisibility(View.VISIBLE);
                        recordButton.startAnimation(rotateAnimation);
                    } else {
                        recRes = R.drawable.ic_action_rec_dis;
                        recordButton.setBackgroundResource(recRes);
                        timeLayout.setVisibility(View.INVISIBLE);
                        vumeterLayout.setVisibility(View.INVISIBLE);
                    }

                    recordButton.setEnabled(false);
                }
            } else {
                playRes = R.drawable.ic_playbar_play;
                recRes = R.drawable.ic_action_rec_dis;
                timeLayout.setVisibility(View.INVISIBLE);
                vumeterLayout.setVisibility(View.INVISIBLE);
                recordButton.setBackgroundResource(recRes);
                recordButton.setEnabled(false);
            }

            // Apply UI updates
            playButton.setBackgroundResource(playRes);
            // With no recording in progress, pending time and meter ticks are removed so no stale
            // loop keeps redrawing.
            if (app.getMusicService() != null && !app.getMusicService().recording) {
                if (handler != null) {
                    handler.removeCallbacks(timeTick);
                    handler.removeCallbacks(vuTick);
                }
            }
            // Compares the station's file name with the last one seen, so the blur transformation
            // runs once per station change.
            if (app != null && app.getCurrentStation() != null &&
                    !app.getCurrentStation().getFileName().equals(lastStreamUrl)) {
                lastStreamUrl = app.getCurrentStation().getFileName();
                Context context = getActivity();
                if (isAdded() && context != null) {
                    try {
                        // The theme setting defaults to "light"; only the value "dark" suppresses
                        // the blurred background.
                        String theme = RadioUtils.getStringSetting(getActivity(), "themePref", "light");
                        if (!"dark".equals(theme)) {
                            com.bumptech.glide.Glide.with(getActivity())
                                    .load(app.getCurrentStation().getPath())
                                    .transform(new BlurTransformation(getActivity()))
                                    .into(backgroundView);
                        } else {
                            backgroundView.setImageBitmap(null);
                        }
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
            if(RadioUtils.isFavorite(app.getCurrentStation())) {
                favButton.setBackgroundResource(R.drawable.ic_fav_selected);
            } else {
                favButton.setBackgroundResource(R.drawable.ic_player_fav);
            }

            // An optional overlay image path from settings; when none is stored, any previous
            // Glide load into the overlay view is cleared.
            String path = RadioUtils.getStringSetting(getActivity(), "holydayFrame", null);
            if(path != null) {
                com.bumptech.glide.Glide
                        .with(getActivity())
                        .load(path)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(noteImage);
            } else {
                com.bumptech.glide.Glide.with(getActivity()).clear(noteImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked on every time tick: when no recording time remains, the service stops recording, its
     * notification is updated and the controls are redrawn to the stopped state.
     */
    private void stopIfOutOfSpace() {
        if (recorder.estimateSeconds() <= 0) {
            stopped = true;
            recorder.getStatus();
            app.getMusicService().stopRecording();
            app.getMusicService().showForegroundNotification(false);
            refreshControls();
        }
    }
    /**
     * Redraws the elapsed time as one image per character, checks free space, and re-posts itself
     * every 500 ms while the service still records.
     */
    private void updateTimeDisplay() {
        long time = elapsedSeconds();
        // For 125 seconds this gives "02:05"; past 99 minutes the minutes field grows, so 6000
        // seconds gives "100:00".
        String formatted = String.format("%02d:%02d", time / 60, time % 60);
        // The layout is emptied and rebuilt on each tick, so its child count always equals the
        // formatted string's length.
        timeLayout.removeAllViews();
        for (int i = 0; i < formatted.length(); ++i) {
            timeLayout.addView(digitImage(formatted.charAt(i)));
        }
        stopIfOutOfSpace();
        if (app.getMusicService().recording) {
            handler.postDelayed(timeTick, 500);
        } else {
            // Both loops are removed together, so the meter also stops when the recording ends.
            handler.removeCallbacks(timeTick);
            handler.removeCallbacks(vuTick);
        }
    }

    /**
     * Draws an 11-segment meter by scaling the service's recorded size against 32768, holding a
     * decaying peak segment and re-posting itself every 100 ms while recording.
     */
    private void updateVuMeter() {
        boolean isRecording;
        int rec;
        int maxLevelCount = 11;
        int recordedSize = 32768;
        boolean[] vuMeter = new boolean[maxLevelCount];
        isRecording = app.getMusicService() != null && app.getMusicService().recording;
        if (isRecording) {
            rec = app.getMusicService().getRecordedSize();
            // For example, a recorded size of 15000 gives 15000 * 11 / 32768, which truncates to
            // 5, lighting segments 0 to 5.
            rec = rec * (maxLevelCount) / (recordedSize);

            if (rec >= maxLevelCount) {
                // Values of 32768 and above would give 11 or more, so they are clamped to the top
                // segment, index 10.
                rec = maxLevelCount - 1;
            }

            // peak hold logic
            if (rec >= vuPeak) {
                // A higher or equal level moves the peak up at once; a lower level lowers the peak
                // by one per tick, so with a peak of 8 and a level of 5 the next frame lights
                // segments 0 to 5 plus segment 7.
                vuPeak = rec;
            } else if (vuPeak > 0) {
                vuPeak--;    // decay
            }

            for (int i = 0; i < maxLevelCount; i++) {
                if (i <= rec) {
                    vuMeter[i] = true;
                } else if (i == vuPeak) {
                    vuMeter[i] = true; // peak indicator
                } else {
                    vuMeter[i] = false;
                }
            }

            handler.postDelayed(vuTick, 100);

        } else if (vumeterLayout.getVisibility() == View.VISIBLE) {
            vuPeak = 0; // reset when stopped
            for (int i = 0; i < maxLevelCount; i++) {
                vuMeter[i] = false;
            }
        }

        // ui update
        if (vumeterLayout.getVisibility() == View.VISIBLE) {
            vumeterLayout.removeAllViews();
            for (int i = 0; i < maxLevelCount; i++) {
                android.widget.ImageView view = new android.widget.ImageView(getActivity());
                view.setBackgroundResource(R.drawable.background_vumeter);
                if (vuMeter[i]) {
                    view.setImageResource(R.drawable.icon_vumeter);
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                vumeterLayout.addView(view);
            }
        }
    }

    /**
     * Re-enters the time loop; updateTimeDisplay decides whether to post again.
     */
    private Runnable timeTick = new Runnable() {
        @Override
        public void run() {
            // A service closed since the last tick leaves nothing to show.
            if (isActive() && app.getMusicService() != null) updateTimeDisplay();
        }
    };

    /**
     * Re-enters the meter loop; updateVuMeter posts again only while the service records.
     */
    private Runnable vuTick = new Runnable() {
        @Override
        public void run() {
            if (isActive()) updateVuMeter();
        }
    };

    /**
     * Requires both read and write storage permissions; if either is missing, a request is started
     * and false is returned, so the tap that triggered it is dropped and the user must tap again
     * after granting.
     */
    private boolean hasStoragePermission() {
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestStoragePermission();
            return false;
        }
        // permission granted
        return true;
    }

    /**
     * Applies only when the service is still recording: the estimator is reconfigured from the
     * service's current recorder file and both loops are started again.
     */
    private void resumeRecordingIfActive() {
        if (isActive() && app.getAutoPlay() && app.getMusicService().recording) {
            recorder.reset();
            recorder.setBitrate(128);
            if (maxBytes != -1) {
                recorder.setTargetFile(app.getMusicService().recorder.outputFile, maxBytes);
            }
            updateTimeDisplay();
            updateVuMeter();
        }
    }

    /**
     * Builds one image view for a character of the time string; digits and ':' get their
     * drawables, digits also get a number background, and any other character gets neither.
     */
    private ImageView digitImage(char c) {
        android.widget.ImageView iv = new android.widget.ImageView(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (c != ':') {
            iv.setBackgroundResource(R.drawable.background_number);
        }
        switch (c) {
            case '0':
                iv.setImageResource(R.drawable.number_0);
                break;
            case '1':
                iv.setImageResource(R.drawable.number_1);
                break;
            case '2':
                iv.setImageResource(R.drawable.number_2);
                break;
            case '3':
                iv.setImageResource(R.drawable.number_3);
                break;
            case '4':
                iv.setImageResource(R.drawable.number_4);
                break;
            case '5':
                iv.setImageResource(R.drawable.number_5);
                break;
            case '6':
                iv.setImageResource(R.drawable.number_6);
                break;
            case '7':
                iv.setImageResource(R.drawable.number_7);
                break;
            case '8':
                iv.setImageResource(R.drawable.number_8);
                break;
            case '9':
                iv.setImageResource(R.drawable.number_9);
                break;
            case ':':
                iv.setImageResource(R.drawable.colon);
                break;
        }
        // applying default params
        iv.setLayoutParams(params);
        return iv;
    }

    /**
     * Looks up every view from the inflated layout and applies the initial favourite icon,
     * equalizer colour and optional overlay image; it reads app, so onCreateView must set app
     * before calling it.
     */
    private void bindViews(View root) {
        albumArtView = (ImageView) root.findViewById(R.id.imageViewAlbumArt);
        previousButton = (AppCompatButton) root.findViewById(R.id.btnPrevious);
        nextButton = (AppCompatButton) root.findViewById(R.id.btnNext);
        playButton = (AppCompatButton) root.findViewById(R.id.btnPlay);
        recordButton = (AppCompatButton) root.findViewById(R.id.btnRec);
        nowPlayingText = (TextView) root.findViewById(R.id.textNowPlaying);
        favButton = (AppCompatImageView) root.findViewById(R.id.imageLove);
        if(RadioUtils.isFavorite(app.getCurrentStation())) {
            favButton.setBackgroundResource(R.drawable.ic_fav_selected);
        } else {
            favButton.setBackgroundResource(R.drawable.ic_player_fav);
        }
        backgroundView = (ImageView) root.findViewById(R.id.iv_bg);
        playerLayout = (LinearLayout) root.findViewById(R.id.linearLayoutPlayer);
        timeLayout = (LinearLayout) root.findViewById(R.id.time_calculator);
        vumeterLayout = (LinearLayout) root.findViewById(R.id.vumeter_layout);
        loadingProgress = (ProgressBar) root.findViewById(R.id.avi);
        equalizerView = (MusicVisualizer) root.findViewById(R.id.equalizer_view);
        equalizerView.setColor(getResources().getColor(R.color.foregroundColorRed));
        menuButton = (AppCompatImageView) root.findViewById(R.id.btnMenu);
        noteImage = root.findViewById(R.id.imageNote);
        String path = RadioUtils.getStringSetting(getActivity(), "holydayFrame", null);
        if(path != null) {
            com.bumptech.glide.Glide
                    .with(getActivity())
                    .load(path)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(noteImage);
        }
    }

    /**
     * Views must be bound before listeners are attached, since setListeners uses the bound fields.
     */
    private void setupViews(View v) {
        bindViews(v);
        setListeners();
    }

    /**
     * With auto-play on, moves the service's station index by delta (+1 next, -1 previous);
     * otherwise it starts playback of the application's current station index instead of moving.
     */
    private void seekBy(int delta) {
        // Shared guard used by the play, skip and favourite handlers; when it refuses, the tap
        // does nothing.
        if(!RadioUtils.allowAction()) {
            return;
        }
        if (app.getAutoPlay()) {
            app.getMusicService().selectRadio(app.getMusicService().getRadioIndex() + delta);
        } else {
            app.startPlayback(app.getStationIndex(), false);
        }
    }

    private void recycleBitmap(Bitmap b) {
        // The bitmap is detached from the view before recycling so the view never draws a recycled
        // bitmap; null or already recycled bitmaps are ignored.
        if (b != null && !b.isRecycled()) {
            backgroundView.setImageBitmap(null);
            b.recycle();
        }
    }

    /**
     * Chooses how to ask for storage access: a direct system request when a rationale is due, a
     * settings dialog when the user was asked before, or a first system request that also records
     * that the user has been asked.
     */
    private void requestStoragePermission() {
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                || androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Request code 1000 identifies this request in the activity's permission-result
            // callback.
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
        } else {
            // When no rationale is due after an earlier request, the system may not show its
            // prompt again, so the user is sent to the app's settings page instead.
            if ("true".equals(RadioUtils.getStringSetting(getActivity(), "USER_ASKED_STORAGE", "false"))) {
                androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.permission_title));
                alert.setMessage(getString(R.string.permission_rec_msg));
                alert.setPositiveButton(getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    }
                });
                alert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Permission", "onClick: Cancelling");
                    }
                });
                alert.create().show();
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                // Stored as the string "true" because the settings helper used here reads and
                // writes strings.
                RadioUtils.saveStringSetting(getActivity(), "USER_ASKED_STORAGE", "true");
            }

        }
    }

    /**
     * Attaches the handlers for play, record, skip, favourite and the overflow menu.
     */
    private void setListeners() {
        // Play button
        playButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if(!RadioUtils.allowAction()) {
                    return;
                }
                if (app.getAutoPlay()) {
                    // With auto-play on, the service toggles between playing and paused; otherwise
                    // playback of the current station is started.
                    app.getMusicService().toggleRadio();
                } else {
                    app.startPlayback(app.getStationIndex(), false);
                }
            }
        });
        // Record button
        recordButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (!hasStoragePermission()) return;
                // Taps within three seconds of the last accepted one are ignored, which gives the
                // recorder time to start or stop.
                if (System.currentTimeMillis() - lastClickTime < 3000)
                    return; // ignore spamming
                lastClickTime = System.currentTimeMillis();
                // Recording can be toggled only while auto-play is on and the radio is playing;
                // otherwise the tap has no effect.
                if (app.getAutoPlay() && app.getMusicService().radioPlaying) {
                    if (app.getMusicService().recording) {
                        // currently recording -> stop
                        app.getMusicService().stopRecording();
                        app.getMusicService().showForegroundNotification(false);
                        // Passing false leaves the notification in place while the service leaves
                        // the foreground state.
                        app.getMusicService().stopForeground(false);

                        recordButton.setBackgroundResource(R.drawable.ic_action_red);
                        recordButton.clearAnimation();

                        timeLayout.setVisibility(View.INVISIBLE);
                        vumeterLayout.setVisibility(View.INVISIBLE);
                    } else {
                        // Not recording -> start
                        startRecording(getActivity().getContentResolver());
                        // startRecording leaves the service flag unset on failure, so the button
                        // and displays stay in the idle state.
                        if (!app.getMusicService().recording) return;

                        recordButton.setBackgroundResource(R.drawable.ic_player_record);

                        timeLayout.setVisibility(View.VISIBLE);
                        vumeterLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Next button
        nextButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                seekBy(1);
            }
        });
        // Previous button
        previousButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                seekBy(-1);
            }
        });
        favButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if(!RadioUtils.allowAction()) {
                    return;
                }

                // The station may be null; then no database write or broadcast happens, but the
                // icon and toast below still change.
                MediaItem mediaItem = app.getCurrentStation();
                boolean state = RadioUtils.isFavorite(mediaItem);
                if (mediaItem != null) {
                    // The new state is the opposite of the one read just before; the stored title
                    // is replaced by the short title before the row is written back.
                    mediaItem.setFavorite(!state);
                    RadioDatabase db = new RadioDatabase(getActivity());
                    mediaItem.setTitle(mediaItem.getShortTitle());
                    db.updateStation(mediaItem);
                    db.close();
                    app.setLoopEnabled(true);
                    Intent intent = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
                    intent.putExtra("UPDATE_PLAY_LIST_FAV", true);
                    // The broadcast lets this fragment's own receiver and any other listeners
                    // redraw their favourite icons.
                    getActivity().sendBroadcast(intent);
                }
                favButton.setBackgroundResource(!state ? R.drawable.ic_fav_selected : R.drawable.ic_player_fav);
                // state holds the value before the toggle, so removing a favourite shows the "no
                // love" message and adding one shows the "love" message.
                ToastHelper.makeToast(getActivity(), getString(state ? R.string.nolove_priority : R.string.love_priority) + " "
                        + getString(R.string.success), getResources().getColor(R.color.message_blue), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // wrap for popup
                Context wrapper = new ContextThemeWrapper(getActivity(), R.style.myPopupMenuStyle);
                PopupMenu popup = new PopupMenu(wrapper, v);
                // Each handled menu item returns true; unknown items fall through to return false.
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.item_rate:
                            try {
                                // Tries the store app first; if no activity handles that scheme,
                                // it falls back to the web listing, opened only if some app can
                                // show it.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galronor.radiovietnamonline"));
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galronor.radiovietnamonline"));
                                if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(i);
                                }
                            }
                            return true;
                        case R.id.item_schedule:
                            if(app.getCurrentStation() != null) {
                                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                                // The schedule screen receives the station's file name under the
                                // "openUrl" key.
                                intent.putExtra("openUrl", app.getCurrentStation().getFileName());
                                startActivity(intent);
                            }
                            return true;
                        case R.id.item_equalizer:
                            // Prefers the system audio-effect panel, started with request code
                            // 2003, and falls back to the in-app equalizer when no system panel is
                            // available.
                            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivityForResult(intent, 2003);
                            } else {
                                startActivity(new Intent(getActivity(), EqualizerActivity.class));
                            }
                            return true;
                        case R.id.item_checklink:
                            if(app.getCurrentStation() != null) {
                                // Logs a "check_radio" analytics event with the station name and
                                // favourite flag, then confirms with a toast.
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                Bundle bundle = new Bundle();
                                bundle.putString("radio_name", app.getCurrentStation().getCategory());
                                bundle.putString("radio_fav", String.valueOf(app.getCurrentStation().isFavorite()));
                                firebaseAnalytics.logEvent("check_radio", bundle);
                                ToastHelper.makeToast(getActivity(),
                                        getString(R.string.item_checklink) + " " + getString(R.string.success), getResources().getColor(R.color.message_blue), getResources().getColor(R.color.text_color_white), Toast.LENGTH_LONG).show();
                            }
                            return true;
                        case R.id.action_contact:
                            // A mailto SENDTO intent limits the chooser to email apps, addressed
                            // to the contact string resource.
                            Intent contactIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto",getString(R.string.mail_contact), null));
                            contactIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.action_contact));
                            contactIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.mail_body));
                            startActivity(Intent.createChooser(contactIntent, getString(R.string.action_contact)));
                            return true;
                        case R.id.action_share:
                            try {
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                String shareMessage = getString(R.string.install_app) + "https://play.google.com/store/apps/details?id=com.galronor.radiovietnamonline";
                                String lang = Locale.getDefault().getLanguage();
                                // For a Vietnamese default locale, a language parameter is
                                // appended to the store link in the shared text.
                                if (lang.equals("vi")) {
                                    shareMessage = shareMessage + "&hl=vi_VN";
                                }
                                shareMessage = shareMessage + "\n\n";
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                startActivity(Intent.createChooser(shareIntent, getString(R.string.choose)));
                            } catch (Exception e) {
                            }
                            return true;
                        default:
                            break;
                    }
                    return false;
                });
                // The menu is inflated after the click listener is set and before it is shown,
                // since show displays whatever items are inflated.
                popup.inflate(R.menu.popup_rate);
                popup.show();
            }
        });
    }

}
