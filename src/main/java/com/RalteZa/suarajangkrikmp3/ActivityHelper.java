package com.RalteZa.suarajangkrikmp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;

public final class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * The versionName from the package, or "" when the package can't be read.
     */
    static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The intent for the parent that the manifest names for this activity, or null.
     */
    static Intent getParentIntent(Activity activity) {
        return NavUtils.getParentActivityIntent(activity);
    }
}
