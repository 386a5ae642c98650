/*
 * Robolectric tests that run both playlist manager services through the same scenarios: load,
 * expand, save, cancel, status queries, plus the playlist loader and expander on their own. The
 * static helpers pick a manager's static methods by comparing its class with M1555, because the
 * two classes offer these jobs under partly different method names. run registers a receiver for
 * the manager's five broadcast actions, starts the intent through the app, settles the ServiceHost
 * and returns each broadcast summarized as its last action segment plus any status extra. Tests
 * loop over MANAGERS in one host, so files written for the first manager are still there for the
 * second; setCurrent keeps only one manager's current playlist set at a time.
 */
package com.dalmero.onedirectionmusikoffline;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Both playlist managers have the same jobs, each on its own actions and preference file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every helper branches on identity with this class; any other class in MANAGERS takes the
     * other branch.
     */
    private static final Class<?> M1555 = Audioplayer_1619768555_9022b6bf4a_PlaylistManager.class;
    private static final Class<?>[] MANAGERS = {M1555, Audioplayer_1619768330_1dda377a91_PlaylistManager.class};
    /**
     * Each extra key is this prefix followed by a name such as "FILENAME" or "MAX_AGE_MILLISECS".
     */
    private static final String EXTRA = "com.dalmero.onedirectionmusikoffline.PlaylistManager.extra.";

    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        host = new ServiceHost();
    }

    private static String prefix(Class<?> manager) {
        return manager == M1555 ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getActionPrefix()
                : Audioplayer_1619768330_1dda377a91_PlaylistManager.getActionPrefix();
    }

    private static Playlist current(Class<?> manager) {
        return manager == M1555 ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1619768330_1dda377a91_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(Class<?> manager, Playlist playlist) {
        // Clearing the other manager's current playlist keeps it from carrying into assertions on
        // this one.
        Audioplayer_1619768555_9022b6bf4a_PlaylistManager.setCurrentPlaylist(manager == M1555 ? playlist : null);
        Audioplayer_1619768330_1dda377a91_PlaylistManager.setCurrentPlaylist(manager == M1555 ? null : playlist);
    }

    private PlaylistStatus status(Class<?> manager) {
        return manager == M1555 ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.readStatus(host.app)
                : Audioplayer_1619768330_1dda377a91_PlaylistManager.readStatus(host.app);
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // The action is the manager's prefix, then "action.", then the name, e.g. "action.SAVE";
        // naming the manager class explicitly lets settle find the class from the component and
        // deliver the start.
        return new Intent(prefix(manager) + "action." + action, null, host.app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Each class builds its own load intent, through buildLoadIntent or createLoadIntent
     * respectively.
     */
    private Intent load(Class<?> manager, String filename) {
        return manager == M1555 ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.buildLoadIntent(host.app, filename)
                : Audioplayer_1619768330_1dda377a91_PlaylistManager.createLoadIntent(host.app, filename);
    }

    private Intent expand(Class<?> manager, String filename) {
        // Four resource arrays are named and saving is requested, so a successful expand
        // broadcasts PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        return intent(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent and returns the manager's broadcasts, summarized. */
    private List<String> run(Class<?> manager, Intent intent) throws Exception {
        String broadcast = prefix(manager) + "broadcast.";
        // The receiver is registered before the service starts, so broadcasts sent while settle
        // runs the main looper all land in the returned list.
        List<Intent> received = host.record(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        host.app.startService(intent);
        host.settle();
        return ServiceHost.summary(received);
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Name");
        // Both fields get the same value, so the check after expanding passes whichever of the two
        // a manager carries over.
        expander.fileSource = "source";
        expander.category = "source";
        return expander.expand(new String[]{"http://localhost:8000/a.mp3"}, new String[]{"A"},
                new String[]{"About A"}, new String[]{"audio/mpeg"}).build();
    }

    @Test
    public void loadReportsFreshStaleMissingAndErrors() throws Exception {
        for (Class<?> manager : MANAGERS) {
            // Written straight through PlaylistLoader, so the manager's load path is tested
            // against a file it did not save itself.
            new Playlist.PlaylistLoader(playlist("saved")).save(host.app, "saved.json");
            assertEquals(singletonList("PLAYLIST_LOADED"), run(manager, load(manager, "saved.json")));
            assertEquals("A", current(manager).tracks.get(0).title);
            // Loading shares the very same Playlist object with AudioService.playlist rather than
            // a copy.
            assertSame(current(manager), AudioService.playlist);
            assertEquals(PlaylistStatus.FRESH, status(manager));

            // Backdating by 90,000,000 ms (25 hours) exceeds the 86,400,000 ms (24 hour) limit
            // passed next, giving STALE; the load just before, with no limit, accepted the file.
            host.app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 90000000L);
            assertEquals(singletonList("PLAYLIST_NOT_LOADED STALE"), run(manager,
                    load(manager, "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
            assertEquals(singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager, load(manager, "none.json")));
            // An empty filename counts as a loading error, not as a missing file.
            assertEquals(singletonList("ERROR ERROR_LOADING"), run(manager, load(manager, "")));
        }
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSaves() throws Exception {
        for (Class<?> manager : MANAGERS) {
            setCurrent(manager, null);
            // Expanding builds on the current playlist, so with none set it reports
            // ERROR_EXPANDING.
            assertEquals(singletonList("ERROR ERROR_EXPANDING"), run(manager, expand(manager, "list.json")));

            setCurrent(manager, playlist("base"));
            // Expanding keeps the base's id and source field but replaces its single track with
            // the three from the resource arrays.
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, expand(manager, "list.json")));
            Playlist expanded = current(manager);
            assertSame(expanded, AudioService.playlist);
            assertEquals("base", expanded.playlistId);
            // The first manager carries over fileSource and the second carries over category.
            assertEquals("source", manager == M1555 ? expanded.fileSource : expanded.category);
            assertEquals(asList(host.app.getResources().getStringArray(R.array.playlist_titles)),
                    asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title, expanded.tracks.get(2).title));
            assertEquals(PlaylistStatus.SAVED, status(manager));

            // Clearing and loading again checks that the saved list.json holds all three expanded
            // tracks with the same paths.
            setCurrent(manager, null);
            run(manager, load(manager, "list.json"));
            assertEquals(expanded.tracks.get(2).path, current(manager).tracks.get(2).path);
            assertEquals(3, current(manager).tracks.size());
        }
    }

    @Test
    public void saveNeedsACurrentPlaylistAndAFilename() throws Exception {
        for (Class<?> manager : MANAGERS) {
            setCurrent(manager, null);
            // Saving fails both without a current playlist and with an empty filename; only the
            // third call has both.
            assertEquals(singletonList("ERROR ERROR_SAVING"), run(manager, intent(manager, "SAVE", "s.json")));
            setCurrent(manager, playlist("saved"));
            assertEquals(singletonList("ERROR ERROR_SAVING"), run(manager, intent(manager, "SAVE", "")));
            assertEquals(singletonList("PLAYLIST_SAVED"), run(manager, intent(manager, "SAVE", "s.json")));
            assertEquals(PlaylistStatus.SAVED, status(manager));
            assertTrue(host.app.getFileStreamPath("s.json").exists());
        }
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        for (Class<?> manager : MANAGERS) {
            new Playlist.PlaylistLoader(playlist("saved")).save(host.app, "saved.json");
            setCurrent(manager, playlist("base"));
            // CANCEL broadcasts nothing itself; its effect shows in the load and expand that
            // follow, which report cancellation.
            assertEquals(0, run(manager, intent(manager, "CANCEL", null)).size());
            assertEquals(singletonList("ERROR CANCELLED_LOADING"), run(manager, load(manager, "saved.json")));
            assertEquals("ERROR CANCELLED_EXPANDING", run(manager, expand(manager, "list.json")).get(0));
            // The cancelled expand left the base playlist with its single track.
            assertEquals(1, current(manager).tracks.size());
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        for (Class<?> manager : MANAGERS) {
            // A manager's preference file is named after its action prefix without the prefix's
            // last character.
            String preferences = prefix(manager).substring(0, prefix(manager).length() - 1);
            for (PlaylistStatus stored : PlaylistStatus.values()) {
                host.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit()
                        .putString("STATUS", stored.name()).commit();
                boolean m1555 = manager == M1555;
                assertEquals(stored, status(manager));
                // For every stored status, each query must be true for exactly the statuses
                // listed; the second manager's isLoading and isSaving match the same statuses as
                // the first's isLoadingOrExpanding and isSavingOrExpanding.
                assertEquals(stored == PlaylistStatus.EXPANDING, m1555
                        ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.isExpanding(host.app)
                        : Audioplayer_1619768330_1dda377a91_PlaylistManager.isExpanding(host.app));
                assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, m1555
                        ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.isLoadingOrExpanding(host.app)
                        : Audioplayer_1619768330_1dda377a91_PlaylistManager.isLoading(host.app));
                assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, m1555
                        ? Audioplayer_1619768555_9022b6bf4a_PlaylistManager.isSavingOrExpanding(host.app)
                        : Audioplayer_1619768330_1dda377a91_PlaylistManager.isSaving(host.app));
            }
        }
    }

    @Test
    public void emptyFileFinishesTheLoaderWithoutAPlaylist() throws Exception {
        // Creates a zero-byte file.
        new FileOutputStream(host.app.getFileStreamPath("empty.json")).close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "empty.json");
        // An empty file finishes the loader with no playlist, and the manager reports that as
        // CANCELLED_LOADING, the same as an explicit cancel.
        assertTrue(loader.isFinished());
        assertNull(loader.build(host.app));
        assertEquals(singletonList("ERROR CANCELLED_LOADING"), run(M1555, load(M1555, "empty.json")));
    }

    @Test
    public void expanderFillsShortArraysAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
        // Arrays shorter than files are padded with "": the second track has path "b" and type
        // "t2", but titles has one entry and descriptions none, so both are "".
        Playlist playlist = expander.expand(new String[]{"a", "b"}, new String[]{"A"}, new String[0],
                new String[]{"t1", "t2"}).build();
        AudioItem second = playlist.tracks.get(1);
        assertEquals(asList("b", "", "", "t2"), asList(second.path, second.title, second.description, second.type));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "Name");
        // Cancelling before expand means no tracks are built, and the cancelled flag stays set
        // afterwards.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[]{"a"}, new String[0], new String[0], new String[0]).build().tracks.size());
        assertTrue(cancelled.isCancelled());
    }
}
