/*
 * Each intent runs on the IntentService worker thread, one after another, so two saves never write
 * the file at once. The map is written in the record format that AudioCacheMap.read parses, so
 * AudioCacheLoader can read it back. The broadcast always carries FILENAME back, whether it
 * reports SAVED or ERROR, so a receiver can match the result to the file it asked for.
 */
package com.RalteZa.suarajangkrikmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app file named by FILENAME, then broadcasts
 * SAVED, or ERROR when it could not be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.RalteZa.suarajangkrikmp3.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents, so the file holds only this map's
            // record.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered bytes, so an IOException raised here also turns the
                // result into ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent notifyIntent = new Intent("com.RalteZa.suarajangkrikmp3.AudioCacheSaver.broadcast." + result);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(notifyIntent);
    }
}
