/*
 * Wraps one download request in a one-shot local broadcast receiver. The receiver is registered
 * for the cache's DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts before the cache is asked, so
 * a quick reply is not missed. It unregisters itself on the first reply that concerns it, and a
 * refusal removes it at once.
 */
package com.dalmero.onedirectionmusikoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the audio cache for a track and hands its answer to a DownloadCallback: the downloaded
 * track, or an error with -3 when the cache refuses the download and -1 on its ERROR broadcast.
 */
public class Downloader {
    public interface DownloadCallback {
        void onResult(TrackResult trackResult);

        void onError(String errorMessage, int responseCode);
    }

    private final Context context;
    private final AudioCacheApi audioCache;

    public Downloader(Context context, AudioCacheApi audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    public void download(final String uri, final DownloadCallback callback) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ERROR is not checked against the URI, so the first ERROR broadcast while
                // registered ends this request with code -1.
                if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                    broadcastManager.unregisterReceiver(this);
                    String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    // Falls back to the FILE extra when no message is given.
                    callback.onError(message != null ? message
                            : intent.getStringExtra(AudioCacheService.EXTRA_FILE), -1);
                } else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onResult(new TrackResult(uri,
                            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        // Asks for the download without overwrite or autoplay; false means the cache refused it.
        if (!audioCache.download(uri, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            // The code -3 lets the callback tell a refusal from a -1 ERROR broadcast.
            callback.onError(context.getString(R.string.unable_to_download), -3);
        }
    }
}
