package com.melmelio.smart.control.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melmelio.smart.control.widget.HeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SectionAdapterTest {

    /**
     * Sections of rows, each with a header that shows its first row, as the camera's alarm list
     * (IosAdapter) lays them out.
     */
    private static class DaysAdapter extends SectionAdapter {
        private final List<List<String>> mDays;
        int mClickedSection = -1;
        int mClickedRow = -1;
        int mClickedPosition = -1;

        DaysAdapter(List<List<String>> days) {
            mDays = days;
        }

        @Override
        public int numberOfSections() {
            return mDays.size();
        }

        @Override
        public int numberOfRows(int section) {
            return mDays.get(section).size();
        }

        @Override
        public Object getRowItem(int section, int row) {
            return mDays.get(section).get(row);
        }

        @Override
        public View getRowView(int section, int row, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setText(mDays.get(section).get(row));
            return view;
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            return true;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setText("day " + section);
            return view;
        }

        @Override
        public Object getSectionHeaderItem(int section) {
            return mDays.get(section).get(0);
        }

        @Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, int position, long id) {
            mClickedSection = section;
            mClickedRow = row;
            mClickedPosition = position;
        }
    }

    @Test
    public void headersAndRowsShareOneFlatListOfPositions() {
        // Flat positions: 0 header of day 0, 1 "a", 2 "b", 3 header of day 1, 4 "c".
        DaysAdapter adapter = new DaysAdapter(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("c")));

        assertEquals(5, adapter.getCount());
        assertTrue(adapter.isSectionHeader(0));
        assertFalse(adapter.isSectionHeader(2));
        assertTrue(adapter.isSectionHeader(3));
        assertEquals(0, adapter.getSection(2));
        assertEquals(1, adapter.getRowInSection(2));
        assertEquals(1, adapter.getSection(3));
        assertEquals(-1, adapter.getRowInSection(3));
        assertEquals("c", adapter.getItem(4));
        assertEquals("c", adapter.getItem(3));
        assertFalse(adapter.isEnabled(3));
        assertNotEquals(adapter.getItemViewType(1), adapter.getItemViewType(3));

        // A tap on the list's last row reaches the adapter as day 1, row 0.
        HeaderListView list = new HeaderListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        list.getListView().performItemClick(null, 4, 4);

        assertEquals(1, adapter.mClickedSection);
        assertEquals(0, adapter.mClickedRow);
        assertEquals(4, adapter.mClickedPosition);
    }
}
