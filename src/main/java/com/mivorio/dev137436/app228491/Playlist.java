package com.mivorio.dev137436.app228491;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.Objects;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode.
 * <p>
 * Built by PlaylistBuilder from four parallel string arrays (files, titles, descriptions, types).
 * Each type is one of the tokens below; an {@link #TYPE_M3U} entry is a remote M3U file that
 * build() fetches and replaces by the tracks it lists. PlaylistLoader saves a playlist as JSON in
 * the app's files and reads it back.
 */
public class Playlist {

    /** A live stream (uri: its URL). */
    public static final String TYPE_LIVE = "live";
    /** A file in the app's assets (uri: its path under the playlist folder). */
    public static final String TYPE_ASSET = "asset";
    /** A remote audio file (uri: its URL). */
    public static final String TYPE_REMOTE = "remote";
    /** A remote M3U playlist whose tracks (remote files) replace it when the playlist is built. */
    public static final String TYPE_M3U = "m3u";

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why advance() is called: MANUAL (the user's "next") always moves on; COMPLETION (a track
     * ended) stays on the track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceTrigger { MANUAL, COMPLETION }

    /**
     * How build() treats M3U entries: AUTOMATIC fetches them and puts their tracks in their place.
     */
    public enum ExpansionMode { AUTOMATIC }

    public String id;
    public String description;
    /** The assets folder that asset tracks are relative to; "" for the assets root. */
    public String folder = "";
    public String ownerClass;
    public String baseUrl;
    public String author;
    public String imageUrl;
    public String genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; made when SHUFFLE is first used. */
    private List<Integer> shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    //===================================
    /**
     * True when the types array holds an entry that must be expanded (fetched) before the
     * playlist can be played, so the playlist goes through the screen's playlist manager.
     */
    public static boolean hasResourceFiles(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_M3U.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are built whole in memory, so there is nothing left to load.
     */
    public static void ensureLoaded() {
    }

    //===================================
    public int size() {
        return items.size();
    }

    public boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValid(index) ? items.get(index) : null;
    }

    /**
     * The track's path: for an asset folder/uri inside assets/, else its uri.
     */
    public String pathAt(int index) {
        AudioItem item = itemAt(index);
        if (item == null) {
            return null;
        }
        if (item.isAsset() && folder != null && folder.length() > 0) {
            return folder + "/" + item.uri;
        }
        return item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int currentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValid(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** True when index is the current track. */
    public boolean isPlayingAt(int index) {
        return isValid(index) && index == currentIndex;
    }

    //===================================
    /**
     * Moves to the next track in the play order and returns its index. At the end of the order
     * ALL_TRACKS starts over (a new shuffle under SHUFFLE); otherwise -1 is returned and the
     * current track stays. With no current track the first in the order is taken.
     */
    public int advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValid(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int next = order.indexOf(currentIndex) + 1;
        if (next >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                // The new order leads with the track that just ended, so the round starts after it.
                shuffleOrder = null;
                order = playOrder();
                next = Math.min(1, order.size() - 1);
            }
        }
        currentIndex = order.get(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in the play order and returns its index. Before the first
     * ALL_TRACKS goes to the last; otherwise the first track stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        int previous = order.indexOf(currentIndex) - 1;
        if (previous < 0) {
            previous = (repeatMode == RepeatMode.ALL_TRACKS && isValid(currentIndex)) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(previous);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            // The current track leads the shuffled order, so every other track plays once after it.
            Collections.shuffle(order);
            if (isValid(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    //===================================
    /** The same playlist (same id), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same id, details and tracks. */
    public boolean isEqualTo(Playlist other) {
        return isSameAs(other) && Objects.equals(description, other.description) && Objects.equals(folder, other.folder)
                && Objects.equals(ownerClass, other.ownerClass) && Objects.equals(baseUrl, other.baseUrl)
                && Objects.equals(author, other.author) && Objects.equals(imageUrl, other.imageUrl)
                && Objects.equals(genre, other.genre) && items.equals(other.items);
    }

    //===================================
    /**
     * Builds a playlist from the four track arrays. build() blocks while it fetches M3U entries;
     * cancel() from another thread stops it, and build() then returns null.
     */
    public static class PlaylistBuilder {
        public String id;
        public String description;
        public String ownerClass;
        public String contentRoot;
        public String author;
        public String imageUrl;
        public String genre;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<String[]> entries = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean waiting;
        private volatile boolean cancelled;
        private volatile FutureTask<List<AudioItem>> fetch;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds one entry per index; the four arrays are parallel. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /**
         * Makes the playlist, fetching each M3U entry in turn. Returns null when cancelled or when
         * an M3U entry can't be fetched.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    String type = entry[3];
                    if (TYPE_M3U.equals(type)) {
                        items.addAll(fetchM3u(entry[0], entry[2]));
                    } else {
                        items.add(new AudioItem(entry[1], entry[2], entry[0], sourceOf(type)));
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, items);
                playlist.description = description;
                playlist.ownerClass = ownerClass;
                playlist.baseUrl = contentRoot;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.genre = genre;
                playlist.playbackOrder = playbackOrder;
                playlist.repeatMode = repeatMode;
                return playlist;
            } catch (IOException e) {
                return null;
            } finally {
                running = false;
            }
        }

        private static AudioItem.Source sourceOf(String type) {
            switch (type) {
                case TYPE_LIVE:
                    return AudioItem.Source.LIVE;
                case TYPE_ASSET:
                    return AudioItem.Source.ASSET;
                case TYPE_REMOTE:
                    return AudioItem.Source.REMOTE;
                default:
                    throw new IllegalArgumentException("Unknown track type: " + type);
            }
        }

        /**
         * Fetches an M3U file on a thread of its own, so that cancel() returns build() at once:
         * a request blocked on a silent server is left to its timeouts.
         */
        private List<AudioItem> fetchM3u(String url, String description) throws IOException {
            FutureTask<List<AudioItem>> task = new FutureTask<>(() -> readM3u(url, description));
            fetch = task;
            Thread thread = new Thread(task, "m3u-fetch");
            thread.setDaemon(true);
            waiting = true;
            thread.start();
            try {
                // A cancel() that came before fetch was set found nothing to cancel.
                if (cancelled) {
                    task.cancel(true);
                }
                return task.get();
            } catch (CancellationException | InterruptedException e) {
                throw new IOException("cancelled", e);
            } catch (ExecutionException e) {
                throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
            } finally {
                waiting = false;
                fetch = null;
            }
        }

        /**
         * An M3U file: one track location per line (relative ones against the file's URL), each
         * optionally after an "#EXTINF:seconds,title" line; other "#" lines are skipped. A track
         * with no title takes its file name.
         */
        private static List<AudioItem> readM3u(String url, String description) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        if (title == null || title.length() == 0) {
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(title, description, uri, AudioItem.Source.REMOTE));
                        title = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return items;
        }

        public boolean isRunning() {
            return running;
        }

        /** True while build() waits on the network. */
        public boolean isWaiting() {
            return waiting;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops a running build() from another thread; it then returns null. */
        public void cancel() {
            cancelled = true;
            FutureTask<List<AudioItem>> current = fetch;
            if (current != null) {
                current.cancel(true);
            }
        }
    }

    //===================================
    /**
     * Saves a playlist as JSON in a file of the app's files, and reads one back. open() reads the
     * file and its lastModified; readPlaylist() then makes the playlist. Setting state to
     * CANCELLED from another thread stops a read in progress.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** The opened file's last modification time, epoch milliseconds. */
        public long lastModified;

        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            StringBuilder text = new StringBuilder();
            try (InputStream in = new FileInputStream(file)) {
                lastModified = file.lastModified();
                InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            json = text.toString();
            // A cancel that came in meanwhile is kept.
            if (state == State.LOADING) {
                state = State.LOADED;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject object = new JSONObject(json);
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemJson = array.getJSONObject(i);
                    AudioItem item = new AudioItem(itemJson.optString("title", null), itemJson.optString("description", null),
                            itemJson.getString("uri"), AudioItem.Source.valueOf(itemJson.getString("source")));
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(object.optString("id", null), items);
                result.description = object.optString("description", null);
                result.folder = object.optString("folder", "");
                result.ownerClass = object.optString("ownerClass", null);
                result.baseUrl = object.optString("baseUrl", null);
                result.author = object.optString("author", null);
                result.imageUrl = object.optString("imageUrl", null);
                result.genre = object.optString("genre", null);
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.playbackOrder = PlaybackOrder.valueOf(object.getString("playbackOrder"));
                result.setCurrentIndex(object.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a saved playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("source", item.source.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                JSONObject object = new JSONObject().put("id", playlist.id).put("description", playlist.description)
                        .put("folder", playlist.folder).put("ownerClass", playlist.ownerClass)
                        .put("baseUrl", playlist.baseUrl).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("genre", playlist.genre)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.SAVED;
            } catch (JSONException | IOException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
