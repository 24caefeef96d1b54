/*
 * Loads one cache file per request on the IntentService worker thread and reports the outcome as a
 * local broadcast, so a receiver knows when the map for that file name can be looked up.
 */
package com.evrazo.arafat.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the extras that it was started with (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        String action = "LOADED";
        try {
            // A malformed line, unknown status or bad number leaves readFrom as an IOException and
            // gives ERROR. A missing file throws the narrower FileNotFoundException, which is
            // caught first and gives FILE_NOT_FOUND with nothing registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            action = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result("com.example.music.AudioCacheLoader.broadcast." + action, intent));
    }
}
