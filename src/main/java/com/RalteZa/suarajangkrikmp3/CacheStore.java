package com.RalteZa.suarajangkrikmp3;

/**
 * The audio cache: one item per track URI, with its download status and the file it is stored in.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(StatusListener listener);

    void setProgress(String uri, int p);

    void setProgressStatus(String uri, int p, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setFilePath(String uri, String path);

    void setAvailable(String uri, boolean available);

    void setPosition(String uri, int position);

    boolean hasItem(String uri);

    boolean isComplete(String uri);

    CacheItem.Status getStatus(String uri);

    String getTargetPath(String uri);

    String getFileName(String uri);

    String createPath(String uri);
}
