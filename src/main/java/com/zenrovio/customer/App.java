package com.zenrovio.customer;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The application: applies the customer's stored theme before any screen is shown.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Session's -1 default is MODE_NIGHT_FOLLOW_SYSTEM, so a fresh install follows the device.
        AppCompatDelegate.setDefaultNightMode(new Session(this).getThemeMode());
    }
}
