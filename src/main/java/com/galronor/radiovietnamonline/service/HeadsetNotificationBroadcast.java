/*
 * Turns media-button key presses into commands on the application's music service. Play, pause,
 * stop and headset-hook toggle playback, while next and previous skip. When getAutoPlay is true,
 * the recordPlayer flag chooses between the song methods and the radio methods. When getAutoPlay
 * is false, every one of these keys calls startPlayback(0, false) instead.
 */
package com.galronor.radiovietnamonline.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galronor.radiovietnamonline.Common;

public class HeadsetNotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The application object must be a Common, or this cast throws.
        Common application = (Common) context.getApplicationContext();

        // A null action throws a NullPointerException here.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && intent.getExtras() != null) {
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);

            if (event == null) {
                return;
            }

            // A press also sends ACTION_UP, so acting only on ACTION_DOWN keeps one press from
            // firing twice.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(event != null) {
                    switch(event.getKeyCode()) {
                        // These five keys share one branch, and all of them toggle the current
                        // player.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        case KeyEvent.KEYCODE_HEADSETHOOK:

                            if (application.getAutoPlay()) {

                                boolean isSongPlaying = application.recordPlayer;
                                MusicService musicSrv = application.getMusicService();

                                if (isSongPlaying) {
                                    musicSrv.toggleSong();
                                } else {
                                    musicSrv.toggleRadio();
                                }

                                // Returning here skips the startPlayback call below.
                                return;
                            }
                            application.startPlayback(0, false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            if (application.getAutoPlay()) {

                                boolean isSongPlaying = application.recordPlayer;
                                MusicService musicSrv = application.getMusicService();

                                if (isSongPlaying) {
                                    musicSrv.skipToNextSong();
                                } else {
                                    musicSrv.skipToNextRadio();
                                }
                            } else {
                                application.startPlayback(0, false);
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            if (application.getAutoPlay()) {

                                boolean isSongPlaying = application.recordPlayer;
                                MusicService musicSrv = application.getMusicService();

                                if (isSongPlaying) {
                                    musicSrv.skipToPreviousSong();
                                } else {
                                    musicSrv.skipToPreviousRadio();
                                }
                            } else {
                                application.startPlayback(0, false);
                            }
                            break;
                    }
                }
			}
		}
	}
}
