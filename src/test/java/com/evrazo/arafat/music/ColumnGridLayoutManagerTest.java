/*
 * Checks under Robolectric that ColumnGridLayoutManager raises its span count on a RecyclerView
 * twice the grid target width only while the adaptive-grid preference is on. It also checks that a
 * view detached and attached again keeps the count it took. One helper sets the preference, lays
 * out the view and returns the count, and each test asserts on it.
 */
package com.evrazo.arafat.music;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Builds a fresh activity per call and commits the preference before the layout manager
     * exists, so the value is in place when the first layout runs.
     */
    private int columnsOnAViewTwiceTheNarrowerSide(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.PREF_ADAPTIVE_GRID, adaptive).commit();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layout);
        // Twice the target width, so the adaptive case is expected to give 4 columns from the 2
        // passed to the constructor.
        int width = 2 * DisplayUtils.getGridTargetWidth(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout, so width and span count are read after
        // the view has been measured.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        int columns = layout.getSpanCount();
        // Attached again, the view keeps the columns that it took.
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(columns, layout.getSpanCount());
        return columns;
    }

    @Test
    public void takesMoreColumnsOnAWiderView() {
        assertEquals(4, columnsOnAViewTwiceTheNarrowerSide(true));
    }

    @Test
    public void keepsTheGivenColumnsWhenTheSettingIsOff() {
        assertEquals(2, columnsOnAViewTwiceTheNarrowerSide(false));
    }
}
