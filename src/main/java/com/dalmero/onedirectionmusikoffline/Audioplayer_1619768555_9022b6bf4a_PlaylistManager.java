/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a named file, expands the current playlist with track data from string-array resources, and
 * saves it. onHandleIntent dispatches on the action to loadPlaylist, expandPlaylist or
 * savePlaylist, which drive Playlist.PlaylistLoader and Playlist.PlaylistExpander. Results go out
 * as local broadcasts carrying the filename, the playlist id or the status name. The current
 * playlist is a static field shared by every instance. Each status change is stored both in a
 * field and in private SharedPreferences, so readStatus and the is... helpers can report it to
 * other components. Cancel intents act in onStartCommand, setting flags that the worker checks
 * after loading or expanding.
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

public class Audioplayer_1619768555_9022b6bf4a_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with getActionPrefix, so a receiver must filter on
     * these same full strings.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use getExtraPrefix, which differs from the action prefix, so readers of these
     * extras need these constants rather than the action prefix.
     */
    private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";

    /**
     * Preference key under which updateStatus stores the status as its enum name; readStatus
     * parses it back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Broadcast manager; used to broadcast intents to everyone listening within this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status of any current operation
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Is the current operation cancelled?
     */
    private volatile boolean cancelled;

    /**
     * Helper object for loading a playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Helper object for expanding a playlist
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a playlist loaded or expanded by one service instance stays available to later
     * instances and, through getCurrentPlaylist, to other classes; it is null until a load
     * succeeds.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, so the one-day default in
     * onHandleIntent applies only to load intents that lack this extra.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1619768555_9022b6bf4a_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Each id names a string-array resource. An empty filename turns off the save after expanding.
     */
    static Intent buildExpandIntent(Context context, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId, String filename,
                                    boolean saveAfterExpanding) {
        Intent i = new Intent(ACTION_EXPAND, null, context,
                Audioplayer_1619768555_9022b6bf4a_PlaylistManager.class);
        i.putExtra(EXTRA_FILES_RES_ID, filesResId);
        i.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        i.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return i;
    }


    public Audioplayer_1619768555_9022b6bf4a_PlaylistManager() {
        super("Audioplayer_1619768555_9022b6bf4a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a cancel
     * reaches a running load or expansion at once instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and reaches onHandleIntent later,
        // where it does nothing; cancelled is never reset, so it affects every later intent this
        // instance handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so destroying the service does not mark
        // a save as cancelled; a running or pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports it while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result is used: the cancel flag, a loader that reports
                    // finished, or a cancelled expander all give CANCELLED_LOADING, even when a
                    // playlist was built.
                    if (cancelled || (loader != null && loader.isFinished()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(i);
                        }
                        return;
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING; if the loader returned null without a status change it is
                        // still LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load must have succeeded
                // earlier in some instance; otherwise the error broadcast carries neither filename
                // nor id.
                Playlist playlist = Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = playlist.playlistId;
                // Missing resource ids default to 0 and are passed unchanged to getStringArray in
                // expandPlaylist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty filename and the flag; a null filename still passes
                // this test, and savePlaylist then rejects it with ERROR_SAVING and an error
                // broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist;
                // A cancel already received skips expansion entirely, and ends with its one error.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.playlistId);
                    expandedPlaylist = null;
                    return;
                } else {
                    expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descsResId, typesResId);
                }
                // A cancel that arrives during expansion is seen here through the expander, and
                // the built playlist is dropped without becoming current.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService is told of the expanded playlist before it becomes current and
                    // before the broadcast, and all of this happens before any save.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // savePlaylist reports its own outcome, so the expanded broadcast is already out
                // even if this save fails.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            // Saves whatever playlist is current; a null current playlist or a missing filename
            // ends in ERROR_SAVING.
            if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the loader is neither finished nor cancelled after load and the
     * file is new enough; every other path returns null, with status STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader reports finished or cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failedStatus = PlaylistStatus.UNKNOWN;
            try {
                // now is taken before load, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isFinished() && !loader.isCancelled()) {
                    long loadedAge = (now - loader.timestamp);
                    // Example: with maxAge 86,400,000 (one day), a timestamp 90,000,000 ms before
                    // now gives STALE, and a future timestamp gives a negative age, also STALE; a
                    // maxAge of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (loadedAge < 0 || loadedAge > maxAgeMilliSecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.build(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent's cancel
                        // check, so it can be told even when the load is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    return null;
                }
            } catch (FileNotFoundException e) {
                failedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN means no exception was caught, so the status is overwritten only on a caught
            // failure.
            if (failedStatus != PlaylistStatus.UNKNOWN) {
                updateStatus(failedStatus);
            }
        }
        return playlist;
    }

    private Playlist expandPlaylist(Playlist playlist, int audioResId, int titlesResId,
                                    int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                // The expander is kept in the field so onStartCommand and onDestroy can cancel it;
                // it keeps the original playlist's id and name, and the four source fields are
                // copied across before expand runs.
                expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                if (expander != null) {
                    String[] audioUris = res.getStringArray(audioResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] typeStrings = res.getStringArray(typesResId);
                    expander.fileSource = playlist.fileSource;
                    expander.titleSource = playlist.titleSource;
                    expander.descriptionSource = playlist.descriptionSource;
                    expander.trackTypeSource = playlist.trackTypeSource;
                    expandedPlaylist = expander.expand(audioUris, titles, descriptions, typeStrings).build();
                }
            }
        }
        return expandedPlaylist;
    }

    /**
     * Writes through a new loader wrapping the playlist, replacing the loader field; success
     * stores SAVED and sends the saved broadcast, and each failure stores ERROR_SAVING and sends
     * one error with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean problem = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            problem = true;
            updateStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    problem = true;
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                }
            }
        }
        if (problem) {
            sendError(filename, null);
        }
    }

    /**
     * Each change goes to the volatile field, read by sendError and onDestroy, and to
     * SharedPreferences through commit, which writes synchronously before returning.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    public static String getActionPrefix() {
        return "com.dalmero.onedirectionmusikoffline.Audioplayer_1619768555_9022b6bf4a.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.";
    }

    private void sendPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the preferences file name must match the one
     * saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
                "com.dalmero.onedirectionmusikoffline.Audioplayer_1619768555_9022b6bf4a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the last stored status, which outlives the service instance that wrote it.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.dalmero.onedirectionmusikoffline.Audioplayer_1619768555_9022b6bf4a.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor sharedPrefsEditor;
            sharedPrefsEditor = preferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, statusValue.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers update the status first; filename and playlist id
     * are added only when non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}
