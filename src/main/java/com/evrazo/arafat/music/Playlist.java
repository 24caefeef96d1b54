/*
 * Models a playlist and moves it to and from its JSON file. PlaylistLoader reads the file into a
 * checked JSON object, or builds one from a Playlist for saving, and the Playlist constructor
 * copies that object's fields into a new instance. PlaylistExpander builds a second playlist that
 * keeps a parent's id and name but takes its tracks from parallel arrays. Loader and expander each
 * keep a volatile state that another thread may set to CANCELLED, and their loops check it between
 * steps, so a cancel stops them early.
 */
package com.evrazo.arafat.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file in the app's files folder holds it as one JSON object.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String image;
    public String creator;
    public String comment;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * All four fields are final and set once by the constructor.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Only PlaylistExpander uses this, starting from fields that are all null.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read. The flags are not used yet: the manager passes 0.
     */
    public Playlist(PlaylistLoader loader, Context context, byte flags) {
        // optString gives an empty string for a missing key, so absent fields become empty rather
        // than null.
        JSONObject json = loader.json;
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        image = json.optString("image");
        creator = json.optString("creator");
        comment = json.optString("comment");
        // load() has already checked that tracks is an array of objects, so for a loader that
        // reached DONE the list and every track are non-null.
        JSONArray list = json.optJSONArray("tracks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject track = list.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Reads a playlist file, or writes one for the playlist that it was given.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            QUEUED, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a cancel written on another thread is seen by the read loop in load().
         */
        public volatile LoadState state = LoadState.QUEUED;
        /**
         * The file's modification time in milliseconds since the epoch, read before the content;
         * it stays 0 until load() gets that far.
         */
        public long lastModified;
        /**
         * Stays null until a load reaches DONE or the saving constructor runs; the Playlist
         * constructor and save() both read it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            try {
                // Built in the shape that load() checks, so a saved file reads back.
                // JSONObject.put with a null value removes the key, so a null field is left out
                // and reads back through optString as an empty string.
                JSONArray list = new JSONArray();
                for (Track track : playlist.tracks) {
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("image", playlist.image)
                        .put("creator", playlist.creator).put("comment", playlist.comment)
                        .put("tracks", list);
            } catch (JSONException e) {
                // put() throws only for a non-finite number, and these are all strings.
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file line by line until it ends or the load is cancelled. Content that is not
         * a playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            // Existence is tested before cancellation, so a missing file throws
            // FileNotFoundException even for a cancelled loader.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // A loader cancelled while queued stays CANCELLED and never becomes RUNNING.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            lastModified = file.lastModified();
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                // The cancel check comes first in each pass, so a cancel stops reading at the next
                // line. readLine strips line ends and each line gets a single \n back, which JSON
                // parsing ignores.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            // Returning here leaves json unset and the state CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject read = new JSONObject(text.toString());
                // getJSONArray and getJSONObject throw when tracks is missing or an entry is not
                // an object, so only content that the constructor can walk reaches DONE.
                JSONArray list = read.getJSONArray("tracks");
                for (int i = 0; i < list.length(); i++) {
                    list.getJSONObject(i);
                }
                // json is set only after the whole check passes, so a FAILED load leaves it unset.
                json = read;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any earlier file, so the file holds exactly this object.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Builds a playlist of the given tracks under a parent's id and name.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            QUEUED, RUNNING, DONE, CANCELLED
        }

        /**
         * Volatile so that cancel() called from another thread is seen inside the addTracks loop.
         */
        public volatile ExpandState state = ExpandState.QUEUED;
        public String description;
        public String image;
        public String creator;
        public String comment;
        /**
         * Its description, image, creator and comment stay null until build() copies the
         * expander's fields.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        // Takes one track from each index of the four parallel arrays.
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came first is kept; otherwise the state moves to RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // The loop stops at the first index where the cancel is seen and keeps the tracks
            // added so far. Indexes follow files, so each other array must be at least as long:
            // three files with two titles throws ArrayIndexOutOfBoundsException at index 2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Returning this lets calls chain, and tracks from several calls pile up in order.
            return this;
        }

        /**
         * Fields are copied at build time, so values set after addTracks still count. A cancelled
         * expander still returns its partial playlist and keeps the state CANCELLED.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.comment = comment;
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return playlist;
        }
    }
}
