/*
 * Lets the user filter the station list held by the application object and start one of the
 * stations. A RecyclerView shows the stations through StationAdapter, and each change to the
 * search text filters the adapter. Tapping a row maps it back to its index in the full list,
 * starts playback there and closes the screen. An adaptive banner ad is created in code, and its
 * pause, resume and destroy follow the activity's lifecycle.
 */
package com.galronor.radiovietnamonline.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.RecyclerItemTouchListener;
import com.galronor.radiovietnamonline.adapter.StationAdapter;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.tools.RadioUtils;

public class SearchActivity extends AppCompatActivity {

    private Common common;
    private RecyclerView resultList;
    private StationAdapter adapter;
    private SearchView searchView;

    private AdView adView;
    private FrameLayout adContainer;

    /**
     * Anchored adaptive banners take a width in dp: 1080 px at density 2.75 gives 392 dp after
     * truncation.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gray status bar from Lollipop, white from Marshmallow, with dark icons unless the stored
        // theme is dark.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.statusBarGray));


        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarWhite));
            if ("dark".equals(RadioUtils.getStringSetting(this, "themePref", "light"))) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        common = (Common) getApplicationContext();

        setContentView(R.layout.search_activity);
        AppCompatButton btnBack;
        btnBack = (AppCompatButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    finish();
            }
        });

        resultList = (RecyclerView) findViewById(R.id.listSearchView);
        // The adapter starts with the full station list and the holydayFrame setting, which is
        // null when unset.
        adapter = new StationAdapter(getApplicationContext(), common.getRadios(), RadioUtils.getStringSetting(this, "holydayFrame", null));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(adapter);
        resultList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        resultList.addOnItemTouchListener(new RecyclerItemTouchListener(getApplicationContext(), resultList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // allowAction can veto the tap. The tapped row's file name is then looked up in
                // the full list; if nothing matches, the filtered index is used unchanged.
                if (!RadioUtils.allowAction())
                    return;
                MediaItem item = adapter.getStation(position);
                int i = 0;
                // map the filtered position back to the position in the full list
                for (MediaItem entry : common.getRadios()) {
                    if (entry.getFileName().equals(item.getFileName())) {
                        position = i;
                        break;
                    }
                    i++;
                }

                // With auto play on, the music service switches stations directly; otherwise
                // playback starts through the application object. Either way the screen then
                // closes.
                if (common.getAutoPlay()) {
                    common.getMusicService().selectRadio(position);
                } else
                    common.startPlayback(position, false);
                finish();

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        adapter.notifyDataSetChanged();
        searchView = (SearchView) findViewById(R.id.search_bar);

        // Expanded and not iconified, so the search field is open for typing when the screen
        // appears.
        searchView.onActionViewExpanded();
        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering runs on every change to the text. Returning false in both callbacks
                // leaves the default handling, so submitting adds nothing beyond the filter
                // already applied.
                adapter.getFilter().filter(query);


                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
        });

        adContainer = findViewById(R.id.ad_search_container);
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        adContainer.addView(adView);
        loadAd();

    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad pauses before the superclass call and is destroyed before the superclass call,
        // while it resumes after super.onResume.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }


}
