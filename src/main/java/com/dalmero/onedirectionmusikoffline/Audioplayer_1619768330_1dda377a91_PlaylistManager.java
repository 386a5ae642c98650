/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one intent at a
 * time. Each outcome is reported through local broadcasts and recorded as a status in private
 * shared preferences, which the static isLoading, isSaving and isExpanding helpers read. Load
 * reads a file with Playlist.PlaylistLoader, checks its age, builds the playlist and keeps it in
 * the static currentPlaylist. Expand adds tracks from string-array resources to currentPlaylist
 * through Playlist.PlaylistExpander and can save the result, while save writes currentPlaylist to
 * a file. Cancel intents are handled first in onStartCommand on the main thread, so they can stop
 * the loader or expander while other work is still running.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1619768330_1dda377a91_PlaylistManager
  extends IntentService
{
  private static final String BROADCAST_ACTIONS_PREFIX = "com.dalmero.onedirectionmusikoffline.Audioplayer_1619768330_1dda377a91.PlaylistManager.broadcast.";
  /**
   * Action names are built from this prefix, and getActionPrefix exposes it to callers.
   */
  private static final String KEY_PREFIX = "com.dalmero.onedirectionmusikoffline.Audioplayer_1619768330_1dda377a91.PlaylistManager.";
  private static final String ACTIONS_PREFIX = KEY_PREFIX + "action.";
  private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";
  private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";
  private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";
  private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTIONS_PREFIX + "ERROR";
  /**
   * Preference key that holds the status name, written by putStatus and read by readStatus.
   */
  private static final String STATUS_KEY = "STATUS";
  private static final String EXTRA_FILENAME = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RESOURCE = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RESOURCE = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESOURCE = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes it through setStatus while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by onStartCommand and checked by onHandleIntent on the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Holds the most recent loader, whether it is reading or saving, so onStartCommand and onDestroy
   * can mark it CANCELLED.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it is shared by every service instance and the static accessors; replaced after
   * each successful load or expand.
   */
  private static Playlist currentPlaylist;
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which needs a positive limit.
   * Load intents without this extra default to one day instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1619768330_1dda377a91_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader ends up
   * cancelled or finished. Each of the first three cases sets a matching status, and the last
   * leaves the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // The time is taken before the read, so the file's age is measured from when loading
        // started.
        long currentTimeMillis = System.currentTimeMillis();
        loader.load(this, filename);
        // Only a loader that is neither cancelled nor finished after load is built into a
        // playlist.
        if ((!loader.isCancelled()) && (!loader.isFinished()))
        {
          // The age is negative when the stored timestamp lies in the future. For example, with a
          // limit of 86,400,000 ms (one day), a file written two days earlier has an age of
          // 172,800,000 ms and is marked STALE.
          long fileAgeMillis = currentTimeMillis - loader.timestamp;
          // A positive maximum age marks older (or future-dated) files as stale.
          if ((maxAgeMillis > 0L) && ((fileAgeMillis < 0L) || (fileAgeMillis > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told first; onHandleIntent sends the broadcast afterwards.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Uses the same preferences file as putStatus and returns UNKNOWN when no status was ever
   * stored. valueOf throws if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalmero.onedirectionmusikoffline.Audioplayer_1619768330_1dda377a91.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    return KEY_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  public Audioplayer_1619768330_1dda377a91_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(Audioplayer_1619768330_1dda377a91_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Status is kept both in the field and in preferences, so other components can read it through
   * the static helpers.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus(STATUS_KEY, status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so the status is stored before any broadcast that follows.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.dalmero.onedirectionmusikoffline.Audioplayer_1619768330_1dda377a91.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * The current status name tells receivers which failure occurred; filename and playlist id are
   * added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    
    // EXPANDING counts as loading here and as saving in isSaving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method depends on this instance.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader is left alone while status is SAVING, so a write in progress is not cut off;
    // otherwise a loader that is loading or saving is marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (
      (loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (
      (expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Runs on the worker thread, one queued intent at a time.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading, so a built playlist is still discarded if any
          // flag is set. The expander checked here may be left over from an earlier expand.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells why loading failed, for example STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion works on whatever playlist was last loaded or expanded; without one it ends in
        // ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.playlistId;
          
          int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE, 
            0);
          int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 
            0);
          int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 
            0);
          int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 
            0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, but savePlaylist then rejects it with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && 
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          Resources resources;
          // A cancel that arrived before expansion started ends the intent here without touching
          // resources.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.playlistId);
            playlist = null;
            return;
          } else if ((playlist != null) && 
            ((resources = getResources()) != null))
          {
            // The expander takes the id and name from the current playlist, copies its other
            // metadata, and gets the four resource arrays as parallel inputs to expand.
            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResourceId);
              String[] titles = resources.getStringArray(titlesResourceId);
              String[] descriptions = resources.getStringArray(descriptionsResourceId);
              String[] trackTypes = resources.getStringArray(trackTypesResourceId);
              
              expander.description = playlist.description;
              expander.category = playlist.category;
              expander.artwork = playlist.artwork;
              expander.sortOrder = playlist.sortOrder;
              playlist = expander.expand(files, titles, descriptions, 
                trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Cancellation during expand takes priority over a built playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the expanded broadcast, so status goes from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves currentPlaylist; a null playlist or a missing filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {}
    }
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // Null or empty filenames and a null playlist are rejected before any loader is created.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field so that cancel paths can reach it, although onDestroy spares it
      // while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (IOException ioException)
        {
          ioException.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Runs on the main thread before an intent is queued, so a cancel can reach the loader or
   * expander while another intent is still being processed.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then does nothing with
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
