/*
 * Backs a sectioned alarm list: each section holds rows of string triplets (a "yyyy-MM-dd
 * HH:mm:ss" timestamp, comma-separated snapshot URLs, and semicolon-separated tokens whose first
 * token is an alarm type and whose later tokens are alarm ids). Callers fill sections through the
 * append methods, and SectionAdapter turns the sections into flat list positions that getRowView
 * and getSectionHeaderView bind. The selected section and row, the edit flag and the playback map
 * are shared across all bound rows, so every change to them ends in notifyDataSetChanged. Row and
 * header clicks update the selection and compute a stop-playback time from the item before the
 * selected one, then forward the view to the caller's listener. Delete buttons remove rows or
 * whole sections and keep the title-to-index mapping and the selection indexes consistent.
 */
package com.melmelio.smart.control.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.util.Triplet;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.camera.ui.CameraPreviewFragment;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.HeaderListView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SectionAdapter provides the flat-position helpers used here (getCount, getItem, isSectionHeader,
 * getSection, getRowInSection) on top of numberOfSections, numberOfRows and getRowItem.
 */
public class IosAdapter extends SectionAdapter {
    private static final String TAG = IosAdapter.class.getSimpleName();

    /** sectioned data set */
    private List<List<Triplet<String, String, String>>> mData;
    /**
     * Maps a section title to its index in mData; onSectionRemoved renumbers it whenever a section
     * is deleted.
     */
    private HashMap<String, Integer> mMapping;

    /** context and inflater used for later view creation */
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Told when a section disappears or edit mode changes, so its pinned header view can be
     * rebuilt.
     */
    private HeaderListView mHeaderList;

    /**
     * Selected section and row, both -1 when nothing is selected; getRowView marks the matching
     * row as activated.
     */
    int mSelectedSection = -1;
    int mSelectedRow = -1;

    View.OnClickListener mOnClickListener;
    AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Looked up per row through CameraPreviewFragment.alarmHasPlayback to decide whether the play
     * button is shown.
     */
    Map<String, List<FenrofenController.PlaybackItem>> mPlaybacksMaps;
    /**
     * When true, bound rows and headers show their delete buttons.
     */
    boolean mEditAllowed = false;

    String mStopPlaybackTime; // set in setStopPlaybackTime()

    public IosAdapter(Context context, HeaderListView headerList, View.OnClickListener onClickListener, AdapterView.OnItemClickListener onItemListener) {
        // initialize lists
        mData = new ArrayList<List<Triplet<String, String, String>>>();
        mMapping = new HashMap<String, Integer>();

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mOnClickListener = onClickListener;
        mOnItemClickListener = onItemListener;
        mHeaderList = headerList;
    }

    /**
     * The map is copied into a new HashMap, so later changes to the caller's map itself are not
     * seen, though the lists inside it are shared.
     */
    public void setPlaybacksMap(Map<String, List<FenrofenController.PlaybackItem>> playbacksMaps) {
        mPlaybacksMaps = new HashMap<>(playbacksMaps);
        notifyDataSetChanged();
    }

    /**
     * Clears the selection and rebinds so no row stays activated.
     */
    public void resetSelectedPosition() {
        mSelectedSection = -1;
        mSelectedRow = -1;
        notifyDataSetChanged();
    }

