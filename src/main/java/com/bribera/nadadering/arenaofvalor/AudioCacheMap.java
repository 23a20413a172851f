package com.bribera.nadadering.arenaofvalor;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The audio cache of one cache file: entries by remote URL, with their local copies. */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheLoader.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** A local copy is kept for this key. */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    public void setPinned(String key, boolean pinned) {
        entry(key).pinned = pinned;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** The local copy of this URL; a local copy's own path answers for itself. */
    public String getPath(String key) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(key)) {
                return key;
            }
        }
        return getItem(key).fileName;
    }

    public void setPath(String key, String path) {
        entry(key).fileName = path != null ? path : "";
    }

    /** The entry, or an empty one when the key has none. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The folder downloads are kept in. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "AudioCache").getAbsolutePath();
    }

    /** Where the download of this URL goes: its file name, told apart by the URL's hash. */
    public String buildFilePath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /** Takes the other map's entries; where both have a key, the other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Writes the map to a file in the app's files folder. */
    void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("pinned", item.pinned)
                        .put("fileName", item.fileName).put("progress", item.progress));
            }
            OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map from a file in the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheItemStatus.valueOf(value.getString("status"));
                item.pinned = value.getBoolean("pinned");
                item.fileName = value.getString("fileName");
                item.progress = value.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }
}
