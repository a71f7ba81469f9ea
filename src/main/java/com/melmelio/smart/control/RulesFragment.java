/*
 * Loads automation rules from the gateway and shows them as a list of rows, one per entry of the
 * RuleManager rules map, each with an on/off switch. onCreate looks up the database helper and
 * gateway manager, and onCreateView binds the views, builds the adapter and caches device image
 * URIs from the local devices table. loadRules stores the device, type, group flag and fragment
 * manager, and onResume calls it again with those stored values. loadAndDisplayRules sends a
 * filter to the gateway, refills the RuleManager singleton from the JSON reply and rebuilds the
 * adapter's rows on the UI thread. Row clicks open a group activity or a detail dialog, and the
 * switch sends one enable request per attached rule.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Rule;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.rules.RuleDetailDialogFragment;
import com.melmelio.smart.control.rules.RuleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device filter, type and group flag live in fields so that onResume can repeat the last load
 * without the caller.
 */
public class RulesFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult when a group row opens RuleGroupActivity.
     */
    public static final int REQUEST_GROUP_RULE = 10;

    /**
     * Inflated by onCreateView; it must hold the four views bound below, since the generated
     * binding throws when a required view is missing.
     */
    public static int LAYOUT_ID = R.layout.fragment_rules;

    private Adapter mAdapter;
    @BindView(R.id.items_list)
    RecyclerView mRecyclerView;
    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @BindView(R.id.loading_icon)
    ProgressBar loadingIcon;
    @BindView(R.id.empty_list_layout)
    LinearLayout emptyListLayout;

    /**
     * Argument key read in onCreateView; when set, both the image cache query and the rule filter
     * narrow to that one device.
     */
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    /**
     * Device type that prefixes the uuid in the gateway deviceId filter; only loadRules sets it.
     */
    String L4HDeviceType;
    /**
     * Null or empty means rules for every device are shown; otherwise only rules whose trigger
     * uuid equals this value.
     */
    String deviceUUID;
    /**
     * When true, every rules-map entry becomes a row, rows show an attached-devices summary and
     * open RuleGroupActivity; when false, rows open the detail dialog if editable.
     */
    boolean mGroupFlag;
    GatewareManager gatewareManager;
    DatabaseHelper mHelper;
    /**
     * Used to show RuleDetailDialogFragment; only loadRules sets it, so until then it is null.
     */
    FragmentManager mManager;

    /**
     * Maps a device uuid to its image column value; filled in onCreateView and read while each
     * Rule is built.
     */
    HashMap<String, String> sensorImageMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHelper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        // May be null, which loadRules checks before any gateway call.
        gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LAYOUT_ID, container, false);

        ButterKnife.bind(this, contentView);

        Bundle args = getArguments();
        if (args != null) {
            deviceUUID = args.getString(DEVICE_UUID_PARAM);
        }
        // Built here so that the response callback, which posts to the UI thread, always has an
        // adapter to fill once the view exists.
        mAdapter = new Adapter(getActivity());

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The linear manager only supplies the vertical orientation for the divider; the
        // one-column GridLayoutManager set below replaces it as the list's layout manager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), mLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);

        // Swipe-to-refresh is switched off; reloads come from onResume or an outside call to
        // loadRules.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);

        // Cleared first because the view can be created more than once and stale uuids would keep
        // old images.
        sensorImageMap.clear();
        String[] projection = {"uuid", "friendlyName", "modelName", "displayName", "room", "image", "hardwareVersion"};
        // With no device argument, every device whose modelName starts with
        // Sensor.MODEL_NAME_PREFIX is selected (the trailing % in LIKE); with one, only the row
        // with that uuid.
        String selection = "modelName LIKE ?";

        String[] selectionArgs = new String[] {Sensor.MODEL_NAME_PREFIX + "%"};
        if (deviceUUID != null) {
            selection = "uuid = ?";
            selectionArgs = new String[] {deviceUUID};
        }
        // The cursor is closed once the loop ends; a device with no image is stored with a null
        // value, which later reads treat as no image.
        Cursor cursor = mHelper.query("devices", projection, selection, selectionArgs, null);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String imageUri = cursor.getString(cursor.getColumnIndex("image"));
            sensorImageMap.put(uuid, imageUri);
        }
        cursor.close();


        return contentView;
    }

    /**
     * Parameters are stored before the checks, so a later onResume repeats this request even when
     * this call skipped the load; when the gateway manager is missing or the cloud is not
     * connected, the call only logs.
     */
    public void loadRules(FragmentManager manager, String deviceUUID, String L4HDeviceType, boolean isGroup) {
        this.deviceUUID = deviceUUID;
        this.L4HDeviceType = L4HDeviceType;
        this.mGroupFlag = isGroup;
        this.mManager = manager;

        if (gatewareManager == null) {
            com.melmelio.smart.control.common.Log.e(getClass().getName(), "loadRules() gatewareManager is null ");
        } else if (! gatewareManager.isL4HCloudConnected()) {
            com.melmelio.smart.control.common.Log.e(getClass().getName(), "loadRules() User not connected to L4HCloud");
        } else {
            loadAndDisplayRules();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the last load; before any outside call, deviceUUID comes from the arguments, the
        // type and manager are null and the group flag is false.
        loadRules(mManager, deviceUUID, L4HDeviceType, mGroupFlag);
    }

    public void loadAndDisplayRules() {
        // Example: type "T", uuid "abc" and language "en" give "deviceId=T_abc,lang=en"; with no
        // uuid the filter is just "lang=en".
        String query = TextUtils.isEmpty(deviceUUID) ? "" : "deviceId=" + L4HDeviceType + "_" + deviceUUID + ",";
        String filter = query + "lang=" + Locale.getDefault().getLanguage();

        // View work in both callbacks is posted with runOnUiThread rather than done directly in
        // the callback.
        gatewareManager.loadRules(filter, new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // The shared RuleManager is emptied before parsing, so rules from an earlier load
                // never remain; a null reply therefore ends in an empty list.
                RuleManager.getInstance().clear();

                if (data != null) {
                    JSONArray ruleArray;
                    try {
                        // getJSONArray throws when the key is missing; the catch below then keeps
                        // only the rules stored before the failure, and the list is still rebuilt.
                        ruleArray = data.getJSONArray("array_response");
                        for (int i = 0; i < ruleArray.length(); i++) {

                            JSONObject jsonObject = ruleArray.getJSONObject(i);
                            // The trigger has the form "<deviceType>_<uuid>"
                            String trigger = jsonObject.optString("deviceIdTrigger");
                            // Example: trigger "T_abc_1" has its separator at 1, giving type "T"
                            // and uuid "abc_1"; with no underscore, uuid and type are both the
                            // whole trigger string.
                            int separator = trigger.indexOf("_");
                            String uuid = trigger;
                            String devicetype = trigger;
                            if (separator >= 0) {
                                uuid = trigger.substring(trigger.indexOf("_") + 1);
                                devicetype = trigger.substring(0, separator);
                            }
                            // Filtered again here by uuid, so only rules triggered by the selected
                            // device reach RuleManager.
                            if (TextUtils.isEmpty(deviceUUID) || deviceUUID.equals(uuid)) {
                                String id = jsonObject.optString("id");
                                String groupId = jsonObject.optString("group");
                                JSONObject name = jsonObject.optJSONObject("name");
                                JSONObject params = jsonObject.optJSONObject("params");

                                // Takes the value under whichever key keys() yields first; a
                                // missing or empty name object gives an empty rule name.
                                String ruleName = (name != null && name.length() > 0) ? name.optString(name.keys().next()) : "";
                                boolean active = jsonObject.optBoolean("isActive");

                                JSONArray capabilities = jsonObject.optJSONArray("editCapabilities");

                                // Any capability at all makes the rule editable; only the two
                                // named ones, matched without case, also unlock the delay and
                                // cancel settings.
                                boolean isEditable = false;
                                boolean isDelayEditable = false;
                                boolean isCancelEditable = false;
                                if (capabilities != null) {
                                    for (int capIdx=0; capIdx < capabilities.length(); capIdx++) {
                                        String cap = capabilities.getString(capIdx);
                                        if (cap.equalsIgnoreCase("gExecDelay")) {
                                            isDelayEditable = true;
                                        } else if (cap.equalsIgnoreCase("gIsExecDelayCancelable")) {
                                            isCancelEditable = true;
                                        }
                                        isEditable = true;
                                    }
                                }

                                int delay = 0;
                                boolean isCancelable = false;
                                if (params != null) {
                                    // optInt gives 0 and optBoolean false when a key is missing,
                                    // matching the defaults set just above.
                                    delay = params.optInt("execDelayMn");
                                    isCancelable = params.optBoolean("isExecDelayCancelable");
                                }
                                Rule rule = new Rule(id, ruleName, groupId, devicetype, active, isEditable, isDelayEditable, isCancelEditable, isCancelable, delay);
                                rule.setDeviceUUID(uuid);
                                rule.addTrigger(uuid);
                                // The image is set only when the uuid was cached in onCreateView;
                                // otherwise the Rule keeps its own default.
                                String imageUri = sensorImageMap.get(uuid);
                                if (imageUri != null) {
                                    rule.setImageUri(imageUri);
                                }
                                RuleManager.getInstance().putRule(rule);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The fragment may be detached by the time the reply arrives; then getActivity is
                // null and the UI is left alone.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIcon.setVisibility(View.GONE);

                            mAdapter.clear();
                            // Each map entry becomes at most one row, keyed by the map key stored
                            // as the group.
                            for (Map.Entry<String, List<Rule>> entry : RuleManager.getInstance().getRulesMap().entrySet()) {
                                RuleItem deviceItem = new RuleItem();
                                boolean showRuleItem = TextUtils.isEmpty(deviceUUID);
                                deviceItem.group = entry.getKey();
                                for (Rule r : entry.getValue()) {
                                    // After the loop ruleName holds the last rule's name, and
                                    // active is true if any rule in the entry is active.
                                    deviceItem.ruleName = r.getName();
                                    deviceItem.active = deviceItem.active || r.isActive();
                                    // In single-device mode the row is shown when any rule in the
                                    // entry belongs to that device; deviceUUID is read when this
                                    // Runnable runs, not when the request was sent.
                                    if (! showRuleItem && deviceUUID.equals(r.getDeviceUUID())) {
                                        showRuleItem = true;
                                    }
                                }
                                deviceItem.attachedRules = entry.getValue();
                                if (mGroupFlag || showRuleItem) {
                                    mAdapter.add(deviceItem);
                                }
                            }

                            // add does not notify, so one notify here covers the whole batch.
                            mAdapter.notifyDataSetChanged();

                            if (mAdapter.getItemCount() > 0) {
                                emptyListLayout.setVisibility(View.GONE);
                            } else {
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, final String errorMessage) {
                com.melmelio.smart.control.common.Log.e(RulesFragment.class.getSimpleName(), "loadAndDisplayRules () error : " + errorMessage);

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the error message and spinner change; the list and empty layout
                            // keep their previous state.
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when the item has a uuid; it takes no other action.
     */
    public boolean onItemClick(GroupItem item) {
        boolean handled = false;
        if (item.uuid != null) {
            handled = true;
        }
        return handled;
    }


    /**
     * Caches the four views of list_item_rule so binding avoids repeated findViewById calls.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        View owner;
        ImageView imageView;
        TextView ruleDesc;
        TextView attachedDevices;
        SwitchCompat isActiveToggle;

        ViewHolder(View view) {
            super(view);

            owner = view;
            imageView = (ImageView) view.findViewById(R.id.image_view);
            ruleDesc = (TextView) view.findViewById(R.id.rule_description_text_view);
            attachedDevices =  (TextView) view.findViewById(R.id.rule_devices);
            isActiveToggle = (SwitchCompat) view.findViewById(R.id.rule_switch);
        }
    }

    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater mInflater;
        private List<RuleItem> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<RuleItem>();
        }

        public void add(RuleItem item) {
            mItems.add(item);
        }

        /**
         * Unlike add, clear notifies at once so the list never draws rows that were removed.
         */
        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public RuleItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_rule, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Opens a new HomeDbHelper and queries on every call, so each bind in group mode runs one
         * query per rule whose device DeviceManager knows; returns "" when no row matches.
         */
        private String getDisplayName(String uuid) {
            HomeDbHelper dbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());
            String projection[] = {"displayName"};
            SelectionBuilder builder = new SelectionBuilder()
                    .where("uuid LIKE ?", uuid);
            Cursor cursor = dbHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
            String displayName = "";
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            }
            cursor.close();
            return displayName;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final RuleItem ruleItem = mItems.get(position);

            if (ruleItem == null) {
                return;
            }

            // Each row holds at least one rule, since entries come from the rules map; the first
            // rule gives the title, the starting switch state and the dialog values.
            final Rule rule = ruleItem.attachedRules.get(0);

            holder.ruleDesc.setText(rule.getName());

            boolean currentEnabledValue = rule.isActive();

            // In group mode the switch shows on when any attached rule is active, and the summary
            // names one device and counts the rest.
            if (mGroupFlag) {
                boolean firstDeviceFound = false;
                int otherDevicesCount = 0;
                String devicesStr = "";

                // List devicesStr using display names
                String firstDevice = "";
                for (Rule otherRule : ruleItem.attachedRules) {
                    if (currentEnabledValue || otherRule.isActive()) {
                        currentEnabledValue = true;
                    } else {
                        currentEnabledValue = false;
                    }

                    Device fullDevice = DeviceManager.getInstance().getDeviceByUUID(otherRule.getDeviceUUID());
                    // The first rule whose device DeviceManager knows gives the name, its display
                    // name or else its model name; every other rule is counted, including rules
                    // whose device is unknown and all after the first found.
                    if (!firstDeviceFound && fullDevice != null) {
                        firstDevice = getDisplayName(otherRule.getDeviceUUID());
                        if (TextUtils.isEmpty(firstDevice)) {
                            firstDevice = fullDevice.modelName;
                        }
                        devicesStr += firstDevice;
                        firstDeviceFound = true;
                    } else {
                        otherDevicesCount++;
                    }
                }

                // Example: three rules, the first on a known device, give otherDevicesCount 2 and
                // the "name and multiple others" string; with no known device and one rule, the
                // single-device string is used.
                if (firstDeviceFound) {
                    if (otherDevicesCount > 1) {
                        devicesStr = getString(R.string.on_name_and_multiple_others, firstDevice, otherDevicesCount);
                    } else if (otherDevicesCount == 1) {
                        devicesStr = getString(R.string.on_name_and_single_other, firstDevice, otherDevicesCount);
                    } else {
                        devicesStr = getString(R.string.on_name, firstDevice);
                    }
                } else {
                    if (otherDevicesCount > 1) {
                        devicesStr = getString(R.string.on_multiple_devices, otherDevicesCount);
                    } else if (otherDevicesCount == 1) {
                        devicesStr = getString(R.string.on_single_device, otherDevicesCount);
                    }
                }
                holder.attachedDevices.setText(devicesStr);
                holder.attachedDevices.setVisibility(View.VISIBLE);
                // Opens the group screen with the group key and the row's name, asking for a
                // result under REQUEST_GROUP_RULE.
                holder.owner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), RuleGroupActivity.class);
                        intent.putExtra("rule_group_id", ruleItem.group);
                        intent.putExtra("rule_group_name", ruleItem.ruleName);
                        startActivityForResult(intent, REQUEST_GROUP_RULE);
                    }
                });
            } else {
                holder.attachedDevices.setVisibility(View.GONE);
                if (rule.isEditable()) {
                    holder.owner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RuleDetailDialogFragment dialog = RuleDetailDialogFragment.instantiate(RulesFragment.this, rule.getId(), rule.isActive(), rule.isCancelable(), rule.delay(), rule.isCancelEditable(), rule.isDelayEditable());
                            dialog.show(mManager, null);
                        }
                    });
                } else {
                    // Holders are reused, so a listener left by an earlier editable row has to be
                    // cleared here.
                    holder.owner.setOnClickListener(null);
                }
            }

            // The state is set before a click listener rather than a checked-change listener is
            // attached, so setChecked during binding never sends requests.
            holder.isActiveToggle.setChecked(currentEnabledValue);
            holder.isActiveToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends one request per attached rule. Each local rule changes only when its
                    // own request succeeds, using the switch state at click time; on error it
                    // only logs.
                    final boolean checked = holder.isActiveToggle.isChecked();
                    for (final Rule theRule : ruleItem.attachedRules) {
                        gatewareManager.setEnableRule(theRule.getId(), checked, new GWListener() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                theRule.setActive(checked);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                com.melmelio.smart.control.common.Log.e(getClass().getName(), "onBindViewHolder () error : " + errorMessage);
                            }
                        });
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * One list row: a group key, the rules under it, and the last rule's name, which is sent as
     * the group name extra.
     */
    private class RuleItem {
        String ruleName;
        String group;
        boolean active;
        List<Rule> attachedRules;
    }
}
