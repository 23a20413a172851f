/*
 * Holds an ordered list of AudioItems with a current index, and moves through it in sequential or
 * shuffled order under a repeat mode. PlaylistBuilder turns parallel string arrays into tracks,
 * downloading .m3u and .pls entries so that each stream they list becomes its own track, then
 * copies those tracks into a new Playlist. PlaylistLoader writes a Playlist as JSON with a save
 * timestamp to a private app file and reads it back, building the Playlist object only when
 * getPlaylist is first called.
 */
package com.bribera.nadadering.arenaofvalor;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the play order and repeat mode. The
 * playlist's key ("Folder/name") names the asset folder of its local tracks.
 */
public class Playlist {
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public String id;
    public String name;
    public String description;
    public String author;
    public String genre;
    public String segment;
    public String subtitle;
    public String artwork;
    public String folder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order; only build() and fromJson add to it, and nothing here removes from it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of the indices of items, drawn by shuffle() and used as the play order only in
     * SHUFFLE mode.
     */
    private final List<Integer> shuffled = new ArrayList<>();
    /**
     * Not range-checked: it may be -1 after the play order runs out, or any value passed to
     * setCurrentIndex, and then getCurrentItem returns null.
     */
    private int currentIndex;

    /** Kept for the callers that check the model before comparing playlists; nothing to check. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether the row at this index is the current track. */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Returns the first index whose item matches by AudioItem.matches, or -1; indexOfUrl does the
     * same by URL.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && AudioItem.equal(id, other.id);
    }

    public boolean isEqualTo(Object other) {
        // Only the same object is equal; matches compares ids and containsSameItems compares
        // tracks.
        return this == other;
    }

    public boolean containsSameItems(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Order counts: the same tracks in another order are not the same items.
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new random play order; the list itself keeps its order. */
    public void shuffle() {
        shuffled.clear();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Only the index list is permuted, so getItem and currentIndex keep pointing at list
        // positions.
        Collections.shuffle(shuffled);
    }

    private List<Integer> playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            // A size mismatch means no order has been drawn for these tracks yet, so one is drawn;
            // after that, the same shuffled order is reused on every call.
            if (shuffled.size() != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        // Sequential order is rebuilt as 0..size-1 on every call.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track of the play order. After the last one it wraps to the first when
     * all tracks repeat; otherwise there is no current track (-1).
     */
    public void advance(AdvanceReason reason) {
        List<Integer> sequence = playOrder();
        // indexOf gives -1 when currentIndex is not in the order, such as -1 after the end, so
        // position becomes 0 and the first track of the order is chosen.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position < sequence.size()) {
            currentIndex = sequence.get(position);
        } else {
            // Only ALL_TRACKS wraps. With three sequential tracks and currentIndex 2, position is
            // 3, so the result is 0 under ALL_TRACKS and -1 otherwise.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !sequence.isEmpty() ? sequence.get(0) : -1;
        }
    }

    /** Moves to the previous track; before the first it wraps only when all tracks repeat. */
    public void previous() {
        List<Integer> sequence = playOrder();
        // From index 0, or from -1, the position falls below 0; then only ALL_TRACKS moves, to the
        // last track of the order, and other modes leave currentIndex unchanged.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = sequence.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !sequence.isEmpty()) {
            currentIndex = sequence.get(sequence.size() - 1);
        }
    }

    static boolean isPlaylistFile(String type, String file) {
        // A null file is treated as empty, so it is never a playlist file; the extension test
        // ignores case, and asset entries never count.
        String lower = file == null ? "" : file.toLowerCase();
        return AudioItem.Source.fromType(type) != AudioItem.Source.ASSET && (lower.endsWith(".m3u") || lower.endsWith(".pls"));
    }

    /** Whether any remote entry of the arrays is a playlist file that has to be fetched. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Walks only as far as the shorter array, so unmatched trailing entries are ignored.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (isPlaylistFile(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from the track arrays, fetching the streams that .m3u and .pls entries list. */
    public static class PlaylistBuilder {
        public String key;
        public String playlistId;
        public String description;
        public String author;
        public String genre;
        public String segment;
        public String subtitle;
        public String artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These three flags are volatile so another thread can poll progress, or call cancel(),
         * while addTracks or build runs.
         */
        private volatile boolean pending;
        private volatile boolean addingTracks;
        private volatile boolean cancelled;
        /**
         * Set once addTracks runs, so build() can tell a builder whose tracks all failed, which
         * yields null, from one never given tracks, which yields an empty playlist.
         */
        private boolean triedTracks;

        /**
         * The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.key = name;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            // The arrays are passed in the order addTracks takes them: files, titles,
            // descriptions, types.
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addingTracks = true;
            triedTracks = true;
            try {
                // A cancel is checked before each entry; tracks already added stay, but build()
                // then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Shorter arrays are padded: a missing title or description becomes "" and a
                    // missing type becomes "asset".
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String type = i < types.length ? types[i] : "asset";
                    AudioItem.Source source = AudioItem.Source.fromType(type);
                    if (!isPlaylistFile(type, files[i])) {
                        tracks.add(new AudioItem(files[i], title, description, source));
                        continue;
                    }
                    try {
                        // Each stream of a playlist file becomes its own track with the entry's
                        // description and source; it takes the entry's title only when the file
                        // gives it none.
                        for (String[] stream : fetchStreams(files[i])) {
                            String streamTitle = stream[1] != null && stream[1].length() > 0 ? stream[1] : title;
                            tracks.add(new AudioItem(stream[0], streamTitle, description, source));
                        }
                    } catch (IOException e) {
                        // A playlist that cannot be fetched adds no track.
                        e.printStackTrace();
                    }
                }
            } finally {
                addingTracks = false;
            }
            return this;
        }

        /** The streams that an .m3u or .pls file lists, as {url, title} pairs. */
        private List<String[]> fetchStreams(String playlistUrl) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String[]> streams = new ArrayList<>();
            try {
                // Only 200 is accepted here, whereas DownloadUtils takes any 2xx.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The format is chosen by the URL's extension, ignoring case; anything not ending
                // in .pls is read as .m3u.
                boolean pls = playlistUrl.toLowerCase().endsWith(".pls");
                String title = null;
                List<String> titles = new ArrayList<>();
                // A cancel stops reading, and the streams found so far are still returned.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (pls) {
                        int equals = line.indexOf('=');
                        // Keys match ignoring case. For "File3=...", substring(4, equals) keeps
                        // the number "3" in the title slot until titles are paired below. The URL
                        // is resolved against the playlist's own URL, so relative entries work.
                        if (line.toLowerCase().startsWith("file") && equals > 0) {
                            streams.add(new String[] {new URL(new URL(playlistUrl), line.substring(equals + 1).trim()).toString(), line.substring(4, equals)});
                        } else if (line.toLowerCase().startsWith("title") && equals > 0) {
                            // "Title3=Rock" is stored as "3=Rock".
                            titles.add(line.substring(5, equals) + "=" + line.substring(equals + 1).trim());
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        // The text after the first comma of #EXTINF names the next URL line; an
                        // #EXTINF with no comma names it null.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        streams.add(new String[] {new URL(new URL(playlistUrl), line).toString(), title});
                        // Reset so that a title never carries over to a later URL without its own
                        // #EXTINF.
                        title = null;
                    }
                }
                if (pls) {
                    // A .pls entry's title is TitleN for the FileN of the same number.
                    for (String[] stream : streams) {
                        String number = stream[1];
                        stream[1] = null;
                        for (String numbered : titles) {
                            // Matching on the number plus "=" keeps "1" from pairing with
                            // "10=...". When a number has several titles the last one wins; with
                            // none, the title stays null and addTracks uses the array's title.
                            if (numbered.startsWith(number + "=")) {
                                stream[1] = numbered.substring(number.length() + 1);
                            }
                        }
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /** The playlist, or null when the builder was cancelled or its tracks added none. */
        public Playlist build() {
            // pending is true only while build() runs, so isPending reports a build in progress.
            pending = true;
            try {
                if (cancelled || (triedTracks && tracks.isEmpty())) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.name = key;
                // The folder is the key up to its first slash: "Folder/name" gives "Folder", a key
                // without a slash is used whole, and a null key gives null.
                playlist.folder = key != null && key.indexOf('/') >= 0 ? key.substring(0, key.indexOf('/')) : key;
                playlist.description = description;
                playlist.author = author;
                playlist.genre = genre;
                playlist.segment = segment;
                playlist.subtitle = subtitle;
                playlist.artwork = artwork;
                playlist.order = order;
                playlist.repeatMode = repeatMode;
                // The playlist gets the builder's track objects themselves, and its currentIndex
                // stays 0.
                playlist.items.addAll(tracks);
                return playlist;
            } finally {
                pending = false;
            }
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Saves a playlist as JSON in the app's files folder and reads it back. */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set from another thread is seen; load and save overwrite any
         * earlier state, CANCELLED included, when they start.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file, kept so getPlaylist can build the Playlist later.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoaderState.FAILED;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            state = PlaylistLoaderState.LOADING;
            try {
                InputStream in = context.openFileInput(file);
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
                reader.close();
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp fails the load with a JSONException, which is
                // rethrown below as an IOException.
                timestamp = json.getLong("timestamp");
                setState(PlaylistLoaderState.LOADED);
            } catch (IOException | JSONException e) {
                setState(PlaylistLoaderState.FAILED);
                // IOExceptions, FileNotFoundException included, pass through unchanged; a JSON
                // error is wrapped, so callers handle one exception type.
                throw e instanceof IOException ? (IOException) e : new IOException("Unreadable playlist " + file, e);
            }
        }

        /** A cancel that arrived while working stays. */
        private void setState(PlaylistLoaderState next) {
            if (state != PlaylistLoaderState.CANCELLED) {
                state = next;
            }
        }

        public void save(Context context, String file) throws IOException {
            state = PlaylistLoaderState.SAVING;
            try {
                // The timestamp is taken before writing, so it marks the save's start, and it is
                // kept in this field as well as in the file.
                timestamp = System.currentTimeMillis();
                JSONObject object = toJson(playlist);
                object.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                out.write(object.toString().getBytes("UTF-8"));
                out.close();
                setState(PlaylistLoaderState.SAVED);
            } catch (IOException | JSONException e) {
                setState(PlaylistLoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException("Cannot write playlist " + file, e);
            }
        }

        /** The playlist given or loaded, or null when none was. */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && json != null) {
                try {
                    // Parsed only on the first call after a load; a parse failure leaves playlist
                    // null, so the next call tries again.
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            // org.json's put drops a key whose value is null, so null fields are absent from the
            // file and read back as null through optString's null fallback; the current track
            // index is saved too.
            object.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                    .put("author", playlist.author).put("genre", playlist.genre).put("segment", playlist.segment)
                    .put("subtitle", playlist.subtitle).put("artwork", playlist.artwork).put("folder", playlist.folder)
                    .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("source", item.source.name()));
            }
            return object.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = object.optString("id", null);
            playlist.name = object.optString("name", null);
            playlist.description = object.optString("description", null);
            playlist.author = object.optString("author", null);
            playlist.genre = object.optString("genre", null);
            playlist.segment = object.optString("segment", null);
            playlist.subtitle = object.optString("subtitle", null);
            playlist.artwork = object.optString("artwork", null);
            playlist.folder = object.optString("folder", null);
            // Enum values are stored by name, so valueOf needs names that still exist in
            // PlaylistOrder, RepeatMode and AudioItem.Source.
            playlist.order = PlaylistOrder.valueOf(object.getString("order"));
            playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
            playlist.currentIndex = object.getInt("currentIndex");
            JSONArray tracks = object.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                // Artist, album and year are not constructor arguments, so they are set after the
                // item is made.
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
