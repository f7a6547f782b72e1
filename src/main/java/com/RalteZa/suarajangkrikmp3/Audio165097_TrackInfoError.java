/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.RalteZa.suarajangkrikmp3;

import android.widget.Toast;

final class Audio165097_TrackInfoError implements Runnable {

    final Audio165097 audio;

    Audio165097_TrackInfoError(Audio165097 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
