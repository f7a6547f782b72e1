package com.RalteZa.suarajangkrikmp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // The toolbar is optional in the layout; without it getSupportActionBar returns whatever
        // the theme supplies, which may be null, hence the check below.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            // The title resource is a format string that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv;
        tv = (TextView) findViewById(R.id.app_version);
        // The version line is passed through Html.fromHtml, so markup in the string resource
        // renders as styled text.
        if (tv != null) tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, ActivityHelper.getAppVersion(this))));
        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null) {
            // The name is wrapped in bold tags before HTML parsing. The view is made visible
            // explicitly, so it shows whatever its visibility in the layout.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>"+"Jane Example"+"</b>")));
            tv.setVisibility(View.VISIBLE);
        }
        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null) tv.setText(getString(R.string.about_dialog_build_version, "5.0.2/379"));
        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null) tv.setText(getString(R.string.about_dialog_copyright, "2"+"0"+"1"+"7"));

        {
            // The braces scope each local v, so it does not clash with the v declared after these
            // blocks.
            View v = findViewById(R.id.analytics_notice);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }


        {
            View v = findViewById(R.id.about_separator);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
            }
        }


        View v = findViewById(R.id.about_andromo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_logo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_banner);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        TextView custom_text = (TextView) findViewById(R.id.custom_text);
        if (custom_text != null) {
            custom_text.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity instead of navigating to a parent. The call still falls through
        // to super, and super's return value is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
