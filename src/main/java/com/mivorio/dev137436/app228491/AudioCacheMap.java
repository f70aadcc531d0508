/*
 * Keeps one CacheItem per uri string (download state, file path, position and finished flag) in a
 * single HashMap, and answers the CacheLoader queries from it. setStatus, setItemStatusAt and
 * setPath create the item on first use. setPosition and markComplete only change an item that is
 * already there. The getters give defaults for unknown uris. Only state changes reach the
 * listener. Parcelling writes the whole HashMap as one Serializable, so the listener does not
 * travel with it.
 */
package com.mivorio.dev137436.app228491;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app228491.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. The files live in the "audio" folder under the app's cache
 * folder. The map travels between AudioCacheService, AudioCacheSaver and AudioCacheLoader as a
 * Parcelable; the saver keeps its items in a file.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so that AudioCacheSaver can serialize it and AudioCacheLoader can fill it
     * directly; keys are the uri strings exactly as given.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not written to the parcel: a map rebuilt from a Parcel has no listener until setListener is
     * called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        items = new HashMap<String, CacheItem>();
    }

    @SuppressWarnings("unchecked")
    private AudioCacheMap(Parcel in) {
        // Reads back the HashMap that writeToParcel wrote; the cast is unchecked, so the parcel
        // must come from this class.
        items = (HashMap<String, CacheItem>) in.readSerializable();
    }

    /**
     * The item of uri, added when the map does not hold it yet.
     */
    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // The new item is stored before it is returned, so any later write through the
            // returned reference lands in the map.
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gets CacheItem.empty() instead of null, and that item is not added to the
        // map.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(CachePreferences.getCacheRoot(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String uri, int position) {
        // Unlike setItemStatusAt, this ignores an unknown uri, so a position is kept only for
        // items that already exist.
        CacheItem item = items.get(uri);
        if (item != null)
            item.position = position;
    }

    @Override
    public void setItemStatusAt(String uri, int position, CacheState state) {
        // The position is written on the item itemOf creates or finds; setStatus then finds that
        // same item.
        itemOf(uri).position = position;
        setStatus(uri, state);
    }

    /**
     * Adds the item when missing; the listener hears of every change of state.
     */
    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = itemOf(uri);
        // Setting the state an item already has does nothing, so the listener hears once per real
        // change, not once per call.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setPath(String uri, String path) {
        itemOf(uri).path = path;
    }

    @Override
    public void markComplete(String uri, boolean complete) {
        CacheItem item = items.get(uri);
        // Does not create items: a completion for a uri that never got a status or path is
        // dropped.
        if (item != null)
            item.finished = complete;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Cached means finished, not just present: an item with a path but finished false reports
        // false.
        return item != null && item.finished;
    }

    @Override
    public CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.state : CacheState.NONE;
    }

    @Override
    public String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    @Override
    public String getUri(String path) {
        // A linear scan over every item. The first matching entry in HashMap order wins, and an
        // empty string means no item has that path.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        }
        return "";
    }

    /**
     * One file per uri: the uri's hash keeps uris with the same file name apart.
     */
    @Override
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, a uri ending in /song.mp3 gives the uri's hash in hex, then "_song.mp3". A
        // uri with no path segment gives a null name and only the hex part.
        String file = Integer.toHexString(uri.hashCode()) + ((name != null) ? "_" + name : "");
        return new File(getCacheDirPath(), file).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the items map goes into the parcel, as one Serializable object.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
