/*
 * Fetches a device's history list through the gateware manager and shows it in a RecyclerView as
 * dated state labels, with a separate label for the sensor's current state. The hosting
 * HistoryActivity calls clearCurrentState, displayCurrentState and loadHistory.
 * displayCurrentState reads the activity's currentDevice and sets sensorDescriptor, which the
 * history parser then reuses. Both methods store the request id as "L4HSensor_" plus the UUID.
 * displayHistoryItems uses historyLoading to drop requests while one is in flight. It parses the
 * JSON response into historyItems on the callback thread, then copies the items into the adapter
 * on the UI thread and shows or hides the empty view.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.ActionHistory;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends Fragment {

    public static int LAYOUT_ID = R.layout.fragment_history;

    /**
     * Argument key read in onCreateView to prefill deviceID.
     */
    public static String DEVICE_UUID_PARAM = "deviceUUID";

    /**
     * Id passed to the gateware's loadHistory; set from the arguments, loadHistory or
     * displayCurrentState, each time as the prefix plus the UUID.
     */
    String deviceID;

    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and are null before that.
     */
    @BindView(R.id.empty_list_layout)
    LinearLayout emptyListLayout;

    @BindView(R.id.current_state)
    public TextView currentStateTextView;

    @BindView(R.id.items_list)
    RecyclerView mRecyclerView;

    @BindView(R.id.refresh_layout)
    SwipeRefreshLayout refreshLayout;

    @BindView(R.id.loading_icon)
    ProgressBar loadingIcon;

    private Adapter mAdapter;

    /**
     * Cleared when each load starts and filled by the response listener; the adapter gets its own
     * copy of the items on the UI thread.
     */
    ArrayList<ActionHistory> historyItems = new ArrayList<>();

    /**
     * Turns a boolean state into a label. displayCurrentState sets it, or the parser picks one
     * from the first history item when it is still null. After that it is kept for every later
     * item and load.
     */
    Sensor sensorDescriptor;
    /**
     * Set when a request is sent and cleared when its result has been handled; while it is true,
     * displayHistoryItems returns at once.
     */
    boolean historyLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(LAYOUT_ID,
                container, false);

        ButterKnife.bind(this, fragmentView);

        // Without arguments, deviceID stays unset until loadHistory or displayCurrentState sets
        // it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            deviceID = "L4HSensor_" + bundle.getString(DEVICE_UUID_PARAM);
        }

        mAdapter = new Adapter(this.getActivity());

        // This linear manager only supplies the vertical orientation for the divider; the grid
        // manager set below replaces it.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());

        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this.getActivity(), layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        mRecyclerView.setHasFixedSize(true);
        // A one-column grid lays rows out the same way as a vertical list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this.getActivity(), 1));
        mRecyclerView.setAdapter(mAdapter);

        // Swipe-to-refresh is turned off, so reloads come only from calls to loadHistory.
        refreshLayout.setEnabled(false);
        refreshLayout.setActivated(false);
        return fragmentView;
    }

    /**
     * Rebuilds deviceID from the UUID and starts a fetch, which is dropped if a load is already in
     * flight.
     */
    public void loadHistory(String deviceUUID) {
        deviceID = "L4HSensor_" + deviceUUID;
        displayHistoryItems();
    }

    private void updateCurrentState(String newState) {
        currentStateTextView.setText(newState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Init value to allow loading
        historyLoading = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set value to false in order to avoid to keep it true if user leaves during loading
        historyLoading = false;
    }

    /**
     * Casts the host to HistoryActivity, so this works only inside that activity. The descriptor
     * is set at once, while the label is updated later on the main thread.
     */
    void displayCurrentState() {
        final Device device = ((HistoryActivity) getActivity()).currentDevice;
        if (device == null) {
            Log.e(this.getClass().getName(), "displayCurrentState() currentDevice is null => Cannot display current state");
            return;
        }
        deviceID = "L4HSensor_" + device.uuid;
        sensorDescriptor = (Sensor) device.getDeviceDescriptor();

        // Posted to the main looper because it sets a TextView, and callers such as the activity's
        // Timer task run on other threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final DeviceController held = DeviceManager.getInstance().getScannedDeviceToControllerMap().get(device);
                // A Bluefi sensor is held by its BluefiController: the state is on its gateware side.
                final GatewareController controller = held instanceof GatewareControllable ? ((GatewareControllable) held).getGatewareController() : (GatewareController) held;
                // With no controller, the label keeps its old text; the problem is logged and
                // recorded in Crashlytics without throwing.
                if (controller != null) {
                    Boolean sensorState = controller.getSensorState();
                    // An unknown sensor state shows an empty label.
                    if (sensorState != null) {
                        final String sensorStateLabel = ((Sensor) device.getDeviceDescriptor()).getLabelForState(sensorState);
                        updateCurrentState(sensorStateLabel);
                    } else {
                        updateCurrentState("");
                    }
                } else {
                    Log.e(getClass().getName(), "displayCurrentState() controller is null for device " + deviceID);
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_CONTROLLER_NULL"));
                }
            }
        });
    }

    /**
     * Sends one history request for deviceID and puts the parsed items on screen when the response
     * arrives; does nothing while an earlier request is still being handled.
     */
    private void displayHistoryItems() {
        if (historyLoading)
            return;

        historyLoading = true;
        // Cleared before the request is sent, so historyItems stays empty while the request is
        // pending.
        historyItems.clear();
        GWListener listener = new GWListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // here we can get data of the item from the callback param
                    JSONArray arrayOfItems = response.getJSONArray("array_response");

                    for (int i = 0; i < arrayOfItems.length(); i++) {
                        JSONObject item = arrayOfItems.getJSONObject(i);

                        String dayAndTime = item.optString("date");
                        // A date that fails to parse throws ParseException and ends the loop.
                        // Items added before it are still shown and later ones are dropped; a
                        // JSONException does the same.
                        Date dateObject = DateUtils.dayTimeTimeZoneFormat.parse(dayAndTime);
                        JSONObject state = item.optJSONObject("state");
                        // Only the first entry of the "links" array is read.
                        JSONObject link = state.getJSONArray("links").getJSONObject(0);
                        boolean stateValue;
                        // An "openState" of "Open" gives true and any other text gives false;
                        // without that key, "value" is read, and a missing value gives false.
                        if (link.has("openState"))
                            stateValue = link.optString("openState").equals("Open");
                        else
                            stateValue = link.optBoolean("value");

                        // The descriptor is chosen from the shape of the first item when
                        // displayCurrentState has not set one, and is then kept for all later
                        // items.
                        if (sensorDescriptor == null) {
                            // Get corresponding descriptor to display a result for the history item
                            if (link.has("openState"))
                                sensorDescriptor = (Sensor) DeviceDescriptor.getDeviceDescriptor("SSns-D");
                            else
                                sensorDescriptor = (Sensor) DeviceDescriptor.getDeviceDescriptor("SSns-M");
                        }

                        String stateLabel = sensorDescriptor.getLabelForState(stateValue);
                        ActionHistory historyItem = new ActionHistory(dateObject, stateLabel);
                        historyItems.add(historyItem);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // getActivity() is null once the fragment is detached; then only the flag is
                // cleared, and the parsed items are never shown.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            loadingIcon.setVisibility(View.GONE);
                            // The adapter is rebuilt from historyItems. add already notifies on
                            // each item, and the final notify covers the whole list.
                            mAdapter.clear();
                            for (ActionHistory item : historyItems) {
                                mAdapter.add(item);
                            }
                            mAdapter.notifyDataSetChanged();

                            // The empty view is shown only when the response gave no displayable
                            // items.
                            if (mAdapter.getItemCount() > 0) {
                                emptyListLayout.setVisibility(View.GONE);
                            } else {
                                emptyListLayout.setVisibility(View.VISIBLE);
                            }
                            // The flag is cleared only after the list is shown.
                            historyLoading = false;
                        }
                    });
                } else {
                    historyLoading = false;
                }
            }

            @Override
            public void onError(int resultCode, final String errorMsg) {
                Log.e(this.getClass().getName(), "loadAndDisplayItems() onError() : historyLoading = " + historyLoading);
                // We don't display list until it's a success operation to load the history items
                // So here, we need to stop loading icon
                historyLoading = false;
                // The error toast and hiding of the icon happen only while the fragment is still
                // attached.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                            loadingIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        // Assumes a gateware manager exists; "list" is the request mode passed with the device id.
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().loadHistory(deviceID, "list", listener);
    }

    /**
     * Holds the date and value text views of one list_item_history row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView dateView;
        TextView valueView;

        ViewHolder(View itemView) {

            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.action_history_date);
            valueView = (TextView) itemView.findViewById(R.id.action_history_value);

        }

    }


    /**
     * Keeps its own item list, separate from historyItems, and shows each item as a formatted date
     * and a label.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private LayoutInflater mInflater;
        private ArrayList<ActionHistory> mItems;

        public Adapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
        }

        /**
         * Notifies the whole list on every item added.
         */
        public void add(ActionHistory object) {
            mItems.add(object);
            this.notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_history, parent, false);
            return new ViewHolder(view);
        }

        public ActionHistory getItem(int pos) {
            return mItems.get(pos);

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // A null entry leaves the row without new data bound.
            ActionHistory item = mItems.get(position);
            if (item == null)
                return;

            // The date is formatted for display with DateUtils.dayNameAndMonthHourFormat.
            String dateStr = DateUtils.dayNameAndMonthHourFormat.format(item.getDate());
            holder.dateView.setText(dateStr);

            holder.valueView.setText(item.getValue());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

    }

    /**
     * Needs the bound view, so it is valid only after onCreateView; the activity calls it in
     * onCreate after finding the fragment.
     */
    public void clearCurrentState() {
        currentStateTextView.setText("");
    }
}
