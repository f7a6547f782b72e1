package com.RalteZa.suarajangkrikmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file named by FILENAME and broadcasts LOADED with it in
 * AUDIO_CACHE, or ERROR when the file cannot be read. A missing file (first run) loads an empty
 * map, so that AudioCacheService takes the file as its own and saves to it later.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.RalteZa.suarajangkrikmp3.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            cache = null;
        }
        Intent notifyIntent = new Intent("com.RalteZa.suarajangkrikmp3.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA + "FILENAME", filename);
        if (cache != null) {
            notifyIntent.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(notifyIntent);
    }
}
