/*
 * Reads the sectioned adapter on WelcomeActivity's recycler view. It checks how one section's
 * header, rows and footer map to adapter positions and view types, and how hiding the header or
 * the whole section shrinks the count.
 */
package fr.welmevio.solemwf.custom_views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.WelcomeActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Positions and view types of the sectioned list, on the "add a module" screen's categories. */
@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerViewAdapterTest {

    @Test
    public void headerItemsAndFooterTakeTheirPositionsWhileVisible() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SectionedRecyclerViewAdapter adapter = (SectionedRecyclerViewAdapter) list.getAdapter();
        Map<String, Section> sections = adapter.getSectionsMap();
        assertEquals(1, sections.size());
        Section bluetooth = sections.values().iterator().next();
        // this flavour offers its two Bluetooth categories: header, two rows, footer
        assertEquals(4, adapter.getItemCount());
        // Positions 0 to 3 give view type 0 for the header, 2 for each row and 1 for the footer.
        assertEquals(0, adapter.getSectionItemViewType(0));
        assertEquals(2, adapter.getSectionItemViewType(1));
        assertEquals(2, adapter.getSectionItemViewType(2));
        assertEquals(1, adapter.getSectionItemViewType(3));
        // Position 2, a row, belongs to the one section.
        assertSame(bluetooth, adapter.getSectionForPosition(2));

        bluetooth.setHasHeader(false);
        // Without its header the section counts one less, 3, and its first row moves to position
        // 0.
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, adapter.getSectionItemViewType(0));
        bluetooth.setVisible(false);
        // A hidden section contributes no positions at all, not even its footer.
        assertEquals(0, adapter.getItemCount());
    }
}
