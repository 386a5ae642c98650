package com.dalmero.onedirectionmusikoffline;

/**
 * Told of each status change of an audio cache item, keyed by its URI.
 */
public interface StatusListener
{
    void onStatus(String key, CacheItem.CacheStatus status);
}
