/*
 * Runs a pager wizard for one bridge device passed in the intent, driven only by its buttons.
 * onCreate builds either one page (press-link mode, when the press_link extra is present) or two
 * pages plus a row of values for the devices table. In two-page mode, Next on the first page
 * inserts that row and moves to the success page; otherwise Next finishes with RESULT_OK.
 * setupIndicator relabels and enables the buttons whenever the page changes or the device listener
 * reports a connection change. Callers holding the activity can gate the buttons through
 * makeNextBtnEnable and makeCancelBtnEnable and read the device, controller and values through the
 * getters.
 */
package com.melmelio.smart.control.gateware;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.gateware.bridgewizard.PressBridgeFragment;
import com.melmelio.smart.control.gateware.bridgewizard.SuccessBridgeAddedFragment;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;

import java.util.ArrayList;

public class BridgeWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Public and non-final; setContentView inflates whatever layout this holds when the activity
     * is created.
     */
    public static int LAYOUT_ID = R.layout.activity_device_wizard;

    /**
     * Empty, so onRegisterScanner names no scanners for this screen.
     */
    private static final String[] SCANNERS = new String[]{
    };

    public final static String EXTRA_DEVICE = "device";

    public static final String EXTRA_PRESS_LINK = "press_link";

    private DeviceController mController;
    private Device mDevice;

    private Adapter mAdapter;
    private CustomViewPager mPager;
    private PagerCircleStrip mIndicator;
    private Button mPrevious;
    private Button mNext;

    private ContentValues mValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the content draw behind the status bar while keeping insets stable; the flags are
        // applied from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        final Intent intent = getIntent();
        mDevice = (Device) intent.getParcelableExtra(EXTRA_DEVICE);
        // The controller is used later to disconnect on back and to unregister the listener.
        mController = DeviceManager.getInstance().getController(mDevice, false);

        final ImageView cover = (ImageView) findViewById(R.id.wizard_cover);
        mPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping is off, so pages change only through onClick, which is also where the database
        // insert happens.
        mPager.setSwipeEnabled(false);
        mIndicator = (PagerCircleStrip) findViewById(R.id.indicator);
        mPrevious = (Button) findViewById(R.id.previous);
        mNext = (Button) findViewById(R.id.next);

        mAdapter = new Adapter(getSupportFragmentManager());

        mAdapter.add(new PressBridgeFragment());

        // Only the presence of the extra is checked, not its value. Without it a success page is
        // added and the row to store is prepared; with it the wizard has the press page alone and
        // mValues stays null.
        if (!intent.hasExtra(EXTRA_PRESS_LINK)) {
            mAdapter.add(new SuccessBridgeAddedFragment());
            mValues = new ContentValues();
            mValues.put("uuid", mDevice.uuid);
            // The friendly name fills both the friendlyName and the displayName column.
            mValues.put("friendlyName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("modelName", mDevice.modelName);
            mValues.put("displayName", DeviceUtils.getFriendlyName(mDevice));
            mValues.put("syncable", true);
        }

        cover.setImageResource(DeviceUtils.getCover(mDevice));

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        mIndicator.setupWithViewPager(mPager);

        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        setupIndicator();
        // Default result, so leaving by back or by Cancel on the first page reports
        // RESULT_CANCELED; only the finishing Next paths set RESULT_OK.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPager.removeOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on the success page, since the row has already been inserted by then;
        // the user must press Finish.
        if (mAdapter.getItem(mPager.getCurrentItem()) instanceof SuccessBridgeAddedFragment)
            return;

        super.onBackPressed();
        // Once the activity starts finishing, the controller is disconnected if connected and the
        // listener is removed.
        if (mController.isConnected())
            mController.disconnect();
        mController.unregisterDeviceListener(mListener);
    }

    @Override
    public void onClick(View view) {
        if (view == mPrevious) {
            // Previous on the first page acts as Cancel and closes the wizard.
            final int index = mPager.getCurrentItem();
            if (index > 0)
                mPager.setCurrentItem(index - 1, true);
            else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (view == mNext) {
            // One page means press-link mode: there is no row to store, so Next simply finishes
            // with RESULT_OK.
            if (mAdapter.getCount() == 1) {
                setResult(RESULT_OK);
                finish();
            } else {
                final int index = mPager.getCurrentItem();
                // On the press page Next writes mValues to the devices table and moves to the
                // success page; this branch runs only with two pages, so mValues is non-null here.
                // On the success page Next finishes.
                if (!(mAdapter.getItem(index) instanceof SuccessBridgeAddedFragment)) {
                    mHelper.insert("devices", mValues);
                    mPager.setCurrentItem(index + 1, true);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setupIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public Device getDevice() {
        return mDevice;
    }

    public DeviceController getController() {
        return mController;
    }

    /**
     * Null in press-link mode, where nothing is inserted.
     */
    public ContentValues getValues() {
        return mValues;
    }

    private void setupIndicator() {
        // On page 0 Previous reads Cancel and Next reads Finish (one page) or Next (two pages),
        // and Next stays disabled until makeNextBtnEnable(true) is called. The only later page is
        // the success page, so there Previous is hidden and Next reads Finish, enabled.
        if (mPager.getCurrentItem() == 0) {
            mPrevious.setText(R.string.cancel);
            if (mAdapter.getCount() == 1)
                mNext.setText(R.string.finish);
            else
                mNext.setText(R.string.next);
            mNext.setEnabled(false);
        } else {
            mPrevious.setVisibility(View.GONE);
            mNext.setText(R.string.finish);
            mNext.setEnabled(true);
        }

        // Redraws the circle strip so it marks the new current page.
        mIndicator.invalidate();
    }

    public void makeNextBtnEnable(boolean isEnable) {
        mNext.setEnabled(isEnable);
    }

    public void makeCancelBtnEnable(boolean isEnable) {
        mPrevious.setEnabled(isEnable);
    }

    /**
     * Holds the pages in insertion order, so a pager position maps straight to a list index.
     */
    private static class Adapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            mFragments.add(fragment);
            // Tells the pager that the page count changed.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Refreshes the buttons when the controller connects or disconnects; the read and write
     * callbacks only delegate to the base listener.
     */
    private final SimpleDeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController controller) {
            super.onConnected(controller);

            setupIndicator();
        }

        @Override
        public void onDisconnected(DeviceController controller, int... reasons) {
            super.onDisconnected(controller);

            setupIndicator();
        }

        @Override
        public void onRead(DeviceController controller, String key, Object... values) {
            super.onRead(controller, key, values);
        }

        @Override
        public void onWrite(DeviceController controller, String key, Object... values) {
            super.onWrite(controller, key, values);
        }

    };
}
