/*
 * A playlist's string attributes and its AudioItem tracks are converted to and from JSON.
 * PlaylistLoader reads that JSON into a playlist and writes a playlist back out, and
 * PlaylistExpander builds a playlist from parallel string arrays. Both helpers publish their
 * progress through volatile fields, so other threads can watch them or stop them. Call load before
 * build on a loader. Call expand, after setting the public attributes, before build on an
 * expander.
 */
package com.dalmero.onedirectionmusikoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its attributes and tracks. PlaylistLoader keeps it as JSON in a private file of
 * the app; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public String playlistId;
    public String name;
    public String fileSource;
    public String titleSource;
    public String descriptionSource;
    public String trackTypeSource;
    public String description;
    public String category;
    public String artwork;
    public String sortOrder;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * With org.json, putting a null value removes the key, so null fields are left out of the
     * JSON, and fromJson's optString(key, null) reads them back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (AudioItem track : tracks) {
            trackArray.put(new JSONObject().put("title", track.title).put("path", track.path)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("playlistId", playlistId).put("name", name)
                .put("fileSource", fileSource).put("titleSource", titleSource)
                .put("descriptionSource", descriptionSource).put("trackTypeSource", trackTypeSource)
                .put("description", description).put("category", category)
                .put("artwork", artwork).put("sortOrder", sortOrder).put("tracks", trackArray);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = json.optString("playlistId", null);
        playlist.name = json.optString("name", null);
        playlist.fileSource = json.optString("fileSource", null);
        playlist.titleSource = json.optString("titleSource", null);
        playlist.descriptionSource = json.optString("descriptionSource", null);
        playlist.trackTypeSource = json.optString("trackTypeSource", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.sortOrder = json.optString("sortOrder", null);
        // A document without a "tracks" array throws JSONException here, which load wraps in an
        // IOException.
        JSONArray trackArray = json.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject track = trackArray.getJSONObject(i);
            playlist.tracks.add(new AudioItem(track.optString("title", null),
                    track.optString("path", null), track.optString("description", null),
                    track.optString("type", null)));
        }
        return playlist;
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app. The managers set state to
     * CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, SAVING, FINISHED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Last-modified time of the file last loaded.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. An empty file holds no playlist and leaves
         * the loader finished.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel made before load starts turns load into a no-op. load never clears
            // CANCELLED, so only save, which ends in IDLE, can clear it.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            try {
                // This is read before the file is opened. For a missing file, File.lastModified
                // gives 0, and openFileInput then throws FileNotFoundException.
                timestamp = context.getFileStreamPath(filename).lastModified();
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                    char[] buffer = new char[4096];
                    // CANCELLED is checked before each read of up to 4096 chars, so a cancel from
                    // another thread stops the read between chunks.
                    for (int n; state != LoaderState.CANCELLED && (n = reader.read(buffer)) > 0; ) {
                        text.append(buffer, 0, n);
                    }
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // A file of only whitespace counts as empty. The playlist field keeps its earlier
                // value, which is null on a loader built without a playlist.
                if (text.toString().trim().isEmpty()) {
                    state = LoaderState.FINISHED;
                    return;
                }
                // Malformed text makes the JSONObject constructor throw JSONException, which is
                // wrapped as an IOException.
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Only LOADING is reset, so a CANCELLED set by another thread and the FINISHED of
                // an empty file both survive. Both a parsed load and a failed load end in IDLE.
                if (state == LoaderState.LOADING) {
                    state = LoaderState.IDLE;
                }
            }
        }

        public Playlist build(Context context) {
            // Returns the playlist given to the constructor or read by the last load, without
            // using the context.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces the file's contents. State returns to IDLE in finally, whether
            // the write succeeds or fails.
            state = LoaderState.SAVING;
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(playlist.toJson().toString());
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = LoaderState.IDLE;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True only when a load ended without a playlist in the file.
         */
        public boolean isFinished() {
            return state == LoaderState.FINISHED;
        }
    }

    /**
     * Builds a playlist with one track per entry of a files array; cancel() stops a running
     * expand from another thread.
     */
    public static class PlaylistExpander {
        public String fileSource;
        public String titleSource;
        public String descriptionSource;
        public String trackTypeSource;
        public String description;
        public String category;
        public String artwork;
        public String sortOrder;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * pending is true only until the first expand, and isPending also reports false once
         * cancel has been called.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * The other arrays are read at each file's index, with "" past their end.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            pending = false;
            running = true;
            // The cancel flag is checked before each entry, so a cancel from another thread leaves
            // the tracks added so far, and build still includes them. The flag is never reset, so
            // a later expand adds nothing. Tracks are never cleared, so a second expand appends to
            // the first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        entry(types, i)));
            }
            running = false;
            return this;
        }

        private static String entry(String[] array, int index) {
            // With files of length 3 and titles {"A"}, the titles are "A", "", "".
            return index < array.length ? array[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.trackTypeSource = trackTypeSource;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.sortOrder = sortOrder;
            // Each build returns a new Playlist whose track list holds the same AudioItem objects
            // as the expander.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending && !cancelled;
        }
    }
}
