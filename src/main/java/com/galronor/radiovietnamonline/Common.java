/*
 * Holds the app-wide playback state as the Application object: the station list, the recordings
 * list, the selected index into each, the running MusicService, the current title and several mode
 * flags. Screens and the service read and write this state through the getters and setters, and
 * startPlayback stores the chosen index before starting MusicService, which then reads back the
 * current station or recording. onCreate must run first, because it fills the static context that
 * startPlayback and getAppContext depend on. It also applies the saved theme and registers a
 * process lifecycle observer.
 */
package com.galronor.radiovietnamonline;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;

import base.app.BaseApplication;

import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.model.ProgramItem;
import com.galronor.radiovietnamonline.service.MusicService;
import com.galronor.radiovietnamonline.tools.AppLifecycleObserver;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.ThemeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Common extends BaseApplication {

    private ArrayList<MediaItem> radios = new ArrayList<>();
    private ArrayList<ProgramItem> recordings = new ArrayList<>();
    private int progress;
    private int stationIndex = 0;
    private MusicService musicService;
    private boolean upToDate;
    private boolean autoPlay = false;
    private boolean online;
    /**
     * Set once in onCreate, so it stays null until the Application has been created.
     */
    private static Context appContext;
    /**
     * Public and also written by startPlayback, so it always reflects the mode of the last
     * playback request.
     */
    public boolean recordPlayer = false;
    private int recordingIndex = 0;
    private String currentTitle;
    private boolean loopEnabled = false;
    public boolean favoritesOnly;

    public boolean recordMuted;
    public int audioSessionId;

    public static Context getAppContext() {
        return Common.appContext;
    }

    /**
     * Only acts when the station list is non-empty, even in recording mode. The index goes to
     * stationIndex or recordingIndex depending on the flag, and the same flag is both stored here
     * and passed to the service as the "recordPlayer" extra. From API 26 the service is started as
     * a foreground service; below that, a plain startService is used.
     */
    public void startPlayback(int index, boolean recordPlayer) {
        if (radios != null && !(radios != null && radios.size() == 0)) {
            if (!recordPlayer) {
                setStationIndex(index);
            } else {
                recordingIndex = index;
            }
            Intent it = new Intent(appContext, MusicService.class);
            it.putExtra("recordPlayer", recordPlayer);
            this.recordPlayer = recordPlayer;
            if (Build.VERSION.SDK_INT >= 26) {
                appContext.startForegroundService(it);
            } else {
                appContext.startService(it);
            }
        }
    }

    /**
     * With the flag set, returns a new list holding only items whose isFavorite is true. Without it,
     * returns the stored list itself, so changes to the result change it.
     */
    public ArrayList<MediaItem> filterFavorites(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
        if (favoritesOnly) {
            ArrayList<MediaItem> filteredRadios = new ArrayList<>();
            for (MediaItem item : getRadios()) {
                if (item.isFavorite()) {
                    filteredRadios.add(item);
                }
            }
            return filteredRadios;
        }
        return getRadios();
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Clamps an out-of-range index to the last station and stores the clamped value. For example,
     * with 3 stations and stationIndex 5, the index becomes 2 and the third station is returned.
     * Returns null for a null or empty list.
     */
    public MediaItem getCurrentStation() {
        MediaItem item = null;
        if (radios != null && radios.size() > 0) {
            if (stationIndex >= radios.size()) {
                stationIndex = radios.size() - 1;
            }
            return radios.get(stationIndex);
        }
        return item;
    }

    /**
     * An index past the end of the list falls back to the first recording and resets
     * recordingIndex to 0. For example, with 2 recordings and index 4, the result is
     * recordings[0]. Returns null when the list is null or empty.
     */
    public ProgramItem getCurrentRecording() {
        ProgramItem item = null;
        if (recordings != null && recordings.size() > 0 && recordings.size() > recordingIndex) {
            return recordings.get(recordingIndex);
        } else if (recordings != null && recordings.size() > 0) {
            item = recordings.get(0);
            recordingIndex = 0;
        }
        return item;
    }

    public ArrayList<MediaItem> getRadios() {
        return radios;
    }

    public ArrayList<ProgramItem> getRecordings() {
        return recordings;
    }

    public int getProgress() {
        return progress;
    }

    public int getStationIndex() {
        return stationIndex;
    }

    public MusicService getMusicService() {
        return musicService;
    }

    public int getRecordingIndex() {
        return recordingIndex;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public boolean getLoopEnabled() {
        return loopEnabled;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so that code using getAppContext, or startPlayback later,
        // has a non-null context.
        Common.appContext = getApplicationContext();
        String theme = RadioUtils.getStringSetting(this, "themePref", "light");
        ThemeHelper.applyTheme(theme);
        AppLifecycleObserver lifecycleObserver = new AppLifecycleObserver(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setUpToDate(boolean upToDate) {
        this.upToDate = upToDate;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRadios(ArrayList<MediaItem> radios) {
        this.radios = radios;
    }

    public void setRecordings(ArrayList<ProgramItem> recordings) {
        this.recordings = recordings;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setStationIndex(int stationIndex) {
        this.stationIndex = stationIndex;
    }

    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    public void setRecordingIndex(int recordingIndex) {
        this.recordingIndex = recordingIndex;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    /**
     * Sorts in place, newest first, by descending timestamp. For example, timestamps 10, 30 and 20
     * end up ordered 30, 20, 10. Equal timestamps compare as 0, so their relative order is kept by
     * Collections.sort.
     */
    public void sortRadios() {
        if (radios == null || radios.isEmpty()) return;

        Collections.sort(radios, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem item1, MediaItem item2) {
                if (item2.getTimestamp() > item1.getTimestamp())
                    return 1;
                else if (item2.getTimestamp() == item1.getTimestamp()) return 0;
                return -1;
            }
        });
    }

}
