/*
 * Lists the rules of one group in a RecyclerView. The host calls loadRules with a support fragment
 * manager and a group id; reLoadRules then fetches the group's rules from RuleManager. It fills
 * the list only when a GatewareManager exists and reports a cloud connection; otherwise it logs
 * and leaves the list as it was. Each row shows a device-based description, opens a detail dialog
 * when tapped, and has a switch that asks the gateway to enable or disable the rule. The rule's
 * active flag is updated only on success. The view fields are filled by ButterKnife in
 * onCreateView, so loading must come after the view exists.
 */
package com.melmelio.smart.control;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.Rule;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.rules.RuleDetailDialogFragment;
import com.melmelio.smart.control.rules.RuleManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RuleGroupFragment extends Fragment {
    public static String DEVICE_UUID_PARAM = "deviceUUID";
    public static int LAYOUT_ID = R.layout.fragment_rules;

    @BindView(R.id.items_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.loading_icon)
    ProgressBar loadingIcon;
    @BindView(R.id.empty_list_layout)
    LinearLayout emptyListLayout;
    private Adapter mAdapter;

    /**
     * Taken from the scanner singleton in onCreate. It may be null, which reLoadRules checks
     * before using the list.
     */
    GatewareManager gatewareManager;
    String mGroupId;
    /**
     * Support fragment manager set by loadRules and used to show each row's detail dialog.
     */
    FragmentManager mManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);

        mAdapter = new Adapter(getActivity());
        // This manager only supplies the orientation for the divider. It is replaced just below by
        // a one-column GridLayoutManager, which still stacks rows vertically.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getActivity(), linearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Stores the manager and group id for reLoadRules and for the row click handlers, then loads
     * at once.
     */
    public void loadRules(FragmentManager fragmentManager, String groupId) {
        this.mManager = fragmentManager;
        this.mGroupId = groupId;

        reLoadRules();
    }

    public void reLoadRules() {
        // The rules are fetched before the connection check, but they are discarded if either
        // early return below is taken.
        List<Rule> rules = RuleManager.getInstance().getRules(mGroupId);

        // Both early returns leave the loading icon visible and the previous rows in place.
        if (gatewareManager == null) {
            Log.e(this.getClass().getName(),
                    "loadRules() gatewareManager is null ");
            return;
        } else if (!gatewareManager.isL4HCloudConnected()) {
            Log.e(this.getClass().getName(),
                    "loadRules() not connected to Cloud");
            return;
        }

        // The loading icon is hidden only on the connected path.
        loadingIcon.setVisibility(View.GONE);

        // clear already notifies the adapter. The rows added next are announced by the second
        // notifyDataSetChanged, because add does not notify.
        mAdapter.clear();

        for (Rule rule : rules) {
            mAdapter.add(rule);
        }
        mAdapter.notifyDataSetChanged();

        // A group with 0 rules shows the empty-list layout; with 1 or more rules it is hidden.
        if (mAdapter.getItemCount() > 0) {
            emptyListLayout.setVisibility(View.GONE);
        } else {
            emptyListLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Backed by a plain list in insertion order. add does not notify, so callers must refresh the
     * view after adding a batch.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private LayoutInflater mInflater;
        private List<Rule> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<Rule>();
        }

        public void add(Rule item) {
            mItems.add(item);
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public Rule getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = mInflater.inflate(R.layout.list_item_rule, viewGroup, false);
            return new ViewHolder(view);
        }

        /**
         * Opens a HomeDbHelper on each call and reads displayName from the devices table for a
         * matching uuid. It returns the first row's value, or "" when no row matches. Because LIKE
         * is used, any % or _ in the uuid acts as a wildcard.
         */
        private String getDisplayName(String uuid) {
            HomeDbHelper homeDbHelper = new HomeDbHelper(
                    SingletonApplication.INSTANCE.getApplicationContext());
            String result = "";
            final String[] projection = { "displayName" };
            final SelectionBuilder builder = new SelectionBuilder().where(
                    "uuid LIKE ?",
                    uuid);
            final Cursor c = homeDbHelper.query(
                    "devices", projection, builder.getSelection(),
                    builder.getSelectionArgs(), null);

            if (c.moveToFirst()) {
                result = c.getString(
                        c.getColumnIndex("displayName"));
            }
            // The cursor is closed on both the found and not-found paths before returning.
            c.close();
            return result;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A null entry returns without touching the holder.
            final Rule rule = mItems.get(position);
            if (rule == null) {
                return;
            }
            // Set rule text
            boolean isOn = rule.isActive();

            // The default text puts the rule type into on_name. It is replaced when the rule's
            // device is known: the database display name is preferred, and device.modelName is
            // used when that name is empty.
            String text = getString(R.string.on_name, rule.getType());
            Device device = DeviceManager.getInstance().getDeviceByUUID(rule.getDeviceUUID());

            if (device != null) {
                String name = getDisplayName(rule.getDeviceUUID());
                if (TextUtils.isEmpty(name)) {
                    name = device.modelName;
                }
                text = getString(R.string.on_name, name);
            }
            holder.ruleDesc.setText(text);

            // Tapping anywhere on the row opens the detail dialog with the rule's current values,
            // shown through mManager from loadRules.
            holder.owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RuleDetailDialogFragment dialogFragment = RuleDetailDialogFragment
                            .instantiate(
                                    RuleGroupFragment.this, rule.getId(), rule.isActive(),
                                    rule.isCancelable(), rule.delay(), rule.isCancelEditable(), rule.isDelayEditable()
                                    );
                    dialogFragment.show(mManager, null);
                }
            });

            // The switch is set before its listener is attached. A click listener fires only on
            // user clicks, so setChecked here never sends a gateway request.
            holder.isActiveToggle.setChecked(isOn);
            holder.isActiveToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the switch's new state to the gateway. On success the rule takes the
                    // switch's state at callback time. On error the failure is only logged, and
                    // the switch keeps its new position while the rule keeps its old flag.
                    gatewareManager.setEnableRule(rule.getId(), holder.isActiveToggle.isChecked(),
                            new GWListener() {
                                @Override
                                public void onSuccess(JSONObject json_data) {
                                    rule.setActive(holder.isActiveToggle.isChecked());
                                }

                                @Override
                                public void onError(int error, String error_desc) {
                                    // Inside the anonymous listener, getClass names the listener
                                    // class, so that is the log tag.
                                    Log.e(this.getClass().getName(),
                                            "onBindViewHolder () error : " + error_desc);

                                }
                            });
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Caches the row view, its description text and its switch, so binding does no lookups.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        View owner;
        TextView ruleDesc;
        SwitchCompat isActiveToggle;

        ViewHolder(final View view) {
            super(view);
            owner = view;
            ruleDesc = (TextView) view.findViewById(R.id.rule_description_text_view);
            isActiveToggle = (SwitchCompat) view.findViewById(R.id.rule_switch);
        }
    }
}
