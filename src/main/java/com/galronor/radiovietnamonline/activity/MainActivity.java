/*
 * Hosts the main screen of a radio app: a five-tab bottom bar linked both ways to a pager of
 * fragments, with stations read from the local database into the shared Common application object
 * when the screen is created. Each onResume starts FetchDataTask. In the background it sends a
 * JSON request to the server and rewrites the stored stations when the server version changes.
 * Back on the UI thread it applies server flags, colours the more-tab badge, plays a pending
 * shortcut, opens a saved push URL and schedules a reminder notification. It then starts
 * SpecialDataTask to update station titles and, while the RESTORE_DATA_V2 setting is unset,
 * RestoreDataTask to copy old files into app storage. These steps share state through app, shared
 * preferences and fields such as shortcutAction and syncPending, and onCreate must run
 * setupBottomNavigation before any fetch result uses the fragments or the badge.
 */
package com.galronor.radiovietnamonline.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.ShapeBadgeItem;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.SplashActivity;
import com.galronor.radiovietnamonline.adapter.FragmentListPagerAdapter;
import com.galronor.radiovietnamonline.adapter.SwipeDisabledViewPager;
import com.galronor.radiovietnamonline.alarmhelper.AlarmManagerHelper;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.service.MyNotificationPublisher;
import com.galronor.radiovietnamonline.tools.FileUtils;
import com.galronor.radiovietnamonline.tools.ProgressDialogHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.Sha1Hasher;
import com.galronor.radiovietnamonline.tools.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as tab listener for the bottom bar and page listener for the pager, so each of the two
 * drives the other.
 */
