/*
 * Drives the audio cache service under Robolectric by calling onStartCommand directly, then plays
 * the system's part for each worker service it starts (downloader, loader, saver, updater) by
 * running its onHandleIntent and idling the main looper. A Broadcasts receiver is registered
 * before each test, and tests read it back as action names with their status. That lets each test
 * check both the cache's state and the exact order of the events it reported. Every service built
 * is kept in a list so that it can be destroyed after the test, even when an assertion failed
 * midway.
 */
package com.evrazo.arafat.music;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Short action and extra names are appended to these prefixes, so every command and every
     * extra lookup below relies on the service using the same prefixes.
     */
    private static final String ACTION = "com.example.music.AudioCache.action.";
    private static final String EXTRA = "com.example.music.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by create(), so stop() can destroy every service a test built.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private Broadcasts broadcasts;
    /**
     * Pre-incremented in send(), so each command gets a distinct id counting from 1. JUnit builds
     * a fresh instance for each test, so the count restarts every test.
     */
    private int startId;

    @Before
    public void listen() {
        // Registered before the test body runs, so that no broadcast sent during the test is lost;
        // stop() unregisters it.
        broadcasts = new Broadcasts("com.example.music.AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED");
        // FileDeleteTask runs at once, its result still coming through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() {
        // Destroys each service the test created, so none of them carries state into the next
        // test.
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        // Unregistering matters because the local broadcast manager is shared, and a leftover
        // receiver would keep collecting the next test's broadcasts.
        broadcasts.close();
    }

    private AudioCacheService create() {
        // Fails early if the manifest does not declare the service, since a real start could not
        // reach it.
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, AudioCacheService.class), 0));
        // Only onCreate runs here; commands arrive later through send(), which calls
        // onStartCommand by hand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Takes alternating key, value strings. For example, command("DOWNLOAD", "FROM_URI", u) gives
     * action ACTION + "DOWNLOAD" with extra EXTRA + "FROM_URI" set to u. An odd number of extras
     * throws on the last key.
     */
    private static Intent command(String action, String... extras) {
        Intent intent = new Intent(ACTION + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private void send(AudioCacheService service, Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        // Idling runs whatever the command posted to the main looper, so that broadcasts and
        // status changes have arrived before the caller asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays the system's part: hands the service that was started next its intent.
    private Intent runNext(Class<? extends IntentService> type) throws Exception {
        // Pops the oldest queued start. If nothing was started, the intent is null and the next
        // line throws, which fails the test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        // onHandleIntent is protected, so it is reached by reflection, and it runs synchronously
        // on the test thread instead of on a worker thread.
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // The worker's results come back through the main looper, so the caller sees them only
        // after this idle.
        idle();
        return intent;
    }

    private String download(AudioCacheService service, String name) throws Exception {
        // Writes a small local file and downloads it through its file: URI, so no network server
        // is needed. The URI is returned because it is the item's key in the cache.
        File source = new File(app.getCacheDir(), name);
        Files.write(source.toPath(), "audio".getBytes("UTF-8"));
        String item = source.toURI().toString();
        send(service, command("DOWNLOAD", "FROM_URI", item));
        runNext(FileDownloader.class);
        return item;
    }

    private void setConnected(boolean connected, NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves no active network. Callers keep the original NetworkInfo so they can
        // restore it afterwards.
        shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
    }

    @Test
    public void boundClientSetsAndReadsItemsAndHearsStatusChanges() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) create().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        cache.setStatusListener((item, status) -> heard.add(item + " " + status));

        cache.setItemStatus("one", CacheItem.CacheStatus.QUEUED);
        cache.setItemProgressStatus("one", 40, CacheItem.CacheStatus.DOWNLOADING);
        cache.setItemMarked("one", true);
        idle();
        // Both status changes reach the same item, and progress 40 comes from the second call.
        CacheItem one = cache.getItem("one");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, one.status);
        assertEquals(40, one.progress);
        // Marking the item makes isCached true, while "two" was never touched, so it is neither
        // present nor cached.
        assertTrue(cache.hasItem("one") && cache.isCached("one"));
        assertFalse(cache.hasItem("two") || cache.isCached("two"));
        // The listener hears only the two status changes, not the marking, and the broadcasts
        // below mirror them one for one.
        assertEquals(Arrays.asList("one QUEUED", "one DOWNLOADING"), heard);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING"), broadcasts.take());

        String item = download(cache, "song one.mp3");
        String path = cache.getItemPath(item);
        // The item's path is the cache directory joined with its file name, and that name keeps
        // the source file's name as a suffix.
        assertEquals(new File(cache.getCacheDirPath(), cache.getItemFileName(item)).getPath(), path);
        assertTrue(cache.getItemFileName(item).endsWith("song one.mp3"));
        assertEquals("audio", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void deleteRemovesTheFileAlsoWithoutANetworkAndReportsAFileThatStays() throws Exception {
        AudioCacheService service = create();
        String item = download(service, "gone.mp3");
        File file = new File(service.getItemPath(item));
        // Drains the download's broadcasts, so the next take() sees only the delete.
        broadcasts.take();

        // Keeps the current network so that connectivity can be restored right after the delete.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setConnected(false, network);
        send(service, command("DELETE", "FROM_URI", item));
        setConnected(true, network);
        // Deleting needs no network: the file is gone and no longer cached, yet the item itself
        // stays known, with status READY.
        assertFalse(file.exists() || service.isCached(item));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(item).status);
        assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), broadcasts.take());

        // A non-empty folder in the file's place cannot be deleted.
        send(service, command("DOWNLOAD", "FROM_URI", item));
        runNext(FileDownloader.class);
        // Replaces the cached file with a non-empty folder of the same name, which File.delete()
        // cannot remove.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        broadcasts.take();
        send(service, command("DELETE", "FROM_URI", item));
        assertEquals("Unable to delete " + file.getPath(),
                broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached, so the cache does not forget a file that is
        // still on disk.
        assertTrue(service.isCached(item));
    }

    @Test
    public void fullCacheDropsTheItemUsedLeastRecentlyWithItsFile() throws Exception {
        AudioCacheService service = create();
        String first = download(service, "first.mp3");
        String second = download(service, "second.mp3");
        File firstFile = new File(service.getItemPath(first));
        File secondFile = new File(service.getItemPath(second));
        // Reading the first item makes it the more recently used of the two, which leaves the
        // second one to be evicted.
        service.getItem(first);
        broadcasts.take();

        // Adds items 2 through defaultCacheSize(), which is defaultCacheSize() − 1 new items.
        // Together with the two downloads, that makes one item more than the capacity. With a size
        // of 10, for example, 9 new items plus 2 downloads gives 11, so exactly one item, the
        // least recently used, must go.
        for (int i = 2; i <= AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.CacheStatus.READY);
        }
        // The eviction's file delete runs inline on the overridden executor, but its result and
        // its DELETED broadcast arrive only through the main looper.
        idle();
        assertTrue(firstFile.exists() && service.hasItem(first));
        assertFalse(secondFile.exists() || service.hasItem(second));
        assertEquals(secondFile.getPath(), broadcasts.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void downloadsOverHttpAndSavesTheCacheAfterTheLastOne() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back from getAddress() for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as HTML and every other path as audio/mpeg. Only
            // missing.mp3 returns 404, which lets the test reach both refusal cases through one
            // handler.
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            }
            byte[] body = "tune".getBytes("UTF-8");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            AudioCacheService service = create();
            // Loading a named cache first gives the later downloads a file to be saved into once
            // they finish.
            send(service, command("LOAD_CACHE", "FILENAME", "downloads.cache"));
            runNext(AudioCacheLoader.class);
            broadcasts.take();

            String item = base + "tune.mp3";
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. The
            // service is expected to fire this intent once the download finishes.
            PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
            send(service, command("DOWNLOAD", "FROM_URI", item).putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
            // The service goes into the foreground with this notification id as soon as the
            // download is queued, before the worker runs.
            assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
            runNext(FileDownloader.class);
            String path = service.getItemPath(item);
            assertTrue(path.startsWith(service.getCacheDirPath()));
            assertEquals("tune", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            assertEquals(path, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
            // The autoplay intent is a normal app broadcast, not a local one, so it is read from
            // the shadow application and not from the receiver.
            assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
            // A saver starts only after the last pending download has finished. Once it runs, the
            // service leaves the foreground.
            runNext(AudioCacheSaver.class);
            assertTrue(shadowOf(service).isForegroundStopped());
            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                    "STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED"), broadcasts.take());

            // A second request for a file already cached starts no download and reports it at
            // once.
            send(service, command("DOWNLOAD", "FROM_URI", item));
            assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts.take());

            // An HTML content type and a 404 are both refused. Each one ends in ERROR with no file
            // left behind, and each still triggers a save.
            for (String refused : new String[] {base + "page.html", base + "missing.mp3"}) {
                send(service, command("DOWNLOAD", "FROM_URI", refused));
                runNext(FileDownloader.class);
                assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(refused).status);
                assertTrue(broadcasts.take().contains("ERROR"));
                assertFalse(new File(service.getItemPath(refused)).exists());
                runNext(AudioCacheSaver.class);
            }

            // With no network, the download is dropped before any worker starts and before the
            // item is even added.
            setConnected(false, null);
            shadowOf(app).clearStartedServices();
            send(service, command("DOWNLOAD", "FROM_URI", base + "later.mp3"));
            assertNull(shadowOf(app).getNextStartedService());
            assertFalse(service.hasItem(base + "later.mp3"));
            // Neither the download already in the cache nor the one refused stays in the foreground.
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savesTheCacheAndANewServiceLoadsItBack() throws Exception {
        AudioCacheService first = create();
        // Progress 70 and the mark are the values that must survive the save and load round trip.
        first.setItemProgressStatus("kept", 70, CacheItem.CacheStatus.DOWNLOADED);
        first.setItemMarked("kept", true);
        send(first, command("SAVE_CACHE", "FILENAME", "saved.cache"));
        Intent save = shadowOf(app).getNextStartedService();
        // The saver runs directly without idling, so its SAVED result is still waiting on the main
        // looper when "late" is set.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // A change that comes while the SAVED result is on its way is saved next time.
        Thread.sleep(2);
        first.setItemStatus("late", CacheItem.CacheStatus.READY);
        // Delivers SAVED only now, after "late" was added, so the cache still counts as changed.
        idle();
        assertTrue(app.getFileStreamPath("saved.cache").exists());
        assertEquals("saved.cache", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // "late" is unsaved, so this conditional save starts a saver; the one after it finds
        // nothing changed and starts none.
        send(first, command("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runNext(AudioCacheSaver.class);
        send(first, command("SAVE_CACHE", "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());
        AudioCacheService.registerMap("saved.cache", null);
        controllers.remove(0).destroy();
        broadcasts.take();

        AudioCacheService second = create();
        send(second, command("LOAD_CACHE", "FILENAME", "saved.cache"));
        runNext(AudioCacheLoader.class);
        // A successful load reports only LOADED, with no status change for each loaded item.
        assertEquals(Arrays.asList("LOADED"), broadcasts.take());
        CacheItem kept = second.getItem("kept");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, kept.status);
        assertEquals(70, kept.progress);
        // "late" is present, which shows that the conditional save really wrote it.
        assertTrue(second.isCached("kept") && second.hasItem("late"));

        // Both a file that does not exist and a line without a tab end in a single ERROR and no
        // LOADED.
        send(second, command("LOAD_CACHE", "FILENAME", "missing.cache"));
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), broadcasts.take());
        Files.write(app.getFileStreamPath("broken.cache").toPath(), "no tabs here\n".getBytes("UTF-8"));
        send(second, command("LOAD_CACHE", "FILENAME", "broken.cache"));
        runNext(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), broadcasts.take());
    }

    @Test
    public void loadWaitsForTheSaveInFlight() throws Exception {
        AudioCacheService service = create();
        service.setItemStatus("waiting", CacheItem.CacheStatus.READY);
        send(service, command("SAVE_CACHE", "FILENAME", "busy.cache"));
        send(service, command("LOAD_CACHE", "FILENAME", "busy.cache"));
        // The load waits while the save is still running, so only the saver has been started so
        // far.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        // Once the save finishes, the queued load starts, and it reads back the item that was just
        // saved.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "SAVED", "LOADED"), broadcasts.take());
        assertTrue(service.hasItem("waiting"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = create();
        send(service, command("LOAD_CACHE", "FILENAME", "old.cache"));
        runNext(AudioCacheLoader.class);
        File source = new File(app.getCacheDir(), "elsewhere.mp3");
        Files.write(source.toPath(), "audio".getBytes("UTF-8"));
        String item = source.toURI().toString();
        send(service, command("DOWNLOAD", "FROM_URI", item));
        // Captures the download's start without running it, so the downloader can finish after the
        // cache file has been switched.
        Intent download = shadowOf(app).getNextStartedService();

        send(service, command("LOAD_CACHE", "FILENAME", "new.cache"));
        runNext(AudioCacheLoader.class);
        broadcasts.take();
        // The download ends after new.cache is current, so its record is handed to an updater for
        // old.cache.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        runNext(AudioCacheUpdater.class);

        // The old file's map is still registered, and still tells its changes.
        assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), broadcasts.take());
        // The current cache never gets the item; it shows up only when old.cache is read from
        // disk.
        assertFalse(service.hasItem(item));
        AudioCacheMap old = AudioCacheMap.readFrom(app.getFileStreamPath("old.cache"));
        assertTrue(old.isCached(item));
        assertTrue(new File(old.getPath(item)).exists());
    }

    @Test
    public void mergeAndDeleteTakesAnOlderCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheService service = create();
        send(service, command("LOAD_CACHE", "FILENAME", "current.cache"));
        runNext(AudioCacheLoader.class);
        service.setItemStatus("current item", CacheItem.CacheStatus.READY);
        // Builds the older cache file by hand, outside any service, with one DOWNLOADED item.
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        older.setStatus("older item", CacheItem.CacheStatus.DOWNLOADED);
        File olderFile = app.getFileStreamPath("older.cache");
        older.writeTo(olderFile);
        idle();
        broadcasts.take();

        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Runs the loader directly, with a merge flag that a plain LOAD_CACHE command does not
        // set.
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        idle();

        assertEquals(Arrays.asList("LOADED"), broadcasts.take());
        // Merging adds the older items to the current ones rather than replacing them.
        assertTrue(service.hasItem("older item") && service.hasItem("current item"));
        assertFalse(olderFile.exists());
        // After the merge, the older file is deleted, and a preference keyed "notfound_" plus its
        // file name is set to true.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older.cache", false));
    }
}
