/*
 * Posts openMain on the main looper with a delay of SPLASH_MS; openMain starts MainActivity and
 * finishes this screen, so Back does not come back to it.
 */
package com.torlenex.android.deltaaltitude;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name for a moment, then opens the map screen.
 */
public class SplashScreen extends AppCompatActivity {

    static final long SPLASH_MS = 1500;

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable openMain = () -> {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        handler.postDelayed(openMain, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        // Without this, leaving the splash early would still open the map screen 1.5 s after it
        // started.
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
