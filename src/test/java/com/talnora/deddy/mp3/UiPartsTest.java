/*
 * Tests three UI pieces apart from Audioplayer's own logic, on a bare Activity or a freshly
 * inflated layout: the span count of ColumnGridLayoutManager, the showing and hiding of
 * SlidingPanel, and the title wrapping of CustomCheckboxPreference. Idling the main looper stands
 * in for the layout passes a device would run.
 */
package com.talnora.deddy.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    /**
     * Lays a grid with a base of 2 spans out at widthPx by 400 px, twice, and returns the span
     * count after the second layout.
     */
    private int spanCountOnGridOf(int widthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(widthPx, 400));
        // Idling the main looper runs the pending layout so the manager computes its span count.
        shadowOf(Looper.getMainLooper()).idle();
        // Attached again, the grid recomputes from the given count, not from the one it computed.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(widthPx, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    /**
     * At mdpi one dp is one px, so the w1200dp qualifier makes the 1200 px grid fill the screen's
     * width.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void twoPaneGridTakesTheSpanCountClosestToThePreferredCellWidth() {
        // 600 px preferred over a base of 2 spans asks for 300 px cells: 1200 px gives 4.
        assertEquals(4, spanCountOnGridOf(1200));
    }

    /**
     * Under the default configuration, a 300 px grid keeps the base count of 2.
     */
    @Test
    public void singlePaneGridKeepsTheGivenSpanCount() {
        assertEquals(2, spanCountOnGridOf(300));
    }

    @Test
    public void slidingPanelShowsAtTheParentsBottomAndHides() {
        // The real audioplayer layout on a plain Activity tests the panel within its actual
        // parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audioplayer);
        SlidingPanel panel = (SlidingPanel) activity.findViewById(R.id.panel);
        assertTrue(panel.getParent() instanceof RelativeLayout);

        panel.setPanelShown(true, false);
        assertEquals(View.VISIBLE, panel.getVisibility());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        // The ALIGN_PARENT_BOTTOM rule set to TRUE pins the shown panel to the bottom of its
        // RelativeLayout.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        panel.setPanelShown(false, false);
        // Hiding gives GONE, not INVISIBLE, so the panel takes no space.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        View item = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = (TextView) item.findViewById(android.R.id.title);
        // The stock layout starts as single-line, so the assertFalse below shows a change made by
        // binding.
        assertTrue(title.isSingleLine());

        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to need a second line");
        // createInstanceForTests wraps the inflated view, so the preference binds to it without a
        // RecyclerView.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertFalse(title.isSingleLine());
    }
}
