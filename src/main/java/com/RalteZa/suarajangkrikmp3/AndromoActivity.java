package com.RalteZa.suarajangkrikmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass sets its content view in loadContentView, which runs in
 * onCreate, and the common options menu holds the About item.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A value worked out once and shared by the instances of a screen.
     */
    static final class CachedFlag {
        boolean computed;
        boolean value;
    }

    protected abstract void loadContentView();

    public abstract String[] getActivityClassNames();

    protected boolean isUpEnabled() {
        return false;
    }

    /**
     * -1 for either colour keeps the theme's.
     */
    protected void applyColors(int backgroundColor, int controlColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadContentView();
        ActionBar ab = getSupportActionBar();
        if (ab != null && isUpEnabled()) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }

    protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (id == android.R.id.home) {
            Intent parent = ActivityHelper.getParentIntent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
