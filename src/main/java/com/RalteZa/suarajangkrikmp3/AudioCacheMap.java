package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from track URI to its CacheItem. Each URI has its own file in the
 * cache folder under the app's storage. The map travels in intents (Parcelable) and is stored in
 * an app file by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String CACHE_FOLDER = "audio_cache";

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener listener;

    /**
     * The item for the URI, created when it is missing.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem item, CacheItem.Status status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache folder in the app's external files, or in its internal files when there are none.
     */
    @Override
    public String getCacheDirectory() {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, CACHE_FOLDER).getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int p) {
        item(uri).progress = p;
    }

    @Override
    public void setProgressStatus(String uri, int p, CacheItem.Status status) {
        CacheItem item = item(uri);
        item.progress = p;
        changeStatus(uri, item, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        changeStatus(uri, item(uri), status);
    }

    @Override
    public void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        item(uri).cached = available;
    }

    @Override
    public void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the track's file is cached and no download of it is running.
     */
    @Override
    public boolean isComplete(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached && item.status != CacheItem.Status.DOWNLOADING;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * The file recorded for the URI, else the path it would be created at.
     */
    @Override
    public String getTargetPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filePath.length() > 0 ? item.filePath : createPath(uri);
    }

    /**
     * The URI's hash, so that two tracks of the same name get two files, then its last segment.
     */
    @Override
    public String getFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        return String.format("%08x_%s", uri.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    @Override
    public String createPath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the same record that the cache file holds.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
