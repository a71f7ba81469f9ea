package com.melmelio.smart.control;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher. It installs the crash handler, which restarts the app here, and hands on to the
 * login screen, which signs the user in or goes straight to the home screen.
 */
public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        PendingIntent restart = PendingIntent.getActivity(this, 0, new Intent(this, SplashScreenActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this, restart));

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
