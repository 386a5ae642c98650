/*
 * Robolectric tests of the player activity's track list: building it from resources on the first
 * run, loading a saved playlist on later runs, downloading a tapped track for offline use, and
 * showing track info on a long press. Each test creates a ServiceHost bound to AudioCacheService,
 * starts the activity through start(), and calls host.settle() after each action, so started
 * services, worker threads and AsyncTasks finish before anything is asserted. savePlaylist writes
 * a playlist pointing at a local TrackServer into the activity's playlist file before the activity
 * starts, so the activity loads that file instead of the resource playlist.
 */
package com.dalmero.onedirectionmusikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // Binding makes the activity's bindService for AudioCacheService receive the binder of the
        // host's single instance, so host.service(AudioCacheService.class) later inspects the same
        // object the activity used.
        host = new ServiceHost().bind(AudioCacheService.class);
    }

    private ActivityController<Audioplayer_1619768555_9022b6bf4a> start() throws Exception {
        ActivityController<Audioplayer_1619768555_9022b6bf4a> controller =
                Robolectric.buildActivity(Audioplayer_1619768555_9022b6bf4a.class).setup();
        // Setup only starts the work; settling lets the playlist load or expand and its broadcasts
        // complete before rows are read.
        host.settle();
        return controller;
    }

    private static View row(Activity player, int position) {
        RecyclerView trackList = player.findViewById(R.id.track_list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so asking
        // for such a row fails here with a NullPointerException.
        return trackList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity player, int position, int textId) {
        return ((TextView) row(player, position).findViewById(textId)).getText().toString();
    }

    private static int rowCount(Activity player) {
        return ((RecyclerView) player.findViewById(R.id.track_list)).getAdapter().getItemCount();
    }

    /** Saves a playlist of a track served by the server and one that it answers with 404. */
    private String[] savePlaylist(TrackServer server) throws Exception {
        // "/missing.mp3" contains "missing", so TrackServer answers it with 404, while "/one.mp3"
        // gets 200 with its own path as the body.
        String[] files = {server.url("/one.mp3"), server.url("/missing.mp3")};
        // The types array is empty, so the expander fills both types with "" (see the expander
        // test); the loader then writes the playlist under the activity's file name in the app's
        // files directory.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("default", "Test").expand(files,
                new String[]{"One", "Missing"}, new String[]{"first", "second"}, new String[0]).build())
                .save(host.app, Audioplayer_1619768555_9022b6bf4a.PLAYLIST_FILENAME);
        return files;
    }

    private static String latestMessage() {
        // String.valueOf turns a null message into "null" instead of throwing, so await can poll
        // before a dialog has its message.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times at 10 ms each, about five seconds, and then returns silently,
        // leaving the following assertion to report the failure; idling the main looper each round
        // delivers results posted from background threads.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstRunBuildsThePlaylistFromResourcesAndLaterRunsLoadIt() throws Exception {
        Activity player = start().get();
        // With no playlist file yet, the three resource tracks are shown.
        assertEquals(3, rowCount(player));
        assertEquals("Track One", text(player, 0, android.R.id.text1));
        assertEquals("The first track", text(player, 0, android.R.id.text2));
        // The first run writes the playlist it built, which is what makes later runs load instead
        // of rebuild.
        assertTrue(host.app.getFileStreamPath(Audioplayer_1619768555_9022b6bf4a.PLAYLIST_FILENAME).exists());

        // The server is closed right after saving, because this test only needs the file, not any
        // download.
        try (TrackServer server = new TrackServer()) {
            savePlaylist(server);
        }
        // The second start finds the saved file and shows its 2 tracks instead of the 3 from
        // resources.
        player = start().get();
        assertEquals(2, rowCount(player));
        assertEquals("Missing", text(player, 1, android.R.id.text1));
    }

    @Test
    public void tapDownloadsTheTrackAndShowsItOffline() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String[] files = savePlaylist(server);
            ActivityController<Audioplayer_1619768555_9022b6bf4a> controller = start();
            // The click downloads "/one.mp3" through the cache service, and settling waits for the
            // download to finish.
            row(controller.get(), 0).performClick();
            host.settle();
            assertEquals("Offline", text(controller.get(), 0, android.R.id.text2));
            assertTrue(host.service(AudioCacheService.class).isSaved(files[0]));

            // Recreating the activity checks that "Offline" comes from the cache service's saved
            // state, not from the old activity's views.
            controller.recreate();
            host.settle();
            assertEquals("Offline", text(controller.get(), 0, android.R.id.text2));
            row(controller.get(), 1).performClick();
            host.settle();
            // Row 1 points at the 404 path, so the shown error includes the status code.
            assertTrue(((TextView) controller.get().findViewById(R.id.error_message)).getText().toString().contains("404"));
        }
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        try (TrackServer server = new TrackServer()) {
            String[] files = savePlaylist(server);
            Activity player = start().get();
            // This track was never downloaded, so the dialog is built from playlist data alone:
            // its title is the track title and its message ends with the remote path.
            row(player, 1).performLongClick();
            AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Missing", shadowOf(fallback).getTitle().toString());
            assertTrue(shadowOf(fallback).getMessage().toString().endsWith("Path: " + files[1]));

            row(player, 0).performClick();
            host.settle();
            String path = host.service(AudioCacheService.class).getFilePath(files[0]);
            // The shadow retriever answers per data source, so metadata is registered for the
            // cached file's local path, not for the URL.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
            row(player, 0).performLongClick();
            // Info for a saved track arrives asynchronously, so await idles the main looper until
            // a dialog with the artist appears.
            await(() -> latestMessage().contains("The Artist"));
            assertTrue(latestMessage().startsWith("Artist: The Artist\nAlbum: The Album\nGenre: Pop\nDetails: " + path));

            // Making the retriever throw for that path replaces the dialog with an error toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
            row(player, 0).performLongClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        }
    }
}
