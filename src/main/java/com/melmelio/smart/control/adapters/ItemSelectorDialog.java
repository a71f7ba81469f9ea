/*
 * Shows a titled list of text items in a dialog and reports which row indices the user picked.
 * instantiate packs the settings into the fragment arguments, onCreate reads them back, and
 * onCreateView resolves the listener and fills a DialogAdapter whose DialogItem objects hold each
 * row's selected and disabled flags. In single-selection mode a row tap clears the other rows,
 * selects the tapped one and schedules a dismissal 300 ms later; in multiple-selection mode taps
 * toggle rows and the OK button schedules it. The dismissal runnable turns the selected flags into
 * a comma-separated index string, hands it to the listener with the view id, and closes the
 * dialog.
 */
package com.melmelio.smart.control.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlActivity;

public class ItemSelectorDialog extends DialogFragment {

    /**
     * Bundle keys under which instantiate stores the settings and onCreate reads them back.
     */
    public static final String KEY_DIALOG_TITLE = "dialog_title";
    public static final String KEY_LIST_ITEMS = "list_items";
    public static final String KEY_LIST_SELECTED_INDEX = "list_selected_index";
    public static final String KEY_LIST_SELECTED_TEXT = "list_selected_text";
    public static final String KEY_VIEW_ID = "view_id";
    public static final String KEY_MULTIPLE_SELECTION = "multiple_selection";
    public static final String KEY_DISABLE_INDEX = "disable_index";

    private String mTitle;
    private CharSequence[] mListItems;
    private CharSequence mSelectedText;
    /**
     * A value of -1 makes getView mark rows by case-insensitive text match against mSelectedText
     * rather than by their selected flag; any other value is the row preselected in onCreateView.
     */
    private int mSelectedIndex;
    /**
     * -1 means no row is disabled.
     */
    private int mDisableIndex = -1;
    /**
     * Only passed back to the listener, letting one listener tell several dialogs apart.
     */
    private int mViewId;
    private DialogAdapter mAdapter;
    private OnDialogSelectItemListener mListener;
    private boolean mMultipleSelectionFlag;
    private LinearLayout confirm_layout;
    private Button mOkBtn;
    /**
     * Bound to the looper of the thread that constructs the dialog; it runs mDismissRunnable after
     * the 300 ms delay.
     */
    private final Handler mHandler = new Handler();

    /**
     * Settings go into the arguments Bundle so they survive the FragmentManager recreating the
     * fragment; pass -1 as defaultSelectedIndex to match by defaultSelectedText, and -1 as
     * disabledIndex to disable nothing.
     */
    public static ItemSelectorDialog instantiate(String title, CharSequence[] listItems, int defaultSelectedIndex, CharSequence defaultSelectedText, int viewId, boolean multipleSelection, int disabledIndex) {
        ItemSelectorDialog listDialog = new ItemSelectorDialog();

        Bundle args = new Bundle();
        args.putString(KEY_DIALOG_TITLE, title);
        args.putCharSequenceArray(KEY_LIST_ITEMS, listItems);
        args.putInt(KEY_LIST_SELECTED_INDEX, defaultSelectedIndex);
        args.putCharSequence(KEY_LIST_SELECTED_TEXT, defaultSelectedText);
        args.putInt(KEY_VIEW_ID, viewId);
        args.putBoolean(KEY_MULTIPLE_SELECTION, multipleSelection);
        args.putInt(ItemSelectorDialog.KEY_DISABLE_INDEX, disabledIndex);

        listDialog.setArguments(args);

        return listDialog;
    }
    /**
     * Builds the result from every row's selected flag in order, e.g. rows 0 and 2 selected give
     * "0,2" and no selection gives an empty string. The dialog is dismissed even without a
     * listener, and dismissAllowingStateLoss avoids an exception if this runs after the host saved
     * its state.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                String result = "";
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getItem(i).selected) {
                        if (result.isEmpty()) {
                            result = "" + i;
                        } else {
                            result = result + "," + i;
                        }
                    }
                }

                mListener.onDialogItemSelected(mViewId, result);
            }
            dismissAllowingStateLoss();
        }
    };

    private class ViewHolder {
        ImageView selected;
        TextView text;

        public ViewHolder(View view) {
            selected = (ImageView)view.findViewById(R.id.selected);
            text = (TextView)view.findViewById(R.id.text);
        }
    }

    /**
     * Mutable per-row state: the click handler flips selected in place, so the adapter's items are
     * the only record of the selection.
     */
    private class DialogItem {
        public CharSequence text;
        public boolean selected;
        public boolean disabled;

        DialogItem(CharSequence text, boolean selected, boolean disabled) {
            this.text = text;
            this.selected = selected;
            this.disabled = disabled;
        }

    }

    public class DialogAdapter extends ArrayAdapter<DialogItem> {
        private LayoutInflater mInflater;