public class MainActivity extends AppCompatActivity
        implements BottomNavigationBar.OnTabSelectedListener, ViewPager.OnPageChangeListener {
    /**
     * Page order is tab order: ListRadioFragment, AudioPlayerFragment, SongListFragment,
     * AlarmFragment and MoreFragment at positions 0 to 4, and onTabSelected and FetchDataTask cast
     * entries by these indexes.
     */
    private List<Fragment> fragments;
    private SwipeDisabledViewPager viewPager;
    private BottomNavigationBar bottomNavigation;
    /**
     * The application object shared by every screen; it holds the station list, the music service,
     * the station index and the flags that FetchDataTask updates.
     */
    private Common app;
    /**
     * Set in onResume only when the intent carries fromShortcut, and run by
     * FetchDataTask.onPostExecute after the station list is current; each resume clears it first
     * so an old shortcut is not replayed.
     */
    private Runnable shortcutAction;
    private boolean fromShortcut = false;
    /**
     * File name of the station named by the shortcut intent; onPostExecute looks it up in the
     * station list to set the station index that handleShortcut plays.
     */
    private String shortcutStation;
    private final String logTag = getClass().getSimpleName();
    /**
     * True for 2000 ms after the first back press; a second press inside that window closes the
     * screen.
     */
    private boolean backPressedOnce = false;
    /**
     * Badge on the fifth tab; FetchDataTask paints it red when there is something new and
     * transparent otherwise, which is how it is hidden.
     */
    private ShapeBadgeItem moreBadge;
    /**
     * Static, so it lasts for the whole process rather than one activity instance. onResume opens
     * the saved LOAD_URL page only while it is false and then sets it; onCreate sets it when it
     * stores a fresh push URL, leaving that URL to FetchDataTask.
     */
    public static boolean webUrlOpened;
    // Cờ để biết đang ở lần tải dữ liệu đầu tiên hay không
    private boolean syncPending = true;

    /**
     * Starts the move of old files into app storage at most until the RESTORE_DATA_V2 setting is
     * saved, either by RestoreDataTask on success or below when permissions are missing.
     */
    private void restoreBackupData() {
        String restoreDone = RadioUtils.getStringSetting(MainActivity.this, "RESTORE_DATA_V2", null);
        if (restoreDone == null) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // The two permission results are added: PERMISSION_GRANTED is 0 and PERMISSION_DENIED
            // is -1, so the sum is 0 only when both are granted, while one denial gives 0 + -1 =
            // -1 and fails the check.
            permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                try {
                    new RestoreDataTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Marking it done here means a later permission grant does not bring the restore
                // back.
                RadioUtils.saveStringSetting(this, "RESTORE_DATA_V2", "1");
            }
        }
    }

    /**
     * Builds the notification used by scheduleNotification; tapping it opens MainActivity with
     * CLEAR_TOP, so activities above an existing instance in the task are closed, and the
     * notification dismisses itself on tap.
     */
    private Notification buildNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds; Android
        // 12 and later require a mutability flag, supplied here by FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, String.valueOf(111112));
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        mBuilder.setSmallIcon(R.drawable.r_radio_48_w);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        // BigTextStyle shows the full text when the notification is expanded; the collapsed view
        // shows the content text set above.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        style.setBigContentTitle(title);
        mBuilder.setStyle(style);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setSound(alarmSound);
        mBuilder.setColor(getResources().getColor(R.color.notificationTextColorRed));
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    /**
     * Builds the five-tab bar and the matching pager. The tab order must match the order of the
     * fragments list, since a tab position is used directly as a page index and a page index as a
     * tab position.
     */
    private void setupBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation_bar);
        bottomNavigation.setTabSelectedListener(this);
        bottomNavigation.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigation.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        bottomNavigation.setBarBackgroundColor(R.color.backgroundS_LightGray);
        bottomNavigation.setActiveColor(R.color.activeRed);
        bottomNavigation.setInActiveColor(R.color.inactiveGray);
        bottomNavigation.addItem(
                new BottomNavigationItem(R.drawable.ic_radio_station, getString(R.string.chanel))
                        .setActiveColorResource(R.color.activeRed))
                .addItem(new BottomNavigationItem(R.drawable.ic_music_note_white_24dp, getString(R.string.listen_record))
                        .setActiveColorResource(R.color.activeRed)).addItem(new BottomNavigationItem(R.drawable.ic_default_playlist_dark, getString(R.string.list_record))
                .setActiveColorResource(R.color.activeRed)).addItem(new BottomNavigationItem(R.drawable.ic_ringtone, getString(R.string.list_alarm))
                .setActiveColorResource(R.color.activeRed)

        );
        // Tạo badge trước khi thêm tab
        moreBadge = new ShapeBadgeItem();
        moreBadge
                .setShape(ShapeBadgeItem.SHAPE_OVAL)
                .setShapeColorResource(R.color.backgroundTransparent)
                .setGravity(Gravity.END | Gravity.TOP);
        moreBadge.setHideOnSelect(true);
        // The fifth tab carries the badge; setFirstSelectedPosition and initialise are called
        // once, after all five items have been added.
        bottomNavigation.addItem(
                        new BottomNavigationItem(R.drawable.black_menu, getString(R.string.more_info))
                                .setActiveColorResource(R.color.activeRed)
                                .setBadgeItem(moreBadge))
                .setFirstSelectedPosition(0)
                .initialise();

        fragments = new ArrayList<>();
        fragments.add(new ListRadioFragment());
        fragments.add(new AudioPlayerFragment());
        fragments.add(new SongListFragment());
        fragments.add(new AlarmFragment());
        fragments.add(new MoreFragment());

        // Setting ViewPager for each Tabs
        viewPager = findViewById(R.id.viewPager);
        // Page changes reach onPageSelected, which moves the bar; tab taps reach onTabSelected,
        // which moves the pager.
        viewPager.setOnPageChangeListener(this);
        FragmentListPagerAdapter mFragmentAdapter = new FragmentListPagerAdapter(
                getSupportFragmentManager(), fragments);
        viewPager.setAdapter(mFragmentAdapter);
        // A limit equal to the page count, 5, keeps every page's fragment alive off screen, so the
        // fragments held in the list stay the ones shown and can be refreshed directly.
        viewPager.setOffscreenPageLimit(fragments.size());
    }

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * The first press shows the exit toast and sets backPressedOnce; the posted reset clears it
     * after 2000 ms. Presses at 0 s and 1.5 s close the screen, while presses at 0 s and 2.5 s
     * show the toast twice.
     */
    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast _toast = ToastHelper.makeToast(this
                    , getString(R.string.exit_msg)
                    , getResources().getColor(R.color.backgroundDarkGray), getResources().getColor(R.color.text_color_white)
                    , Toast.LENGTH_SHORT);
            _toast.show();
            final Handler handler = new Handler();
            Runnable myRunnable = () -> resetBackPressed();
            handler.postDelayed(myRunnable, 2000);
        }
    }

    /**
     * Sets up the window, content, ads, any push URL in the launch intent, the stored stations and
     * the tabs, then subscribes to push messages. Stations are loaded before setupBottomNavigation
     * so app already holds them when the tabs and fragments are created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 21 the status bar colour can be set once the translucent flag is cleared and
        // the window draws system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(
                    getResources().getColor(R.color.statusBarGray));
        }
        // From API 23 the colour set above is replaced by white, and dark status bar icons
        // (LIGHT_STATUS_BAR) are used unless the theme setting is "dark"; with no setting stored
        // the default "light" applies.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.statusBarWhite));
            if ("dark".equals(RadioUtils.getStringSetting(this,
                    "themePref", "light"))) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        setContentView(R.layout.activity_main);
        // The splash screen shows over the tabs on a fresh start and closes itself.
        if (savedInstanceState == null) startActivity(new Intent(this, SplashActivity.class));

        // Ads are initialised with an empty completion callback; the listed ids mark those devices
        // as test devices for ad requests, and ad audio is muted.
        MobileAds.initialize(this, initializationStatus -> {
        });
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("B83940E029B7FE0288109582BA786325"
                        ,"A0DFB37CE070E5781A1E2BFADCCC7AEF"
                        ,"F89E85108CC810D4547A9EFCF048AA8E"
                ))
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.setAppMuted(true);

        // All shared state below is read and written through this application object.
        app = (Common) getApplicationContext();
        shortcutAction = null;
        // Push launch handling: a message carries google.sent_time, and comparing it with the last
        // stored time keeps the same message from being handled twice. Only a non-empty LOAD_URL
        // in a launch not flagged LAUNCHED_FROM_NOTIFICATION is saved, together with its time.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String loadUrl = extras.getString("LOAD_URL");
            long send_time = extras.getLong("google.sent_time", 0);
            if (send_time != 0) {
                String wasSent = RadioUtils.getStringSetting(this,"google.sent_time",null);
                if (!String.valueOf(send_time).equals(wasSent)) {
                    if (!extras.getBoolean("LAUNCHED_FROM_NOTIFICATION", false))
                        if (loadUrl != null && loadUrl.length() > 0) {
                            RadioUtils.saveStringSetting(this,"LOAD_URL", loadUrl);
                            RadioUtils.saveStringSetting(this,"google.sent_time", String.valueOf(send_time));
                            extras.remove("LOAD_URL");
                            getIntent().putExtras(extras);
                            // The URL is left for FetchDataTask.onPostExecute to open after the
                            // fetch; setting the flag stops onResume from opening it as well.
                            webUrlOpened = true;
                        }
                }
            }
        }
        // Load data on UI only first startup
        RadioDatabase db = new RadioDatabase(getApplicationContext());
        ArrayList<MediaItem> mItems = db.getAllStations();
        // A null result leaves the list already held by app as it was.
        if(mItems != null){
            app.setRadios(mItems);
        }
        db.close();
        setupBottomNavigation();
        // Đăng ký nhận thông báo từ chủ đề
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // The topic name is "android_" plus the app_id_name string; the outcome of the
        // subscription is only logged.
        FirebaseMessaging.getInstance().subscribeToTopic("android_" + getString(R.string.app_id_name))
                .addOnCompleteListener(task -> {
                    Log.d("MyFirebaseMsgService", "subscribe_topics" + String.valueOf(task.isSuccessful()));
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a push URL in a new intent with the same sent-time check as onCreate, without
     * touching webUrlOpened. setIntent makes the onResume that follows see this intent's shortcut
     * extras rather than the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras != null){
            String loadUrl = extras.getString("LOAD_URL");
            long send_time = extras.getLong("google.sent_time", 0);
            if (send_time != 0){
                String wasSent = RadioUtils.getStringSetting(this,"google.sent_time", null);
                if (!String.valueOf(send_time).equals(wasSent)) {
                    if(!extras.getBoolean("LAUNCHED_FROM_NOTIFICATION", false))
                        if(loadUrl != null && loadUrl.length() > 0){
                            extras.remove("LOAD_URL");
                            getIntent().putExtras(extras);
                            RadioUtils.saveStringSetting(this,"LOAD_URL", loadUrl);
                            RadioUtils.saveStringSetting(this,"google.sent_time", String.valueOf(send_time));
                        }
                }
            }
        }
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, all alarms are rescheduled through
        // AlarmManagerHelper.
        AlarmManagerHelper.rescheduleAll(this);
    }

    /**
     * Each resume starts a fresh FetchDataTask. Its onPostExecute runs later on this same UI
     * thread, so it sees the shortcut fields as they are set below even though the task is started
     * first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        fromShortcut = false;
        shortcutAction = null;
        new FetchDataTask().execute();
        fromShortcut = false;
        if (getIntent().hasExtra("fromShortcut")) {
            fromShortcut = true;
            shortcutStation = getIntent().getStringExtra("fromStation");
            // With autoplay on, radio that is playing is stopped first so the shortcut station can
            // take over.
            if (app.getAutoPlay()) {
                if (app.getMusicService() != null && app.getMusicService().radioPlaying) {
                    app.getMusicService().stopRadio(false);
                }
            }
            shortcutAction = () -> handleShortcut();
        } else {
            // Without a shortcut, a saved LOAD_URL is opened through this path at most once per
            // process.
            String loadUrl = RadioUtils.getStringSetting(MainActivity.this,"LOAD_URL", null);
            if (loadUrl != null && !MainActivity.webUrlOpened) {
                Intent openWeb = new Intent(this, WebViewActivity.class);
                openWeb.putExtra("LOAD_URL", loadUrl);
                startActivity(openWeb);
                MainActivity.webUrlOpened = true;
            }
        }
    }

    /**
     * Plays the station whose index onPostExecute set from shortcutStation; if no station matched,
     * the index stays as before. With autoplay the music service selects it, otherwise playback
     * starts through app. The extras are removed so a later resume with the same intent does not
     * replay the shortcut.
     */
    private void handleShortcut() {
        if (app.getAutoPlay()) {
            app.getMusicService().selectRadio(app.getStationIndex());
        } else {
            app.startPlayback(app.getStationIndex(), false);
        }
        getIntent().removeExtra("fromShortcut");
        getIntent().removeExtra("fromStation");
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onTabReselected(int i) {

    }

    /**
     * Every tab except the first broadcasts UPDATE_SWIPE_UI. The third tab reloads local MP3 files
     * only when the music service reports recordingSaved, then refreshes its list and broadcasts
     * UPDATE_MEDIA_RECORDED; the fifth tab reloads its action items.
     */
    @Override
    public void onTabSelected(int i) {
        viewPager.setCurrentItem(i);
        if(i != 0) {
            Intent updateSwipe = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
            updateSwipe.putExtra("UPDATE_SWIPE_UI", true);
            sendBroadcast(updateSwipe);
        }
        if (i == 2) {
            // The cast relies on the fragments list order set in setupBottomNavigation.
            SongListFragment songFragment = (SongListFragment) fragments
                    .get(i);
            if (songFragment != null && app != null && app.getMusicService() != null && app.getMusicService().recordingSaved) {
                app.setRecordings(RadioUtils.listLocalMp3Files(getContentResolver(),getApplicationContext()));
                songFragment.refreshList();
                Intent updateRecorded = new Intent("com.galronor.radiovietnamonline.tools.ACTION_UPDATE_SONG_PLAYING_UI");
                updateRecorded.putExtra("UPDATE_MEDIA_RECORDED", true);
                sendBroadcast(updateRecorded);
            }
        }else if(i == 4){
            MoreFragment moreFragment = (MoreFragment) fragments
                    .get(i);
            if (moreFragment != null) {
                moreFragment.loadActionItems();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the bar in step when the page changes from the pager side.
        bottomNavigation.selectTab(i);
        // The badge is cleared here only when the beginner flag is set, ActionMore has not been
        // done, and the app is up to date.
        if(RadioUtils.getStringSetting(this, "AddStationBeginer", null) != null
                && RadioUtils.getStringSetting(this, "ActionMoreDone", null) == null
                && app.isUpToDate()) {
            moreBadge.setShapeColorResource(R.color.backgroundTransparent);
        }
    }

    @Override
    public void onTabUnselected(int i) {

    }

    /**
     * Sets a one-shot alarm that hands the notification to MyNotificationPublisher. The
     * PendingIntent always has request code 0 and the same target, so AlarmManager treats it as
     * the same alarm and each call replaces the previous one, moving the notification further out.
     */
    private void scheduleNotification(Notification notification, int delay) {

        Intent notificationIntent = new Intent(this, MyNotificationPublisher.class);
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_EXTRA, notification);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, flags);
        // The elapsed-realtime clock counts time since boot including sleep, and the WAKEUP type
        // wakes the device; a delay of 3600000 fires one hour after this call. The int delay tops
        // out near 24.8 days, and 5 days, 432000000 ms, fits.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Fetches the server JSON and syncs stations off the UI thread, then applies settings and
     * follow-up work on the UI thread. An execute argument of true selects the backup server.
     */
    private class FetchDataTask extends AsyncTask<Boolean, Void, JSONObject> {

        private void openWebView(String loadUrl){
            Intent openWeb = new Intent(MainActivity.this, WebViewActivity.class);
            openWeb.putExtra("LOAD_URL", loadUrl);
            startActivity(openWeb);
        }

        /**
         * Copies server flags into app and the RadioVietNamOnline preferences and sets the badge.
         * The last title stored under "/RadioVietNamOnline" goes into app first; RestoreDataTask
         * later uses it as the folder to copy MP3 files from.
         */
        private void applySettings(JSONObject responseJson){
            SharedPreferences sharedPref = MainActivity.this.getSharedPreferences("RadioVietNamOnline",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            String lastTitle = sharedPref.getString("/RadioVietNamOnline", null);
            app.setCurrentTitle(lastTitle);
            // Any JSON error in this block ends it silently, so later keys keep their old values.
            // A missing ActionRec sets app offline and a missing ActionShowNum sets an ad
            // threshold of 10.
            try {
                if (responseJson.has("ActionRec"))
                    app.setOnline(responseJson.getBoolean("ActionRec"));
                else
                    app.setOnline(false);
                // This runs after syncStations has compared the response version; when that sync
                // failed, the key was removed from the response and nothing is saved here.
                if (responseJson.has("version")) {
                    editor.putString("version", responseJson.getString("version"));
                    editor.apply();
                }
                // holydayFrame and ActionUA are removed when absent, while schedulePush below
                // keeps its old value when absent.
                if (responseJson.has("holydayFrame"))
                    editor.putString("holydayFrame", responseJson.getString("holydayFrame"));
                else
                    editor.remove("holydayFrame");
                editor.apply();
                if (responseJson.has("ActionUA"))
                    editor.putString("ActionUA", responseJson.getString("ActionUA"));
                else
                    editor.remove("ActionUA");
                editor.apply();
                if (responseJson.has("schedulePush")) {
                    editor.putString("schedulePush", responseJson.getString("schedulePush"));
                    editor.apply();
                }
                if (responseJson.has("ActionShowNum"))
                    ListRadioFragment.adThreshold = responseJson.getInt("ActionShowNum");
                else
                    ListRadioFragment.adThreshold = 10;
            } catch (Exception ignore) {
            }
            // newStar counts reasons to show the badge: one when a parsable ActionUpdate says the
            // app is out of date, one when AddStationBeginer was never set, and one per ActionMore
            // item that is new or has a changed actionVer. Up to date, beginner set and two items
            // with one changed gives 1, so the badge turns red.
            int newStar = 0;
            if (responseJson.has("ActionUpdate")) {
                try {
                    app.setUpToDate(
                            RadioUtils.isVersionAtLeast(Integer.parseInt(responseJson.getString("ActionUpdate"))));
                    newStar = !app.isUpToDate() ? 1 : 0;
                } catch (Exception ignore) {
                }
            }
            if(RadioUtils.getStringSetting(MainActivity.this, "AddStationBeginer", null) == null) {
                newStar++;
            }
            try {
                if (responseJson.has("ActionMore")) {
                    JSONObject jsonMore = responseJson.getJSONObject("ActionMore");
                    JSONArray newActionAdded = jsonMore.getJSONArray("data");
                    for (int i = 0; i < newActionAdded.length(); i++) {
                        JSONObject actionAddedItem = newActionAdded.getJSONObject(i);
                        // Each item is tracked by the hash code, as a decimal string, of
                        // "actionLink@actionText"; a missing key or a stored value different from
                        // actionVer counts as new.
                        String actionVersion = sharedPref.getString(String.valueOf(String.format("%s@%s", actionAddedItem.getString("actionLink"), actionAddedItem.getString("actionText")).hashCode()), null);
                        if (actionVersion == null || !actionAddedItem.getString("actionVer").equals(actionVersion)) {
                            newStar++;
                        }
                    }
                    // The raw array is saved as ActionMoreNew and removed when the server sends no
                    // ActionMore; an error inside the loop skips this save but keeps the count so
                    // far for the badge.
                    editor.putString("ActionMoreNew", newActionAdded.toString());
                } else {
                    editor.remove("ActionMoreNew");
                }
                editor.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (moreBadge != null) {
                moreBadge.setShapeColorResource(newStar > 0 ? R.color.text_color_red : R.color.backgroundTransparent);
            }
        }

        /**
         * Runs on the background thread. Stations are rewritten only when the response has both
         * data and a version different from the stored one; the data is unwrapped by
         * RadioUtils.stripPrefix, then removeSuffix when "f" is positive, then base64Decode.
         */
        private void syncStations(JSONObject responseJson){
            RadioDatabase db = null;
            try {
                String lastVersion = RadioUtils.getStringSetting(MainActivity.this, "version", null);
                if (responseJson.has("data") && responseJson.has("version")) {
                    if (!responseJson.getString("version").equals(lastVersion)) {
                        db = new RadioDatabase(getApplicationContext());
                        String mData = responseJson.getString("data");
                        int f = 0;
                        if (responseJson.has("f"))
                            f = responseJson.getInt("f");
                        mData = RadioUtils.stripPrefix(mData);
                        if (f > 0)
                            mData = RadioUtils.removeSuffix(mData, f);
                        mData = RadioUtils.base64Decode(mData);
                        Map<String, MediaItem> onlineLinks = new HashMap<>();
                        // Current online stations keyed by file name; stations with isUseLocal are
                        // left out, so this sync never deletes them.
                        if (app.getRadios() != null && !app.getRadios().isEmpty()) {
                            for (MediaItem customItem : app.getRadios()) {
                                if (!customItem.isUseLocal())
                                    onlineLinks.put(customItem.getFileName(), customItem);
                            }
                        }
                        // Each decoded line is one station with comma-separated fields. Field 0
                        // equal to "1" makes field 5 the extra value, and a seventh field is read
                        // as an int only when the line has exactly 7 fields. For example,
                        // "1,a,b,c,d,e,3" gives flag true, "e" and 3, while "0,a,b,c,d" gives flag
                        // false, "" and 0. A line with fewer than 5 fields (6 with flag "1") or a
                        // bad gain is skipped.
                        String[] radios = mData.split("\r\n");
                        // position advances only for parsed lines, so skipped lines leave no gap:
                        // valid first and third lines around a bad second one get positions 0 and
                        // 1.
                        int position = 0;
                        for (String radio : radios) {
                            String[] media = radio.split(",");
                            MediaItem mItem;
                            try {
                                mItem = new MediaItem(false, media[1], media[2], media[3], media[4],
                                        media[0].equals("1"), media[0].equals("1") ? media[5] : "",
                                        media.length == 7 ? Integer.parseInt(media[6]) : 0);
                            } catch (RuntimeException e) {
                                continue;
                            }
                            mItem.setIndex(position); // Store original index
                            mItem.setPosition(position); // Init position
                            // A matched station keeps its favourite flag and timestamp, and its old
                            // row is deleted before the new row is inserted. Whatever is left in
                            // the map after the loop has no counterpart in the new data and is
                            // deleted below.
                            MediaItem oldItem = onlineLinks.remove(mItem.getFileName());
                            if (oldItem != null) {
                                // Restore settings
                                mItem.setFavorite(oldItem.isFavorite());
                                mItem.setTimestamp(oldItem.getTimestamp());
                                db.deleteStation(oldItem.id);
                            }
                            position++;
                            // The new row id is kept on the item so a later sync can delete this
                            // row.
                            mItem.id = db.insertStation(mItem);
                        }
                        // check to delete all old links
                        if (!onlineLinks.isEmpty()) {
                            for (MediaItem staleItem : onlineLinks.values()) {
                                db.deleteStation(staleItem.id);
                            }
                        }
                        // When autoplay is on, the service is playing and the current station's
                        // progress is 2, the matching new item, compared by file name ignoring
                        // case, takes that progress and becomes the service's current station, so
                        // the service points at an object in the new list.
                        boolean resetRepeat = false;
                        if (app.getAutoPlay() && app.getMusicService() != null
                                && app.getMusicService().radioPlaying
                                && app.getCurrentStation() != null && app.getCurrentStation().getProgress() == 2) {
                            resetRepeat = true;
                        }
                        // Reloaded from the database so app receives the stored rows with their
                        // ids.
                        ArrayList<MediaItem> mItems = db.getAllStations();
                        for (MediaItem item : mItems) {
                            if (resetRepeat && item.getFileName().equalsIgnoreCase(app.getCurrentStation().getFileName())) {
                                item.setProgress(app.getCurrentStation().getProgress());
                                app.getMusicService().currentStation = item;
                            }
                        }
                        app.setRadios(mItems);
                        // This marker tells onPostExecute on the UI thread to refresh the station
                        // list. It is set only when the version changed and the sync completed.
                        responseJson.put("newDone", true);
                    }
                }
            }catch (Exception ignore){
                // A failed sync leaves the stored version as it was, so the next fetch tries again.
                responseJson.remove("version");
            } finally {
                if (db != null) db.close();
            }
        }

        /**
         * Sends {"data": package name} to the main or backup base URL followed by "v3", "/radiovn"
         * and the Sha1Hasher value. Any network or JSON error returns null, which sends
         * onPostExecute to its retry path.
         */
        @Override
        protected JSONObject doInBackground(Boolean... params) {
            try {
                // The app counts as up to date until a parsable ActionUpdate value in
                // applySettings says otherwise.
                app.setUpToDate(true);
                boolean useBackup = false;
                // Null or empty params, or false, keep the main server.
                if(params != null && params.length > 0 && params[0]){
                    useBackup = params[0];
                }
                String responseJSON = RadioUtils.postJson(String.format("%s%s%s%s",
                        useBackup
                                ? getString(R.string.radioUrlBackup)
                                : getString(R.string.radioUrl)
                        , "v3", "/radiovn", new Sha1Hasher()
                                .getValue()
                ), "{\"data\":\"" + getPackageName() + "\"}");
                JSONObject jsonResponseObject = new JSONObject(responseJSON);
                syncStations(jsonResponseObject);
                return jsonResponseObject;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Applies settings and refreshes the station list when syncStations set newDone, then runs
         * the pending shortcut, opens a saved URL, schedules the reminder and starts the follow-up
         * tasks. A null response leads to one retry on the backup server.
         */
        @Override
        protected void onPostExecute(JSONObject responseObject) {
            super.onPostExecute(responseObject);
            if (responseObject != null) {
                try {
                    // Apply settings to the application instance
                    applySettings(responseObject);
                    // Refresh the ListRadioFragment if new data was synced
                    if (responseObject.has("newDone")) {
                        ((ListRadioFragment) fragments.get(0)).refreshList();
                    }
                } catch (Exception ignore){
                    // When applying settings or the refresh fails, an UPDATE_PLAY_LIST broadcast
                    // is sent instead.
                    Intent updateNowPlaying = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
                    updateNowPlaying.putExtra("UPDATE_PLAY_LIST", true);
                    sendBroadcast(updateNowPlaying);
                    ignore.printStackTrace();
                }
                try {
                    if (shortcutAction != null) {
                        if (shortcutStation != null && app.getRadios() != null) {
                            // The station index becomes that of the first station whose file name
                            // equals shortcutStation; if none matches, it stays as it was.
                            int idx = 0;
                            for (MediaItem rec : app.getRadios()) {
                                if (rec.getFileName().equals(shortcutStation)) {
                                    app.setStationIndex(idx);
                                    break;
                                }
                                idx++;
                            }
                        }
                        long delay = fromShortcut ? 1000 : 3000;
                        new Handler().postDelayed(shortcutAction, delay);
                    }
                    // Handle Web URL from SharedPreferences (if any)
                    String loadUrl = RadioUtils.getStringSetting(MainActivity.this,"LOAD_URL", null);
                    // This runs after each successful fetch while LOAD_URL is stored, without
                    // checking webUrlOpened; the page opens 1000 ms later.
                    if (loadUrl != null) {
                        new Handler().postDelayed(() -> openWebView(loadUrl), 1000);
                    }

                    // Schedule notification based on saved settings or default
                    String schedulePush = RadioUtils.getStringSetting(MainActivity.this, "schedulePush", null);
                    if (schedulePush != null) {
                        // The schedulePush format is "flag@title@text@delayMs", and only flag "1"
                        // schedules anything. "1@Hi@Listen@3600000" fires after one hour, and "1"
                        // alone uses the default text after 5 days. Three parts without a delay
                        // use their title and text after the same 5 days.
                        String[] scheduleParts = schedulePush.split("@");
                        if (scheduleParts[0].equals("1")) {
                            if (scheduleParts.length > 2) {
                                scheduleNotification(buildNotification(scheduleParts[1], scheduleParts[2]),
                                        scheduleParts.length > 3 ? Integer.parseInt(scheduleParts[3]) : 86400000 * 5);
                            } else {
                                scheduleNotification(buildNotification(getString(R.string.push_title)
                                        , getString(R.string.push_message)), 86400000 * 5);
                            }
                        }
                    } else {
                        // With no stored schedulePush the default title and message fire after 5
                        // days, 86400000 × 5 = 432000000 ms.
                        scheduleNotification(buildNotification(getString(R.string.push_title)
                                , getString(R.string.push_message)), 86400000 * 5);
                    }

                    // Execute additional background tasks
                    new SpecialDataTask().execute();
                    MainActivity.this.restoreBackupData();

                } catch (Exception ignore) {
                }
                // After a successful fetch, later failures in this activity no longer retry.
                syncPending = false;
                ProgressDialogHelper.dismissProgress();
            } else {
                // Trace of failures: the main server fails while syncPending is true, so the
                // backup runs with true; if that also fails, syncPending is already false, so with
                // stations loaded nothing more happens and with none the connect_timeout dialog is
                // shown.
                ProgressDialogHelper.dismissProgress();
                // Retry once with the backup server
                if (app.getRadios() != null && !app.getRadios().isEmpty()) {
                    if (syncPending) {
                        syncPending = false;
                        new FetchDataTask().execute(true);
                    }
                } else {
                    if (syncPending) {
                        syncPending = false;
                        new FetchDataTask().execute(true);
                    } else {
                        ProgressDialogHelper.showProgress(MainActivity.this,
                                getString(R.string.connect_timeout), true);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            ProgressDialogHelper.dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The download progress is shown only when no stations are loaded yet, so a resume
            // with a filled list fetches without it.
            if (app.getRadios() == null || app.getRadios().isEmpty()) {
                ProgressDialogHelper.showProgress(MainActivity.this, getString(R.string.download_data), false);
            }
        }
    }

    /**
     * Walks the loaded stations in the background; for each one marked available,
     * RadioUtils.fetchAndMatch with its short title and image name may return a new title, which
     * replaces the old one. Any exception ends the walk silently, and nothing is returned.
     */
    private class SpecialDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... s) {
            try {
                if (app.getRadios() != null && !app.getRadios().isEmpty()) {
                    String listUrlFetched;
                    for (int i = 0; i < app.getRadios().size(); i++) {
                        MediaItem mi = app.getRadios().get(i);
                        if (mi.isAvailable()) {
                            listUrlFetched = RadioUtils.fetchAndMatch(mi.getShortTitle(), mi.getImageName());
                            if (listUrlFetched != null && listUrlFetched != "") {
                                mi.setTitle(listUrlFetched);
                            }
                        }
                    }
                }
            }catch (Exception ignore){}
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            Log.d(logTag, "onPostExecute: Special DONE");
        }
    }

    /**
     * Copies files left in the old folder on external storage into this app's external files
     * directory, then saves RESTORE_DATA_V2. Per-file copy errors are logged and skipped; any
     * other error, including NoClassDefFoundError, leaves the setting unsaved so restoreBackupData
     * tries again later.
     */
    private class RestoreDataTask extends AsyncTask<Void, Void, String> {

        /**
         * Copies every file ending in .mp3, in any case, from the given folder into
         * RadioVietNamOnline/MP3 in app storage under the same name; a missing or empty folder
         * copies nothing.
         */
        private void copyMp3Files(File from) {
            if (from.exists() && from.listFiles() != null && from.listFiles().length > 0) {
                File toDir = new File(getExternalFilesDir("RadioVietNamOnline/MP3").getAbsolutePath());
                if (!toDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    toDir.mkdirs();
                }
                File[] list = from.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
                for (int ii = 0; ii < list.length; ii++) {
                    File toMergeFile = new File(toDir.getAbsolutePath() + "/" + list[ii].getName());
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            org.apache.commons.io.FileUtils.copyFile(list[ii], toMergeFile);
                        } else {
                            FileUtils.copyFile(list[ii], toMergeFile);
                        }
                    } catch (IOException e) {
                        Log.d(logTag, "Copy Error");
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(Void... s) {
            String result = null;
            try {
                // New directory to host MP3 files
                File f = new File(getExternalFilesDir("/RadioVietNamOnline".replace("/", "")).getAbsolutePath());
                if (!f.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.mkdirs();
                }
                if (app.getRadios() != null && !app.getRadios().isEmpty()) {
                    for (MediaItem mediaItem : app.getRadios()) {
                        // Only stations with isUseLocal have a file to restore, named in both
                        // folders by the decimal hash code of their file name.
                        if (mediaItem.isUseLocal()) {
                            try {
                                // From API 26 Apache Commons IO copies the file; older releases
                                // use the app's FileUtils.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    org.apache.commons.io.FileUtils.copyFile(new File(Environment.getExternalStorageDirectory()
                                            .getAbsolutePath() + "/RadioVietNamOnline/"
                                            + String.valueOf(mediaItem.getFileName().hashCode()))
                                            , new File(getExternalFilesDir(null).getAbsolutePath() + "/RadioVietNamOnline/"
                                                    + String.valueOf(mediaItem.getFileName().hashCode())));
                                } else {
                                    FileUtils.copyFile(new File(Environment.getExternalStorageDirectory()
                                            .getAbsolutePath() + "/RadioVietNamOnline/"
                                            + String.valueOf(mediaItem.getFileName().hashCode()))
                                            , new File(getExternalFilesDir(null).getAbsolutePath() + "/RadioVietNamOnline/"
                                                    + String.valueOf(mediaItem.getFileName().hashCode())));
                                }
                                // result becomes "1" once any station file copies, which makes
                                // onPostExecute broadcast a playlist update.
                                result = "1";
                            } catch (IOException e) {
                                Log.d(logTag, "Copy Error");
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // MP3 files come from the folder named by the current title that applySettings
                // loaded, or from RadioVietNamOnline/MP3 on external storage when that title is
                // null or empty.
                File fromDir = app.getCurrentTitle() != null && !app.getCurrentTitle().isEmpty()
                        ? new File(app.getCurrentTitle())
                        : new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/RadioVietNamOnline/MP3");

                copyMp3Files(fromDir);
                // Saved once the steps above finish, even when some single copies failed.
                RadioUtils.saveStringSetting(MainActivity.this,
                        "RESTORE_DATA_V2", "1");
            } catch (Exception | NoClassDefFoundError e) {
                Log.d(logTag, "Restore Error");
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null result, meaning no station file copied or an error occurred, sends no
            // broadcast.
            if (response != null) {
                Intent updateNowPlaying = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
                updateNowPlaying.putExtra("UPDATE_PLAY_LIST", true);
                sendBroadcast(updateNowPlaying);
            }
        }
    }
}
