/*
 * Shows the Wi-Fi networks reported by a BLE provisioning controller during the device wizard and
 * lets the user pick one. onCreate connects a Play services location client, and the last known
 * position it finds is later passed to the provisioning calls. onActivityCreated gets the
 * controller from the host activity, sets up the sorted adapter and preselects the phone's current
 * SSID. loadWifiAvailable starts provisioning or reprovisioning only until the first list arrives,
 * then just re-requests the list. Controller callbacks post their UI work with runOnUiThread and
 * enable or disable the wizard's Next button.
 */
package com.melmelio.smart.control.installwizard;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.ConcurrentHashMap;

public class WifiSelectionFragment extends Fragment implements WifiProvisioningListener, GoogleApiClient.ConnectionCallbacks,
                                                               GoogleApiClient.OnConnectionFailedListener, LocationListener {
    @BindView(R.id.wifis)
    RecyclerView mRecyclerViewWifis;
    @BindView(R.id.loading_wifis_progress_bar)
    ProgressBar mProgressBar;
    /**
     * Set to true by the first onWifiListUpdated; from then on loadWifiAvailable only asks the
     * controller for a fresh list instead of starting provisioning again.
     */
    boolean provisioningStarted = false;
    /**
     * Set by onWifiProvisioningError and never reset in this class; the host reads it through
     * hasErrorOccured.
     */
    boolean errorOccured = false;
    @BindView(R.id.step_label_text_view)
    TextView stepLabelTextView;

    private DeviceWizardActivity mDeviceWizardActivity;
    public static int LAYOUT_ID = R.layout.wizard_wifi_list;
    private Adapter mWifisAdapter;
    private BluefiController bluefiController;
    /**
     * The phone's current network name with surrounding quotes removed, used as the initial
     * selection.
     */
    String currentWiFiSSID;

    /**
     * Stay null unless onConnected finds a last location; they are passed on as they are, null
     * included, to both provisioning calls.
     */
    Double latitude;
    Double longitude;

    private GoogleApiClient mGoogleApiClient;
    private Location mLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DeviceWizardActivity, otherwise this cast throws ClassCastException.
        mDeviceWizardActivity = (DeviceWizardActivity)getActivity();

        // Failures are routed to the empty anonymous listener, not to this fragment's own
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(mDeviceWizardActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();
        // Connecting is asynchronous; the position is read later in onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Without coarse location permission this returns early and leaves latitude and longitude
        // null; no permission is requested here.
        int locationPermission = ActivityCompat.checkSelfPermission(mDeviceWizardActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Can be null when the fused provider has no cached fix, which is the else branch below.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLocation != null) {
            latitude = mLocation.getLatitude();
            longitude = mLocation.getLongitude();
        } else {
            Log.e(this.getClass().getName(), "LocationServices location not found");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * No location updates are requested, so only the one-shot last location from onConnected is
     * used.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the three @BindView fields through WifiSelectionFragment_ViewBinding; the returned
        // unbinder is not kept.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stepLabelTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DeviceWizardActivity activity = (DeviceWizardActivity)getActivity();
        // The activity's controller must be a BluefiController; all list requests and the selected
        // SSID go through it.
        this.bluefiController = (BluefiController)activity.getController();

        // Bind UI
        mWifisAdapter = new Adapter(getActivity());
        mRecyclerViewWifis.setHasFixedSize(true);
        mRecyclerViewWifis.setNestedScrollingEnabled(false);
        // A span count of 1 makes the grid a single-column list.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerViewWifis.setLayoutManager(layoutManager);
        mRecyclerViewWifis.setAdapter(mWifisAdapter);

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        currentWiFiSSID = connectionInfo.getSSID();
        // Strip the surrounding quotes from the SSID
        if (currentWiFiSSID.length() > 1 && currentWiFiSSID.startsWith("\"") && currentWiFiSSID.endsWith("\"")) {
            // For example "Home" in quotes becomes Home. The length check stops a lone quote
            // character from counting as both start and end, which would make substring(1, 0)
            // throw.
            currentWiFiSSID = currentWiFiSSID.substring(1, currentWiFiSSID.length() - 1);
        }

        // Set the current wifi ssid as the initial network
        bluefiController.setSelectedWifiNetworkSSID(currentWiFiSSID);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with connect() in onCreate.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Caches one row's views; the check box is hidden on every bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textView;
        CheckBox checkBox;
        TextView textDevices;

        ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text_view);
            checkBox = itemView.findViewById(R.id.check_box);
            textDevices = itemView.findViewById(R.id.text_devices);
        }
    }

    /**
     * Keeps networks ordered by SSID in a SortedList whose callbacks forward change notifications.
     * oldItemView is the highlighted row, cleared on the next click. mPosition holds the last
     * clicked adapter position, starting at -1.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {
        private LayoutInflater mInflater;
        private SortedList<WifiNetwork> mItems;
        private int mPosition;

        private View oldItemView;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mItems = new SortedList<>(WifiNetwork.class, new SortedList.Callback<WifiNetwork>() {
                @Override
                public int compare(WifiNetwork o1, WifiNetwork o2) {
                    // Case-sensitive String ordering, so "Zeta" sorts before "alpha" because
                    // uppercase letters have lower code points.
                    return o1.getSSID().compareTo(o2.getSSID());
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(WifiNetwork o1, WifiNetwork o2) {
                    return (o1.getSSID().equals(o2.getSSID()));
                }

                @Override
                public boolean areItemsTheSame(WifiNetwork o1, WifiNetwork o2) {
                    // Identity is the SSID alone, so adding a network whose SSID is already
                    // present replaces it in place rather than adding a second row.
                    return (o1.getSSID().equals(o2.getSSID()));
                }
            });
            mPosition = -1;
        }

        public void add(WifiNetwork item) {
            mItems.add(item);
            // Rebinds every row on top of the SortedList callbacks' narrower notifications.
            notifyDataSetChanged();
        }

        public void addOrUpdate(WifiNetwork item) {
            // Same as add: the SortedList's SSID identity already gives update behaviour.
            mItems.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public WifiNetwork getItem(int position) {
            return mItems.get(position);
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_wifi, parent, false);
            return new ViewHolder(view);

        }

        @Override
        public void onBindViewHolder(WifiSelectionFragment.ViewHolder holder, final int position) {
            // Rows are not recycled, so a highlight colour or click listener set on one row's view
            // is never shown for another network.
            holder.setIsRecyclable(false);
            final WifiNetwork item = mItems.get(position);

            // if we are back to this screen to the wizard, and we had already selected a wifi network, we want to "select it"
            if (bluefiController.getSelectedWifiNetworkSSID()!=null && bluefiController.getSelectedWifiNetworkSSID().equals(item.SSID)) {
                // Highlights the matching row and records it as oldItemView so a later click can
                // clear it. A selection exists, so Next is enabled.
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));
                oldItemView = holder.itemView;
                mDeviceWizardActivity.enableNextButton(true);
            }

            String id = "wifi";
            if (!item.isOpen()) {
                id = id + "_" + "lock";
            }
            // Maps RSSI to 0..100 as 2*(rssi+100), clamped, then picks one of five bars. For
            // example, -65 dBm gives 70, which is bar 3; -50 gives 100, bar 4; -95 gives 10, bar
            // 0. Secured networks get a lock variant, e.g. "wifi_lock_3", open ones "wifi_3".
            int level = item.getRSSI() + 100;
            level *= 2;
            if (level < 0) {
                level = 0;
            } else if (level > 100) {
                level = 100;
            }

            if (level >= 80) {
                id = id + "_" + 4;
            } else if (level >= 60) {
                id = id + "_" + 3;
            } else if (level >= 40) {
                id = id + "_" + 2;
            } else if (level >= 20) {
                id = id + "_" + 1;
            } else {
                id = id + "_" + 0;
            }
            Context context = getContext();
            // Looks the icon up by name at run time, so drawable resources must follow the
            // wifi[_lock]_0..4 naming; getIdentifier returns 0 when no such resource exists.
            int drawableId = context.getResources().getIdentifier(id, "drawable", context.getPackageName());
            holder.imageView.setImageResource(drawableId);

            holder.textView.setText(item.SSID);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the previous highlight, then stores the SSID in the controller.
                    // Because the selection lives in the controller, it is restored by
                    // onBindViewHolder when the wizard returns here.
                    if (oldItemView != null) {
                        oldItemView.setBackgroundColor(getResources().getColor(R.color.window_background));
                    }
                    bluefiController.setSelectedWifiNetworkSSID(item.SSID);
                    holder.itemView.setBackgroundColor(getResources().getColor(R.color.flavor_main_color));
                    oldItemView = holder.itemView;
                    mPosition = holder.getAdapterPosition();
                    mDeviceWizardActivity.enableNextButton(true);
                }
            });

            holder.checkBox.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * Next stays disabled until the list has at least one network. The first call starts
     * provisioning, or reprovisioning for an already set up device. After the first list arrives,
     * later calls only turn on repeated list requests and request the list again.
     */
    public void loadWifiAvailable() {
        if (mWifisAdapter.getItemCount() == 0) {
            mDeviceWizardActivity.enableNextButton(false);
        }

        if (provisioningStarted) {
            bluefiController.setDoKeepRequestingWifiList(true);
            bluefiController.requestWifiList();
            return;
        }

        if (mDeviceWizardActivity.isReprovisioning()) {
            // Reprovisioning sends only the device and the location, with no mesh credentials or
            // room.
            bluefiController.startBLEReprovisioning(this, bluefiController.getDevice(), latitude, longitude);
        } else {
            startProvisioning();
        }
    }

    private void startProvisioning() {
        // Mesh credentials come from shared preferences; any missing key is passed on as null.
        SharedPreferences meshPrefs = mDeviceWizardActivity.getSharedPreferences(Mesh.PREFS_NAME, 0);
        String password = meshPrefs.getString("mesh_password", null);
        String meshName = meshPrefs.getString("mesh_name", null);
        String ltk = meshPrefs.getString("long_term_key", null);
        String cloudType = SmartControlApplication.getCloudType();

        ContentValues contentValues = mDeviceWizardActivity.getValues();
        String roomName = contentValues.getAsString("room");
        // The room name from the wizard's values is turned into a group address and sent as its
        // decimal string.
        int destinationGroupAddress = RoomUtils.getRoomAddress(mDeviceWizardActivity, roomName);
        String address = (String)contentValues.get("address");
        String deviceVersion = (String)contentValues.get("version");

        bluefiController.startBLEProvisioning(this, bluefiController.getDevice(), password, meshName, ltk, cloudType,
                                              String.valueOf(destinationGroupAddress), address, latitude, longitude, deviceVersion);
    }

    @Override
    public void onWifiListUpdated() {
        // Set before posting to the UI thread so that any later loadWifiAvailable sees
        // provisioning as running.
        provisioningStarted = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);

                // Each map value is added; entries with a known SSID replace the old row. Nothing
                // is cleared, so networks missing from a newer map stay listed.
                ConcurrentHashMap<String, WifiNetwork> wifiAccessPointMap = bluefiController.getWifiAccessPointMap();
                if (wifiAccessPointMap != null) {
                    for (WifiNetwork wifiNetwork : wifiAccessPointMap.values()) {
                        mWifisAdapter.addOrUpdate(wifiNetwork);
                    }
                }
            }
        });
    }

    @Override
    public void onWifiNetworkInfosRequested() {

    }

    @Override
    public void discoveryStarted() {

    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String ipAddress) {

    }

    @Override
    public void onDeviceReachable() {

    }

    @Override
    public void initRescueMode(String rescueAccessPointName, String controllerAddress) {

    }

    @Override
    public void onConnectionToWifiNetwork(String hostname, String ip) {

    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        FragmentActivity activity = getActivity();
        // The flag is set even when the fragment is detached; only the UI update needs an
        // activity.
        errorOccured = true;
        if(activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e(this.getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                    mDeviceWizardActivity.enableNextButton(false);
                    mProgressBar.setVisibility(View.GONE);
                    stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));
                    stepLabelTextView.setText(errorMsg);
                    // Also reports the message to the wizard activity, besides showing it in the
                    // step label and a toast.
                    mDeviceWizardActivity.handleSetupError(errorMsg);
                    Toast.makeText(mDeviceWizardActivity, errorMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onCurrentStepUpdate(final int stepNumber) {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stepNumber must be a key of the label map; its Integer value is unboxed to a
                // string resource id.
                int stringId = ESPTouchFinder.getProvisioningStepLabelMap().get(stepNumber);
                String currentStepString = fragmentActivity.getApplicationContext().getString(stringId);
                stepLabelTextView.setText(currentStepString);
            }
        });
    }

    @Override
    public void onStopScanningWifiAPS() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Scanning has finished, so Next is enabled. If the user has already entered a
                // password, the connection starts without waiting for a tap.
                mDeviceWizardActivity.enableNextButton(true);
                if (mDeviceWizardActivity.pwdEntered()) {
                    mDeviceWizardActivity.connectToWifiNetwork();
                }
            }
        });
    }

    /**
     * Lets the wizard ask whether provisioning failed while this screen was shown.
     */
    public boolean hasErrorOccured() {
        return errorOccured;
    }
}