        public DialogAdapter(Context context, int layoutResourceId, DialogItem[] items) {
            super(context, layoutResourceId);

            mInflater = LayoutInflater.from(context);

            if (items != null && items.length > 0) {
                addAll(items);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.dialog_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DialogItem item = getItem(position);

            // With a preselected index the row's own flag decides; with -1 the check follows
            // mSelectedText, which each click overwrites, so only rows whose text equals the last
            // clicked text show the check.
            if ((mSelectedIndex != -1 && item.selected) || (mSelectedIndex == -1 && mSelectedText.toString().compareToIgnoreCase(item.text.toString()) == 0)) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In single mode every flag is cleared first, so the toggle below always ends
                    // selected and tapping an already selected row keeps it selected; in multiple
                    // mode the tap just flips that row.
                    if (!mMultipleSelectionFlag) {
                        for (int i = 0; i < getCount(); i++) {
                            getItem(i).selected = false;
                        }
                    }

                    mSelectedText = item.text;
                    item.selected = !item.selected;

                    // Redraws all rows so checks cleared on other rows disappear too.
                    mAdapter.notifyDataSetChanged();

                    clicked();
                }
            });

            holder.text.setText(item.text);
            // A disabled view does not deliver clicks, so the listener above never runs for this
            // row and the grey tint marks it; both branches set every property because rows are
            // recycled.
            if (item.disabled) {
                convertView.setEnabled(false);
                holder.text.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
                holder.selected.setColorFilter(ContextCompat.getColor(getContext(), R.color.light_grey), PorterDuff.Mode.SRC_IN);
            } else {
                convertView.setEnabled(true);
                holder.text.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                holder.selected.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            }

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the arguments written by instantiate; an absent int key would read back as 0.
        mTitle = getArguments().getString(KEY_DIALOG_TITLE);
        mListItems = getArguments().getCharSequenceArray(KEY_LIST_ITEMS);
        mSelectedIndex = getArguments().getInt(KEY_LIST_SELECTED_INDEX);
        mSelectedText = getArguments().getCharSequence(KEY_LIST_SELECTED_TEXT);
        mViewId = getArguments().getInt(KEY_VIEW_ID);
        mMultipleSelectionFlag = getArguments().getBoolean(KEY_MULTIPLE_SELECTION);
        mDisableIndex = getArguments().getInt(KEY_DISABLE_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_item_selector, container, false);

        // The parent fragment, known only once attached, takes precedence over a listener set by
        // show(); otherwise the activity is used when no listener was set.
        Fragment frag = getParentFragment();
        if (frag instanceof OnDialogSelectItemListener) {
            mListener = (OnDialogSelectItemListener)frag;
        } else if (mListener == null && getActivity() instanceof OnDialogSelectItemListener) {
            mListener = (OnDialogSelectItemListener)getActivity();
        }


        mOkBtn = (Button)view.findViewById(R.id.ok_btn);
        confirm_layout = (LinearLayout)view.findViewById(R.id.confirm_layout);
        // The OK row is only needed in multiple mode, where row taps do not close the dialog.
        if (mMultipleSelectionFlag) {
            confirm_layout.setVisibility(View.VISIBLE);
        }

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(mTitle);

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing first means repeated taps within the delay restart it, so the result is
                // reported once.
                mHandler.removeCallbacks(mDismissRunnable);
                mHandler.postDelayed(mDismissRunnable, 300);
            }
        });

        // Without a listener no adapter is created and the list stays empty.
        if (mListener != null) {
            ListView dialog_items_list  = (ListView)view.findViewById(R.id.items_list);
            DialogItem[] items = new DialogItem[mListItems.length];
            int i = 0;
            for (CharSequence item : mListItems) {
                items[i] = new DialogItem(item, false, false);

                // The preselected row is left unselected when it is also the disabled row.
                if (mSelectedIndex != -1 && i == mSelectedIndex) {
                    if (i!= mDisableIndex)
                    {
                        items[i].selected = true;
                    }
                }

                if (mDisableIndex != -1 && i == mDisableIndex)
                {
                    items[i].disabled = true;
                }

                i++;
            }

            mAdapter = new DialogAdapter(getContext(), R.layout.dialog_list_item, items);
            dialog_items_list.setAdapter(mAdapter);
        }

        return view;
    }

    /**
     * Called by every row click; in multiple mode it does nothing, leaving the OK button to
     * finish.
     */
    public void clicked() {
        if (!mMultipleSelectionFlag) {
            mHandler.removeCallbacks(mDismissRunnable);
            mHandler.postDelayed(mDismissRunnable, 300);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a pending dismissal so it cannot report or dismiss once the view is gone.
        mHandler.removeCallbacks(mDismissRunnable);
        super.onDestroyView();
    }

    /**
     * Shows nothing when activity is null or a SmartControlActivity reports
     * isSaveInstanceCalled(), because committing a fragment after the state is saved throws
     * IllegalStateException. A parent fragment implementing the interface still replaces this
     * listener in onCreateView.
     */
    public void show(FragmentManager fm, String tag, Activity activity) {
        if (activity != null && !(activity instanceof SmartControlActivity && ((SmartControlActivity)activity).isSaveInstanceCalled())) {
            Fragment frag = getParentFragment();
            if (frag instanceof OnDialogSelectItemListener) {
                mListener = (OnDialogSelectItemListener)frag;
            } else if (activity instanceof OnDialogSelectItemListener) {
                mListener = (OnDialogSelectItemListener)activity;
            }
            show(fm, tag);
        }
    }

    /**
     * selectedIndexes receives the index string built in mDismissRunnable.
     */
    public interface OnDialogSelectItemListener {
        /**
         * viewId is the value given to instantiate.
         */
        public void onDialogItemSelected(int viewId, String selectedIndexes);
    }

}
