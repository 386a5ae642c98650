/*
 * Shows the playlist's tracks in a two-column list, labelling tracks whose file the audio cache
 * has saved as offline. onCreate registers for playlist and cache broadcasts, binds
 * AudioCacheService and asks the playlist manager to load the saved playlist; without one, the
 * receiver builds one from resources and requests an expand. A tap hands the track's URI to a
 * Downloader, which answers through TrackDownloadCallback. A long-press reads tags from the saved
 * file on a background thread and shows them in dialog 2, with progress dialog 3 meanwhile; the
 * trackInfo fields carry values from the callbacks into onCreateDialog.
 */
package com.dalmero.onedirectionmusikoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: the playlist's tracks in a grid. A tap downloads a track for offline use, a
 * long-press shows its info (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1619768555_9022b6bf4a extends AppCompatActivity {
    /**
     * Passed to both the load request and the expand request.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Selected on the service as soon as it connects.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    private static final String PLAYLIST_ID = "default";
    /**
     * Playlist broadcasts are this prefix plus PLAYLIST_LOADED, PLAYLIST_EXPANDED or
     * PLAYLIST_NOT_LOADED.
     */
    private static final String PLAYLIST_BROADCAST =
            Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getActionPrefix() + "broadcast.";
    private static final int MENU_SETTINGS = 1;

    /**
     * Set only by TrackDownloadCallback for codes -3 and -1, then copied into errorView.
     */
    String lastErrorMessage;
    /**
     * These fields are set by TrackInfoDialogCallback or TrackInfoFallback just before
     * showDialog(2), and onCreateDialog reads them when it builds dialog 2.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoDetails;
    String trackInfoPath;
    boolean trackInfoShown;

    /**
     * Null until the service connects and again after it disconnects; every use in this class
     * checks for null first.
     */
    private AudioCacheApi audioCache;
    /**
     * Built on connect, so taps before that do nothing.
     */
    private Downloader downloader;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView errorView;
    // The track whose info is being read; a result for any other track is dropped
    private AudioItem trackInfoRequest;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The generic cast cannot be checked at run time, hence the suppression.
            audioCache = ((ServiceBinder<AudioCacheApi>) service).getService();
            // The cache file is selected before the downloader is built on this service.
            audioCache.selectCache(AUDIO_CACHE_FILENAME);
            downloader = new Downloader(Audioplayer_1619768555_9022b6bf4a.this, audioCache);
            // Rows are rebound so offline labels reflect the connected cache.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later taps and long-presses take their no-service paths.
            audioCache = null;
            downloader = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist: build it from the resources and save it
                Audioplayer_1619768555_9022b6bf4a_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
                // The resource arrays are expanded into the playlist just made current. If the
                // manager then broadcasts PLAYLIST_EXPANDED, the last branch fills the list.
                startService(Audioplayer_1619768555_9022b6bf4a_PlaylistManager.buildExpandIntent(
                        context, R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_track_types,
                        PLAYLIST_FILENAME, true));
            } else if (AudioCacheService.BROADCAST_LOADED.equals(action)) {
                // Saved flags may have changed, so every row's label is rebound.
                adapter.notifyDataSetChanged();
            } else {
                // The remaining actions are PLAYLIST_LOADED and PLAYLIST_EXPANDED. Both replace
                // the list with the manager's current playlist, and clearing first keeps tracks
                // from being added twice.
                tracks.clear();
                tracks.addAll(Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        errorView = findViewById(R.id.error_message);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        // Each broadcast adds CATEGORY_DEFAULT, and a filter only matches an intent whose
        // categories it all lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before binding and loading, so no reply can arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        // The answer comes back as one of the playlist broadcasts registered above.
        startService(Audioplayer_1619768555_9022b6bf4a_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate, so neither the receiver nor the connection
        // outlives the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void downloadTrack(AudioItem audioItem) {
        // Before the service connects there is no downloader, and the tap is ignored.
        if (downloader == null) {
            return;
        }
        final TrackDownloadCallback result = new TrackDownloadCallback(this, audioItem);
        // The anonymous callback forwards to TrackDownloadCallback and adds the error view update
        // after it has decided whether to record the message.
        downloader.download(audioItem.path, new Downloader.DownloadCallback() {
            @Override
            public void onResult(TrackResult trackResult) {
                result.onResult(trackResult);
            }

            @Override
            public void onError(String errorMessage, int responseCode) {
                result.onError(errorMessage, responseCode);
                // For codes other than -3 and -1, lastErrorMessage still holds an earlier message,
                // or null, which leaves the view empty.
                errorView.setText(lastErrorMessage);
            }
        });
    }

    private void showTrackInfo(final AudioItem audioItem) {
        // Remembered first, so a reply for an earlier long-press can be recognised and dropped.
        trackInfoRequest = audioItem;
        // Shown at once; the fallback, the dialog callback and the error toast each remove it.
        showDialog(3);
        // Without a bound service or a saved file there are no tags to read, so the fallback runs
        // at once on the UI thread.
        if (audioCache == null || !audioCache.isSaved(audioItem.path)) {
            new TrackInfoFallback(this, audioItem).run();
            return;
        }
        // The path is looked up here, so the worker thread never touches audioCache.
        final String path = audioCache.getFilePath(audioItem.path);
        new Thread(() -> {
            TrackInfo read;
            try {
                read = TrackInfo.read(path);
            } catch (RuntimeException | IOException ex) {
                // A failed read becomes null and is reported with a toast instead of ending the
                // worker with an exception.
                read = null;
            }
            final TrackInfo trackInfo = read;
            // Results go back to the UI thread, where dialogs and trackInfoRequest are handled.
            runOnUiThread(() -> {
                // A newer long-press, or a request already answered and cleared to null, makes
                // this result stale. For example, long-press A then B: A's late result sees B and
                // returns.
                if (trackInfoRequest != audioItem) {
                    return;
                }
                if (trackInfo != null) {
                    new TrackInfoDialogCallback(this, audioItem).onTrackInfo(trackInfo);
                } else {
                    new TrackInfoErrorToast(this).run();
                }
            });
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the trackInfo fields at creation; removing dialog 2 before each show makes it
        // pick up the new values.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(getString(R.string.track_info, trackInfoArtist, trackInfoAlbum,
                            trackInfoGenre, trackInfoDetails, trackInfoPath))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    // The track is downloaded: its row shows it as offline
    static void onTrackDownloaded(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem,
                                  TrackResult trackResult) {
        // AudioItem does not override equals, so indexOf matches the same object. If the list was
        // replaced since the tap, the index is -1 and no row is refreshed.
        int position = outer.tracks.indexOf(audioItem);
        if (position >= 0) {
            outer.adapter.notifyItemChanged(position);
        }
    }

    // Details of the track's downloaded file, if it has one
    static void fillTrackFileDetails(Audioplayer_1619768555_9022b6bf4a outer) {
        AudioCacheApi audioCache = outer.audioCache;
        // Leaves trackInfoDetails as the caller set it when there is no service or the file is not
        // saved.
        if (audioCache != null && audioCache.isSaved(outer.trackInfoPath)) {
            String file = audioCache.getFilePath(outer.trackInfoPath);
            // Size in whole KiB by integer division, e.g. 5,000,000 bytes gives 4882.
            outer.trackInfoDetails = outer.getString(R.string.track_file_details, file,
                    new File(file).length() / 1024);
        }
    }

    // The track info request is answered
    static void clearTrackInfoRequest(Audioplayer_1619768555_9022b6bf4a outer) {
        outer.trackInfoRequest = null;
    }

    // Dialog 2 is built again with the new track info when it is shown next
    static void removeTrackInfoDialog(Audioplayer_1619768555_9022b6bf4a outer) {
        outer.removeDialog(2);
    }

    // Hands a download's answer to the player
    static final class TrackDownloadCallback implements Downloader.DownloadCallback {
        final Audioplayer_1619768555_9022b6bf4a outer;
        final AudioItem audioItem;

        TrackDownloadCallback(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            onTrackDownloaded(outer, audioItem, trackResult);
        }

        @Override
        public final void onError(String errorMessage, int responseCode) {
            // Only response codes -3 and -1 record the message. Any other code leaves lastErrorMessage
            // unchanged.
            if ((responseCode == -3) || (responseCode == -1)) {
                // Downloader sends -3 when the cache refuses the download and -1 on the cache's
                // ERROR broadcast.
                outer.lastErrorMessage = errorMessage;
            }
        }
    }

    // Shows the tags read from the track's file in dialog 2
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audioplayer_1619768555_9022b6bf4a outer;
        final AudioItem audioItem;

        TrackInfoDialogCallback(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown below.
            outer.removeDialog(3);

            // With the request cleared, any further result for this long-press fails the check in
            // showTrackInfo and is dropped.
            clearTrackInfoRequest(outer);
            outer.trackInfoTitle = audioItem.title;
            // A null trackInfo blanks the artist, album and genre so values from an earlier track are not
            // shown.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoGenre = trackInfo.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            // Reset before fillTrackFileDetails, which overwrites it only when the file is saved.
            outer.trackInfoDetails = "";
            // Must be set before fillTrackFileDetails, which looks the file up by trackInfoPath.
            outer.trackInfoPath = audioItem.path;
            fillTrackFileDetails(outer);
            // trackInfoShown is set before showDialog(2) is called.
            outer.trackInfoShown = true;
            // Drops any dialog 2 built earlier, so onCreateDialog rebuilds it from the fields just
            // set.
            removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1619768555_9022b6bf4a outer;
        final AudioItem audioItem;

        TrackInfoFallback(Audioplayer_1619768555_9022b6bf4a outer, AudioItem audioItem) {
            this.outer = outer;
            this.audioItem = audioItem;
        }

        /**
         * The fallback path when no track info is available: dialog 3 is removed and dialog 2 is shown
         * with only the title and path filled in.
         */
        public final void run() {
            // Runs straight after showDialog(3) in showTrackInfo, so the progress dialog is
            // removed at once.
            outer.removeDialog(3);

            clearTrackInfoRequest(outer);

            removeTrackInfoDialog(outer);

            outer.trackInfoTitle = audioItem.title;
            // These fields are blanked so values from an earlier track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoDetails = "";
            outer.trackInfoPath = audioItem.path;
            // This fallback runs when the service is absent or reports the file unsaved, and in
            // those cases the details stay empty.
            fillTrackFileDetails(outer);
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }
    }

    // The track's file could not be read
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1619768555_9022b6bf4a outer;

        TrackInfoErrorToast(Audioplayer_1619768555_9022b6bf4a outer) {
            this.outer = outer;
        }

        public final void run() {
            outer.removeDialog(3);
            // Dismisses dialog 3 and shows a long toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(
                    android.R.layout.simple_list_item_2, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Looked up at bind time, so the row shows whatever track now sits at this position.
            final AudioItem audioItem = tracks.get(position);
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(audioItem.title);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(
                    audioCache != null && audioCache.isSaved(audioItem.path)
                            ? getString(R.string.offline) : audioItem.description);
            // Listeners are set on every bind, so a recycled row acts on its current track.
            holder.itemView.setOnClickListener(view -> downloadTrack(audioItem));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(audioItem);
                // Returning true consumes the long-press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
