package com.lorvaro.android;

import android.app.Application;

/**
 * Holds the MainActivity reference that MCHFirebaseMessagingService reads when delivering a new
 * token.
 */
public class MainApplication extends Application {
    public MainActivity m_activity;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

}
