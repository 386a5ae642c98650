package com.dalmero.onedirectionmusikoffline;

/**
 * The audio cache's entry for one URI: its download status, whether its file is saved, the path
 * of that file and its index.
 */
public class CacheItem
{
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public boolean saved;
    public String path = "";
    public int index = -1;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
