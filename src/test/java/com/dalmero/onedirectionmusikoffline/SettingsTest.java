/*
 * Robolectric tests of the adaptive-columns setting and of ColumnGridLayoutManager's span count.
 * setUp's ServiceHost clears static state and binds AudioCacheService so the player can start.
 * playerSpanCount starts a new player on each call, so it reflects qualifiers and preferences
 * changed earlier in the same test. The first test opens settings from the player's menu and turns
 * the option off, the second compares portrait with landscape, and the third drives the layout
 * manager by hand.
 */
package com.dalmero.onedirectionmusikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() throws Exception {
        new ServiceHost().bind(AudioCacheService.class);
    }

    private static int playerSpanCount() {
        Activity player = Robolectric.setupActivity(Audioplayer_1619768555_9022b6bf4a.class);
        // Idling runs posted layout work before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView trackList = player.findViewById(R.id.track_list);
        return ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount();
    }

    private static TextView findText(View view, String text) {
        // Depth-first search of the view tree; returns the first TextView whose whole text equals
        // the given string, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lays text out for real, so the title wraps
    public void settingsFromTheMenuTurnAdaptiveColumnsOff() {
        Activity player = Robolectric.setupActivity(Audioplayer_1619768555_9022b6bf4a.class);
        // Selecting the menu item with id 1 starts the settings activity, which is then built from
        // the recorded intent.
        shadowOf(player).clickMenuItem(1);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View title = findText(settings.getWindow().getDecorView(), settings.getString(R.string.adaptive_columns_title));
        assertTrue(((TextView) title).getLineCount() > 1);

        // Climbs from the title text to its first clickable ancestor, the row that toggles the
        // preference.
        while (!title.isClickable()) {
            title = (View) title.getParent();
        }
        title.performClick();
        // With adaptive columns off, landscape keeps 2 columns, where wideScreenGetsMoreColumns
        // expects 3.
        assertFalse(DisplayHelper.usesAdaptiveColumns(settings));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(2, playerSpanCount());
    }

    @Test
    public void wideScreenGetsMoreColumns() {
        // Default qualifiers give 2 columns; adding "+land" gives 3.
        assertEquals(2, playerSpanCount());
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(3, playerSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void spanCountIsComputedOnceTheViewIsLaidOut() {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        manager.onAttachedToWindow(view);
        // Before any layout the width is 0, so the requested 2 columns are kept.
        assertEquals(2, manager.getSpanCount());
        // Reference width 1080 and span 2 give columns of 540: a 2000 px view fits 4 of 500
        view.layout(0, 0, 2000, 100);
        // Dispatching the global layout event triggers the recomputation a real layout pass would.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
        // Attached again, the search starts from the 2 columns asked for, not from the 4 in use
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(4, manager.getSpanCount());
    }
}
