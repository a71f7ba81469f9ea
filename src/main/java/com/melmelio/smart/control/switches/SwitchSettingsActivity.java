package com.melmelio.smart.control.switches;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceListenerActivity;
import com.melmelio.smart.control.R;

import java.util.ArrayList;

/**
 * Settings of a wall switch or remote, one tab per feature it offers: the lights it is paired
 * with, its presets and its gestures. The switch comes as the "device" extra. It is connected while
 * the screen is in front, with the shared progress dialog up until the connection is made, and the
 * screen closes if the connection drops.
 */
public class SwitchSettingsActivity extends DeviceListenerActivity {

    /**
     * This screen registers no scanners.
     */
    private static final String[] SCANNERS = new String[] { };

    public static final String EXTRA_DEVICE = "device";
    public static final int LAYOUT_ID = R.layout.activity_device_control;

    private Device mDevice;
    private DeviceController mDeviceController;

    /**
     * Pages in tab order, each with its title.
     */
    private static class Adapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> mFragments = new ArrayList<>();
        private final ArrayList<CharSequence> mTitles = new ArrayList<>();

        Adapter(FragmentManager fm) {
            super(fm);
        }

        void add(Fragment fragment, CharSequence title) {
            mFragments.add(fragment);
            mTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        // Without a controller there is nothing to set, so the screen closes at once.
        if (getDeviceController() == null) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (mDevice.friendlyName != null) {
            getSupportActionBar().setSubtitle(mDevice.friendlyName);
        }

        // A page is shown only when the switch has the characteristic it edits.
        ArrayList<String> properties = mDevice.getProperties();
        Adapter adapter = new Adapter(getSupportFragmentManager());
        if (properties.contains("switch_group_1")) {
            adapter.add(new PairingFragment(), getText(R.string.switch_settings_pairing));
        }
        if (properties.contains("switch_preset_1")) {
            // PresetsFragment picks its rows from the model name.
            PresetsFragment presetsFragment = new PresetsFragment();
            Bundle args = new Bundle();
            args.putString("model_name", mDevice.modelName);
            presetsFragment.setArguments(args);
            adapter.add(presetsFragment, getText(R.string.presets));
        }
        if (properties.contains("switch_binding")) {
            adapter.add(new ActionsFragment(), getText(R.string.switch_settings_actions));
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        // All pages stay alive, so each keeps listening to the switch.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.pager_tab);
        tabLayout.setupWithViewPager(viewPager);
        if (adapter.getCount() < 2) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // The pages resume in super.onResume and start listening before the connection below.
        super.onResume();

        if (mDeviceController == null) {
            return;
        }
        mDeviceController.registerDeviceListener(this);
        if (!mDeviceController.isConnected()) {
            mDeviceController.connect();
            // Cleared in onConnected or onPause.
            notify(this, "PROGRESS_MESSAGE");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDeviceController == null) {
            return;
        }
        notify(this, "SUCCEED_MESSAGE");
        // Detached before disconnecting, so this disconnection does not close the screen.
        mDeviceController.unregisterDeviceListener(this);
        mDeviceController.disconnect();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /**
     * Looked up on first use, so pages re-attached while the activity is being recreated get it
     * too. Null when the switch has no controller.
     */
    public DeviceController getDeviceController() {
        if (mDeviceController == null) {
            mDevice = getIntent().getParcelableExtra(EXTRA_DEVICE);
            if (mDevice != null) {
                mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
            }
        }
        return mDeviceController;
    }

    @Override
    public void onConnected(DeviceController controller) {
        notify(this, "SUCCEED_MESSAGE");
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        // A drop while a reconnect is under way does not close the screen.
        if (!controller.isConnected() && !controller.isConnecting()) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
