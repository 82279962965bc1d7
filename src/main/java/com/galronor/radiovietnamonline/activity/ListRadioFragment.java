/*
 * Shows the station list with two tabs (tab 1 is favourites), a player bar, swipe options per row
 * (pin shortcut, pin to top, favourite), a banner ad and an interstitial ad. A row click goes
 * through maybeShowAd, which either shows the interstitial, whose dismissal then calls
 * advanceAfterAd, or calls advanceAfterAd directly to start the chosen station. Playback goes
 * through the music service when auto-play is on, and through app.startPlayback otherwise. The pin
 * and favourite handlers write to the database and then broadcast the UPDATE_NOW_PLAYING_UI
 * action, which this fragment's own receiver handles to rebuild its list. Lifecycle pairs must
 * stay matched: onStart/onStop for the receiver, and onResume/onPause for the swipe helper, with
 * the volume monitor and the active flag set in onResume.
 */
package com.galronor.radiovietnamonline.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.galronor.radiovietnamonline.Common;
import com.galronor.radiovietnamonline.R;
import com.galronor.radiovietnamonline.adapter.StationAdapter;
import com.galronor.radiovietnamonline.swipe.RowSwipeHelper;
import com.galronor.radiovietnamonline.database.RadioDatabase;
import com.galronor.radiovietnamonline.model.MediaItem;
import com.galronor.radiovietnamonline.tools.ToastHelper;
import com.galronor.radiovietnamonline.tools.RadioUtils;
import com.galronor.radiovietnamonline.tools.VolumeChangeListener;
import com.galronor.radiovietnamonline.tools.VolumeMonitor;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * State shared by the listeners, the receiver and the lifecycle methods lives in fields, mainly
 * selectedIndex, the adapter and the interstitial. Most of the player logic reads the Common
 * application object cast in onCreateView.
 */
@SuppressWarnings("deprecation")
public class ListRadioFragment extends Fragment implements VolumeChangeListener	{
	/**
	 * Number of advanceAfterAd calls (each adds 1 to app progress) needed before maybeShowAd shows
	 * the interstitial. It is public and static, so every instance shares one value, and it can be
	 * changed from outside.
	 */
	public static int adThreshold = 10;
	
	private RecyclerView 		recyclerView;					
	private StationAdapter		adapter;			
	private AppCompatImageButton searchButton;
	private TabLayout 			tabLayout;
	private TextView			nowPlayingText, volumeText;
	private FrameLayout adContainer;
	private AdView bannerAdView;
	private InterstitialAd interstitialAd;
	
	private ImageView albumArt, stereoImage, frameBottomImage;		
	private AppCompatButton playButton, previousButton, nextButton, volumeButton;
	private AudioManager audioManager;
	/**
	 * selectedIndex is the clicked row position, translated into a full-list index in
	 * advanceAfterAd. favCount is the stored tutorial value, and the favourite hint appears only
	 * while it is 0.
	 */
	private int selectedIndex, favCount;
	/**
	 * Gates updateVolumeUi. It is set in onResume and cleared in onDestroy.
	 */
	private boolean active;
	private VolumeMonitor volumeWatcher;		
	private LinearLayout playingBar; 
    private RowSwipeHelper swipeHelper;
    private Context appContext = null;
    private Common app;			
    /**
     * Per-instance guard, so the favourite hint snackbar is shown at most once for each fragment
     * instance.
     */
    boolean favHintShown;
	
