/*
 * Shows the rules of one rule group. It reads the group id and name from the launching intent,
 * puts the name in a title text view, and hands the id plus the support fragment manager to the
 * embedded RuleGroupFragment, which loads and lists the rules. The root layout gets side margins
 * from a dimension resource at creation and again on each configuration change delivered to the
 * activity. The result code is set to OK both at creation and at destruction.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melmelio.core.util.OnSingleClickListener;

public class RuleGroupActivity extends ToolbarActivity {
    String mGroupId;
    String mGroupName;

    TextView mRuleName;

    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    /**
     * Sets the margins_landscape dimension as the left and right margin, with zero top and bottom,
     * on root_layout. This happens only when that view is a LinearLayout whose params are
     * RelativeLayout, FrameLayout or LinearLayout params; any other case changes nothing. Both
     * orientations get the same margin. The cast truncates the dimension, so 16.7 px becomes 16.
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

        // Uses the incoming configuration rather than the resources' current one, so the margins
        // follow the new orientation.
        setMargins(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setting OK here means the caller receives OK however the activity finishes.
        setResult(Activity.RESULT_OK);

        // If root_layout is not in the current layout, findViewById gives null, the instanceof
        // test fails and the margins are left alone.
        setMargins(getResources().getConfiguration());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra yields null here; the id is passed unchanged to the fragment's rule
        // lookup.
        mGroupId = getIntent().getStringExtra("rule_group_id");
        mGroupName = getIntent().getStringExtra("rule_group_name");

        FragmentManager fragmentManager = getSupportFragmentManager();
        mRuleName = (TextView) findViewById(R.id.rule_name);
        mRuleName.setText(mGroupName);

        // The fragment is an android.app.Fragment, so it is found through the platform manager.
        // The support manager from above is only handed on, for showing the rule detail dialog
        // later.
        RuleGroupFragment ruleGroupFragment = (RuleGroupFragment)getFragmentManager().findFragmentById(R.id.rules_fragment);
        ruleGroupFragment.loadRules(fragmentManager, mGroupId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult(Activity.RESULT_OK);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_group_rules);
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }
}
