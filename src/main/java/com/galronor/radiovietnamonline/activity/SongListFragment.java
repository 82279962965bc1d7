/*
 * Shows the locally stored MP3 recordings in a list, with a play/previous/next/seek controller and
 * a banner ad, and drives playback through the music service held by the shared application object
 * Common. The recording list lives in Common. It is reloaded from the content resolver on resume,
 * on swipe, on broadcasts, on sort changes and after renames, and refreshList then rebuilds the
 * adapter over it. A broadcast receiver registered from onStart to onStop triggers either a
 * delayed reload or updateUi. A Handler loop keeps the seek bar and time labels in step with the
 * media player while the list is marked visible. A popup menu on each row deletes, renames, shares
 * or re-sorts recordings, and a button starts the storage permission request when it is not
 * granted.
 */
package com.galronor.radiovietnamonline.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.SongAdapter;
import com.galronor.radiovietnamonline.listener.OnSongLongClickListener;
import com.galronor.radiovietnamonline.model.ProgramItem;
import com.galronor.radiovietnamonline.tools.ProgressDialogHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.ToastHelper;

import java.io.File;

/**
 * Implements OnSongLongClickListener so the adapter can open a row's popup through showSongMenu;
 * the fragment passes itself as that listener wherever it builds a SongAdapter.
 */
public class SongListFragment extends Fragment implements OnSongLongClickListener {

    /**
     * Application context captured in onCreateView; the same object is cast to Common, so the
     * application class must be Common.
     */
    private Context appContext;
    /**
     * Shared state used by every handler here: the recordings list, the current recording index,
     * the autoplay and recordPlayer flags, and the music service.
     */
    private Common common;
    private SongAdapter songAdapter;
    private LinearLayout controllerRoot, controllerPlayRoot;
    private ListView songList;
    private TextView currentTimeText, totalTimeText, noDataText;
    private SeekBar progressBar;
    private AppCompatButton playButton, prevButton, nextButton, readPermissionButton;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so it is shared by every instance of this fragment; onResume sets it true, only
     * onDestroy sets it false, and updateRunnable reads it to decide whether to keep polling.
     */
    private static boolean isVisible = false;
    private AdView mAdView;
    private FrameLayout adContainerView;
    private boolean flag = false;