    /**
     * Scans every flat position, compares non-header items by case-insensitive toString, and
     * selects the first match; returns the match's position, or getCount() when nothing matches.
     */
    public int selectAlarm(Triplet<String, String, String> alarm) {
        boolean notify = false;
        int position = 0;
        for (position = 0; position < getCount(); position++) {
            // The cast happens before the header check, so header items must also be triplets for
            // this loop to run.
            Triplet<String, String, String> currentAlarm = (Triplet<String, String, String>)getItem(position);
                if (!isSectionHeader(position)) {
                    if (currentAlarm.toString().equalsIgnoreCase(alarm.toString())) {
                        mSelectedSection = getSection(position);
                        mSelectedRow = getRowInSection(position);
                        notify = true;
                        break;
                }
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
        return position;
    }

    /*
     * ----------------------------------------------------------------------------------------
     * Your basic data adapter methods, names and params say it all
     * ----------------------------------------------------------------------------------------
     */

    /* *
     * Add specified data to an existing section in the adapter
     *
     * @param section
     *            the section to add data to
     * @param items
     *            the list of items to add to the section
     */
    public void appendDataToSectionIndex(int section, List<Triplet<String, String, String>> items) {
        // simple sanity check first
        if (section >= 0 && section < mData.size()) {
            // No notifyDataSetChanged here; appendDataToSectionValue rebinds after calling this.
            mData.get(section).addAll(items);
        }
    }

    /* *
     * Add specified data to an existing section in the adapter, creating the
     * section if it does not exist
     *
     * @param section
     *            the section title to map to the given items
     * @param items
     *            the list of items to add to the given section title
     */
    public void appendDataToSectionValue(String section, List<Triplet<String, String, String>> items) {
        // look up section index
        Integer i = mMapping.get(section);
        // A new title gets the next index, e.g. with two sections it becomes section 2.
        if (i == null) {
            // create section
            i = mData.size();
            mMapping.put(section, i);
            // The given list is stored as is, so later appends to this section add to that same
            // list object.
            mData.add(items);
        } else {
            // add to existing section
            appendDataToSectionIndex(i, items);
        }

        notifyDataSetChanged();
    }

    /* *
     * Reset this adapter to its clean, newly-created state
     */
    public void reset() {
        // Both the data and the title mapping are cleared together; clearing only one would leave
        // titles pointing at missing indexes.
        mData.clear();
        mMapping.clear();

        notifyDataSetChanged();
    }

    /*
     * ----------------------------------------------------------------------------------------
     * Implementations of our SectionAdapter's public API
     * ----------------------------------------------------------------------------------------
     */

    @Override
    public int numberOfSections() {
        return mData.size();
    }

    @Override
    public int numberOfRows(int section) {
        // Out-of-range sections report zero rows instead of throwing.
        return (section >= 0 && section < mData.size() ? mData.get(section).size() : 0);
    }

    @Override
    public Object getRowItem(int section, int row) {

        // Returns null for any out-of-range section or row; getRowView casts and uses the result
        // without a null check.
        return (section >=0 && section < mData.size() && row >= 0 && row < mData.get(section).size() ? mData.get(section).get(row) : null);
    }

    /**
     * Removes one row, shifts the selected row up when an earlier row in the same section goes,
     * and drops the section once it is empty.
     */
    private void deleteRowItem(int section, int row) {
        if (section >=0 && section < mData.size() && row >= 0 && row < mData.get(section).size()) {
            mData.get(section).remove(row);
            if (section == mSelectedSection && row < mSelectedRow) {
                mSelectedRow--;
            }
            // An empty section is removed entirely so no header is shown without rows.
            if (mData.get(section).size() == 0) {
                mData.remove(section);
                onSectionRemoved(section);
                // The pinned header view may belong to the removed section, so the header list is
                // told to discard it.
                mHeaderList.removeHeaderConvertView();
            }
            notifyDataSetChanged();
        }
    }

    private void deleteSection(int section) {
        if (section >= 0 && section < mData.size()) {
            mData.remove(section);
            onSectionRemoved(section);
            mHeaderList.removeHeaderConvertView();
            notifyDataSetChanged();
        }
    }

    /**
     * Renumbers the title mapping after a removal: e.g. {A:0, B:1, C:2} with section 1 removed
     * becomes {A:0, C:1}. The selected section is shifted down in the same way when it came after
     * the removed one.
     */
    private void onSectionRemoved(int section) {
        Iterator<Map.Entry<String, Integer>> it = mMapping.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> entry = it.next();
            // getValue() is unboxed to int here, so the comparison is by value rather than by
            // Integer identity.
            if (entry.getValue() == section) {
                it.remove();
            } else if (entry.getValue() > section) {
                entry.setValue(entry.getValue() - 1);
            }
        }
        if (section < mSelectedSection) {
            mSelectedSection--;
        }
    }

    @Override
    public Object getSectionHeaderItem(int section) {
        // A header has no item of its own; it shows the first row's triplet, so its date comes
        // from that row.
        return (section >=0 && section < mData.size()) && mData.get(section).size() > 0 ? mData.get(section).get(0) : null;
    }

    /**
     * Returns the item before a row in list order: the previous row in the same section, or the
     * last row of the previous section when row is 0, e.g. (2, 0) gives (1, numberOfRows(1) - 1).
     * Returns null for (0, 0).
     */
    public Object getPrecedentItem(int section, int row) {
        Object precedent = null;
        if (row > 0) {
            precedent = getRowItem(section, row -1);
        } else if (section > 0) {
            precedent = getRowItem(section -1, numberOfRows(section -1) -1);
        }
        return precedent;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getRowView(final int section, final int row, View view, ViewGroup parent) {
        // section and row are final because the click listeners below capture them; a recycled
        // view gets new listeners on every bind.
        final Triplet<String, String, String> item = (Triplet<String, String, String>) getRowItem(section, row);
        SingleLineViewHolder holder = null;

        // reuse the holder of a recycled view, otherwise inflate a new view
        if (view != null) {
            // Only a view tagged with a SingleLineViewHolder is reused; any other recycled view is
            // replaced by a fresh inflation.
            Object tag = view.getTag();
            if (tag instanceof SingleLineViewHolder) {
                holder = (SingleLineViewHolder) tag;
            }
        }
        if (holder == null) {
            view = mInflater.inflate(R.layout.detection_item, parent, false);
            holder = new SingleLineViewHolder(view);
            view.setTag(holder);
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String[] snapshots = item.getSecond().isEmpty() ? null : item.getSecond().split(","); // item.getFirst() is formatted like yyyy-MM-dd HH:mm:ss
        // set time
        try {
            // Shows only the hour and minute, e.g. a first value ending in 14:35:10 displays
            // 14:35. On a parse error the text is left as set by an earlier bind.
            Date tempDate = dateFormat.parse(item.getFirst());
            holder.time.setText(timeFormat.format(tempDate));
        } catch (ParseException e) {
            Log.e(TAG, "SimpleDateFormat parse createDate:" + item.getFirst() + "; error:" + e.getMessage());
            e.printStackTrace();
        }

        // reset playPauseBtn
        holder.playPauseBtn.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.light_grey, null), PorterDuff.Mode.SRC_IN);
        // Every shared widget is reset before being reconfigured, because a recycled view keeps
        // its previous row's state.
        holder.playPauseBtn.setVisibility(View.INVISIBLE);
        holder.snapshootImg2.setVisibility(View.GONE);
        // set delete button for this row
        holder.deleteItem.setVisibility(mEditAllowed ? View.VISIBLE : View.GONE);
        holder.deleteItem.setTag(item);
        // The row is deleted before the caller's listener runs, and the button's tag still carries
        // the deleted item for that listener.
        holder.deleteItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRowItem(section, row);
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });

        holder.imgLayout.setBackgroundResource(R.drawable.ic_snap_background);

        // display alarm picto
        String[] tokens = item.getThird().isEmpty() ? null : item.getThird().split(";");
        int alarmType = 0;
        // A type that fails to parse stays 0 and gets the movement icon. Only an empty third value
        // counts as a sound alarm by default.
        if (tokens != null && tokens.length > 0 ) {
            try {
                // first token is the alarm type, 6 being a sound alarm
                alarmType = Integer.parseInt(tokens[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            alarmType = 6;
        }
        holder.pictoImg.setImageResource(alarmType == 6 ? R.drawable.ic_sound_detected : R.drawable.ic_movement_detection);

        // set snap view
        holder.snapshootImg1.setVisibility(View.VISIBLE);
        // Selecting through the snapshot uses the item before this row in list order as the
        // stop-playback source, then rebinds and forwards the click.
        holder.snapshootImg1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedSection = section;
                mSelectedRow = row;
                Object precedent = getPrecedentItem(section, row);
                setStopPlaybackTime(precedent, 0);
                notifyDataSetChanged();
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        holder.snapshootImg1.setTag(item);
        holder.snapshootImg2.setVisibility(View.GONE);

        // show/hide playPause
            StringBuffer ftp = new StringBuffer("");
        // alarmHasPlayback returns an index, and any value above -1 means a playback exists for
        // this alarm.
        boolean playback = CameraPreviewFragment.alarmHasPlayback(mPlaybacksMaps, item, ftp)  > -1;
        if (playback) {
            holder.playPauseBtn.setVisibility(View.VISIBLE);
            holder.playPauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedSection = section;
                    mSelectedRow = row;
                    Object precedent = getPrecedentItem(section, row);
                    setStopPlaybackTime(precedent, 0);
                    notifyDataSetChanged();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(v);
                    }
                }
            });
            holder.playPauseBtn.setTag(item);
        } else {
            holder.playPauseBtn.setOnClickListener(null);
            holder.playPauseBtn.setVisibility(View.INVISIBLE);
        }

        // download picture(s)
        if ((snapshots != null) && (snapshots.length > 0)) {
            try {
                // Only the first snapshot URL is loaded; an OutOfMemoryError while loading is
                // caught so one bad image does not crash the list.
                Picasso.with(mContext).load(snapshots[0]).into(holder.snapshootImg1);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            // Cancels any pending load on this recycled ImageView so an earlier row's image cannot
            // arrive after it is cleared.
            Picasso.with(mContext).cancelRequest(holder.snapshootImg1);
            holder.snapshootImg1.setImageDrawable(null);
            holder.snapshootImg2.setVisibility(View.GONE);
        }

        // The activated state is set in both branches, since recycled views would otherwise keep
        // an old highlight.
        if (section == mSelectedSection && row == mSelectedRow) {
            view.setActivated(true);
        } else {
            view.setActivated(false);
        }

        return view;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getSectionHeaderView(int section, View view, ViewGroup parent) {
        // item is null for an empty or out-of-range section; the view is then returned with no
        // text or button set.
        Triplet<String, String, String> item = (Triplet<String, String, String>) getSectionHeaderItem(section);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateHeaderFormat = new SimpleDateFormat("EEEE, d MMMM, yyyy");
        HeaderViewHolder holder = null;

        // reuse the holder of a recycled view, otherwise inflate a new view
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof HeaderViewHolder) {
                holder = (HeaderViewHolder) tag;
            }
        }
        if (holder == null) {
            view = mInflater.inflate(R.layout.list_item_header, parent, false);
            holder = new HeaderViewHolder(view);
            view.setTag(holder);
        }

        // Stays empty if the date fails to parse, so the header title is blank.
        String sDateHeader = "";
        if (item != null) {
            try {
                Calendar today = Calendar.getInstance();
                Date date = dateFormat.parse(item.getFirst());
                Calendar itemCalendar = Calendar.getInstance();
                itemCalendar.setTime(date);

                sDateHeader = dateHeaderFormat.format(date);

                // Matching both year and day-of-year identifies the current day; any other day
                // shows the full weekday, day, month and year format.
                if ((itemCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                        (itemCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))) { // enforce string for today
                    sDateHeader = mContext.getString(R.string.today);
                }

            } catch (ParseException e) {
                Log.e(TAG, "getSectionHeaderView SimpleDateFormat parse createDate:" + item.getFirst() + "; error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        if (item != null) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.navigation_background));
            holder.title.setText(sDateHeader);
            // set delete button for this section
            holder.deleteAllDayAlarm.setVisibility(mEditAllowed ? View.VISIBLE : View.GONE);
            // A copy is made so the third value can be replaced without changing the stored first
            // row.
            Triplet<String, String, String> ftpTriplet = new Triplet<>(item.getFirst(), item.getSecond(), item.getThird());

            // collect the alarm ids of every row of the section
            StringBuffer alarmIds = new StringBuffer("");
            // Gathers the ids from every row, skipping each row's first token, e.g. rows "1;12;13"
            // and "6;20" give "12;13;20".
            for (int i = 0; i < mData.get(section).size(); i++) {
                String tokensStr = mData.get(section).get(i).getThird();
                String[] tokens = tokensStr.isEmpty() ? null : tokensStr.split(";");
                if (tokens != null && tokens.length > 1) {
                    for (int j = 1; j < tokens.length; j++) { // start at 1 since the first token is the alarm type
                        long alarmId = -1;
                        try {
                            // An id that fails to parse stays -1 and is skipped by the check
                            // below.
                            alarmId = Integer.parseInt(tokens[j]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        if ((alarmId >= 0)) {
                            if (alarmIds.length() == 0) {
                                alarmIds.append(alarmId);
                            } else {
                                alarmIds.append(";" + alarmId);
                            }
                        }
                    }
                }
            }

            // The copy's third value now holds only ids, with no type token, and becomes the tag
            // the caller's listener reads.
            ftpTriplet.setThird(alarmIds.toString());
            holder.deleteAllDayAlarm.setTag(ftpTriplet);
            // The section is removed before the listener runs; section is the index captured at
            // bind time.
            holder.deleteAllDayAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSection(section);
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(v);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, int position, long id) {
        super.onRowItemClick(parent, view, section, row, position, id);

        // The external listener runs before the selection and stop-playback time are updated, so
        // during this call getStopPlaybackTime still returns the previous value.
        mOnItemClickListener.onItemClick(parent, view, position, id);
        mSelectedSection = section;
        mSelectedRow = row;
        // Passes the flat list position with no item, so the stop time comes from the item before
        // this position.
        setStopPlaybackTime(null, position);
        notifyDataSetChanged();
    }

    /**
     * Sets mStopPlaybackTime to the first value of the given triplet, or "" when there is none.
     * With no object and a position above 0, it uses the item before the position in flat order,
     * skipping a header: with 0 header, 1 row, 2 row, 3 header, 4 row, position 4 uses row 2 and
     * position 1 gives "".
     */
    private void setStopPlaybackTime(Object object, int position) {
        mStopPlaybackTime = "";
        // without an item, use the row before the given position, skipping a section header
        if (object == null && position > 0) {
            int precedent = position - 1;
            object = getItem(precedent);
            // When the item before is a header, two positions back is the last row of the previous
            // section; position 1 has nothing before its header.
            if (isSectionHeader(precedent)) {
                if (position > 1) {
                    object = getItem(position - 2);
                } else {
                    object = null;
                }
            }
        }
        // Headers and non-triplet items leave the time as "".
        if ((object != null) && (object instanceof Triplet)) {
            mStopPlaybackTime = ((Triplet<String, String, String>)object).getFirst();
        }
    }

    /**
     * Null until one of the click paths has set it.
     */
    public String getStopPlaybackTime() {
        return mStopPlaybackTime;
    }

    /**
     * Rebinds so every visible row and header shows or hides its delete button, and passes the
     * flag to the header list.
     */
    public void allowEdit(boolean editAllowed) {

        mEditAllowed = editAllowed;
        mHeaderList.allowEdit(mEditAllowed);
        notifyDataSetChanged();
    }
    /*
     * ----------------------------------------------------------------------------------------
     * And now our own private little world
     * ----------------------------------------------------------------------------------------
     */

    /** View holder for the views we need access to */
    private static class HeaderViewHolder {
        /**
         * android.R.id.title is the platform id, so list_item_header must use it for the title.
         */
        public TextView title;
        public ImageButton deleteAllDayAlarm;

        HeaderViewHolder(View v) {
            title = (TextView) v.findViewById(android.R.id.title);
            deleteAllDayAlarm = (ImageButton) v.findViewById(R.id.delete_all_day_item);
        }
    }

    /** View holder for the views we need access to */
    private static class SingleLineViewHolder {
        public TextView time;
        public FrameLayout imgLayout;
        public ImageView pictoImg;
        public ImageView snapshootImg1;
        public ImageView snapshootImg2;
        public ImageView playPauseBtn;
        public ImageButton deleteItem;

        SingleLineViewHolder(View v) {
            time = (TextView) v.findViewById(R.id.time);
            imgLayout = (FrameLayout) v.findViewById(R.id.img_layout);
            pictoImg = (ImageView) v.findViewById(R.id.picto);
            snapshootImg1 = (ImageView) v.findViewById(R.id.snap_1);
            snapshootImg2 = (ImageView) v.findViewById(R.id.snap_2);
            playPauseBtn = (ImageView) v.findViewById(R.id.item_play_pause);
            deleteItem = (ImageButton) v.findViewById(R.id.delete_item);
        }
    }

    @Override
    public boolean hasSectionHeaderView(int section) {
        // Every section always gets a header, even one whose item is null.
        return true;
    }


    @Override
    public int getSectionHeaderViewTypeCount() {
        // A single header view type, numbered 0 below, lets the list recycle all header views
        // together.
        return 1;
    }

    @Override
    public int getSectionHeaderItemViewType(int section) {
        return 0;
    }
}
