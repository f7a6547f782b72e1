/*
 * Checks that choosing the about menu item on the player screen starts the about activity. It then
 * checks that the about screen shows the expected title and texts, offers a home-as-up action bar,
 * hides a set of optional views and finishes when home is selected. Everything runs under
 * Robolectric, so activities are built and driven inside the JVM.
 */
package com.RalteZa.suarajangkrikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutItemOpensAboutScreen() {
        Audio165097 player = Host.launch().get();
        // clickMenuItem passes a menu item with this id to the activity and returns whether the
        // activity handled it, so this also proves the item exists.
        assertTrue(shadowOf(player).clickMenuItem(R.id.about));
        // The shadow only records the started intent and runs nothing, so the about activity is
        // built from that intent by hand below.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        // setup() moves the activity through create, start, resume and visible, so its views and
        // action bar exist before they are read.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        ActionBar bar = about.getSupportActionBar();
        assertEquals("About Suara Jangkrik MP3", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        TextView developer = about.findViewById(R.id.app_developer);
        assertEquals("Developed by Jane Example", developer.getText().toString());
        // The developer line is styled text, and the first bold span on it must cover exactly the
        // name, not the words before it.
        StyleSpan[] bold = ((Spanned) developer.getText()).getSpans(0, developer.length(), StyleSpan.class);
        assertEquals("Jane Example", developer.getText().subSequence(((Spanned) developer.getText()).getSpanStart(bold[0]),
                ((Spanned) developer.getText()).getSpanEnd(bold[0])).toString());
        assertEquals("Build 5.0.2/379", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        // Each of these optional views must be GONE, hidden and taking no layout space, on this
        // app's about screen.
        for (int id : new int[]{R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text, R.id.analytics_notice}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }

        // Selecting the home item, as the up arrow does, must finish the about activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    private static String text(AndromoAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
