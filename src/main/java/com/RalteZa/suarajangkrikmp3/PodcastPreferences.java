package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type is kept in the default preferences under "player_type"; STREAM when unset.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
