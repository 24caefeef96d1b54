/*
 * Writes one registered cache map to the app's files folder as a foreground IntentService,
 * answering each request with a local broadcast that repeats its extras. Its notification() also
 * serves AudioCacheUpdater, so both workers show the same notification.
 */
package com.evrazo.arafat.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService, so it goes to the foreground as each request comes.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every request, on the main thread before the request is queued; reusing
        // one notification id updates the single notification instead of adding another.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    static Notification notification(Context context) {
        // Posted on the audio_cache channel; setOngoing keeps the user from swiping it away while
        // the service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR stands unless the write succeeds, so an unregistered name and an I/O failure give
        // the same broadcast.
        String action = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result("com.example.music.AudioCacheSaver.broadcast." + action, intent));
    }
}
