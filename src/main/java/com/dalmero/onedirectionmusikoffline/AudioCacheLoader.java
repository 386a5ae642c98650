/*
 * Reads a named JSON cache file from the app's private storage into a fresh map on an
 * IntentService worker thread. It registers that map with AudioCacheService under the filename,
 * then reports the outcome by local broadcast. AudioCacheUpdater also calls readCache directly
 * when no map is registered.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * Loads the audio cache file named by EXTRA_FILENAME, registers its map with AudioCacheService
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try
        {
            // registerCache runs only if readCache returns. A missing file yields FILE_NOT_FOUND,
            // caught first because it subclasses IOException; any other read or parse failure
            // yields ERROR.
            AudioCacheService.registerCache(filename, readCache(this, filename));
        }
        catch(FileNotFoundException ex) { result = "FILE_NOT_FOUND"; }
        catch(IOException ex) { result = "ERROR"; }

        // The action is the prefix plus the result, e.g. a missing file broadcasts the prefix plus
        // FILE_NOT_FOUND.
        Intent broadcastIntent = new Intent("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is echoed from the request, false if absent, so the receiver sees what was
        // asked along with the outcome.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Reads an audio cache file written by AudioCacheSaver.writeCache from the app's private files.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try(Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8"))
        {
            char[] buffer = new char[4096];
            // read returns -1 at the end of the stream, which ends the loop; each chunk appends
            // only its n characters.
            for(int n; (n = reader.read(buffer))>0; ) { text.append(buffer, 0, n); }
        }
        // If the file holds more items than this capacity, put evicts the least recently used item
        // and deletes its saved file, with no callback told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            JSONObject json = new JSONObject(text.toString());
            for(Iterator<String> uris = json.keys(); uris.hasNext(); )
            {
                String uri = uris.next();
                JSONObject itemJson = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name. It, and the
                // JSONException from a missing or mistyped key, becomes an IOException, which
                // onHandleIntent reports as ERROR.
                item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
                item.saved = itemJson.getBoolean("saved");
                item.path = itemJson.getString("path");
                item.index = itemJson.getInt("index");
                map.put(uri, item);
            }
        }
        catch(JSONException | IllegalArgumentException ex) { throw new IOException(ex); }
        return map;
    }
}
