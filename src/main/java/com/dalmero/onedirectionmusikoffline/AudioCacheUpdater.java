/*
 * Records one key as downloaded and saved at a given path in a named cache, then writes the cache
 * to its file, on a worker thread. It prefers the map already registered with AudioCacheService,
 * so memory and file stay in step; otherwise it reads the file.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY at PATH in the audio cache named by
 * EXTRA_AUDIO_CACHE_FILENAME (its registered map, else its file), writes that file and broadcasts
 * SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Enters the foreground before any file work; stopForeground(true) below removes the
        // notification whether or not writing failed.
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if(map==null)
            {
                // A missing file starts an empty map of default capacity instead of failing. Other
                // read failures jump to ERROR.
                try { map = AudioCacheLoader.readCache(this, filename); }
                catch(FileNotFoundException ex) { map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null); }
            }
            map.setSaved(key, true);
            map.setPath(key, intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.PATH"));
            // setStatus also tells the map's status listener, if one is set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, map);
        }
        catch(IOException ex) { result = "ERROR"; }
        stopForeground(true);

        Intent broadcastIntent = new Intent("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get KEY, PATH and the cache filename.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
