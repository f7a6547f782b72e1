package com.RalteZa.suarajangkrikmp3;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be written for real (issue 7).
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    @Override public CacheItem getItem(String uri) { return CacheItem.empty(); }
    @Override public String getCacheDirectory() { return ""; }
    @Override public void setListener(StatusListener listener) { }
    @Override public void setProgress(String uri, int p) { }
    @Override public void setProgressStatus(String uri, int p, CacheItem.Status status) { }
    @Override public void setStatus(String uri, CacheItem.Status status) { }
    @Override public void setFilePath(String uri, String path) { }
    @Override public void setAvailable(String uri, boolean available) { }
    @Override public void setPosition(String uri, int position) { }
    @Override public boolean hasItem(String uri) { return false; }
    @Override public boolean isComplete(String uri) { return false; }
    @Override public CacheItem.Status getStatus(String uri) { return CacheItem.Status.NONE; }
    @Override public String getTargetPath(String uri) { return ""; }
    @Override public String getFileName(String uri) { return ""; }
    @Override public String createPath(String uri) { return ""; }
    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel out, int flags) { }
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override public AudioCacheMap createFromParcel(Parcel in) { return new AudioCacheMap(); }
        @Override public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
    };
}
