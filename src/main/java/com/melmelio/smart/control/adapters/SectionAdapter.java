package com.melmelio.smart.control.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * List adapter for data grouped in sections. Subclasses describe sections and rows, and this class
 * lays them out flat for a ListView: each section that has a header view puts its header first,
 * then its rows. For example, sections of 2 and 1 rows, both with headers, give the positions
 * header 0, row 0.0, row 0.1, header 1, row 1.0.
 */
public abstract class SectionAdapter extends BaseAdapter {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract Object getRowItem(int section, int row);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    /**
     * No section has a header unless a subclass says so.
     */
    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public Object getSectionHeaderItem(int section) {
        return null;
    }

    public int getRowViewTypeCount() {
        return 1;
    }

    public int getRowItemViewType(int section, int row) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderItemViewType(int section) {
        return 0;
    }

    /**
     * Called by HeaderListView for a click on a row, never on a header. position is the flat list
     * position, headers included.
     */
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, int position, long id) {
    }

    @Override
    public int getCount() {
        int count = 0;
        int sections = numberOfSections();
        for (int section = 0; section < sections; section++) {
            count += numberOfRows(section);
            if (hasSectionHeaderView(section)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = getSection(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderItem(section);
        }
        return getRowItem(section, getRowInSection(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSection(position);
        if (isSectionHeader(position)) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getRowView(section, getRowInSection(position), convertView, parent);
    }

    /**
     * Row types come first, then header types, so a header is never given a row view to reuse.
     */
    @Override
    public int getViewTypeCount() {
        return getRowViewTypeCount() + getSectionHeaderViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        int section = getSection(position);
        if (isSectionHeader(position)) {
            return getRowViewTypeCount() + getSectionHeaderItemViewType(section);
        }
        return getRowItemViewType(section, getRowInSection(position));
    }

    /**
     * Headers cannot be selected or clicked as list items.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Section holding the position. A position past the end gives numberOfSections().
     */
    public int getSection(int position) {
        int sections = numberOfSections();
        int start = 0;
        for (int section = 0; section < sections; section++) {
            int size = numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
            if (position < start + size) {
                return section;
            }
            start += size;
        }
        return sections;
    }

    /**
     * Row of the position within its section, or -1 for a header or a position past the end.
     */
    public int getRowInSection(int position) {
        int sections = numberOfSections();
        int start = 0;
        for (int section = 0; section < sections; section++) {
            boolean header = hasSectionHeaderView(section);
            int size = numberOfRows(section) + (header ? 1 : 0);
            if (position < start + size) {
                return position - start - (header ? 1 : 0);
            }
            start += size;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        int sections = numberOfSections();
        int start = 0;
        for (int section = 0; section < sections; section++) {
            boolean header = hasSectionHeaderView(section);
            if (header && position == start) {
                return true;
            }
            start += numberOfRows(section) + (header ? 1 : 0);
            if (position < start) {
                return false;
            }
        }
        return false;
    }
}
