package com.RalteZa.suarajangkrikmp3;

import android.content.Context;

/**
 * A station's name is the title of its screen: the string "<class>_activity_title" for the entry
 * at that index of the activity class array, or the app name when there is none.
 */
public final class StationNames {
    private StationNames() {
    }

    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
