package com.RalteZa.suarajangkrikmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme doesn't set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The colour at the theme's disabled alpha, for indicators that are switched off.
     */
    static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
