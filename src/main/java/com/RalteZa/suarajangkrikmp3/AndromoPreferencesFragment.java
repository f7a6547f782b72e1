/*
 * Preference fragment whose setup hook is empty and final, so it adds no preferences and
 * subclasses cannot override it.
 */
package com.RalteZa.suarajangkrikmp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
