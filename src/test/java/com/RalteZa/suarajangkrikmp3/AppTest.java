/*
 * Checks that the process runs the app's own Application class with its static context set. It
 * also checks that the player screen shows its title and one list row per entry of the track title
 * array, in the same order.
 */
package com.RalteZa.suarajangkrikmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void applicationStarts() {
        // Comparing the classes by identity means the running application must be exactly this
        // class, not a subclass.
        assertSame(AndromoApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void playerScreenShowsTrackList() {
        Audio165097 activity = Host.launch().get();
        assertEquals("Suara Jangkrik", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView binds no rows until it is measured and laid out, and the loop below needs
        // a view holder for every position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        String[] titles = activity.getResources().getStringArray(R.array.Audio165097_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int n = 0; n < titles.length; n++) {
            TextView title = list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.row_title);
            assertEquals(titles[n], title.getText().toString());
        }
        // A colour filter on the play button shows that the screen tinted it.
        assertNotNull(((android.widget.ImageButton) activity.findViewById(R.id.play)).getColorFilter());
    }
}