    /**
     * Registered in onStart for the song-playing UI action and unregistered in onStop. An intent
     * carrying UPDATE_MEDIA_RECORDED causes the recordings to be re-read and the list rebuilt; any
     * other intent only refreshes the controls through updateUi.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("UPDATE_MEDIA_RECORDED")) {
                // The reload is posted to the main looper and runs one second after the broadcast,
                // not inside onReceive itself.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The shared list is replaced first so that refreshList builds its new
                        // adapter over the fresh data.
                        common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
                        refreshList();
                    }
                }, 1000);
            } else {
                updateUi();
            }
        }
    };

    // Picks a random recording index different from the given one
    private int randomIndexExcept(int exclude) {
        // With one recording there is no other index, so that one is returned.
        if (common.getRecordings().size() <= 1) return exclude;
        // Draws uniformly from 0 to size-1 and retries on a hit. For example, with 3 recordings
        // and exclude 1, draws of 1 are thrown away until 0 or 2 comes up. The size check above
        // guarantees that another index exists, so the loop can end.
        int random;
        do {
            random = (int) Math.floor(Math.random() * common.getRecordings().size());
        } while (random == exclude);
        return random;
    }

    /**
     * Brings every control in line with the service: the play/pause icon, progress polling, the
     * empty-state views, the rows through the adapter, and the scroll position. Called from
     * onResume and from the receiver for broadcasts that do not carry a new recording.
     */
    private void updateUi(){
        try {
            // Cancels any queued poll first, so updateProgress below leaves at most one poll
            // queued.
            progressHandler.removeCallbacks(updateRunnable);

            // Shows the pause icon only while autoplay is on and the service's player exists and
            // is playing; in every other case it shows the play icon.
            if (common.getAutoPlay() && common.getMusicService().getMediaPlayer() != null && common.getMusicService().getMediaPlayer().isPlaying()) {
                playButton.setBackgroundResource(R.drawable.ic_playbar_pause);
            } else {
                playButton.setBackgroundResource(R.drawable.ic_playbar_play);
            }
            updateProgress();

            updateEmptyState();

            songAdapter.notifyDataSetChanged();

            // Scrolls to the current recording unless the service has flagged a saved recording;
            // refreshList clears that flag after rebuilding the list.
            if (common.getAutoPlay() && !common.getMusicService().recordingSaved) {
                songList.smoothScrollToPosition(common.getRecordingIndex());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Static setters for isVisible, callable without a fragment instance; onDestroy and onResume
     * use them.
     */
    public static void markHidden() {
        isVisible = false;
    }

    public static void markVisible() {
        isVisible = true;
    }

    /**
     * Converts the screen width from pixels to density-independent pixels for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which truncates to 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Create the AdSize instance
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(appContext, adWidth);
    }

    /**
     * Builds a default ad request and sizes the banner for the current orientation before loading
     * it; mAdView must already have been created in onCreateView.
     */
    private void refreshAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        mAdView.setAdSize(adSize);
        // Start loading the ad in the background.
        mAdView.loadAd(adRequest);
    }

    /**
     * In autoplay mode it moves the service one song back, or to a random other song when shuffle
     * is on. Otherwise it starts playback at Common's stored recording index instead of moving.
     */
    private void handleBtnPrevClicked(View v) {
        // Check click fast
        if (!RadioUtils.allowAction()) return;

        int newIndex = -1;
        if (common.getAutoPlay()) {
            // In shuffle mode this neighbour index is replaced by a random index other than the
            // current song's.
            newIndex = common.getMusicService().getSongIndex() - 1;
            if (RadioUtils.isShuffle(appContext)) {
                newIndex = randomIndexExcept(common.getMusicService().getSongIndex());
            }
            // No bounds check is made here: from song 0 this passes -1 to selectSong.
            common.getMusicService().selectSong(newIndex);
        } else {
            common.startPlayback(common.getRecordingIndex(), true);
        }
    }

    /**
     * Mirrors the previous handler but steps +1. From the last of 5 songs (index 4) it passes 5 to
     * selectSong unchecked, unless shuffle replaces it with a random index.
     */
    private void handleBtnNextClicked(View v) {
        // Check click fast
        if (!RadioUtils.allowAction()) return;

        int newIndex = -1;
        if (common.getAutoPlay()) {
            newIndex = common.getMusicService().getSongIndex() + 1;
            if (RadioUtils.isShuffle(appContext)) {
                newIndex = randomIndexExcept(common.getMusicService().getSongIndex());
            }
            common.getMusicService().selectSong(newIndex);
        } else {
            // With autoplay off, both next and previous start the same stored index, so in that
            // mode they do not change the song.
            common.startPlayback(common.getRecordingIndex(), true);
        }
    }

    private void handleBtnReadPermissionClicked(View v) {
        requestStoragePermission();
    }

    /**
     * Binds the controller views, wires the seek bar, swipe refresh and buttons, and loads the
     * recordings into a new adapter. onCreateView calls it only after common is set, which every
     * listener wired here relies on.
     */
    private void initButtons(View view) {
        playButton = view.findViewById(R.id.btnPlay);
        nextButton = view.findViewById(R.id.btnNext);
        prevButton = view.findViewById(R.id.btnPrevious);
        readPermissionButton = view.findViewById(R.id.btnReadPermission);
        noDataText = view.findViewById(R.id.txtNoDataRecord);
        currentTimeText = view.findViewById(R.id.tv_curtime);
        totalTimeText = view.findViewById(R.id.tv_totaltime);
        progressBar = view.findViewById(R.id.sb_progress);
        // The bar works as a percentage from 0 to 100. updateProgress fills it from
        // percentProgress, and onStopTrackingTouch converts it back to a time.
        progressBar.setMax(100);
        progressBar.setOnSeekBarChangeListener(seekListener);
        // Tints both the track and the thumb with seekBarRed using SRC_IN, which keeps each
        // drawable's shape and replaces its colour.
        progressBar.getProgressDrawable().setColorFilter(getResources()
                        .getColor(R.color.seekBarRed),
                android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.getThumb().setColorFilter(getResources()
                        .getColor(R.color.seekBarRed),
                android.graphics.PorterDuff.Mode.SRC_IN);
        controllerRoot = view.findViewById(R.id.controller_root);
        controllerPlayRoot = view.findViewById(R.id.controller_play_root);

        // Setup swipe to update list record
        swipeRefresh = view.findViewById(R.id.swipe_contain);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-reads recordings from the content resolver; refreshList then stops the
                // refresh spinner.
                common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
                refreshList();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light,
                android.R.color.holo_green_light);

        // instantiate recording mainList element
        common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
        // The adapter is given the list Common returns at this moment; after each later
        // setRecordings call, the code builds a new adapter through refreshList.
        songAdapter = new SongAdapter(  getContext(), common.getRecordings(), this);
        songList = (ListView) view.findViewById(R.id.songList);
        songList.setAdapter(songAdapter);
        songAdapter.notifyDataSetChanged();

        // Check to play
        playButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check click fast
                if (!RadioUtils.allowAction()) return;

                // With autoplay on, it switches the service into recording mode, stopping the
                // radio if it was playing, and toggles play/pause. Otherwise it starts playback
                // from Common's stored index.
                if (common.getAutoPlay()) {
                    // Leave radio mode before playing recordings
                    if (!common.recordPlayer) {
                        common.recordPlayer = true;
                        if (common.getMusicService().radioPlaying)
                            common.getMusicService().stopRadio(false);
                    }
                    // Set again without a condition, so recordPlayer is true whenever toggleSong
                    // runs.
                    common.recordPlayer = true;
                    common.getMusicService().toggleSong();

                } else {
                    common.startPlayback(common.getRecordingIndex(), true);
                }
            }
        });

        nextButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBtnNextClicked(view);
            }
        });
        prevButton.setOnClickListener(new AppCompatButton.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBtnPrevClicked(view);
            }
        });
        // Shuffle and loop state is read and written through RadioUtils settings rather than
        // fields of this fragment.
        initShufButton(view);
        initLoopButton(view);
    }

    /**
     * Read by updateRunnable on each tick.
     */
    public static boolean isListVisible() {
        return isVisible;
    }

    /**
     * Runs the popup action for the row at positionSong. It returns true when it handled the item
     * and false for any other id.
     */
    private boolean handlePopupItem(int positionSong, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Pauses recorder playback when the deleted row is at or before the current index,
                // because removing it either removes the current recording or shifts its position.
                if (common.getRecordingIndex() >= positionSong) {
                    if (common.getAutoPlay() && common.recordPlayer)
                        common.getMusicService().pauseSong(false);
                }

                // handle play list
                if (!common.getRecordings().isEmpty()) {
                    // remove(int) returns the removed item; its getImageUrl value is then used as
                    // the path of the file to delete.
                    ProgramItem recordInfo = common.getRecordings().remove(positionSong);

                    if (common.getRecordings() == null || common.getRecordings() != null && common.getRecordings().size() == 0) {
                        // store ui
                        controllerRoot.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    } else {
                        controllerRoot.setVisibility(View.VISIBLE);
                        noDataText.setVisibility(View.GONE);
                    }
                    // The file is deleted after its list entry is removed; a file that no longer
                    // exists is skipped.
                    File targetFile = new File(recordInfo.getImageUrl());
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }

                    // Show message delete success
                    ToastHelper.makeToast(getActivity(),
                            getString(R.string.action_delete_ok) + " " + getString(R.string.success),
                            getResources().getColor(R.color.message_blue),
                            getResources().getColor(R.color.text_color_white),
                            1).show();

                    // The current index goes back to 0 after any delete, whichever row was
                    // removed.
                    common.setRecordingIndex(0);
                    songAdapter.notifyDataSetChanged();
                }
                return true;

            // Pauses recorder playback and resets the play icon if the recorder player was active.
            // It then deletes every recording's file, resets the index, clears the shared list and
            // shows the empty state.
            case R.id.action_delete_all:
                if (common.recordPlayer) {
                    if (common.getAutoPlay()) {
                        if (common.getMusicService() != null) {
                            common.getMusicService().pauseSong(false);
                        }
                    }
                    playButton.setBackgroundResource(R.drawable.ic_playbar_play);
                }

                // Remove all element
                for (ProgramItem recordInfo : common.getRecordings()) {
                    File targetFile = new File(recordInfo.getImageUrl());
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }

                common.setRecordingIndex(0);
                // store ui
                controllerRoot.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);

                common.getRecordings().clear();
                // Show message delete all ok
                ToastHelper.makeToast(getActivity(),
                        getString(R.string.action_delete_all_ok) + " " + getString(R.string.success),
                        getResources().getColor(R.color.message_blue),
                        getResources().getColor(R.color.text_color_white),
                        1).show();
                songAdapter.notifyDataSetChanged();
                return true;
            // Opens RenameFileDialogFragment with this fragment as target and request code 1000.
            // The result comes back through onActivityResult, which reloads the list after a
            // delay.
            case R.id.action_rename:
                // Rename file
                ProgramItem musicInfo = common.getRecordings().get(positionSong);
                RenameFileDialogFragment renameDialog = RenameFileDialogFragment.newRenameDialog(
                        musicInfo.getId(), musicInfo.getImageUrl(), musicInfo.getName());
                renameDialog.setTargetFragment(SongListFragment.this, 1000);
                renameDialog.show(getFragmentManager()
                        .beginTransaction(), "RenameDialogFragment");
                return true;

            // Shares the file through a FileProvider content URI under the app's provider
            // authority. getUriForFile throws IllegalArgumentException for a path outside the
            // provider's configured roots; that failure, like any other here, is only printed.
            case R.id.action_share:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("audio/*");
                    File audioFile = new File(common.getRecordings().get(positionSong).getImageUrl());
                    Uri audioUri = FileProvider.getUriForFile(getActivity(),
                            "com.galronor.radiovietnamonline.fileprovider", audioFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                    Intent chooser = Intent.createChooser(shareIntent, getString(R.string.app_name));
                    startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;

            // Flips the stored sort between 1 and 0, and any other stored value becomes 1. It then
            // pauses recorder playback and re-reads the list so the new order applies.
            // showSongMenu reads the same setting for the item's title.
            case R.id.action_orderby:
                if (RadioUtils.getOrderBy(getActivity()) == 1) {
                    RadioUtils.setOrderBy(getActivity(), 0);
                } else {
                    RadioUtils.setOrderBy(getActivity(), 1);
                }
                if (common != null) {
                    if (common.recordPlayer) {
                        if (common.getAutoPlay()) {
                            if (common.getMusicService() != null) {
                                common.getMusicService().pauseSong(false);
                            }
                        }
                        playButton.setBackgroundResource(R.drawable.ic_playbar_play);
                    }

                    common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
                    refreshList();
                }
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Each click inverts the stored shuffle setting and swaps the icon; the icon is also set once
     * at bind time from the stored value. The previous and next handlers read the same setting.
     */
    private void initShufButton(View view) {
        Button btnFx = (Button) view.findViewById(R.id.btnShuffle);
        btnFx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean enable = !RadioUtils.isShuffle(getActivity());
                RadioUtils.setShuffle(getActivity(), enable);
                if (enable) {
                    btnFx.setBackgroundResource(R.drawable.ic_player_shuffle_selected);
                } else {
                    btnFx.setBackgroundResource(R.drawable.ic_player_shuffle);
                }
            }
        });
        if (RadioUtils.isShuffle(getActivity())) {
            btnFx.setBackgroundResource(R.drawable.ic_player_shuffle_selected);
        } else {
            btnFx.setBackgroundResource(R.drawable.ic_player_shuffle);
        }
    }

    /**
     * Cycles through three states held in two RadioUtils flags: off, then playlist loop, then
     * single-song loop, then off. In the single-song state both flags are true, which is why
     * isLooping is tested first here and again below.
     */
    private void initLoopButton(View view) {
        Button btnFx = (Button) view.findViewById(R.id.btnLoop);
        btnFx.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!RadioUtils.isLooping(getActivity())) {
                    // Press one, loop playlist
                    if (!RadioUtils.isLoopingPlaylist(getActivity())) {
                        RadioUtils.setLoopingPlaylist(getActivity(), true);
                        btnFx.setBackgroundResource(R.drawable.ic_player_repeat_all);
                    } else {
                        // Press two, loop one
                        RadioUtils.setLooping(getActivity(), true);
                        btnFx.setBackgroundResource(R.drawable.ic_player_repeat_1);
                    }
                } else {
                    // Press three, un loop mode
                    RadioUtils.setLoopingPlaylist(getActivity(), false);
                    RadioUtils.setLooping(getActivity(), false);
                    btnFx.setBackgroundResource(R.drawable.ic_player_repeat);
                }
            }
        });

        // The initial icon follows the same priority, testing single-song looping before playlist
        // looping.
        if (RadioUtils.isLooping(getActivity())) {
            btnFx.setBackgroundResource(R.drawable.ic_player_repeat_1);
        } else if (RadioUtils.isLoopingPlaylist(getActivity())) {
            btnFx.setBackgroundResource(R.drawable.ic_player_repeat_all);
        } else {
            btnFx.setBackgroundResource(R.drawable.ic_player_repeat);
        }
    }

    // region SeekBar progress updater
    // Handler để thực hiện các tác vụ trên luồng giao diện người dùng
    private final Handler progressHandler = new Handler();
    // Task để update thanh progress và thời gian phát
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends here once isVisible is false, because updateProgress is then not
            // called to post the next tick.
            if (isListVisible()) {
                updateProgress();
            }
        }
    };
    // Cập nhật thanh progress và thời gian phát
    private void updateProgress() {
        // There are three cases. While the player is playing in recorder mode, it updates the
        // labels and bar and polls again after 300 ms. In recorder mode without playback, it polls
        // every 1000 ms without touching the views. In every other case polling stops.
        if (common.getAutoPlay() && common.recordPlayer && common.getMusicService().getMediaPlayer() != null &&
                common.getMusicService().getMediaPlayer().isPlaying()) {
            long duration = common.getMusicService().getMediaPlayer().getDuration();
            long position = common.getMusicService().getMediaPlayer().getCurrentPosition();
            totalTimeText.setText(RadioUtils.formatDuration(duration));
            currentTimeText.setText(RadioUtils.formatDuration(position));
            // The bar value comes from RadioUtils.percentProgress, to match the maximum of 100 set
            // in initButtons.
            int progress = RadioUtils.percentProgress(position, duration);
            progressBar.setProgress(progress);

            // Update later
            progressHandler.removeCallbacks(updateRunnable);
            progressHandler.postDelayed(updateRunnable, 300);
        } else if (common.getAutoPlay() && common.recordPlayer) {
            progressHandler.removeCallbacks(updateRunnable);
            progressHandler.postDelayed(updateRunnable, 1000);
        } else {
            progressHandler.removeCallbacks(updateRunnable);
        }
    }
    // Lắng nghe sự kiện kéo thả thanh seekbar
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isChanged) {

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Remove message get time
            progressHandler.removeCallbacks(updateRunnable);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Converts the bar position back to a player time with RadioUtils.calcBufferSize,
            // seeks there, and resumes polling after 300 ms. Without a service or player nothing
            // is sought and polling stays stopped, since it was removed when the touch began.
            progressHandler.removeCallbacks(updateRunnable);
            if (common.getMusicService() != null
                    && common.getMusicService().getMediaPlayer() != null) {
                int duration = common.getMusicService().getMediaPlayer().getDuration();
                int progress = seekBar.getProgress();
                int newProgress = RadioUtils.calcBufferSize(progress, duration);
                common.getMusicService().getMediaPlayer().seekTo(newProgress);
                // Start update progress
                progressHandler.postDelayed(updateRunnable, 300);
            }
        }
    };
    // endregion
    private void requestStoragePermission() {
        // When neither rationale should be shown, the system has either never asked or the user
        // chose not to be asked again; the USER_ASKED_STORAGE setting tells these two cases apart.
        // If the app has asked before, a dialog sends the user to the app's details settings,
        // because requestPermissions would show no prompt. Otherwise the system prompt appears and
        // the flag is saved.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String lastUserRequestPermission = RadioUtils.getStringSetting(getActivity(),
                    "USER_ASKED_STORAGE", "false");
            if ("true".equals(lastUserRequestPermission)) {
                // Set open Setting
                AlertDialog.Builder builder = new AlertDialog.
                        Builder(getActivity());
                builder.setTitle(getString(R.string.permission_title));
                builder.setMessage(getString(R.string.permission_rec_msg));
                builder.setPositiveButton(getString(R.string.permission_setting),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent dialogIntent = new Intent();
                                dialogIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                dialogIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                getActivity().startActivity(dialogIntent);
                            }
                        });
                builder.setNegativeButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Remove dialog
                                Log.d("Permission", "onClick: Cancelling");
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // Request open permission
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                                , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1000);
                // Saved right after the request rather than on its result, so any later pass
                // through this branch opens the settings dialog instead.
                RadioUtils.saveStringSetting(getActivity(),
                        "USER_ASKED_STORAGE", "true");
            }
        } else {
            // Request open permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);
        }
    }

    /**
     * Rebuilds the adapter over the list Common returns now, clears the service's recordingSaved
     * flag, stops the swipe spinner and updates the empty-state views; every reload path ends
     * here. It does nothing until onCreateView has set common.
     */
    public void refreshList() {
        if (common != null) {
            songAdapter = new SongAdapter(getActivity(), common.getRecordings(), this);
            songList.setAdapter(songAdapter);
            songAdapter.notifyDataSetChanged();
            if (common != null) {
                if (common.getMusicService() != null) {
                    common.getMusicService().recordingSaved = false;
                }
            }
            swipeRefresh.setRefreshing(false);
            updateEmptyState();
        }
    }

    /**
     * Order matters here: common must be set before initButtons, which reads the recordings and
     * wires listeners that use common, and songList must exist before registerForContextMenu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recordplayer,
                container, false);

        // store application context
        appContext = getActivity().getApplicationContext();
        // This cast throws ClassCastException unless the application object is a Common.
        common = (Common)appContext;

        initButtons(view);

        // ADD BANNER
        adContainerView = view.findViewById(R.id.ad_mp3view_container);
        // Create an ad.
        mAdView = new AdView(getActivity());
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainerView.addView(mAdView);
        refreshAd();
        // Enable context menu
        registerForContextMenu(songList);
        return view;
    }

    /**
     * Because isVisible stays true until this point, updateRunnable keeps polling after onStop for
     * as long as the playback conditions in updateProgress hold.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        markHidden();
    }

    /**
     * When the fragment is shown again, it rebuilds the adapter only if the service has flagged a
     * saved recording. It reuses Common's current list without querying storage again, and
     * refreshList then clears the flag.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (common != null && common.getMusicService() != null && common.getMusicService().recordingSaved)
                refreshList();
        }
    }

    /**
     * Refreshes the controls, then re-reads the recordings only when both storage permissions are
     * granted. Without them, the empty text explains the missing permission and the button starts
     * the request flow; that listener is set again on each such resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        markVisible();
        updateUi();
        // Check permission
        if (ContextCompat.
                checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.
                checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
        ) {
            // Can read or write data on SD Card
            noDataText.setText(R.string.no_data_recorded);
            readPermissionButton.setVisibility(View.GONE);
            common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
            refreshList();
        } else {
            noDataText.setText(R.string.no_data_by_permission);
            readPermissionButton.setVisibility(View.VISIBLE);
            // init click open
            readPermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleBtnReadPermissionClicked(view);
                }
            });
        }
    }

    /**
     * Paired with onStop so the receiver is registered only while the fragment is started; only
     * intents with exactly this action string reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register receiver update
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister receiver update
        getActivity().unregisterReceiver(updateReceiver);
    }

    /**
     * Long-click callback for a row. The lambda captures positionSong, so handlePopupItem acts on
     * the row that opened the menu.
     */
    @Override
    public void showSongMenu(View v, final int positionSong) {
        // Handle context menu more here
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.myPopupMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, v);
        popup.setOnMenuItemClickListener(item -> handlePopupItem(positionSong, item));

        popup.inflate(R.menu.popup_song);
        Menu men = popup.getMenu();

        // Set text order by
        int orderBy = RadioUtils.getOrderBy(getActivity());
        MenuItem itemOrderBy = men.findItem(R.id.action_orderby);
        itemOrderBy.setTitle(getString(
                orderBy == 1 ? R.string.action_orderbyDate : R.string.action_orderbyNm));

        popup.show();
    }

    /**
     * Handles the rename dialog's result, using the request code 1000 set in handlePopupItem. On
     * RESULT_OK it pauses recorder playback, shows a progress dialog and reloads the list two
     * seconds later.
     */
    @Override
    public void onActivityResult(int code, int resCode, Intent data) {
        if (code == 1000) { // 1000 is request rename file code
            if (resCode == android.app.Activity.RESULT_OK) {
                if (common != null) {
                    if (common.recordPlayer) {
                        if (common.getAutoPlay()) {
                            if (common.getMusicService() != null) {
                                common.getMusicService().pauseSong(false);
                            }
                        }
                        playButton.setBackgroundResource(R.drawable.ic_playbar_play);
                    }

                    ProgressDialogHelper.showProgress(getActivity(), getString(R.string.rename_file_progress), false);
                    // A new Handler() binds to the calling thread's looper. The delayed task
                    // re-reads the recordings, rebuilds the list, dismisses the progress dialog
                    // and shows a toast.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            common.setRecordings(RadioUtils.listLocalMp3Files(getActivity().getContentResolver(), getActivity()));
                            refreshList();
                            ProgressDialogHelper.dismissProgress();
                            ToastHelper.makeToast(getActivity(), getString(R.string.rename_file_done),
                                    getResources().getColor(R.color.message_blue),
                                    getResources().getColor(R.color.text_color_white),
                                    0).show();
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * A null or empty list shows the no-data text and hides the controller; any other list does
     * the reverse. updateUi and refreshList both call this, so every reload ends with consistent
     * views.
     */
    public void updateEmptyState() {
        if (common.getRecordings() == null || common.getRecordings() != null && common.getRecordings().size() == 0) {
            // store ui
            noDataText.setVisibility(View.VISIBLE);
            controllerRoot.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.GONE);
            controllerRoot.setVisibility(View.VISIBLE);
        }
    }
}
