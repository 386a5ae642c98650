package com.dalmero.onedirectionmusikoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file and
 * broadcasts SAVED, ERROR, or CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(this);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if(map==null) { result = "CANCELLED"; }
        else
        {
            try { writeCache(this, filename, map); }
            catch(IOException ex) { result = "ERROR"; }
        }
        stopForeground(true);

        Intent broadcastIntent = new Intent("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Started with startForegroundService, so the service enters the foreground on the channel
     * that AudioCacheService created.
     */
    static void startForeground(Service service)
    {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.status_saving))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Writes the map as one JSON object of items by URI to the app's private file.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException
    {
        JSONObject json = new JSONObject();
        try
        {
            for(Map.Entry<String, CacheItem> entry : map.snapshot().entrySet())
            {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("saved", item.saved).put("path", item.path).put("index", item.index));
            }
        }
        catch(JSONException ex) { throw new IOException(ex); }
        try(Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
        {
            writer.write(json.toString());
        }
    }
}
