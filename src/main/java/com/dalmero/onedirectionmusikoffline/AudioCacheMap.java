package com.dalmero.onedirectionmusikoffline;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI. It keeps at most its capacity of items: past it the least
 * recently used item goes, and its saved file is deleted and reported through the DeleteCallback.
 * Synchronized, as the cache's services read and write maps on their worker threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap AUDIO_CACHE_MAP_EMPTY = new AudioCacheMap(0, null);

    // Told of each status change
    public volatile StatusListener statusCallback;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;

    // In access order, so the eldest item is the least recently used
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if(size()<=capacity) { return false; }
            CacheItem item = eldest.getValue();
            DeleteCallback callback = deleteCallback;
            if(item.saved && item.path.length()>0)
            {
                boolean deleted = new File(item.path).delete();
                if(callback!=null) { callback.onDeleted(eldest.getKey(), item.path, deleted); }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if(item==null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean getCached(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized boolean getSaved(String uri)
    {
        CacheItem item = items.get(uri);
        return item!=null && item.saved;
    }

    public synchronized void setSaved(String uri, boolean saved)
    {
        item(uri).saved = saved;
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        return (item!=null) ? item.status : CacheItem.CacheStatus.READY;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status)
    {
        synchronized(this) { item(uri).status = status; }
        StatusListener listener = statusCallback;
        if(listener!=null) { listener.onStatus(uri, status); }
    }

    public void setStatus(String uri, int index, CacheItem.CacheStatus status)
    {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    public synchronized void setIndex(String uri, int index)
    {
        item(uri).index = index;
    }

    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return (item!=null) ? item.path : "";
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    /**
     * A file in the cache folder named from the URI, every character other than a letter, digit,
     * '.', '_' or '-' replaced by '_'.
     */
    public String getTempPath(String uri)
    {
        return new File(getCacheFolder(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    public String getCacheFolder()
    {
        return new File(MusicApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return (item!=null) ? item : CacheItem.empty();
    }

    /**
     * The URI whose item has the given path, or "" if none has.
     */
    public synchronized String getUri(String path)
    {
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if(entry.getValue().path.equals(path)) { return entry.getKey(); }
        }
        return "";
    }

    public synchronized void put(String uri, CacheItem item)
    {
        items.put(uri, item);
    }

    /**
     * A copy of the items, least recently used first.
     */
    public synchronized Map<String, CacheItem> snapshot()
    {
        return new LinkedHashMap<>(items);
    }

    /**
     * Adds the other map's items whose URIs this map lacks.
     */
    public void putAllPreserveExisting(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                if(!items.containsKey(entry.getKey())) { items.put(entry.getKey(), entry.getValue()); }
            }
        }
    }
}
