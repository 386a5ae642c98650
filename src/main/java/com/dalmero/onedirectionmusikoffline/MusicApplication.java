package com.dalmero.onedirectionmusikoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that no caller hands one.
 */
public class MusicApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext()
    {
        return context;
    }
}
