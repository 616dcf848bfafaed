package com.norbelix.Houceine_Eljassmi;

import android.app.Application;

import java.io.File;

/**
 * Gives the network check its Context and the cache map its download folder before any screen or
 * service runs.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio"));
    }
}
