/*
 * Shows the splash layout, then closes itself after a fixed delay with no exit animation.
 */
package com.galronor.radiovietnamonline;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Random;

public class SplashActivity extends Activity{

    private ImageView splashImage;

    /**
     * Delay in milliseconds (2 seconds) before the splash finishes.
     */
    private final int delayMs = 2000;
    private Random random;

    public SplashActivity() {
        random = new Random();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        splashImage = (ImageView) findViewById(R.id.splashscreen);
        random.nextInt(10);
        // close the splash screen after the delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                // Passing 0 for both animations suppresses the transition that would otherwise
                // play as the activity closes.
                overridePendingTransition(0,0);
            }
        }, delayMs);
    }
}