    /**
     * The STATUS extra is checked on its own. The remaining extras form one else-if chain, so only
     * the first match runs. The final else also runs when only the STATUS extra was present, so
     * the player UI refreshes in that case too.
     */
    final BroadcastReceiver nowPlayingReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent)	{
        	try {
	        	if (intent.hasExtra("UPDATE_LOADING_AND_EQUALIZER_STATUS")) {
	        		// Each branch starts a thread that only posts its work back to the UI thread,
	        		// so every view change happens on the main thread.
	        		new Thread(){
	        		    public void run() {
	        		    	getActivity().runOnUiThread(()->{
	        		    		// Rank 2 shows the stereo-on icon and any other nonzero rank shows
	        		    		// stereo-off. A rank of 0 or a missing station leaves the icon as
	        		    		// it was.
	        		    		if(app != null && app.getCurrentStation() != null && app.getCurrentStation().getRank() != 0){
	        		    			if(app.getCurrentStation().getRank() == 2){
	        		    				stereoImage.setBackgroundResource(R.drawable.stereo_on_ic);
	        		    			}else{
	        		    				stereoImage.setBackgroundResource(R.drawable.stereo_off_ic);
	        		    			}
	        		    		}
	        		    	});
	        		    }
	        		  }.start();
	            }
	        	
	        	if (intent.hasExtra("UPDATE_LOADING_AND_EQUALIZER_POS")) {	
	        		new Thread(){
	        		    public void run() {
	        		    	// The lambda builds an anonymous Runnable and calls run() at once, so
	        		    	// its body runs inside the posted UI-thread task.
	        		    	getActivity().runOnUiThread(()-> new Runnable(){
	        		    		public void run() {
	        		    			adapter.notifyDataSetChanged();
	        		    		}
							}.run()
	        		    	);
	        		    }
	        		  }.start();
	            } else if (intent.hasExtra("UPDATE_PLAY_LIST")) {	
	        		new Thread(){
	        		    public void run() {
	        		    	getActivity().runOnUiThread(()-> new Runnable(){
	        		    		public void run() {
	        		    			// Rebuilds the adapter from the full station list whatever tab
	        		    			// is selected, then refreshes the player bar. The pin handler
	        		    			// relies on this after re-sorting the list.
	        		    			adapter = new StationAdapter(appContext, app.getRadios(), RadioUtils.getStringSetting(appContext,"holydayFrame", null));
		        			        recyclerView.setAdapter(adapter);
		        			        adapter.notifyDataSetChanged();
		        			        refreshPlayerUi();
	        		    		}
							}.run()
	        		    	);
	        		    }
	        		  }.start();
	            } else if (intent.hasExtra("UPDATE_PLAY_LIST_FAV")) {	
	        		new Thread(){
	        		    public void run() {
	        		    	getActivity().runOnUiThread(()-> new Runnable(){
	        		    		public void run() {
	        		    			// refresh tab list	
						            loadTabList(tabLayout.getSelectedTabPosition());
	        		    		}
							}.run()
	        		    	);
	        		    }
	        		  }.start();
	            } else if (intent.hasExtra("UPDATE_SWIPE_UI")) {	
	        		new Thread(){
	        		    public void run() {
	        		    	getActivity().runOnUiThread(()-> new Runnable(){
	        		    		public void run() {
	        		    			showFavHint();
	        		    		}
	        		    	}.run()
	        		    	);
	        		    }
	        		  }.start();
	            } else {
	        		// Any intent without one of the chained extras only refreshes the player bar.
	        		refreshPlayerUi();
	            }
        	} catch (Exception e) {
        		Log.e("ListRadioActivity", e.getMessage());
			}
        }
    };
    
    /**
     * Loads asynchronously, so the field stays null until onAdLoaded runs. maybeShowAd treats null
     * as "no ad ready" and plays the station directly.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(getActivity(), getString(R.string.interstitial_play_unit_id),
        		adRequest, new InterstitialAdLoadCallback() {
	            @Override
	            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
	                interstitialAd = null;
	            }
	
	            @Override
	            public void onAdLoaded(@NonNull InterstitialAd ad) {
	            	// The full-screen callback makes the ad's end, whether dismissed or failed to
	            	// show, continue to advanceAfterAd. The station picked before the ad therefore
	            	// still starts, and a new ad is requested because the field is null again.
	            	interstitialAd = ad;
	            	interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							Log.d("TAG", "The ad was dismissed.");
							interstitialAd = null;
							advanceAfterAd();
						}

						@Override
						public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
							Log.d("TAG", "The ad failed to show.");
							interstitialAd = null;						
							advanceAfterAd();
						}

						@Override
						public void onAdShowedFullScreenContent() {
							Log.d("TAG", "The ad was shown.");
						}
					});
	            }
        	});
    }
    
    /**
     * Counts a play for the ad threshold, requests a new interstitial when none is held, converts
     * selectedIndex to a full-list index, then starts playback.
     */
    private void advanceAfterAd(){
    	app.setProgress(app.getProgress() + 1);
        if (interstitialAd == null) {
            loadInterstitialAd();
        }
        // On the favourites tab the adapter holds a filtered list, so the row position is matched
        // by file name in app.getRadios(). For example, if favourites row 0 is the fifth station
        // of the full list, selectedIndex becomes 4. If no match is found, the row position is
        // kept unchanged.
        if(tabLayout.getSelectedTabPosition() == 1){
			MediaItem currentStaion = adapter.getStation(selectedIndex);
			if(currentStaion != null){
				int i = 0;
				for (MediaItem item : app.getRadios()) {
					if (item.getFileName().equals(currentStaion.getFileName())) {
						selectedIndex = i;
						break;
					}
					i++;
				}
			}
		}
        
		// With auto-play the music service selects the station. Otherwise app.startPlayback is
		// called with false.
		if (this.app.getAutoPlay()){
			this.app.getMusicService().selectRadio(selectedIndex);
		}else{
			app.startPlayback(selectedIndex, false);
		}
    }
    
    /**
     * Moves by offset (+1 next, -1 previous) from the current station. allowAction can drop the
     * click entirely.
     */
    private void skipTrack(int offset){
    	if(!RadioUtils.allowAction())
			return;
		if (app.getAutoPlay()){
			// The auto-play path passes the raw sum to selectRadio without range checks, for
			// example an index of -1 from the first station.
			int nextStation = app.getMusicService().getRadioIndex() + offset;
    		app.getMusicService().selectRadio(nextStation);
		}else{
			// Without auto-play, the offset is applied to the app's stored index, wrapping at
			// both ends as selectRadio does.
			int nextStation = app.getStationIndex() + offset;
			// Example with 5 stations: from index 4, +1 gives 5, which wraps to 0. From index 0,
			// -1 gives -1, which wraps to 4.
			if (nextStation > app.getRadios().size() - 1) nextStation = 0;
			if (nextStation < 0) nextStation = app.getRadios().size() - 1;
			app.startPlayback(nextStation, false);
		}
    	// Reads the station index after playback was started, so the list scrolls to whatever
    	// index those calls stored.
    	recyclerView.smoothScrollToPosition(app.getStationIndex());
    }
    
    private void setupListeners() {
    	playButton.setOnClickListener(new View.OnClickListener() {			
 			@Override
 			public void onClick(View arg0) {		
 				if(!RadioUtils.allowAction())
 					return;
 				// Auto-play toggles play/pause in the service. Otherwise the stored station is
 				// started again through the app.
 				if (app.getAutoPlay()){
 					app.getMusicService().toggleRadio();
 				}else{
 					app.startPlayback(app.getStationIndex(), false);
 				}
 			}
 		});					
		
		nextButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	skipTrack(1);
            }
        });
		
		previousButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {	
            	skipTrack(-1);
            }
        });
		
		volumeButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {	
            	// ADJUST_SAME leaves the level
            	// unchanged and only the system volume panel appears.
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            	// Also closes any open swipe row, and may show the favourite hint on its first
            	// call.
            	showFavHint();
            }
        });
		volumeText.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {	
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,  AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            	showFavHint();
            }
        });
		
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		
		// Read once here and captured by the tab listener below, so a later theme change does not
		// affect the tab colours until the listeners are set up again.
		boolean isDark = RadioUtils.isDarkTheme(appContext);	
		
		// Only on API 19 and lower are the initial tab icon tints set here: the selected tab is
		// red in the light theme and white in the dark theme, and the other tab is light grey.
		// Later changes go through the listener.
		if (Build.VERSION.SDK_INT <= 19) {
			if (tabLayout.getSelectedTabPosition() == 0) {
				if(!isDark)
					tabLayout.getTabAt(0).getIcon().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
				else
					tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				
				tabLayout.getTabAt(1).getIcon().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
			} else {
				tabLayout.getTabAt(0).getIcon().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
				if(!isDark)
					tabLayout.getTabAt(1).getIcon().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
				else
					tabLayout.getTabAt(1).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);		
			}
		}
		
		
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Rebuilds the list for the new tab before tinting, using the same
				// red/white/light-grey scheme as above.
				loadTabList(tab.getPosition());	
				if(!isDark)
					tab.getIcon().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
				else
					tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				tab.getIcon().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);				
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Do Nothing					
			}
		});
		
		
 		searchButton.setOnClickListener((View v)-> openSearch(v));	

	    // Built once here. onResume attaches it as a touch listener and onPause removes it.
	    swipeHelper = new RowSwipeHelper(getActivity(), recyclerView);
	    
	    swipeHelper.setVisualViewId(R.id.rlVisual)			
	    	.setClickable(new RowSwipeHelper.RowClickListener() {
				@Override
				public void onRowClicked(int position) {	
					if(!RadioUtils.allowAction())
						return;
					// The row position is stored first, because advanceAfterAd reads it either now
					// or after the interstitial is dismissed.
					selectedIndex = position;
					maybeShowAd();
				}

				@Override
				public void onViewClicked(int fid, int position) {
					
				}
			})
	    	.setLongClickable(true, new RowSwipeHelper.RowLongClickListener() {
				@Override
				public void onRowLongClicked(int i) {						
					
				}
			})
			.setSwipeOptionViews(R.id.addShortcutRv, R.id.pinRv, R.id.addFavRv)
			.setSwipeable(R.id.rowFG, R.id.rowBG, new RowSwipeHelper.SwipeOptionsClickListener() {
				@Override
				public void onSwipeOptionClicked(int viewID, int i) {
					// Clamps the position into the adapter's range. For example, with 8 rows, -1
					// becomes 0 and 8 becomes 7.
					if(i < 0)
						i = 0;
					else if(i >= adapter.getItemCount())
						i = adapter.getItemCount() - 1;
					final MediaItem station = adapter.getStation(i);
					
					if(viewID == R.id.addShortcutRv){
						// Pinned shortcuts need API 26 (O). On older versions this option does
						// nothing.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							try {
								// The station image loads asynchronously as a bitmap, and the
								// shortcut is built only once the bitmap arrives. Exceptions
								// thrown while starting the load are swallowed.
								Glide.with(getActivity()).asBitmap().load(station.getPath()).into(
										new CustomTarget<Bitmap>(){
											@Override
											public void onLoadCleared(Drawable errorDrawable) {						
											}

											@Override
											public void onResourceReady(Bitmap resource,
													Transition<? super Bitmap> transition) {
												Bitmap icon = resource;
									            // Falls back to the launcher icon when no bitmap was
									            // delivered.
									            if (resource == null) {
									            	icon = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
									            }
												
												 ShortcutManager shortcutManager = appContext.getSystemService( ShortcutManager.class );
										            
										            // Opens MainActivity in a cleared task and passes
										            // fromShortcut and the station's file name, which is
										            // how a tap on the shortcut identifies the station.
										            final Intent shortcutIntent = new Intent( Intent.ACTION_MAIN, Uri.EMPTY,
										                appContext, MainActivity.class );
										            shortcutIntent
										            	.putExtra( "fromShortcut", true )
										            	.putExtra( "fromStation", station.getFileName() )
										            	.addFlags( Intent. FLAG_ACTIVITY_CLEAR_TOP )
														.addFlags( Intent. FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
										            
										            // The shortcut id is the hash of the file name, so
										            // the same station always yields the same id. The
										            // short label is the category and the long label is
										            // the subtitle.
										            ShortcutInfo shortcut = new ShortcutInfo.Builder( appContext, String.valueOf( station.getFileName().hashCode()) )
										                .setShortLabel( station.getCategory() )
										                .setLongLabel( station.getSubtitle() )									               					               
										                .setIcon(Icon.createWithBitmap(icon))
										                .setIntent( shortcutIntent )
										                .build();
										            	            
										            // A pin request is made only when the launcher
										            // supports pinning. Otherwise the built shortcut is
										            // dropped without feedback.
										            if ( shortcutManager.isRequestPinShortcutSupported() ) {
										                Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent( shortcut );
										                PendingIntent successCallback = PendingIntent.getBroadcast( appContext, 0, 
										                		pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE );
										                shortcutManager.requestPinShortcut( shortcut, successCallback.getIntentSender() );
										            }
											}
										}
									);
							} catch (Exception e) {
							}
				        }
					}else if(viewID == R.id.pinRv){
						// The current station is captured before the list is replaced or
						// re-sorted, so it can be found again by file name afterwards.
						final MediaItem station0 = app.getCurrentStation(); 

						boolean isPinned = true;
						// A positive timestamp means pinned. Toggling clears it to 0 or sets it to
						// now. isPinned keeps the state before the toggle, so the toast says
						// "unpin" when a pinned station was released.
						if (station.getTimestamp() > 0) {
							isPinned = true;
							station.setTimestamp(0);
						} else {
							isPinned = false;
							station.setTimestamp(Calendar.getInstance().getTimeInMillis());
						}
						
						RadioDatabase db = new RadioDatabase(getActivity());
						// Title is reset to the short title before the row is written back.
						station.setTitle(station.getShortTitle());
						db.updateStation(station);
						
						// After unpinning, the list is reloaded from the database. After pinning,
						// the in-memory list is re-sorted instead. Both happen before the database
						// is closed.
						if (station.getTimestamp() == 0) {
							app.setRadios(db.getAllStations());
						} else {
							app.sortRadios();
						}
						
						db.close();

						try {
							// reset stationIndex again
							if(station0 != null){
								int h = 0;
								for (MediaItem item : app.getRadios()) {
									if (item.getFileName().equals(station0.getFileName())) {
										app.setStationIndex(h);
										if (app.getMusicService() != null) {
											app.getMusicService().setRadioIndex(h);
											
											if(station0.getProgress() == 2 && app.getAutoPlay()){
												if(app.getMusicService().radioPlaying){
													item.setProgress(station0.getProgress());
													app.getMusicService().currentStation = item;
												}	
											}
										}
										break;
									}
									h++;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Handled by this fragment's own receiver, which rebuilds the adapter from
						// the re-ordered full list.
						Intent seekIntent = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");
						seekIntent.putExtra("UPDATE_PLAY_LIST", true);
						getActivity().sendBroadcast(seekIntent);
						
						ToastHelper.makeToast(getActivity(), getString(isPinned ? R.string.unpin_msg : R.string.pin_msg) + " " + getString(R.string.success), getResources().getColor(R.color.message_green), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
					}else if(viewID == R.id.addFavRv){
						// The favourite option toggles the flag. UPDATE_PLAY_LIST_FAV
						// makes the receiver reload the list for the selected tab.
						station.setFavorite(!station.isFavorite());
						
						RadioDatabase db = new RadioDatabase(getActivity());
						station.setTitle(station.getShortTitle());
						db.updateStation(station);
						db.close();
						
						Intent seekIntent = new Intent("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI");					
						seekIntent.putExtra("UPDATE_PLAY_LIST_FAV", true);							
						getActivity().sendBroadcast(seekIntent);
						
						ToastHelper.makeToast(getActivity(), getString(station.isFavorite() ? R.string.love_priority : R.string.nolove_priority) + " " + getString(R.string.success), getResources().getColor(R.color.message_blue), getResources().getColor(R.color.text_color_white), Toast.LENGTH_SHORT).show();
					}
				}
			});
	}
    
	// Shows the interstitial once enough stations were played, otherwise plays the selection directly.
	private void maybeShowAd() {
	    // Example with a threshold of 10: at progress 10 with an ad ready, playback stops (under
	    // auto-play), the ad shows, and progress resets to 0. Dismissal then runs advanceAfterAd,
	    // which sets progress to 1 and plays the station. Without a ready ad, progress keeps
	    // rising and the station plays at once.
	    if (app.getProgress() >= adThreshold && interstitialAd != null) {	    	
	    	if (app.getAutoPlay()){
	    		if (app.getMusicService().radioPlaying) 
	    			app.getMusicService().stopRadio(false);				
			}
	        interstitialAd.show(getActivity());
	        app.setProgress(0);
	    } else {
	        advanceAfterAd();
	    }
	}
	
    /**
     * Progress 2 on the current station marks it as playing. The pin handler checks this mark when
     * it re-indexes the list.
     */
    private void markCurrentPlaying(){
		if (app.getAutoPlay()){					
			if(app != null && app.getMusicService().radioPlaying && app.getCurrentStation() !=  null){
				app.getCurrentStation().setProgress(2);
			}					
		}				
	}
    
    /**
     * Syncs the player bar with the app state. Any exception is printed and the remaining steps
     * are skipped.
     */
    private void refreshPlayerUi() {
		try {
			if (app.getAutoPlay()){
				// The bar becomes visible once playback is seen but is never hidden here. It
				// starts hidden in bindViews.
				if (app.getMusicService().radioPlaying) {	
					playButton.setBackgroundResource(R.drawable.ic_playbar_pause);
					playingBar.setVisibility(View.VISIBLE);		
				}
				else {
					playButton.setBackgroundResource(R.drawable.ic_playbar_play);
				}
			}else{
				playButton.setBackgroundResource(R.drawable.ic_playbar_play);
			}
			
			if(app != null && app.getCurrentStation() !=  null){
				Glide.with(getActivity()).load(app.getCurrentStation().getPath())
		             .fitCenter()
		             .placeholder(R.drawable.radio_no_img)
		             .diskCacheStrategy(DiskCacheStrategy.ALL)
		             .into(albumArt);
								
				nowPlayingText.setText(app.getCurrentStation().getCategory()); 
				nowPlayingText.setSelected(true);
			}
			
			// Converts the stream volume to a percentage with integer division. For example, 7 of
			// 15 gives 700/15 = 46.
			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);	
			updateVolumeUi(curVolume * 100 /  maxVolume);	
			
			// The optional frame image is loaded when the setting exists, and cleared when it does
			// not, so a removed frame disappears.
			String frame = RadioUtils.getStringSetting(appContext, "holydayFrame", null);
			if(frame != null){
				Glide.with(getActivity()).load(frame)		            
			            .diskCacheStrategy(DiskCacheStrategy.ALL)
			            .into(frameBottomImage);
			}else{
				Glide.with(getActivity()).clear(frameBottomImage);
			}
			
			showFavHint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Position 1 is treated as the favourites tab. A new adapter is built for each call rather
	 * than updating the old one.
	 */
	private void loadTabList(int position){
		boolean isFavTab = position == 1;
		ArrayList<MediaItem> radios = app.filterFavorites(isFavTab);
        adapter = new StationAdapter(appContext, radios, RadioUtils.getStringSetting(appContext,"holydayFrame", null));       
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
	}
	
	private void deactivate() {
		active = false;
	}

	private void activate() {
		active = true;
	}

	@Override
	@SuppressLint("SetTextI18n")
	public void onVolumeChanged(int vol, int max) {
		// Same integer scaling as refreshPlayerUi. A max of 0 throws ArithmeticException, since
		// this method does not catch it.
		int vol100 = vol * 100 / max;
		updateVolumeUi(vol100);
	}

	private void updateVolumeUi(int vol100) {
		// Views are updated only while active is set. onResume sets it and onDestroy clears it.
		if (isActive()) {
			// Icon bands are 0 for mute, 1 to 30 for one bar, 31 to 70 for two bars, and anything
			// above 70 for max. For example, 46 shows two bars.
			if (vol100 == 0) {
				volumeButton.setBackgroundResource(R.drawable.volume_mute);						 
			} else if (vol100 > 0 && vol100 <= 30) {
				volumeButton.setBackgroundResource(R.drawable.volume_one);
			} else if (vol100 > 30 && vol100 <= 70) {
				volumeButton.setBackgroundResource(R.drawable.volume_two);
			} else {
				volumeButton.setBackgroundResource(R.drawable.volume_max);
			}
			
			volumeText.setText(vol100 + "%");
		}
	}

	private boolean isActive() {
		return active;
	}

	/**
	 * Closes any open row and may show the hint after starting the search screen.
	 */
	private void openSearch(View view) {
		startActivity(new Intent(getActivity(), SearchActivity.class));
		showFavHint();
    }
	
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Converts the screen width to dp for the adaptive banner. For example, 1080 px at density
     * 2.625 gives 411 dp after truncation.
     */
    private AdSize buildAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(appContext, adWidth);
    }
    
	/**
	 * Needs app set first, because the initial adapter shows the full station list. The banner
	 * view is created in code and added to its container; its size is set later in loadBannerAd.
	 */
	private void bindViews(View view){	
		recyclerView = (RecyclerView) view.findViewById(R.id.listview);
		adapter = new StationAdapter(appContext, app.getRadios(), RadioUtils.getStringSetting(appContext,"holydayFrame", null));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
       
        tabLayout = view.findViewById(R.id.tablayout);
		searchButton = (AppCompatImageButton) view.findViewById(R.id.btnSearch);
		playingBar = (LinearLayout) view.findViewById(R.id.linearLayoutPlayingSong);
	    albumArt = (ImageView) view.findViewById(R.id.imageViewAlbumArt);
	    nowPlayingText = (TextView) view.findViewById(R.id.textNowPlaying);
	    volumeText = (TextView) view.findViewById(R.id.txtVolume);
	    playButton = (AppCompatButton) view.findViewById(R.id.btnPlay);
	    nextButton = (AppCompatButton) view.findViewById(R.id.btnNext);
	    previousButton = (AppCompatButton) view.findViewById(R.id.btnPrevious);
	    volumeButton = (AppCompatButton) view.findViewById(R.id.btnVolume);
	    playingBar.setVisibility(View.GONE);
	    
	    stereoImage = (ImageView)view.findViewById(R.id.imgStereo);
	    frameBottomImage = (ImageView)view.findViewById(R.id.imageFrameBottom);
	    
	    String frame = RadioUtils.getStringSetting(appContext, "holydayFrame", null);
		if(frame != null){
			Glide.with(getActivity()).load(frame)		            
			            .diskCacheStrategy(DiskCacheStrategy.ALL)
			            .into(frameBottomImage);
		}
	    
		adContainer = view.findViewById(R.id.ad_view_container);
		bannerAdView = new AdView(getActivity());	    
		bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adContainer.addView(bannerAdView);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: app and audioManager must exist before bindViews, the views must exist
		// before setupListeners, and the ad view must exist before loadBannerAd.
		View view = inflater.inflate(R.layout.activity_listradio, container, false);			
        appContext = getActivity().getApplicationContext();
        app = (Common) appContext;
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Read once per view creation, so a tutorial dismissal takes effect for this check only
        // when the view is created again.
        favCount = RadioUtils.getTutorialListRadioNew(appContext);
        
        bindViews(view);
        setupListeners();        
		loadBannerAd();
		loadInterstitialAd();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clearing the flag stops volume callbacks from touching views after destruction, and the
		// monitor is released here.
		deactivate();
		
		if(volumeWatcher != null){
			volumeWatcher.unregister();	
		}
	}
	
	/**
	 * Public entry point that rebuilds from the full list and refreshes the player bar, like the
	 * UPDATE_PLAY_LIST branch.
	 */
	public void refreshList(){
		adapter = new StationAdapter(appContext, app.getRadios(), RadioUtils.getStringSetting(appContext,"holydayFrame", null));
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		refreshPlayerUi();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	    // Rebuilds only when the fragment becomes visible while the loop flag is set. The flag is
	    // then cleared, so each time it is set triggers one rebuild.
	    if (!hidden && app.getLoopEnabled()) {
	    	adapter = new StationAdapter(appContext, app.getRadios(), RadioUtils.getStringSetting(appContext,"holydayFrame", null));
			recyclerView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			app.setLoopEnabled(false);
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with the add in onResume, so the helper is never attached twice.
		recyclerView.removeOnItemTouchListener(swipeHelper);			
	}
	
	@Override
	public void onResume() {
		super.onResume();		
        // active is set before refreshPlayerUi, so the volume icon and text update on this pass.
        activate();
        recyclerView.addOnItemTouchListener(swipeHelper);	
		// The monitor is created once and registered again each time this runs. onDestroy unregisters it.
		if (volumeWatcher == null)
			volumeWatcher = new VolumeMonitor(getActivity());
		volumeWatcher.register(AudioManager.STREAM_MUSIC, this);	
		// Refreshes the views first, then marks the current station as playing if the service
		// reports playback.
		refreshPlayerUi();	
		markCurrentPlaying();	
	}
		
	@Override
	public void onStart() {
		super.onStart();
		// Must stay paired with the unregister in onStop. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().registerReceiver(nowPlayingReceiver, new IntentFilter("com.galronor.radiovietnamonline.tools.UPDATE_NOW_PLAYING_UI"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(nowPlayingReceiver);
	}
	
	/**
	 * Closing an open swipe row happens on every call. The snackbar appears only while the flag is
	 * unset, favCount is 0 and the station list is non-empty.
	 */
	public void showFavHint(){		
		if(swipeHelper != null)
			swipeHelper.closeVisibleRow();
		if(!favHintShown && favCount == 0 && app.getRadios() != null && !app.getRadios().isEmpty()){
			favHintShown = true;
			Snackbar snackbar = Snackbar.make(recyclerView, getString(R.string.fav_note), Snackbar.LENGTH_INDEFINITE)
	                 .setAction(getString(R.string.btn_know), new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// Stores 1 so fragments created later read a nonzero favCount and skip
	                    	// the hint. The flag prevents a repeat in this instance.
	                    	RadioUtils.setTutorialListRadioNew(appContext, 1);                        
	                    }
	                 });
						 		
			// On API 26 and higher the text is switched to the variant that also mentions
			// shortcuts, matching the shortcut option's version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				snackbar.setText(getString(R.string.shortcut_fav_note));
			
			snackbar.setActionTextColor(getResources().getColor(R.color.text_color_white));
			
			View sbView = snackbar.getView();
			sbView.setBackgroundColor(getResources().getColor(R.color.backgroundColorBlue));
			TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(R.color.text_color_white));			
			snackbar.show();
		}
	}

}
