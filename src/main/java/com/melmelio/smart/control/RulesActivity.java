/*
 * Shows the full rules list through an embedded RulesFragment. At creation it applies side margins
 * to the root layout, enables up navigation, and calls loadRules with the support fragment
 * manager, two empty strings and true. The margins are applied again on each configuration change
 * delivered to the activity.
 */
package com.melmelio.smart.control;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import com.melmelio.core.util.OnSingleClickListener;

public class RulesActivity extends ToolbarActivity {
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    /**
     * Applies margins_landscape as the left and right margin, truncated to whole pixels, with zero
     * top and bottom. It acts only when root_layout is a LinearLayout with Relative, Frame or
     * Linear layout params, and uses the same value in both orientations.
     */
    private void setMargins(Configuration newConf) {
        int marginValue = (int)getResources().getDimension(R.dimen.margins_landscape);

        View view = findViewById(R.id.root_layout);
        if (view instanceof LinearLayout) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                if (newConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                } else {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                }
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                if (newConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                } else {
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                }
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                if (newConf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                } else {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(marginValue, 0, marginValue, 0);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the new configuration so the margins match the orientation being switched to.
        setMargins(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If root_layout is absent or is not a LinearLayout, the margins stay as inflated.
        setMargins(getResources().getConfiguration());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // RulesFragment is found through the platform manager, and the support manager is passed
        // into it along with the fixed arguments.
        RulesFragment rulesFragment = (RulesFragment)getFragmentManager().findFragmentById(R.id.rules_fragment);
        rulesFragment.loadRules(fragmentManager, "", "", true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_rules);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }
}
