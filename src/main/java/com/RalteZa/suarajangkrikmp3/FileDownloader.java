package com.RalteZa.suarajangkrikmp3;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written for real.
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
