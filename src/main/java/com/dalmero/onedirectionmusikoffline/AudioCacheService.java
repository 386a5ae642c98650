/*
 * Holds the active audio cache map, which ties each audio URI to a saved flag, a file path and a
 * download status, and runs its lifecycle through separate services: AudioCacheLoader and
 * AudioCacheSaver read and write cache files, FileDownloader fetches audio, and AudioCacheUpdater
 * records files finished for a cache that is no longer selected. Those services answer by local
 * broadcast to four inner receivers, which update the map, the pending-download set and the
 * active-download count, then rebroadcast results to the app. Change and save timestamps decide
 * when the map is written, and a static registry shares maps by filename. onCreate must run before
 * any command, since it sets up the broadcast manager and the receivers.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the AudioCacheApi methods directly, while onStartCommand maps intent actions
 * onto the same operations; both paths act on currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    // Filename and path extras
    public static final String EXTRA_FROM_URI = "com.dalmero.onedirectionmusikoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalmero.onedirectionmusikoffline.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.dalmero.onedirectionmusikoffline.extra.FILENAME";
    /**
     * In the error and status broadcasts this service sends, this key carries the item's URI;
     * broadcastError puts an empty string here.
     */
    public static final String EXTRA_FILE = "com.dalmero.onedirectionmusikoffline.extra.FILE";

    // Progress
    public static final String EXTRA_PROGRESS_BYTES = "com.dalmero.onedirectionmusikoffline.extra.PROGRESS_BYTES";
    /**
     * Progress broadcasts carry both counts as longs; a missing value reads as 0.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.dalmero.onedirectionmusikoffline.extra.TOTAL_BYTES";

    // Error information
    public static final String EXTRA_ERROR_MESSAGE = "com.dalmero.onedirectionmusikoffline.extra.ERROR_MESSAGE";

    // Generic timestamp
    public static final String EXTRA_TIMESTAMP = "com.dalmero.onedirectionmusikoffline.extra.TIMESTAMP";

    // Generic status indicator
    public static final String EXTRA_STATUS = "com.dalmero.onedirectionmusikoffline.extra.STATUS";

    // Download request extras
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalmero.onedirectionmusikoffline.extra.AUDIO_CACHE_FILENAME";
    /**
     * download() reads this from ACTION_DOWNLOAD to decide whether an existing saved file may be
     * reused, and always passes false under the same key to FileDownloader.
     */
    public static final String EXTRA_OVERWRITE = "com.dalmero.onedirectionmusikoffline.extra.OVERWRITE";

    // HTTP Accept: header field value
    public static final String EXTRA_ACCEPT_HEADER = "com.dalmero.onedirectionmusikoffline.extra.ACCEPT_HEADER";

    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalmero.onedirectionmusikoffline.extra.UNACCEPTABLE_MIME_TYPES";

    // Indicates that the audio cache should only be saved if it has changed
    public static final String EXTRA_ONLY_IF_CHANGED = "com.dalmero.onedirectionmusikoffline.extra.ONLY_IF_CHANGED";

    // Extra for identifying the autoplay intent and autoplay requirement
    public static final String EXTRA_AUTOPLAY = "com.dalmero.onedirectionmusikoffline.extra.AUTOPLAY";
    /**
     * A PendingIntent that rides along with a download request; the receivers send it once the
     * finished file has been recorded, and skip it if it was cancelled.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalmero.onedirectionmusikoffline.extra.AUTOPLAY_INTENT";

    // Extra for merging with the current cache and deleting the old cache
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalmero.onedirectionmusikoffline.extra.MERGE_AND_DELETE";

    // Intent actions
    public static final String ACTION_START = "com.dalmero.onedirectionmusikoffline.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.dalmero.onedirectionmusikoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.dalmero.onedirectionmusikoffline.AudioCache.action.SAVE_CACHE";

    // Update an item entry in the cache
    public static final String ACTION_SET_ITEM = "com.dalmero.onedirectionmusikoffline.AudioCache.action.SET_ITEM";

    /**
     * ACTION_DOWNLOAD and ACTION_DELETE take the item URI from EXTRA_FROM_URI.
     */
    public static final String ACTION_DOWNLOAD = "com.dalmero.onedirectionmusikoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.dalmero.onedirectionmusikoffline.AudioCache.action.DELETE";

    // Intent broadcasts
    public static final String BROADCAST_LOADED = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.ERROR";

    /**
     * DOWNLOADING and DOWNLOADED carry EXTRA_FROM_URI and EXTRA_TO_PATH; ALREADY_IN_CACHE takes
     * the place of a download when a saved file for the URI still exists.
     */
    public static final String BROADCAST_DOWNLOADING = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DELETED = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.DELETED";

    /**
     * Sent for each status change the current map reports, with the enum constant name in
     * EXTRA_STATUS and the URI in EXTRA_FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.dalmero.onedirectionmusikoffline.AudioCache.broadcast.STATUS_CHANGE";

    // Notification channel of the download notification
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Receiver for FileDownloader intent broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Each branch acts only for a non-empty URI that either comes from a request of the
         * selected cache or is reported cached by the current map; the DOWNLOADED branch also
         * forwards events of other caches to AudioCacheUpdater.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download() stamps the filename selected at request time, so this is false once the
            // user has switched caches. With no cache selected, both names are empty strings and
            // still match.
            boolean isCurrentCache = audioCacheFilename!=null && audioCacheFilename.equals(currentFilename);

            // DOWNLOADING
            if("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null && fromUri.length()>0 &&
                    (isCurrentCache || currentCache.getCached(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // A set keeps one copy, so adding a URI that download() already added changes
                    // nothing.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            // DOWNLOADED
            if("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null && fromUri.length()>0 &&
                    (isCurrentCache || currentCache.getCached(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setSaved(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // Start the autoplay intent
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires before the DOWNLOADED broadcast goes out; a PendingIntent
                    // cancelled by its creator is skipped.
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent!=null)
                        {
                            try { autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException ex) { }
                        }
                    }

                    // wasPending has to be read before removePending drops the entry. For the
                    // selected cache it is forced true even when nothing was pending; finishActive
                    // clamps the count at 0, so that extra call cannot make it negative.
                    boolean wasPending = isCurrentCache || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    // Balances the increment download() made through startForegroundNotification;
                    // the call that brings the count to 0 saves the map and leaves the foreground.
                    if(wasPending) { finishActive(); }
                }

                // Only if download not for currently selected cache
                if(!isCurrentCache)
                {
                    // Reached for downloads stamped with another cache, for example one started
                    // under cache a after the user selected b. The current map does not hold that
                    // cache's data, so AudioCacheUpdater records the file in cache a instead; a
                    // missing cache name, URI or path leaves nothing to record and the event is
                    // dropped.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Verify that all required parameters have valid values
                    if(audioCacheFilename==null || audioCacheFilename.isEmpty() ||
                        fromUri==null || fromUri.isEmpty() || toPath==null || toPath.isEmpty())
                    {
                        return;
                    }

                    Intent updaterIntent = new Intent(
                            "com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    // Copying every downloader extra first keeps the autoplay extras with the
                    // request; KEY and PATH use the extra names AudioCacheUpdaterReceiver reads
                    // from the updater's broadcasts.
                    if(intent!=null) { updaterIntent.putExtras(intent.getExtras()); }
                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                    updaterIntent.putExtra("com.dalmero.onedirectionmusikoffline.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.dalmero.onedirectionmusikoffline.extra.PATH", toPath);
                    // From API 26 on, ContextCompat calls startForegroundService, which requires
                    // the started service to call startForeground soon after; earlier versions get
                    // a plain startService.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            // PROGRESS
            if("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null && fromUri.length()>0 &&
                        (isCurrentCache || currentCache.getCached(fromUri)))
                {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0),
                         totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // Extract the filename part from the full path
                    String filename = "";
                    String toPath =  intent.getStringExtra(EXTRA_TO_PATH);
                    // Keeps only the text after the last slash, else after the last backslash: for
                    // /files/audio/track.mp3 the slash at index 12 leaves track.mp3, and a path
                    // with neither separator is shown whole.
                    if(toPath!=null)
                    {
                        filename = toPath;
                        int p = filename.lastIndexOf('/');
                        if(p<0) { p = filename.lastIndexOf('\\'); }
                        if(p>=0) { filename = filename.substring(p+1); }
                    }

                    // Update the download progress notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // The builder is shared, so this text stays until download() resets it.
                    // Android draws no bar when the maximum is 0 and the bar is not indeterminate,
                    // as when the total is missing; both counts are cast to int. Posting under the
                    // foreground notification's id replaces that notification instead of adding
                    // another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED
            if("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null && fromUri.length()>0 &&
                        (isCurrentCache || currentCache.getCached(fromUri)))
                {
                    // Only the status changes in the map; the saved flag and the temporary path
                    // set by download() stay as they were.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Read before removePending for the same reason as in the DOWNLOADED branch.
                    boolean wasPending = isCurrentCache || isPending(fromUri);
                    removePending(fromUri);
                    if(wasPending) { finishActive(); }
                }
            }

            // ERROR
            if("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri!=null && fromUri.length()>0 &&
                        (isCurrentCache || currentCache.getCached(fromUri)))
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // Broadcast the error
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message is forwarded with the URI in EXTRA_FILE; an empty or
                    // missing message falls back to broadcastError, which sends an empty EXTRA_FILE.
                    if(errorMessage!=null && errorMessage.length()>0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean wasPending = isCurrentCache || isPending(fromUri);
                    removePending(fromUri);
                    if(wasPending) { finishActive(); }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Acts only on results for the save named by savingFilename; once a newer startSaver call
         * has replaced that name, results of the older save are ignored. Every outcome clears
         * savingFilename so the next save of the file can start, then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED
            if("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(savingFilename))
                {
                    // lastSaveTime moves only on a successful save, so after a cancelled or failed
                    // save hasPendingChanges stays true and the next saveIfChanged tries again. It
                    // moves to the save's start, so a change made while it ran is still pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);

                    // Reset the indicator and see if there is queued load data to fetch
                    savingFilename = "";
                    // startSaver dropped any save of this cache asked for while it ran
                    if(filename.equals(currentFilename)) { saveIfChanged(); }
                    // When the queued file is already being loaded, loadCache does nothing and
                    // leaves queuedFilename set, so it is cleared here as well.
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // CANCELLED
            if("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    // Reset the indicator and see if there is queued load data to fetch
                    savingFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // ERROR
            if("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(savingFilename))
                {
                    broadcastError();

                    // Reset the indicator and see if there is queued load data to fetch
                    savingFilename = "";
                    if(queuedFilename!=null && queuedFilename.length()>0)
                    {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles both ordinary loads started by loadCache and merge loads started by
         * mergeAndDelete; EXTRA_MERGE_AND_DELETE on the result selects the branch.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED
            if("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.length()>0)
                {
                    // Merge and delete
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        boolean delete = false;
                        // A merge never targets the selected cache's own file and needs a map
                        // registered under the loaded filename; without one nothing is merged,
                        // deleted or broadcast.
                        if(filename.length()>0 && !filename.equals(AudioCacheService.this.currentFilename))
                        {
                            AudioCacheMap mapToDelete = AudioCacheService.getCache(filename);
                            if(mapToDelete!=null)
                            {
                                delete = true;
                                // The loaded map is about to become currentCache, so it must
                                // report deletes and status changes to this service like any other
                                // current map.
                                mapToDelete.deleteCallback = AudioCacheService.this.deleteCallback;
                                mapToDelete.statusCallback = AudioCacheService.this.statusCallback;

                                // Merge if not currently merged
                                if(mapToDelete!=currentCache && currentCache!=null)
                                {
                                    mapToDelete.putAllPreserveExisting(currentCache);
                                }
                                // The merged map replaces currentCache and is re-registered under
                                // currentFilename, so later getCache and save calls for the
                                // selected name find it; with no cache selected that name is empty
                                // and registerCache skips it.
                                currentCache = mapToDelete;

                                // Register with the current filename
                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs in the background and its
                                // result is not checked.
                                File fileToDelete = getFileStreamPath(filename);
                                String path = fileToDelete.getAbsolutePath();
                                if(fileToDelete.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) { }
                                    }).execute(path);
                                }

                                // Remember that this cache file is gone, so no more merge attempts
                                markNotFound(AudioCacheService.this, filename);

                                if(filename.length()>0 && caches!=null)
                                {
                                    // With the registry entry gone, a later selectCache of this
                                    // name finds no map, so switchCache builds a fresh one and
                                    // asks the loader for the file again.
                                    caches.remove(filename);
                                }
                            }
                        }

                        if(delete)
                        {
                            // Counting the merge as a change makes hasPendingChanges true, so the
                            // next saveIfChanged, such as the one after the last active download
                            // ends, writes the merged data under the selected filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // Normal load as active cache
                    else
                    {
                        // Was this for the current cache?
                        if(filename.equals(currentFilename))
                        {
                            // Only a result for the selected cache is applied; switchCache with
                            // merge fetches the map registered under this name and folds the
                            // entries gathered meanwhile into it. loadingFilename still holds this
                            // name, so if no map is registered and switchCache calls loadCache,
                            // the guard there starts no second load, which is why the indicator is
                            // cleared only afterwards.
                            switchCache(filename, true);

                            // If a queued cache was the one loaded, then clear the queued name
                            if(filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }

                            // Treating the load as a change lets the next saveIfChanged write back
                            // entries merged in from the previous map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Reset the indicator
                            loadingFilename = "";
                        }
                    }
                }
            }

            // CANCELLED
            else if("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Checked against loadingFilename, unlike LOADED, so a cancel for a load that has
                // since been replaced is ignored.
                if(filename!=null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    // Reset the indicator
                    loadingFilename = "";
                }
            }

            // FILE_NOT_FOUND
            else if("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load the missing file is remembered, so mergeAndDelete will not
                // request it again, and no error is broadcast.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if(filename!=null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    // Reset the indicator
                    loadingFilename = "";
                }
            }

            // ERROR
            else if("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // A failed merge load changes nothing and sets no not-found mark, so a later
                // mergeAndDelete can try the same file again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Merge and delete
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    // Nothing to do for the merge
                }

                // Normal load as active cache
                else
                {
                    if(filename!=null && filename.equals(loadingFilename))
                    {
                        broadcastError();

                        // Reset the indicator
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles results of AudioCacheUpdater, which records downloads finished for a cache other
         * than the selected one. A URI still pending here was handed off by download() before the
         * user switched caches and was not cached in the current map, so its active count is
         * released only now.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED
            if("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // KEY holds the downloaded URI.
                String fromUri = intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    String recordedPath = intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.PATH");

                    // Start the autoplay intent
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent!=null)
                        {
                            try { autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException ex) { }
                        }
                    }

                    // If the downloader receiver already cleared the URI, because the current map
                    // also held it, only the DOWNLOADED broadcast is sent.
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, recordedPath);
                        finishActive();
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, recordedPath);
                    }
                }
            }

            // CANCELLED
            else if("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    // If the cancelled save was pending, then remove it and finish the notification
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishActive();
                    }
                }
            }

            // ERROR
            else if("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.dalmero.onedirectionmusikoffline.extra.KEY");
                if(fromUri!=null && fromUri.length()>0)
                {
                    // If the erroneous save was pending, then remove it and finish the notification
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishActive();
                    }
                }
            }
        }
    }

    // Default audio cache size
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * DEFAULT_CACHE_SIZE is the first constructor argument of every AudioCacheMap created in this
     * class; this exposes the value within the package.
     */
    static int defaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    // Currently loaded cache data
    private AudioCacheMap currentCache;
    /**
     * currentCache is the map every AudioCacheApi call reads and writes; switchCache and merge
     * loads replace it and onDestroy sets it to null, after which the getters return empty
     * defaults. currentFilename stays empty until selectCache picks a cache and is stamped on each
     * download request.
     */
    private String currentFilename = "";

    // Cache data to load once the current cache data has been saved
    private String queuedFilename = "";

    // Pending web audio file downloads
    private Set<String> pendingDownloads;

    // Audio cache service receivers
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy; a null field
     * means it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Filename of the audio cache being loaded, or empty if none
    private String loadingFilename;

    // Filename of the audio cache being saved, or empty if not currently saving
    private String savingFilename;

    // Last time this AudioCache container was saved
    private long lastSaveTime;

    // Time the save named by savingFilename was started
    private long saveStartTime;

    // Last time the cache map was changed
    private long lastChangeTime;

    // Callback for performing an asynchronous delete action
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Attached to every map this service makes current; a delete finished inside the map
        // becomes a DELETED broadcast, or an error message naming the path when it failed.
        @Override
        public void onDeleted(String uri, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Callback for maintaining the local cache in terms of local broadcast and also any instance
    // StatusListener that might be present
    private StatusListener statusListener;
    /**
     * Attached to the current map: each status change stamps lastChangeTime, which is what makes a
     * later saveIfChanged write the map, then goes out as a local broadcast and finally to
     * statusListener if one is set.
     */
    private StatusListener  statusCallback = new StatusListener() {
        @Override
        public void onStatus(String key, CacheItem.CacheStatus status) {
            // Local broadcast
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);

            // Instance status listener
            if(statusListener!=null)
            {
                statusListener.onStatus(key, status);
            }
        }
    };

    // Active running status notification built with the builder
    private NotificationCompat.Builder notificationBuilder;

    // Notification
    private NotificationManager notificationManager;

    // Active download count
    private int activeDownloadCount;

    // Local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // Start foreground notification
    private void startForegroundNotification(Notification notification)
    {
        // activeDownloadCount counts downloads handed to FileDownloader that have not ended. Every
        // call reposts the same notification id, so one notification stands for all active
        // downloads.
        ++this.activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Decrease the active download count, saving and leaving the foreground when none remain
    private void finishActive()
    {
        // Example: with two downloads running the count is 2; the first end leaves 1 and the
        // service stays in the foreground, the second reaches 0, saves any pending changes and
        // removes the notification. Extra calls at 0 stay clamped there.
        --this.activeDownloadCount;
        if(this.activeDownloadCount<=0)
        {
            this.activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Static registry shared by all instances and reachable by other classes through getCache;
     * created lazily as a ConcurrentHashMap, which rejects null keys and values, so registerCache
     * filters those before each put.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null map removes the entry, so registering null unregisters the name; an empty or null
     * filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Ignore invalid filename
        if(filename==null || filename.length()<=0) { return; }

        // Initialize the cache registry if needed
        if(caches==null) { AudioCacheService.caches = new ConcurrentHashMap<>(); }

        if(AudioCacheService.caches==null) { return; }
        if(cache!=null) { AudioCacheService.caches.put(filename, cache); }
        else { AudioCacheService.caches.remove(filename); }
    }
    /**
     * Returns null for an invalid name, before the registry exists, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        // Ignore invalid filename
        if(filename==null || filename.length()<=0) { return null; }
        return (AudioCacheService.caches!=null) ? AudioCacheService.caches.get(filename) : null;
    }

    // Marks an audio cache filename as not found, so that no further merge is attempted
    // for that cache file
    private static void markNotFound(Context context, String filename)
    {
        // The flag lives in a private preferences file named after this class, under the key
        // notfound_ followed by the filename, the same key mergeAndDelete reads.
        if(filename==null || filename.length()<=0) { return; }

        SharedPreferences preferences = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if(preferences==null) { return; }

        SharedPreferences.Editor editor = preferences.edit();
        if(editor==null) { return; }

        editor.putBoolean("notfound_" + filename, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following mergeAndDelete already sees the flag.
        editor.apply();
    }

    /**
     * A repeated request for the file being saved is dropped, and the SAVED handler calls
     * saveIfChanged to catch changes made meanwhile. A request for another name replaces
     * savingFilename, so only the newest save is tracked.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        // Ignore invalid filename
        if(filename==null || filename.length()<=0) { return; }

        if(map==null) { return; }
        if(filename.equals(savingFilename)) { return; }

        // Start the save intent service operation
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, so the map is registered under that name
        // before the saver starts.
        registerCache(filename, map);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        this.savingFilename = filename;
        // Recorded so that a successful save moves lastSaveTime to this start time rather than to
        // its finish.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes the map for filename current. A registered map is reused; otherwise a new one is
     * created and loadCache fetches the file. With merge set, entries of the previous current map
     * are folded into the target. The callbacks are attached in both cases so the now-current map
     * reports to this service.
     */
    private void switchCache(String filename, boolean merge)
    {
        AudioCacheMap cache = getCache(filename);
        if(cache==null)
        {
            // No registered cache for the filename, create a new one (taking the current data if
            // merging) and load its data
            AudioCacheMap previous = currentCache;
            // The new map replaces currentCache before the previous data is copied in, which is
            // why previous is held locally first.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            if(merge && previous!=null) { currentCache.putAllPreserveExisting(previous); }
            currentCache.statusCallback = statusCallback;
            registerCache(filename, currentCache);

            // Load the cache data
            loadCache(filename);
        }
        else
        {
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;

            // Merge the current cache data into the cache if requested and other than the cache itself
            if(merge && currentCache!=null && cache!=currentCache)
            {
                cache.putAllPreserveExisting(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * Skips a file already being loaded; a load is started even while a save runs. It uses
     * startService, unlike the saver, which is started as a foreground service.
     */
    final void loadCache(String filename)
    {
        // Ignore invalid filename
        if(filename==null || filename.length()<=0) { return; }

        if(!filename.equals(loadingFilename))
        {
            // Not currently loading this cache
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loadIntent);

            if(filename.equals(queuedFilename)) { queuedFilename = ""; }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * ACTION_SAVE_CACHE names another file.
     */
    private void queueSave(String filename)
    {
        // Save the current cache data under the given filename
        startSaver(filename, currentCache);
    }

    /**
     * Called when the last active download ends, after a successful save of the selected cache,
     * and from onDestroy.
     */
    private void saveIfChanged()
    {
        if(hasPendingChanges())
        {
            startSaver(currentFilename, currentCache);
        }
    }

    private boolean hasPendingChanges()
    {
        // lastChangeTime and lastSaveTime both start at 0, so nothing is pending until a status
        // change, load or merge stamps a change. Example: a save that started at 900 finishes
        // after a change at 1000; lastSaveTime becomes 900, still below 1000, so the change stays
        // pending.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String fromUri)
    {
        if(pendingDownloads==null) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(fromUri);
    }

    private void removePending(String fromUri)
    {
        if(pendingDownloads!=null)
        {
            pendingDownloads.remove(fromUri);
            // Releasing the empty set keeps null as the only form of no pending downloads, which
            // isPending and addPending both handle.
            if(pendingDownloads.isEmpty()) { pendingDownloads = null; }
        }
    }

    final boolean isPending(String fromUri)
    {
        return pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri);
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers inside this app get them,
     * and localBroadcastManager must already be set by onCreate.
     */
    final void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no message and an empty EXTRA_FILE; used when the failing operation has no text to
     * report.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * status.name() requires a non-null status.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheStatus status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and reused, so text set by a progress update stays until the next setContentText;
     * the channel id matches the channel onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(this.notificationBuilder==null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                // Title
                .setContentTitle(getString(R.string.status_downloading))
                // Content category
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                // Small icon
                .setSmallIcon(android.R.drawable.stat_sys_download)
                // If content set, ticker
                .setTicker("")
                // Only alert once for each notification
                .setOnlyAlertOnce(true)
                // Notification cannot be cleared
                .setOngoing(true)
                // Do not show a time value
                .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Field initializers run before this body, so deleteCallback is already set. The map exists
     * before onCreate but has no status callback until onCreate attaches one.
     */
    public AudioCacheService() {
        super();

        // Create a default empty cache
        this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcast manager for handling local broadcasts
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the notification channel
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the download
        // notification silent, and the settings below hide it on the lock screen and turn off
        // badge, lights and vibration.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // Ensure a usable current cache
        if(this.currentCache==null || this.currentCache==AudioCacheMap.AUDIO_CACHE_MAP_EMPTY)
        {
            // Replaces a missing map or the shared AUDIO_CACHE_MAP_EMPTY instance with a fresh
            // one, so the status callback below is not attached to that shared instance.
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        this.currentCache.statusCallback = this.statusCallback;

        // FileDownloader intent broadcast receiver
        if(this.downloaderReceiver==null)
        {
            // Every action FileDownloaderReceiver handles is listed here; an action left out of
            // the filter never reaches the receiver.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver!=null)
            {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderIntentFilter);
            }
        }
        // AudioCacheSaver intent broadcast receiver
        if(this.saverReceiver==null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(this.saverReceiver!=null)
            {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
                // Resetting the indicator lets the first save of any file start.
                this.savingFilename = "";
            }
        }
        // AudioCacheLoader intent broadcast receiver
        if(this.loaderReceiver==null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver!=null)
            {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
                // Resetting the indicator lets the first load of any file start.
                this.loadingFilename = "";
            }
        }
        // AudioCacheUpdater intent broadcast receiver
        if(this.updaterReceiver==null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.dalmero.onedirectionmusikoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(this.updaterReceiver!=null)
            {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Intent receivers
        if(this.downloaderReceiver!=null)
        {
            // Receivers are unregistered first, so they stop acting on results while the service
            // is torn down.
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver!=null)
        {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if(this.loaderReceiver!=null)
        {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if(this.updaterReceiver!=null)
        {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // If there are pending current cache map changes, then save
        saveIfChanged();

        // saveIfChanged has already started any needed save while currentCache was still set; its
        // result broadcasts now reach no receiver of this instance. The callbacks are detached
        // because the map can stay reachable through the static registry after this service is
        // gone.
        if(this.currentCache!=null)
        {
            this.currentCache.statusCallback = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent must carry an action; ACTION_START and ACTION_SET_ITEM do nothing beyond
        // keeping the service started.
        String intentAction = intent.getAction();

        // ACTION_START
        if(intentAction.equals(ACTION_START))
        {
            // Nothing to do beyond starting the service
        }
        // ACTION_LOAD_CACHE
        else if(intentAction.equals(ACTION_LOAD_CACHE))
        {
            // Fall back to the current cache filename if none is given
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: no EXTRA_FILENAME while songs is selected loads songs; with no cache
            // selected, the empty or null name reaches loadCache, which ignores it.
            loadCache((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0 ?
                    currentFilename : filename);
        }
        // ACTION_SAVE_CACHE
        else if(intentAction.equals(ACTION_SAVE_CACHE))
        {
            // Save cache data
            String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            if((filename==null || filename.length()==0) && this.currentFilename!=null && this.currentFilename.length()>0)
            {
                filename = this.currentFilename;
            }

            // With EXTRA_ONLY_IF_CHANGED the save happens only when hasPendingChanges is true;
            // without it the map is saved unconditionally, unless a save of that name is already
            // running.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges())
            {
                queueSave(filename);
            }
        }
        // ACTION_SET_ITEM
        else if(intentAction.equals(ACTION_SET_ITEM))
        {
            // Not handled here
        }

        // ACTION_DOWNLOAD
        else if(intentAction.equals(ACTION_DOWNLOAD))
        {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        // ACTION_DELETE
        else if(intentAction.equals(ACTION_DELETE))
        {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // new start requests arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true requests onRebind() for later binds
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The boolean goes to the item's saved flag in the current map.
     */
    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if(currentCache!=null) { currentCache.setSaved(fromUri, flag); }
    }

    @Override
    public void setItemStatusAt(String fromUri, int index,
            CacheItem.CacheStatus status)
    {
        if(currentCache!=null) { currentCache.setStatus(fromUri, index, status); }
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if(this.currentCache!=null) { this.currentCache.setStatus(fromUri, status); }
    }

    @Override
    public void setItemIndex(String fromUri, int index)
    {
        if(this.currentCache!=null) { this.currentCache.setIndex(fromUri, index); }
    }

    /**
     * Same as an ACTION_DOWNLOAD without overwrite or autoplay.
     */
    @Override
    public boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already in cache, or handed to FileDownloader,
     * and false for a missing map or URI or when the network is down. A saved item whose file is
     * gone is downloaded again even without overwrite.
     */
    @Override
    public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
    {
        // Don't attempt this download if already pending
        if(isPending(fromUri)) { return true; }

        // Only allow downloads if the cache and URI exist
        if(this.currentCache==null || fromUri==null || fromUri.length()<=0) { return false; }

        // Overwrite false should do nothing if already downloaded
        if(!overwrite && this.currentCache.getSaved(fromUri))
        {
            // Reuses the saved file without any network access: the item becomes READY and
            // ALREADY_IN_CACHE is broadcast.
            String toPath = this.currentCache.getPath(fromUri);
            File toFile = new File(toPath);
            if(toFile.exists())
            {
                this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        // Only download when the network is available
        if(!NetworkUtils.isConnected()) { return false; }

        // Ensure cache folder exists
        this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // QUEUED is set only after the network check passed; mkdirs leaves existing folders alone
        // and its result is not checked.
        File cacheFolder = new File(this.currentCache.getCacheFolder());
        cacheFolder.mkdirs();
        // The download targets a temporary path from the map; the path is read back after setPath
        // so the request carries what the map actually stored.
        String toPath = currentCache.getTempPath(fromUri);
        this.currentCache.setPath(fromUri, toPath);

        // Hand the download to the file downloader service
        toPath = this.currentCache.getPath(fromUri);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // Stamps the selected cache name so FileDownloaderReceiver can tell whether the finished
        // file still belongs to the current map.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFilename);
        long timestamp = System.currentTimeMillis();
        downloadIntent.putExtra(EXTRA_TIMESTAMP, timestamp);

        if(autoplayIntent!=null)
        {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypeList = new ArrayList<>();
        unacceptableMimeTypeList.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypeList);

        // Only a download handed to FileDownloader counts as active, as only its end calls finishActive
        startForegroundNotification(getNotificationBuilder().setContentText(
                "").build());
        // The foreground notification is posted before the service start, and the URI is marked
        // pending after it, so a repeated request returns early at the isPending check.
        startService(downloadIntent);
        addPending(fromUri);
        return true;
    }

    /**
     * Requires network connectivity and a saved item even though the delete is local. A true
     * result means the delete ran, was started or had no path, not that it succeeded; the outcome
     * comes as DELETED or an error broadcast. An empty path returns true without touching the
     * flags.
     */
    @Override
    public boolean deleteItem(final String fromUri)
    {
        // Ensure current cache, fromUri, network and a saved file all exist
        if(this.currentCache==null || fromUri==null || fromUri.length()<=0 ||
            !NetworkUtils.isConnected() || !this.currentCache.getSaved(fromUri)) { return false; }

        final String toPath = this.currentCache.getPath(fromUri);
        if(toPath==null || toPath.length()<=0) { return true; }

        File deleteFile = new File(toPath);
        if(deleteFile.exists())
        {
            // The delete runs in the background; the flags change only in the callback after a
            // successful delete, so until then the item still reads as saved.
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    if(success) {
                        AudioCacheService.this.currentCache.setSaved(fromUri, false);
                        AudioCacheService.this.currentCache.setStatus(
                                fromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri, getString(
                                R.string.unable_to_delete_file, toPath));
                    }
                }
            }).execute(toPath);
        }
        else
        {
            // A file already gone only needs the saved flag cleared and the status reset, with no
            // DELETED broadcast.
            this.currentCache.setSaved(fromUri, false);
            this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the map is not changed here, and the
     * CANCELLED broadcast from FileDownloader updates it later.
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        // Ensure current cache and fromUri exist
        if(this.currentCache==null || fromUri==null || fromUri.length()<=0) { return; }

        CacheItem.CacheStatus status = this.currentCache.getStatus(fromUri);
        if(status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING)
        {
            // Cancel the download
            Intent cancelIntent = new Intent("com.dalmero.onedirectionmusikoffline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
            cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Lookups fall back to CacheItem.empty() or empty strings once onDestroy has cleared
     * currentCache.
     */
    @Override
    public CacheItem getItem(String fromUri)
    {
        return (this.currentCache!=null) ? this.currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return this.currentCache!=null && this.currentCache.getCached(fromUri);
    }

    @Override
    public boolean isSaved(String fromUri)
    {
        return this.currentCache!=null && this.currentCache.getSaved(fromUri);
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return (this.currentCache!=null) ? this.currentCache.getPath(fromUri) : "";
    }

    @Override
    public String getItemUri(String toPath)
    {
        return (this.currentCache!=null) ? this.currentCache.getUri(toPath) : "";
    }

    @Override
    public String getCacheDirectory()
    {
        return (this.currentCache!=null) ? this.currentCache.getCacheFolder() : "";
    }

    /**
     * filename must not be null. Example: with cache a selected and b requested, a is registered
     * and saved under a, then b becomes current without merging. With no cache selected yet, the
     * data gathered so far is merged into b instead of saved, and with no current map b is
     * switched to directly. Selecting the current name does nothing.
     */
    @Override
    public void selectCache(String filename)
    {
        // Do nothing if empty filename parameter
        if(filename.length()<=0) { return; }

        // Save current cache first before selecting a new cache
        if(this.currentCache!=null)
        {
            if(filename.equals(this.currentFilename)) { return; }

            // No current filename, so select this cache merging the current data
            if(this.currentFilename==null || this.currentFilename.length()<=0)
            {
                switchCache(filename, true);
                return;
            }

            // Store the current cache in the cache registry
            registerCache(this.currentFilename, this.currentCache);

            // Save the current cache
            queueSave(this.currentFilename);
        }

        // Select this cache without merging
        switchCache(filename, false);
    }

    /**
     * filename must not be null. A name marked not found or equal to the selected cache is
     * skipped; otherwise the loader is asked for it with the merge flag, and
     * AudioCacheLoaderReceiver merges the result into the current map, deletes the file and drops
     * it from the registry.
     */
    @Override
    public void mergeAndDelete(String filename)
    {
        if(filename.length()>0)
        {
            boolean notFound;
            if(filename.length()>0)
            {
                SharedPreferences preferences = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                notFound = preferences!=null && preferences.getBoolean("notfound_" + filename, false);
            }
            else { notFound = false; }

            if(!notFound && !filename.equals(currentFilename))
            {
                // Merge the data in the given cache filename with the current cache
                // and then delete the given cache filename stored file
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }
}
