/*
 * Runs a smoke test with no assertions. It binds AudioCacheService through ServiceHost before the
 * activity is set up, and it calls settle after setup, before the list is read.
 */
package com.dalmero.onedirectionmusikoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity under Robolectric and prints the rows of its track list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost().bind(AudioCacheService.class);
        Audioplayer_1619768555_9022b6bf4a player =
                Robolectric.setupActivity(Audioplayer_1619768555_9022b6bf4a.class);
        host.settle();
        RecyclerView trackList = player.findViewById(R.id.track_list);
        // getChildCount counts only the rows laid out as views, not every item of the adapter.
        // Each row prints its text1 and text2 joined by " | ".
        for (int i = 0; i < trackList.getChildCount(); i++) {
            System.out.println(((TextView) trackList.getChildAt(i).findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) trackList.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
    }
}
