/*
 * Shows the settings screen. It sets its content to activity_settings, places a SettingsFragment
 * into the container view on first creation, and turns on the action bar's up arrow. Horizontal
 * margins on that container are applied in onCreate from the current configuration and again in
 * onConfigurationChanged. onRegisterScanner reports BLE_SCANNER.
 */
package com.melmelio.smart.control;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SettingsActivity extends ToolbarActivity {

    // =============================================================================
    // Constants
    // =============================================================================

    public static int LAYOUT_ID = R.layout.activity_settings;

    // =============================================================================
    // Private methods
    // =============================================================================

    private void setMargins(Configuration newConfig)
    {
        // getDimension returns pixels as a float and the cast truncates, so 24.75 becomes 24.
        int landscapeMargin = (int) getResources().getDimension(R.dimen.margins_landscape);
        View container = findViewById(R.id.container);
        //Depending on the rootview, different layouts are used, so margins from different classes
        //need to be used.
        if(container instanceof FrameLayout){
            ViewGroup.LayoutParams layoutParam = container.getLayoutParams();
            if(layoutParam instanceof RelativeLayout.LayoutParams){
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ((RelativeLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
                else{
                    ((RelativeLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
            }else if(layoutParam instanceof FrameLayout.LayoutParams){
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ((FrameLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
                else{
                    ((FrameLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
            }
            else if(layoutParam instanceof LinearLayout.LayoutParams){
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ((LinearLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
                else{
                    ((LinearLayout.LayoutParams)layoutParam).setMargins(landscapeMargin, 0, landscapeMargin, 0);
                }
            }
        }
    }

    // =============================================================================
    // Override Activity methods
    // =============================================================================

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The base handling runs first, then the margins are recomputed for the new orientation.
        super.onConfigurationChanged(newConfig);
        setMargins(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;

        Configuration newConfig = getResources().getConfiguration();
        // Margins are applied here as well, because onConfigurationChanged does not run for the
        // starting configuration.
        setMargins(newConfig);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the framework restores the earlier fragment, so a new one is added only on
        // first creation.
        if (savedInstanceState == null) {
            final SettingsFragment fragment = new SettingsFragment();
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(LAYOUT_ID);
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns a one-element array naming BLE_SCANNER.
        return new String[] {"BLE_SCANNER"};
    }
}
