package com.melmelio.smart.control.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.melmelio.core.util.ui.DynamicListView;
import com.melmelio.smart.control.adapters.SectionAdapter;

/**
 * List of a SectionAdapter whose current section header stays pinned at the top while its rows
 * scroll below it; the next header pushes it up as it arrives. Row clicks go to the adapter's
 * onRowItemClick with the section and row.
 */
public class HeaderListView extends FrameLayout {

    private DynamicListView mListView;
    private FrameLayout mHeaderContainer;
    private SectionAdapter mAdapter;

    /**
     * The pinned header view, reused for the next section while the view type stays the same.
     */
    private View mHeaderConvertView;
    private int mHeaderViewType = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change may alter the pinned section's content, so it is rebound.
            updateHeader();
        }

        @Override
        public void onInvalidated() {
            updateHeader();
        }
    };

    public HeaderListView(Context context) {
        super(context);

        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public HeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    protected void init(Context context) {
        mListView = new DynamicListView(context, null);
        mListView.setVerticalScrollBarEnabled(false);
        addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added last, so it is drawn over the list.
        mHeaderContainer = new FrameLayout(context);
        mHeaderContainer.setVisibility(View.GONE);
        addView(mHeaderContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeader();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers are disabled items and never reach here, but list header views added
                // with addHeaderView would shift positions, so they are skipped.
                int adapterPosition = position - mListView.getHeaderViewsCount();
                if (mAdapter != null && adapterPosition >= 0 && adapterPosition < mAdapter.getCount()
                        && !mAdapter.isSectionHeader(adapterPosition)) {
                    mAdapter.onRowItemClick(parent, view, mAdapter.getSection(adapterPosition),
                            mAdapter.getRowInSection(adapterPosition), adapterPosition, id);
                }
            }
        });
    }

    public void setAdapter(SectionAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        removeHeaderConvertView();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mListView.setAdapter(adapter);
        updateHeader();
    }

    public DynamicListView getListView() {
        return mListView;
    }

    /**
     * The adapter keeps the edit state. The pinned header is rebound here so its delete button
     * follows it like the list's.
     */
    public void allowEdit(boolean editAllowed) {
        updateHeader();
    }

    /**
     * Drops the pinned header view, so the next update builds a fresh one. Called when a section
     * is removed, because the old view still carries the listeners of that section.
     */
    public void removeHeaderConvertView() {
        mHeaderContainer.removeAllViews();
        mHeaderContainer.setVisibility(View.GONE);
        mHeaderConvertView = null;
        mHeaderViewType = -1;
    }

    private void updateHeader() {
        if (mAdapter == null || mAdapter.getCount() == 0 || mListView.getChildCount() == 0) {
            mHeaderContainer.setVisibility(View.GONE);
            return;
        }

        int first = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
        if (first < 0 || first >= mAdapter.getCount()) {
            mHeaderContainer.setVisibility(View.GONE);
            return;
        }

        int section = mAdapter.getSection(first);
        if (!mAdapter.hasSectionHeaderView(section)) {
            mHeaderContainer.setVisibility(View.GONE);
            return;
        }

        // The convert view is only handed back for the same header type.
        int viewType = mAdapter.getSectionHeaderItemViewType(section);
        View convertView = viewType == mHeaderViewType ? mHeaderConvertView : null;
        View header = mAdapter.getSectionHeaderView(section, convertView, mHeaderContainer);
        if (header == null) {
            mHeaderContainer.setVisibility(View.GONE);
            return;
        }
        if (header != mHeaderConvertView) {
            mHeaderContainer.removeAllViews();
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            mHeaderContainer.addView(header);
            mHeaderConvertView = header;
        }
        mHeaderViewType = viewType;
        mHeaderContainer.setVisibility(View.VISIBLE);

        // When the next section's header reaches the pinned one, the pinned header moves up with
        // it: a 48 px header with the next header 30 px from the top is shifted 18 px up.
        float translation = 0;
        int next = first + 1;
        if (next < mAdapter.getCount() && mAdapter.isSectionHeader(next) && mListView.getChildCount() > 1) {
            int nextTop = mListView.getChildAt(1).getTop();
            int headerHeight = mHeaderContainer.getHeight();
            if (headerHeight > 0 && nextTop < headerHeight) {
                translation = nextTop - headerHeight;
            }
        }
        mHeaderContainer.setTranslationY(translation);
    }
}
