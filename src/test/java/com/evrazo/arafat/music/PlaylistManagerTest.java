/*
 * Drives PlaylistManager's intent handling directly under Robolectric for load, expand, save and
 * cancel commands. Each case checks the status the manager stores, the broadcasts it sends and the
 * static current playlist it leaves behind. Tests write playlist JSON into the app's private files
 * and pass intents through handle(), which runs onHandleIntent, drains the main looper and reads
 * the stored status by name. The asserted take() lists hold only the broadcasts since the previous
 * take, written as the action plus a status where one was sent. The current playlist is static, so
 * it is cleared before each test.
 */
package com.evrazo.arafat.music;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private static final String EXTRA = "com.example.music.PlaylistManager.extra.";
    /**
     * One playlist with one track, every field holding a distinct value, so the round-trip tests
     * can match each field by position.
     */
    private static final String PLAYLIST = "{\"id\":\"p1\",\"name\":\"Mix\",\"description\":\"Songs\",\"image\":\"mix.png\","
            + "\"creator\":\"me\",\"comment\":\"new\",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\","
            + "\"description\":\"first\",\"type\":\"audio/mpeg\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void create() {
        // The current playlist is static and outlives a test's service, so it is cleared here to
        // keep tests apart.
        PlaylistManager.setCurrentPlaylist(null);
        // Fails early if the service is not declared in the manifest, since resolveService finds
        // nothing then.
        assertNotNull(app.getPackageManager().resolveService(
                new Intent(app, PlaylistManager.class), 0));
        controller = Robolectric.buildService(PlaylistManager.class).create();
        manager = controller.get();
        broadcasts = new Broadcasts(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    @After
    public void close() {
        broadcasts.close();
    }

    private String handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Status comes from the application context, not from the manager instance, which is why
        // it can still be read after the service is destroyed.
        return PlaylistManager.getStatus(app).name();
    }

    /**
     * Builds a bare action intent with a FILENAME extra; a null filename is allowed and is used to
     * provoke ERROR_LOADING.
     */
    private static Intent command(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Passes the resource ids of the built-in track arrays that expanding appends to the current
     * playlist.
     */
    private Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.builtin_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.builtin_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.builtin_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.builtin_track_types);
    }

    private void write(String filename, String text) throws Exception {
        // Writes into the directory that getFileStreamPath resolves, where the load intents look
        // up their filename.
        Files.write(app.getFileStreamPath(filename).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void loadsAFreshFileAndTellsWhatStopsALoad() throws Exception {
        write("p1.json", PLAYLIST);
        assertEquals("FRESH", handle(PlaylistManager.createLoadIntent(app, "p1.json")));
        assertEquals("p1", broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", current.name);
        assertEquals("first", current.tracks.get(0).description);

        assertEquals("NOT_FOUND", handle(PlaylistManager.createLoadIntent(app, "none.json")));
        File old = app.getFileStreamPath("p1.json");
        // Backdates the file by 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days, so the same
        // file now loads as STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        assertEquals("STALE", handle(command("LOAD", "p1.json")));
        assertEquals("ERROR_LOADING", handle(command("LOAD", null)));
        // Only the PLAYLIST_LOADED entry carries no status; refusals arrive as PLAYLIST_NOT_LOADED
        // and the null filename as ERROR.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "ERROR ERROR_LOADING"), broadcasts.take());
    }

    @Test
    public void storedStatusOutlivesTheServiceAndUnreadableContentLeavesItLoading() throws Exception {
        write("bad.json", "not a playlist");
        // Content that cannot be parsed leaves the stored status at LOADING, and the broadcast
        // reports that status.
        assertEquals("LOADING", handle(PlaylistManager.createLoadIntent(app, "bad.json")));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED LOADING"), broadcasts.take());
        // After destroy, the status checks read LOADING from stored state, so only the
        // loading-or-expanding check is true.
        controller.destroy();
        assertTrue(PlaylistManager.isLoadingOrExpanding(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void expandsTheCurrentPlaylistWithTheBuiltInTracksAndSavesIt() throws Exception {
        // No playlist is loaded yet, because create() cleared it, so expanding fails.
        assertEquals("ERROR_EXPANDING", handle(expand()));

        write("p1.json", PLAYLIST);
        handle(PlaylistManager.createLoadIntent(app, "p1.json"));
        broadcasts.take();
        assertEquals("EXPANDED", handle(expand()));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        // Expanding keeps every metadata field of the loaded playlist and changes only its tracks.
        assertEquals(Arrays.asList("p1", "Mix", "Songs", "mix.png", "me", "new"), Arrays.asList(expanded.id,
                expanded.name, expanded.description, expanded.image, expanded.creator, expanded.comment));
        String[] titles = app.getResources().getStringArray(R.array.builtin_track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);

        // With SAVE_AFTER_EXPANDING, one intent expands and then saves to the given filename,
        // ending in SAVED.
        assertEquals("SAVED", handle(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json")));
        // The take() at 163 came before the first expand, so both expands show up here, followed
        // by the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.take());
        handle(PlaylistManager.createLoadIntent(app, "expanded.json"));
        assertEquals(titles.length, PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void savesTheCurrentPlaylistSoThatItLoadsBackAlike() throws Exception {
        // Saving with no current playlist ends in ERROR_SAVING.
        assertEquals("ERROR_SAVING", handle(command("SAVE", "saved.json")));

        write("p1.json", PLAYLIST);
        handle(PlaylistManager.createLoadIntent(app, "p1.json"));
        assertEquals("SAVED", handle(command("SAVE", "saved.json")));
        assertEquals("saved.json", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist first means every value asserted below comes from the
        // saved file.
        PlaylistManager.setCurrentPlaylist(null);
        handle(PlaylistManager.createLoadIntent(app, "saved.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("p1", "Mix", "Songs", "mix.png", "me", "new"), Arrays.asList(loaded.id,
                loaded.name, loaded.description, loaded.image, loaded.creator, loaded.comment));
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("a.mp3", "A", "first", "audio/mpeg"),
                Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        write("p1.json", PLAYLIST);
        handle(PlaylistManager.createLoadIntent(app, "p1.json"));
        handle(expand());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        broadcasts.take();

        // CANCEL is sent through onStartCommand with start id 1, and both the load and the expand
        // that follow end cancelled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_LOADING", handle(PlaylistManager.createLoadIntent(app, "p1.json")));
        assertEquals("CANCELLED_EXPANDING", handle(expand()));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                broadcasts.take());
        // Identity check: a cancelled expand leaves the very same current playlist object in
        // place.
        assertTrue(expanded == PlaylistManager.getCurrentPlaylist());
    }
}
