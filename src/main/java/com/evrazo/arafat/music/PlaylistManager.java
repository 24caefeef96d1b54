/*
 * Runs playlist work in a queue. A load reads a playlist file and checks its age, an expand builds
 * a new playlist from string-array resources under the current playlist's id and name, and a save
 * writes the current playlist. Requests pass through onStartCommand on the main thread, which acts
 * on a cancel at once, and then run one by one in onHandleIntent on the worker thread. Each step
 * stores a PlaylistStatus in a field and in SharedPreferences, and the broadcast that follows
 * reads the field. The process-wide current playlist links the actions: a successful load or
 * expand replaces it, and expand and save read it.
 */
package com.evrazo.arafat.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Each
 * outcome is reported as a local broadcast and the status is stored in SharedPreferences.
 */
public class PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";

    /**
     * getPackagePrefix() exposes this, so code outside can build the same action and broadcast
     * names.
     */
    private static final String PREFIX = "com.example.music.Audioplayer_1589475888_c11b7d4821.PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts:
    private static final String EXTRA_PREFIX = "com.example.music.PlaylistManager.";

    // Name of the SharedPreferences file that holds the status:
    private static final String PREFS_NAME = "com.example.music.Audioplayer_1589475888_c11b7d4821.PlaylistManager";

    /**
     * The only key in that preferences file; its value is a PlaylistStatus name.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only to load intents without a max age
     * extra, and createLoadIntent() always sets 0.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    // IntentService actions and extras:
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Names a file in the app's private files folder, for loading and for saving.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * This and the next three are resource ids of string arrays read in parallel; the other three
     * arrays must be at least as long as the files array.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read with getLongExtra, so the value must be put as a long; an int under this name is not
     * found, and the default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * A boolean that only an expand reads.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // IntentService LocalBroadcast actions and extras:
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Sent only by a load that ended with no playlist and no cancel.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Set in onCreate, so it exists before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcastManager;

    // The current playlist that may be loaded by this service:
    private static Playlist currentPlaylist;

    // Current status of this service:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand() and read on the worker thread, hence
     * volatile. Once set, it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand() and
     * onDestroy().
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Written by an expand on the worker thread and read on the main thread by onStartCommand and
     * onDestroy. It stays set after the expand ends, which is why a later load in this instance
     * still checks it.
     */
    private volatile Playlist.PlaylistExpander expander;

    public static String getPackagePrefix() {
        return PREFIX;
    }

    // An intent to begin loading a playlist file in a background thread.
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent: the component class routes it to this service without any intent
        // filter.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the check for a stale file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this process, so these broadcasts never leave
        // the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the PlaylistLoader built by savePlaylist for
        // writing, so it is left alone here. Only a queued or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && null != loader) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.QUEUED
                    || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is already DONE or CANCELLED is left as it is.
        if (null != expander) {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.QUEUED
                    || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        // IntentService's onDestroy then quits the worker's looper, so the cancel marks set here
        // reach only work that is already running.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the intent is queued. A
        // cancel therefore takes effect while earlier work is still running, instead of waiting
        // its turn in onHandleIntent. The cancel intent is still passed to super, so it reaches
        // onHandleIntent, where it does nothing.
        if (null != intent) {
            // stopSelf() asks the system to stop the service, which then runs onDestroy and marks
            // any loader or expander still queued or running as cancelled as well.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    // The loader field may hold a saving loader here; marking it CANCELLED does
                    // not stop save(), which never checks the state.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // With no setIntentRedelivery call, IntentService returns START_NOT_STICKY, so a killed
        // process does not replay pending requests.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding() is true from here
                // until a later status is set.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An empty or missing filename skips loading; the error broadcast then carries
                // FILENAME only when it is empty, not when it is null.
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and overrides any result. An expander
                    // left from an earlier expand in this instance also counts.
                    if (cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError() reads the status field, so setStatus() must come first.
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // broadcastPlaylistLoaded also makes this the current playlist, which
                        // later expand and save requests read.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Couldn't load because no filename was specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // These start null or false so that the checks after the block can tell how far
                // the expand got.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] types = null;
                String filename = null;
                Resources res = null;
                boolean saveAfterExpanding = false;

				// The parent is the shared current playlist. It is null when nothing has been
				// loaded or expanded.
				Playlist parent = getCurrentPlaylist();

                if (null != parent) {
                    playlistId = parent.id;
                    res = getResources();

                    // Checked once before any work; a cancel that arrives later is seen only
                    // through expander.isCancelled() after build().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parent.id);
                    } else if (null != parent) {
                        if (null != res) {
                            // The new expander replaces any earlier one, so from now on
                            // onStartCommand and onDestroy cancel this expand.
                            expander = new Playlist.PlaylistExpander(parent.id, parent.name);
                            if (null != expander) {
                                // A missing resource id extra becomes 0, which is not a valid
                                // resource id, so getStringArray() below throws
                                // Resources.NotFoundException. All four ids must be supplied.
                                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                filename = intent.getStringExtra(EXTRA_FILENAME);
                                // A null filename passes this test. If saving was requested,
                                // savePlaylist() then reports ERROR_SAVING.
                                saveAfterExpanding = !"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                                files = res.getStringArray(filesArrayId);
                                titles = res.getStringArray(titlesArrayId);
                                descriptions = res.getStringArray(descriptionsArrayId);
                                types = res.getStringArray(typesArrayId);

                                // The parent's other fields are copied, so the expanded playlist
                                // matches its parent in everything but its tracks.
                                expander.description = parent.description;
                                expander.image = parent.image;
                                expander.creator = parent.creator;
                                expander.comment = parent.comment;

                                // addTracks returns the expander itself, so build() sees the
                                // tracks just added and settles the final state.
                                playlist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                }
                // The outcome is chosen in this order: no parent, an early cancel, a cancel during
                // the expand, a built playlist, then anything else.
                if (null == parent) {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else if (cancelled) {
                    // Already told above.
                } else if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This runs before the broadcast below makes the expanded playlist current.
                    AudioService.playlistExpanded(parent);
                    // This replaces the current playlist with the expanded one, so a later SAVE
                    // writes the expanded playlist.
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        // Saving runs on the same worker thread right away. The status moves on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when a parent exists but no playlist was built, such as when
                    // getResources() gave null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored at once, so isSavingOrExpanding() is true while the write is
                // under way.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is current. A null playlist or an empty filename
                // gives ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't need to do anything. cancelled has already been set to true, and the task
                // will abort when onDestroy() gets called.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new loader for each load replaces the field, so a cancel reaching onStartCommand now
        // targets this load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (null != loader) {
            try {
                // The time is taken before loading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                // A missing file throws before cancellation is checked, so it sets NOT_FOUND; the
                // caller's own cancel check then still reports CANCELLED_LOADING.
                loader.load(this, filename);
                // A cancelled or failed load sets no new status, so it stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long ageMillisecs = now - loader.lastModified;
                    // A max age of 0 or less turns the staleness check off. Otherwise a file
                    // modified in the future (negative age) counts as stale. Example: with the
                    // 86,400,000 ms default, a file modified 25 hours ago has an age of 90,000,000
                    // ms, so it gives STALE and returns null.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = new Playlist(loader, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before broadcastPlaylistLoaded makes the playlist
                        // current.
                        AudioService.playlistLoaded(playlist);
                    } else {
                        // A stale file is read in full but null is returned, so the caller sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for every outcome but FRESH.
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before anything is written, so any
        // earlier file is kept.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field. That is why onDestroy() skips the loader while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            } else {
                try {
                    // The JSON written is a snapshot taken by the constructor above, so later
                    // changes to the playlist do not reach this file.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The broadcast carries only the filename, not the playlist id.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is written with commit(), which blocks until it is stored. getStatus()
     * in another component then sees the value at once.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so the broadcast built next reads the new value.
        this.status = status;
        saveStatusPreference(KEY_STATUS, status);
    }

    // Broadcasts that a playlist was just loaded, and makes it the current playlist:
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // A null playlist sends nothing and leaves the current playlist as it was.
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist changes before the broadcast, so a receiver that calls
            // getCurrentPlaylist() sees the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    // Broadcasts that a playlist that was going to be loaded in the background could not be loaded.
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader itself
        // failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcasts that a playlist was just expanded, and makes it the current playlist:
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so a receiver must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the whole process. It is written on the worker thread with no locking.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the last status written, even after the service has stopped. An unknown stored name
     * makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN comes back when nothing was ever stored, such as before the first request.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Read through the caller's context, so it works while the service is not running.
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Each status is set when its action starts and replaced when it ends, so true means one
        // is under way or the last one stopped before storing another status.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() blocks the worker thread, not the main thread, since setStatus is only
                // reached from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * The system creates the service through this no-arg constructor. TAG names the worker thread.
     */
    public PlaylistManager() {
        super(TAG);
    }
}
