/*
 * Lists bridges found by the gateware scanner that are not yet stored, so the user can pick one to
 * add. Bridges come both from the scanner's current list on resume and from onScan callbacks, and
 * addInAdapter filters each one. Tapping a row closes this screen and opens BridgeWizardActivity
 * without the press_link extra, so the wizard stores the bridge. An adapter observer, registered
 * only between onResume and onPause, hides the empty view once rows exist and shows it again when
 * the last row is removed.
 */
package com.melmelio.smart.control.gateware;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.util.DeviceUtils;

public class GatewareScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    private static final String[] SCANNERS = new String[]{
            "GATEWARE_SCANNER"
    };

    private DeviceScanner mDeviceScanner = DeviceScanner.getInstance();

    private RecyclerView mRecyclerView;

    private LinearLayout mEmptyView;

    private DeviceScannerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        // Visible from the start; the data observer hides it once the first row is inserted.
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every card gets half a margin on all four sides, so neighbouring cards end up
                // one full margin apart.
                int halfMargin = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(halfMargin, halfMargin, halfMargin, halfMargin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_gateware_scanner);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered before the existing devices are loaded, so those inserts
        // already hide the empty view.
        mAdapter.registerAdapterDataObserver(mObserver);
        loadExistingGatewareDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.unregisterAdapterDataObserver(mObserver);
    }

    public void onClick(View view) {
        // finish only schedules the close, so the tapped holder's device can still be read and the
        // wizard started afterwards.
        finish();
        Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view)).device;
        final Intent intent = new Intent(this, BridgeWizardActivity.class);
        intent.putExtra(BridgeWizardActivity.EXTRA_DEVICE, device);
        startActivity(intent);
    }

    @Override
    public boolean onLongClick(View view) {
        // Debug builds show the hardware address, plus the friendly name for mesh devices, and
        // consume the press; other builds leave it unconsumed.
        if (BuildConfig.DEBUG_MODE) {
            final Device device = ((DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(view)).device;
            Toast.makeText(getApplicationContext(), device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : ""), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        addInAdapter(device);
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    private void loadExistingGatewareDevice() {
        // Adds bridges the scanner already holds, including ones found before this screen opened.
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addInAdapter(device);
        }
    }

    private void addInAdapter(Device device) {
        // Keeps only legacy bridges that have no row in the database yet, and never LightifyBridge
        // models.
        if ((DeviceUtils.isLegacyBridgeDevice(device)) && (!DevicesDbHelper.isDeviceExist(mHelper, device)) && (!device.modelName.equals("LightifyBridge"))) {
            mAdapter.add(device);
        }
    }
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // runOnUiThread runs at once on the main thread and posts otherwise, so the view is
            // changed only from the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);

            // The empty view comes back only when the removal leaves the adapter with no rows.
            if (mAdapter.getItemCount() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };
}
