/*
 * Stand-in for the app's player service, which is not among these files: it plays nothing and
 * only keeps the playlists that the playlist manager hands it.
 */
package com.evrazo.arafat.music;

public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedParent;

    public static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void playlistExpanded(Playlist parent) {
        expandedParent = parent;
    }
}
