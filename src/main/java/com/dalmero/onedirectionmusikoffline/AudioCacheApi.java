/*
 * Declares the calls a component bound to AudioCacheService can make on the audio cache, keyed by
 * source URI. The player binds, selects its cache file by name, then builds a Downloader on top,
 * which treats a false return from download as a refusal.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the components bound to it through its ServiceBinder.
 */
public interface AudioCacheApi
{
    void setItemFlag(String fromUri, boolean flag);

    void setItemStatusAt(String fromUri, int index, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemIndex(String fromUri, int index);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean deleteItem(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    boolean isSaved(String fromUri);

    String getFilePath(String fromUri);

    String getItemUri(String toPath);

    String getCacheDirectory();

    void selectCache(String filename);

    void mergeAndDelete(String filename);
}
