package com.RalteZa.suarajangkrikmp3;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app's player screen the way Android does (application,
 * launcher activity, service bindings) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Audio165097 activity = Host.launch().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        for (int n = 0; n < list.getAdapter().getItemCount(); n++) {
            TextView title = list.findViewHolderForAdapterPosition(n).itemView.findViewById(R.id.row_title);
            System.out.println("Track " + (n + 1) + ": " + title.getText());
        }
    }
}
