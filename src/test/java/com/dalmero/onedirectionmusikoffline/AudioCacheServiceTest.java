/*
 * Exercises AudioCacheService through the AudioCacheApi that its binder hands out, against tracks
 * served by a local TrackServer. Most tests start with selectCache followed by settle, so a cache
 * file is current. The tests compare the summary of lists returned by host.record with expected
 * broadcast names. Every request that starts a service is followed by settle before its results
 * are checked. AudioCacheMap and FileDownloader are also tested directly.
 */
package com.dalmero.onedirectionmusikoffline;

import static com.dalmero.onedirectionmusikoffline.AudioCacheService.BROADCAST_DELETED;
import static com.dalmero.onedirectionmusikoffline.AudioCacheService.BROADCAST_DOWNLOADED;
import static com.dalmero.onedirectionmusikoffline.AudioCacheService.EXTRA_FROM_URI;
import static com.dalmero.onedirectionmusikoffline.AudioCacheService.EXTRA_TIMESTAMP;
import static com.dalmero.onedirectionmusikoffline.CacheItem.CacheStatus.ERROR;
import static com.dalmero.onedirectionmusikoffline.CacheItem.CacheStatus.QUEUED;
import static com.dalmero.onedirectionmusikoffline.ServiceHost.summary;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FILE_DOWNLOADER = "com.dalmero.onedirectionmusikoffline.FileDownloader.";
    private static final String A = "http://localhost:8000/a.mp3";
    private static final String B = "http://localhost:8000/b.mp3";

    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheApi api;
    private final TrackServer server = new TrackServer();

    /**
     * An explicit constructor is where Java lets an instance field initializer, such as the
     * TrackServer one, declare checked exceptions.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        host = new ServiceHost();
        service = host.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, and its service is the api. The cast is unchecked, which
        // is why the method suppresses that warning.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(null)).getService();
    }

    @After
    public void tearDown() {
        // JUnit creates a new instance for each test, so each test gets its own server, and
        // closing it here frees it for the next test.
        server.close();
    }

    private void start(Intent intent) throws Exception {
        host.app.startService(intent);
        host.settle();
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    /**
     * Requests a download with both flags false and no PendingIntent, then settles, so the
     * returned URI has already finished downloading or failing.
     */
    private String download(String path) throws Exception {
        String uri = server.url(path);
        api.download(uri, false, false, null);
        host.settle();
        return uri;
    }

    @Test
    public void downloadSavesTheTrackAndRemembersIt() throws Exception {
        api.selectCache("cache.json");
        host.settle();
        List<Intent> received = host.record(AudioCacheService.BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        String uri = server.url("/a.mp3");
        assertTrue(api.download(uri, false, true,
                PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
        // This is read before settle, so the service is already in the foreground when download
        // returns.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        host.settle();

        // The statuses arrive in the order QUEUED, DOWNLOADING, DOWNLOADED, and the DOWNLOADED
        // broadcast comes after all of them.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED"), summary(received));
        assertArrayEquals(TrackServer.body("/a.mp3"), Files.readAllBytes(new File(api.getFilePath(uri)).toPath()));
        assertTrue(api.isSaved(uri));
        assertEquals(uri, api.getItemUri(api.getFilePath(uri)));
        assertEquals(api.getCacheDirectory(), new File(api.getFilePath(uri)).getParent());
        // The first broadcast sent through the app is the "autoplay" PendingIntent passed to
        // download.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.readCache(host.app, "cache.json").getSaved(uri));

        received.clear();
        assertTrue(api.download(uri, false, false, null));
        host.settle();
        // A second request for a saved URI goes straight to READY and ALREADY_IN_CACHE, without
        // downloading again.
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), summary(received));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAndMissingTracksEndInError() throws Exception {
        for (String path : asList("/page.html", "/missing.mp3")) {
            // A new recording is made on each pass, so get(0) is the error for this path.
            List<Intent> errors = host.record(AudioCacheService.BROADCAST_ERROR);
            String uri = download(path);
            assertEquals(ERROR, api.getItem(uri).status);
            // The expected texts match the messages FileDownloader builds for a rejected content
            // type and for an HTTP status of 400 or more.
            assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)
                    .contains(path.endsWith(".html") ? "text/html" : "404"));
            assertFalse(api.isSaved(uri));
            assertFalse(new File(api.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = server.url("/slow.mp3");
        api.download(uri, false, false, null);
        // The cancel is made before settle, while the request is still queued. Neither the final
        // file nor its ".part" file may remain.
        api.cancelDownload(uri);
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, api.getItem(uri).status);
        assertFalse(new File(api.getFilePath(uri)).exists());
        assertFalse(new File(api.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = download("/a.mp3");
        String path = api.getFilePath(uri);
        List<Intent> deleted = host.record(BROADCAST_DELETED);
        start(intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
        assertFalse(new File(path).exists());
        // The DELETED broadcast carries the removed file's path in EXTRA_TO_PATH.
        assertEquals(path, deleted.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(api.isSaved(uri));
    }

    private static void writeCache(ServiceHost host, String filename, String savedUri) throws Exception {
        // The map has a capacity of 10 and no deletion listener, and one URI is marked saved
        // before the map is written.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setSaved(savedUri, true);
        AudioCacheSaver.writeCache(host.app, filename, map);
    }

    @Test
    public void loadCacheReadsTheCurrentCacheFile() throws Exception {
        api.selectCache("cache.json");
        host.settle();
        writeCache(host, "cache.json", B);
        List<Intent> received = host.record(AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
        start(intent(AudioCacheService.ACTION_LOAD_CACHE));
        assertTrue(api.isSaved(B));
        host.app.deleteFile("cache.json");
        start(intent(AudioCacheService.ACTION_LOAD_CACHE));
        // Deleting the current cache file makes the second load end in ERROR instead of LOADED.
        assertEquals(asList("LOADED", "ERROR"), summary(received));
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForAChange() throws Exception {
        api.selectCache("cache.json");
        host.settle();
        List<Intent> saved = host.record(AudioCacheService.BROADCAST_SAVED);
        Intent onlyIfChanged = intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        start(onlyIfChanged);
        // A save marked only-if-changed does nothing until an item has changed, and it saves once
        // after setItemStatus.
        assertEquals(0, saved.size());
        api.setItemStatus(A, QUEUED);
        start(onlyIfChanged);
        assertEquals(1, saved.size());
        assertEquals(QUEUED, AudioCacheLoader.readCache(host.app, "cache.json").getStatus(A));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedToo() throws Exception {
        api.selectCache("cache.json");
        host.settle();
        api.setItemStatus(A, QUEUED);
        // Calling onStartCommand directly queues the saver without settling, so the test can run
        // the saver's onHandleIntent itself on this thread.
        service.onStartCommand(intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 0);
        // The saver writes A; its SAVED waits on the main looper
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        // Waits so that B's change is made at least a millisecond after A's save was written.
        Thread.sleep(2);
        api.setItemStatus(B, QUEUED);
        start(intent(AudioCacheService.ACTION_SAVE_CACHE)); // dropped, as cache.json is being saved
        // B reaches the file even though this request was dropped.
        assertEquals(QUEUED, AudioCacheLoader.readCache(host.app, "cache.json").getStatus(B));
    }

    /** Cache a.json is current with A in it; b.json holds B, saved. */
    private void twoCaches() throws Exception {
        api.selectCache("a.json");
        host.settle();
        api.setItemStatus(A, QUEUED);
        writeCache(host, "b.json", B);
    }

    @Test
    public void selectCacheSavesTheCurrentOneAndLoadsTheOther() throws Exception {
        twoCaches();
        api.selectCache("b.json");
        host.settle();
        // Switching caches saves a.json with A in it and then loads b.json, so A is no longer in
        // the current cache.
        assertTrue(AudioCacheLoader.readCache(host.app, "a.json").getCached(A));
        assertTrue(api.isSaved(B));
        assertFalse(api.isCached(A));
    }

    @Test
    public void firstSelectCacheKeepsWhatTheServiceHeld() throws Exception {
        String uri = download("/a.mp3");
        writeCache(host, "b.json", B);
        api.selectCache("b.json");
        host.settle();
        // A download made before any cache was selected stays saved next to B after the first
        // selectCache.
        assertTrue(api.isSaved(uri));
        assertTrue(api.isSaved(B));
    }

    @Test
    public void mergeAndDeleteTakesInTheOtherCacheOnce() throws Exception {
        twoCaches();
        api.mergeAndDelete("b.json");
        host.settle();
        assertTrue(api.isCached(A));
        assertTrue(api.isSaved(B));
        // The merge adds B and keeps A, and then removes b.json.
        assertFalse(host.app.getFileStreamPath("b.json").exists());
        api.mergeAndDelete("b.json");
        // With b.json gone, the second merge starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheIsWrittenToItsFile() throws Exception {
        api.selectCache("a.json");
        host.settle();
        String uri = server.url("/a.mp3");
        api.download(uri, false, false, null);
        // The cache is switched to b.json before the download settles, yet the result is written
        // to a.json, the cache that was current when the download was requested.
        api.selectCache("b.json");
        List<Intent> downloaded = host.record(BROADCAST_DOWNLOADED);
        host.settle();
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA_FROM_URI));
        assertTrue(AudioCacheLoader.readCache(host.app, "a.json").getSaved(uri));
        assertFalse(api.isSaved(uri));
    }

    @Test
    public void itemSettersAndQueriesWorkOnTheCurrentCache() {
        api.setItemStatusAt(A, 3, QUEUED);
        assertEquals(3, api.getItem(A).index);
        assertEquals(QUEUED, api.getItem(A).status);
        api.setItemIndex(A, 4);
        api.setItemStatus(A, ERROR);
        api.setItemFlag(A, true);
        CacheItem item = api.getItem(A);
        assertEquals(asList(4, ERROR, true), asList(item.index, item.status, item.saved));
        assertTrue(api.isCached(A));
        assertFalse(api.isCached(B));
        assertTrue(api.isSaved(A));
    }

    @Test
    public void itemsPastTheCapacityGoWithTheirFiles() throws Exception {
        String uri = download("/a.mp3");
        String path = api.getFilePath(uri);
        List<Intent> deleted = host.record(BROADCAST_DELETED);
        // Adding defaultCacheSize new URIs pushes out the downloaded one as the least recently
        // used, which deletes its file and sends DELETED with its URI.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            api.setItemStatus("http://localhost:8000/" + i, QUEUED);
        }
        host.settle();
        assertFalse(api.isCached(uri));
        assertFalse(new File(path).exists());
        assertEquals(uri, deleted.get(0).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void mapEvictsTheLeastRecentlyUsedAndMergesWithoutReplacing() throws Exception {
        List<String> deletions = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, deleted) -> deletions.add(uri + " " + deleted));
        assertEquals(new File(map.getCacheFolder(), "http___h_a_b.mp3").getPath(), map.getTempPath("http://h/a b.mp3"));
        File file = host.app.getFileStreamPath("one.mp3");
        assertTrue(file.createNewFile());
        map.setPath("one", file.getPath());
        map.setSaved("one", true);
        map.setStatus("two", QUEUED);
        assertEquals("one", map.getUri(file.getPath()));
        map.getItem("one"); // "two" is now the least recently used
        // With a capacity of 2, adding "three" evicts "two", and that eviction adds no entry to
        // deletions.
        map.setStatus("three", QUEUED);
        assertFalse(map.getCached("two"));
        // "one" is now the least recently used, so adding "four" evicts it: the listener gets
        // deleted as true, and the file is removed.
        map.setStatus("four", QUEUED);
        assertEquals(singletonList("one true"), deletions);
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setStatus("four", ERROR);
        other.setStatus("five", ERROR);
        // "four" keeps its QUEUED status, and only "five", which is missing from map, is copied
        // in.
        map.putAllPreserveExisting(other);
        assertEquals(QUEUED, map.getStatus("four"));
        assertEquals(ERROR, map.getStatus("five"));
    }

    @Test
    public void downloaderCancelActsOnlyOnEarlierRequests() throws Exception {
        String uri = server.url("/a.mp3");
        List<Intent> received = host.record(FILE_DOWNLOADER + "broadcast.CANCELLED", FILE_DOWNLOADER + "broadcast.DOWNLOADED");
        // The cancel is stamped 1000, so the request stamped 1000 is cancelled and the one stamped
        // 1001 downloads. Each request writes to its own path.
        host.app.startService(new Intent(FILE_DOWNLOADER + "action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, 1000L));
        for (long requested : new long[]{1000L, 1001L}) {
            host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                    .putExtra(AudioCacheService.EXTRA_TO_PATH, host.app.getFileStreamPath(requested + ".mp3").getPath())
                    .putExtra(EXTRA_TIMESTAMP, requested));
        }
        host.settle();
        assertEquals(asList("CANCELLED", "DOWNLOADED"), summary(received));
    }
}
