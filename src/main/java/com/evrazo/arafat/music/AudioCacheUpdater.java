/*
 * Marks one key as fully downloaded in a named cache and writes that cache's file, as a foreground
 * IntentService that handles one request at a time. A map already registered in memory is changed
 * in place, so its live users and status listener see the change. Otherwise it starts from the
 * file, or from an empty map when there is no file. The result broadcast repeats the request's
 * extras.
 */
package com.evrazo.arafat.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's content) and writes that file, then broadcasts SAVED, or ERROR,
 * with the extras that it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService, so it goes to the foreground as each request comes.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.example.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.music.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.extra.KEY");
        String action = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                // A map built here is not registered, only written to the file.
                map = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // setStatus comes last, so a listener on a registered map hears DOWNLOADED only after
            // the path and mark are in place.
            map.setPath(key, intent.getStringExtra("com.example.music.extra.PATH"));
            map.setMarked(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Every other item of the map is written back too, so the file keeps its earlier
            // entries and gains or updates this one.
            map.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result("com.example.music.AudioCacheUpdater.broadcast." + action, intent));
    }
}
